package standin;

import java.util.Arrays;

/**
 * STAND-IN part: the contactless reader of mode 7, a PN532: frames 00 00 FF LEN LCS D4 cmd ... DCS
 * 00 (a wake-up 55 55 00.. may come first); each is answered with the 6-byte ACK and the reply
 * frame D5 cmd+1 ... in one write. SAMConfiguration (14) answers 15; InAutoPoll (60) reports the
 * card placed on the reader (ATQA 00 04, SAK 08, its 4-byte UID); InDataExchange (40 01 apdu)
 * authenticates a Mifare block (60 block key uid: status 00 with the card's key, 14 with another)
 * and reads one (30 block); 16 powers down.
 */
public class ContactlessReader {
	private volatile Tag tag;

	public static class Tag {
		public final byte[] uid;
		public final byte[] key;
		public final byte[][] blocks = new byte[64][16];

		public Tag(byte[] uid, byte[] key) {
			this.uid = uid;
			this.key = key;
		}
	}

	public void place(Tag tag) {
		this.tag = tag;
	}

	/** The length of the frame at the start of b, 0 while it is incomplete. */
	static int frameLength(byte[] b) {
		for (int i = 0; i + 2 < b.length; i++) {
			if (b[i] == 0x00 && b[i + 1] == (byte) 0xFF) {
				int end = i + 2 + 2 + (b[i + 2] & 0xFF) + 2;
				return b.length < end ? 0 : end;
			}
		}
		return 0;
	}

	byte[] answer(byte[] frame) {
		int start = 0;
		while (!(frame[start] == 0x00 && frame[start + 1] == (byte) 0xFF)) {
			start++;
		}
		// LCS and DCS of the request go unchecked here, unlike on a PN532.
		byte[] body = Arrays.copyOfRange(frame, start + 4, start + 4 + (frame[start + 2] & 0xFF));
		int command = body[1] & 0xFF;
		Tag on = tag;
		byte[] reply;
		if (command == 0x60) {
			reply = on == null ? new byte[] { 0x00 }
					: HandheldDevice.concat(new byte[] { 0x01, 0x10, 0x09, 0x01, 0x00, 0x04, 0x08, 0x04 }, on.uid);
		} else if (command == 0x40) {
			reply = exchange(on, Arrays.copyOfRange(body, 3, body.length));
		} else if (command == 0x16) {
			reply = new byte[] { 0x00 };
		} else {
			reply = new byte[0];
		}
		byte[] data = HandheldDevice.concat(new byte[] { (byte) 0xD5, (byte) (command + 1) }, reply);
		byte[] answer = new byte[6 + 7 + data.length];
		answer[2] = answer[8] = (byte) 0xFF;
		answer[4] = (byte) 0xFF;
		answer[9] = (byte) data.length;
		answer[10] = (byte) -data.length;
		System.arraycopy(data, 0, answer, 11, data.length);
		int sum = 0;
		for (byte b : data) {
			sum += b;
		}
		answer[answer.length - 2] = (byte) -sum;
		return answer;
	}

	private static byte[] exchange(Tag on, byte[] apdu) {
		if (on == null) {
			return new byte[] { 0x01 };
		}
		int command = apdu[0] & 0xFF;
		if (command == 0x60 || command == 0x61) {
			// Key A (60) and key B (61) are both checked against the tag's one key, while a Mifare
			// Classic sector keeps a separate key A and key B.
			boolean keyOk = Arrays.equals(Arrays.copyOfRange(apdu, 2, 8), on.key);
			boolean uidOk = Arrays.equals(Arrays.copyOfRange(apdu, 8, 12), on.uid);
			return new byte[] { (byte) (keyOk && uidOk ? 0x00 : 0x14) };
		}
		if (command == 0x30) {
			// A read needs no authentication here, unlike on a Mifare Classic card.
			return HandheldDevice.concat(new byte[] { 0x00 }, on.blocks[apdu[1] & 0x3F]);
		}
		return new byte[] { 0x27 };
	}
}
