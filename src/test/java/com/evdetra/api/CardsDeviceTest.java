/*
 * Drives the SmartCard and SAM classes against the device object held by Link, invoking their
 * methods by name through Link.call and checking return codes and response bytes. Each test puts
 * cards into the device's readers and switches the link's mode before calling. Every SmartCard
 * call writes into the one shared 300-byte response buffer, and answer(n) reads its first n bytes
 * as hex, so a check must read the buffer right after the call that filled it.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardReader.Card;

/**
 * The smart card readers (modes 3 and 4) and the SAM (mode 8) on the stand-in device, each job
 * through the code its public call runs after the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsDeviceTest {
	private static final byte[] ATR_A = HexString.hexToBuffer("3B021401");
	private static final byte[] ATR_B = HexString.hexToBuffer("3B8F8001804F0CA0");
	private Link link;
	private SmartCard smartCard;
	private final byte[] response = new byte[300];

	@Before
	public void connect() throws Exception {
		// A new Link for each test keeps cards and reader modes from carrying over between tests.
		// close in @After releases it.
		link = new Link();
		smartCard = new SmartCard(link.setup, link.out, link.in);
	}

	@After
	public void close() {
		link.close();
	}

	private String answer(int length) {
		return HexString.bufferToHex(response, 0, length);
	}

	/**
	 * Builds the argument list as out, in, the given arguments, then the response buffer last. The
	 * worker's Integer result is taken as the number of response bytes. For example,
	 * call("sendApduHex", "00A4000400") passes out, in, that string and response.
	 */
	private int call(String worker, Object... args) throws Exception {
		Object[] all = new Object[args.length + 3];
		all[0] = link.out;
		all[1] = link.in;
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = response;
		return (Integer) Link.call(smartCard, worker, all);
	}

	@Test
	public void eachReaderPowersUpReportsStatusAndPowersDown() throws Exception {
		link.device.primaryReader.insert(new Card(ATR_A));
		link.device.secondaryReader.insert(new Card(ATR_B));
		// Mode 3 uses the primary reader and mode 4 the secondary reader, paired by index with the
		// ATRs inserted above.
		int[] modes = { 3, 4 };
		byte[][] atrs = { ATR_A, ATR_B };
		for (int i = 0; i < 2; i++) {
			link.mode(modes[i]);
			// The status is -11 before power-up and after power-down, and -12 while powered.
			// powerUp returns the ATR length and writes the ATR into response.
			assertEquals(-11, Link.call(smartCard, "getCardStatus", link.out, link.in));
			assertEquals(atrs[i].length, Link.call(smartCard, "powerUp", link.out, link.in, (byte) 0x27, response));
			assertEquals(HexString.bufferToHex(atrs[i]), answer(atrs[i].length));
			assertEquals(-12, Link.call(smartCard, "getCardStatus", link.out, link.in));
			assertEquals(0, Link.call(smartCard, "powerDown", link.out, link.in));
			assertEquals(-11, Link.call(smartCard, "getCardStatus", link.out, link.in));
		}
		// Once the card is removed from the last-used reader, the status becomes -2027.
		link.device.secondaryReader.remove();
		assertEquals(-2027, Link.call(smartCard, "getCardStatus", link.out, link.in));
	}

	@Test
	public void sendsAnApduAndFetchesTheRestWithGetResponse() throws Exception {
		link.device.primaryReader.insert(new Card(ATR_A));
		link.mode(3);
		Link.call(smartCard, "powerUp", link.out, link.in, (byte) 0x27, response);
		// The first command returns data followed by 9000. The second returns only the two bytes
		// 6A82.
		int length = call("sendApduHex", "00A4000400");
		assertEquals("6206830080020000" + "9000", answer(length));
		length = call("sendApduHex", "00A40004027000");
		assertEquals("6A82", answer(length));
	}

	@Test
	public void fileOperationsOnTwoFiles() throws Exception {
		Card card = new Card(ATR_A);
		link.device.primaryReader.insert(card);
		link.mode(3);
		Link.call(smartCard, "powerUp", link.out, link.in, (byte) 0x27, response);
		for (String id : new String[] { "2F01", "2F02" }) {
			// Each file is created with its id followed by 0010, then selected by that id before
			// any read or write.
			assertEquals("9000", answer(call("createFile", id + "0010")));
			assertEquals("62088302" + id + "80020010" + "9000", answer(call("selectFile", SmartCard.SC_ELEMENTARY_FILE_ID, id)));
			assertEquals("9000", answer(call("updateBinary", false, (byte) 0, (byte) 2, "A1B2C3")));
			assertEquals("9000", answer(call("writeBinary", (byte) 0, (byte) 4, "0F")));
			// updateBinary put A1B2C3 at offset 2, and writeBinary of 0F at offset 4 combines with
			// the C3 already there to give CF. So bytes 0 to 5 read 0000A1B2CF00.
			assertEquals("0000A1B2CF009000", answer(call("readBinary", false, (byte) 0, (byte) 0, (byte) 6)));
			assertEquals("9000", answer(call("eraseBinary", false, (byte) 0, (byte) 3, "")));
			// Erasing from offset 3 clears everything after A1, as an 8-byte read shows.
			assertEquals("0000A100000000009000", answer(call("readBinary", false, (byte) 0, (byte) 0, (byte) 8)));
			assertEquals("9000", answer(call("appendRecord", (byte) 0, (byte) 0, id + "01")));
			assertEquals("9000", answer(call("appendRecord", (byte) 0, (byte) 0, id + "02")));
			assertEquals("9000", answer(call("updateRecord", (byte) 1, (byte) 4, "1111")));
			assertEquals("9000", answer(call("writeRecord", (byte) 2, (byte) 4, "000400")));
			// Record 1 now holds the 1111 given to updateRecord.
			assertEquals("11119000", answer(call("readRecord", (byte) 1, (byte) 4, (byte) 0)));
			// writeRecord combined 000400 with record 2. For file 2F01, record 2F0102 becomes
			// 2F0502, and the format computes 0x01 | 4 = 5.
			assertEquals(String.format("2F%02X029000", Integer.parseInt(id.substring(2), 16) | 4), answer(call("readRecord", (byte) 2, (byte) 4, (byte) 0)));
			assertEquals("9000", answer(call("deactivateFile", SmartCard.SC_ELEMENTARY_FILE_ID, id)));
			// A deactivated file refuses reads with 6985 until activateFile.
			assertEquals("6985", answer(call("readBinary", false, (byte) 0, (byte) 0, (byte) 1)));
			assertEquals("9000", answer(call("activateFile", SmartCard.SC_ELEMENTARY_FILE_ID, id)));
		}
		// deleteFile removes the id from the card's file map. Selecting it afterwards gives 6A82.
		assertEquals("9000", answer(call("deleteFile", SmartCard.SC_ELEMENTARY_FILE_ID, "2F01")));
		assertFalse(card.files.containsKey("2F01"));
		assertEquals("6A82", answer(call("selectFile", SmartCard.SC_ELEMENTARY_FILE_ID, "2F01")));
	}

	@Test
	public void setsIsoAndEmvMode() throws Exception {
		link.mode(3);
		// The answer is the command's last byte, and the primary reader's operating mode becomes
		// that value.
		assertEquals("47", answer(call("sendModeCommand", "170047")));
		assertEquals(0x47, link.device.primaryReader.operatingMode);
		assertEquals("45", answer(call("sendModeCommand", "170045")));
		assertEquals(0x45, link.device.primaryReader.operatingMode);
	}

	@Test
	public void samPowersUpAnswersAnApduReportsStatusAndPowersDown() throws Exception {
		// The SAM uses mode 8. Unlike SmartCard, its powerUp returns the ATR array itself rather
		// than a length.
		SAM sam = new SAM(link.setup, link.out, link.in);
		link.device.samReader.insert(new Card(HexString.hexToBuffer("3B9F96801FC78031E073FE211B66")));
		link.mode(8);
		assertEquals("3B9F96801FC78031E073FE211B66", HexString.bufferToHex((byte[]) Link.call(sam, "powerUp", link.out, link.in, (byte) 0)));
		assertEquals(-12, Link.call(sam, "getCardStatus", link.out, link.in));
		// substring(2) drops the reply's first byte, leaving 6D00 to compare.
		assertEquals("6D00", HexString.bufferToHex((byte[]) Link.call(sam, "sendApdu", link.out, link.in, HexString.hexToBuffer("8060000000"))).substring(2));
		assertEquals(0, Link.call(sam, "powerDown", link.out, link.in));
		assertEquals(-11, Link.call(sam, "getCardStatus", link.out, link.in));
	}

	@Test
	public void noCardUnpoweredCardAndNonHexApdu() throws Exception {
		link.mode(4);
		// Powering up with nothing in the secondary reader gives -2027.
		assertEquals(-2027, Link.call(smartCard, "powerUp", link.out, link.in, (byte) 0x27, response));
		link.device.secondaryReader.insert(new Card(ATR_B));
		// A card that is inserted but never powered makes the APDU call return CARD_POWERED_DOWN,
		// and a non-hex file id gives PARAM_ERROR.
		assertEquals(SmartCard.CARD_POWERED_DOWN, call("sendApduHex", "00A4000400"));
		assertEquals(SmartCard.PARAM_ERROR, call("selectFile", SmartCard.SC_ELEMENTARY_FILE_ID, "2FXY"));
		// A link that drops gives a failure, not an exception.
		link.in.close();
		assertEquals(SmartCard.SC_FAILURE, call("sendApduHex", "00A4000400"));
		assertEquals(SmartCard.SC_FAILURE, call("sendModeCommand", "170047"));
	}
}
