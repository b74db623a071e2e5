/*
 * Exercises Clscr and the two serial port classes against the device held by Link, invoking
 * methods by name and reading each port's result through iGetReturnCode. The serial tests repeat
 * every check on port 1 and then port 2, each backed by serialPorts[number - 1]. Bytes given to
 * the peripheral's send are what the port reads next, and with echo set the peripheral answers
 * with what it receives. A code of 0 follows a full answer, -8 fewer bytes than asked and -6 none
 * before the timeout.
 */
package com.evdetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.ContactlessReader.Tag;
import standin.HandheldDevice.SerialPeripheral;

/**
 * The contactless reader (mode 7) and the two serial ports (modes 5 and 6) on the stand-in
 * device, each job through the code its public call runs after the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactlessSerialTest {
	private Link link;

	@Before
	public void connect() {
		link = new Link();
	}

	@After
	public void close() {
		link.close();
	}

	@Test
	public void contactlessInitialisesReadsTheUidAuthenticatesAndPowersDown() throws Exception {
		// Mode 7 selects the contactless reader. The tag is placed with its UID and its key.
		Clscr reader = new Clscr(link.setup, link.out, link.in);
		byte[] key = HexString.hexToBuffer("A0A1A2A3A4A5");
		link.device.contactless.place(new Tag(HexString.hexToBuffer("DEADBEEF"), key));
		link.mode(7);
		assertEquals(0, Link.call(reader, "initiatorCommand", link.out, link.in));
		byte[] atq = (byte[]) Link.call(reader, "getAtqAndUid", link.out, link.in);
		// The UID appears at hex characters 16 to 24 of the reply, which are its bytes 8 to 11.
		assertEquals("DEADBEEF", HexString.bufferToHex(atq).substring(16, 24));
		// The command carries the key followed by the UID. The tag's own key answers 4100, and a
		// different key answers 4114.
		byte[] authenticated = (byte[]) Link.call(reader, "sendRecvApdu", link.out, link.in, HexString.hexToBuffer("6032A0A1A2A3A4A5DEADBEEF"));
		assertEquals("4100", HexString.bufferToHex(authenticated));
		byte[] refused = (byte[]) Link.call(reader, "sendRecvApdu", link.out, link.in, HexString.hexToBuffer("6032FFFFFFFFFFFFDEADBEEF"));
		assertEquals("4114", HexString.bufferToHex(refused));
		assertEquals(0, Link.call(reader, "powerDown", link.out, link.in));
	}

	private Object port(int number) throws Exception {
		// Number 1 builds SerialPort1, and any other number builds SerialPort2.
		return number == 1 ? new SerialPort1(link.setup, link.out, link.in) : new SerialPort2(link.setup, link.out, link.in);
	}

	private static int code(Object port) throws Exception {
		// Returns the code set by the port's last call.
		return (Integer) Link.call(port, "iGetReturnCode");
	}

	@Test
	public void eachPortSendsTextAndBytesAndReadsTheAnswer() throws Exception {
		for (int number = 1; number <= 2; number++) {
			Object port = port(number);
			SerialPeripheral peripheral = link.device.serialPorts[number - 1];
			// The peripheral's reply comes before the device's answer to the switch back.
			peripheral.echo = true;
			// Sending twice checks that each send leaves the setup back at mode index 1, ready for
			// the next send.
			for (int i = 0; i < 2; i++) {
				Link.call(port, "sendData", HexString.stringToHex("Demo Text"));
				assertEquals(0, code(port));
				assertEquals(1, link.setup.getModeIndex());
			}
			// The peripheral received both texts in order, with no separator between them.
			assertEquals("Demo TextDemo Text", peripheral.received.toString());
			assertEquals(1, link.device.mode);

			byte[] sent = { 0x10, 0x20, 0x30, 0x40, 0x50 };
			// With echo set, the five bytes come back unchanged, and 5 is the number of bytes
			// asked for.
			assertArrayEquals(sent, (byte[]) Link.call(port, "sendReceiveBinaryData", 2000L, sent, 5));
			assertEquals(0, code(port));
		}
	}

	@Test
	public void eachPortReadsBytesAndScansABarcode() throws Exception {
		for (int number = 1; number <= 2; number++) {
			Object port = port(number);
			SerialPeripheral peripheral = link.device.serialPorts[number - 1];
			peripheral.send("0123456789".getBytes());
			assertEquals("0123456789", new String((byte[]) Link.call(port, "readBinaryData", 2000L, 10)));
			assertEquals(0, code(port));

			// The scan starts, then the barcode is scanned.
			final SerialPeripheral scanner = peripheral;
			// The scan waits up to 4000 ms, while the scheduled send arrives after about 1000 ms,
			// inside that wait.
			Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
				public void run() {
					scanner.send("4006381333931".getBytes());
				}
			}, 1000, TimeUnit.MILLISECONDS);
			assertEquals("4006381333931", Link.call(port, "scanBarCode", 4000L));
		}
	}

	@Test
	public void fewerBytesThanAskedArePartialAndNoneTimeOut() throws Exception {
		for (int number = 1; number <= 2; number++) {
			Object port = port(number);
			SerialPeripheral peripheral = link.device.serialPorts[number - 1];
			peripheral.send("ABC".getBytes());
			// Only 3 of the 6 bytes arrive within 500 ms, which gives code -8 and a 6-byte array
			// padded with zeros.
			byte[] partial = (byte[]) Link.call(port, "readBinaryData", 500L, 6);
			assertEquals(-8, code(port));
			assertArrayEquals(Arrays.copyOf("ABC".getBytes(), 6), partial);
			// A whole answer after a partial one is a success, read or sent for.
			peripheral.send("DEFGHI".getBytes());
			assertEquals("DEFGHI", new String((byte[]) Link.call(port, "readBinaryData", 2000L, 6)));
			assertEquals(0, code(port));
			peripheral.send("AB".getBytes());
			Link.call(port, "readBinaryData", 500L, 6);
			byte[] sent = { 0x01, 0x02, 0x03 };
			peripheral.echo = true;
			assertArrayEquals(sent, (byte[]) Link.call(port, "sendReceiveBinaryData", 2000L, sent, 3));
			assertEquals(0, code(port));
			peripheral.echo = false;

			// When no bytes arrive within 300 ms, the read returns null and code -6.
			assertNull(Link.call(port, "readBinaryData", 300L, 6));
			assertEquals(-6, code(port));
			// A send with no answer times out and leaves the port's mode.
			assertNull(Link.call(port, "sendReceiveBinaryData", 300L, sent, 3));
			assertEquals(-6, code(port));
			assertEquals(1, link.setup.getModeIndex());
		}
	}
}
