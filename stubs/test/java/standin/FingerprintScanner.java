package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN part: the fingerprint scanner of mode 2. Frames are 02 T stuff(SEQ, payload, CRC) 1B 03
 * with a CRC-16/XMODEM of the payload, low byte first; 11, 13 and 1B are stuffed as 1B 12, 1B 14
 * and 1B 1B. Each command is acknowledged (02 E2 SEQ) together with the first frame of its answer;
 * each further frame goes out when the host acknowledges the one before, and again when the host
 * refuses it (02 64). A finger is what a test puts on the sensor: its template and its 256x400
 * image come from its id. With no finger, a capture or verify answers the device timeout (FA).
 */
public class FingerprintScanner {
	static final int ROWS = 400;
	static final int COLS = 256;
	/**
	 * Payload bytes a frame of an image answer carries at most; its frames, at least two (the
	 * first C1, the last A1), share them evenly.
	 */
	static final int FRAME_PAYLOAD = 1024;

	private final HandheldDevice device;
	private volatile Finger finger;
	/** The number (0 = first) of a frame of the next answer to send once with a broken CRC. */
	public volatile int corruptFrame = -1;
	/** While set, the next command is refused (02 64 SEQ) and not answered. */
	public volatile boolean refuseNext;

	private final List<byte[]> toSend = new ArrayList<byte[]>();
	private byte[] lastSent;
	private int sent;
	private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
	private int seq = 0x21;

	FingerprintScanner(HandheldDevice device) {
		this.device = device;
	}

	/** A finger on the sensor. */
	public static class Finger {
		public final int id;
		public final byte[] template = new byte[48];
		/** 8-bit pixels, row by row, the same over each 2x2 block. */
		public final byte[] image = new byte[ROWS * COLS];
		public final int position;
		public final int quality;

		public Finger(int id) {
			this.id = id;
			position = 1 + id % 4;
			quality = 50 + id % 40;
			for (int i = 0; i < template.length; i++) {
				template[i] = (byte) (id * 37 + i * 11);
			}
			template[26] = (byte) quality;
			double angle = id * 0.7;
			double period = 6 + id % 5;
			for (int y = 0; y < ROWS; y++) {
				for (int x = 0; x < COLS; x++) {
					double along = (x / 2) * Math.cos(angle) + (y / 2) * Math.sin(angle);
					image[y * COLS + x] = (byte) (128 + (int) (90 * Math.sin(along * 2 * Math.PI / period)));
				}
			}
		}
	}

	public void put(Finger finger) {
		this.finger = finger;
	}

	public void lift() {
		finger = null;
	}

	/** Handles the frame at the start of b and returns its length, 0 while it is incomplete. */
	int frame(byte[] b) {
		if (b[0] != 0x02) {
			return 1;
		}
		if (b.length < 3) {
			return 0;
		}
		int type = b[1] & 0xFF;
		if (type == 0x62 || type == 0x64) {
			int length = b[2] == 0x1B ? 4 : 3;
			if (b.length < length) {
				return 0;
			}
			if (type == 0x62 && sent < toSend.size()) {
				send(toSend.get(sent++), false);
			} else if (type == 0x64 && lastSent != null) {
				device.answer(lastSent);
			}
			return length;
		}
		int end = frameEnd(b);
		if (end == 0) {
			return 0;
		}
		byte[] body = unstuff(Arrays.copyOfRange(b, 2, end - 2));
		byte[] ack = ack(body[0]);
		byte[] payload = Arrays.copyOfRange(body, 1, body.length - 2);
		if (type == 0x41) {
			chunks.reset();
		}
		if (type == 0x41 || type == 0x01 || type == 0x21) {
			chunks.write(payload, 0, payload.length);
		}
		if (type == 0x41 || type == 0x01) {
			device.answer(ack);
			return end;
		}
		if (refuseNext) {
			refuseNext = false;
			device.answer(HandheldDevice.concat(new byte[] { 0x02, 0x64 }, stuff(new byte[] { body[0] })));
			return end;
		}
		if (type == 0x21) {
			payload = chunks.toByteArray();
		}
		toSend.clear();
		toSend.addAll(answer(payload));
		sent = 1;
		byte[] first = send(toSend.get(0), true);
		byte[] both = Arrays.copyOf(ack, ack.length + first.length);
		System.arraycopy(first, 0, both, ack.length, first.length);
		device.answer(both);
		return end;
	}

	/** The frame goes out now, or is returned to go out behind the acknowledgement. */
	private byte[] send(byte[] frame, boolean held) {
		lastSent = frame;
		byte[] out = frame;
		if (corruptFrame == sent - 1) {
			corruptFrame = -1;
			out = frame.clone();
			out[out.length - 3] ^= 0x40;
		}
		if (!held) {
			device.answer(out);
		}
		return out;
	}

	/** The frames of the answer to a command: ILV payloads, the first value byte the status. */
	private List<byte[]> answer(byte[] command) {
		Finger on = finger;
		int id = command[0] & 0xFF;
		List<byte[]> frames = new ArrayList<byte[]>();
		if (id == 0x23) {
			frames.add(frame(0xE1, match(command)));
			return frames;
		}
		byte[] timeout = { (byte) id, 0x05, 0x00, (byte) 0xFA, 0, 0, 0, 0 };
		if (on == null) {
			frames.add(frame(0xE1, timeout));
			return frames;
		}
		if (id == 0x20) {
			byte[] sentTemplate = Arrays.copyOfRange(command, 19, command.length);
			// A verify matches here only when the template sent equals the finger's byte for byte,
			// and each capture of a finger gives the very same template; a fingerprint matcher
			// scores similarity between templates that differ from capture to capture.
			frames.add(frame(0xE1, new byte[] { 0x20, 0x02, 0x00, 0x00, (byte) (Arrays.equals(sentTemplate, on.template) ? 1 : 0) }));
			return frames;
		}
		frames.add(frame(0x81, new byte[] { 0x71, 0x05, 0x00, 0x00, 0x01, 0x00, 0x00, (byte) on.position }));
		frames.add(frame(0x81, new byte[] { 0x71, 0x05, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, (byte) (on.quality * 255 / 100) }));
		byte[] templateIlv = templateIlv(on.template);
		if (command[1] == 0x13) {
			frames.add(frame(0xE1, templateIlv));
			return frames;
		}
		byte[] data;
		int kind = command[22] & 0xFF;
		if (kind == 0x2C) {
			data = HandheldDevice.concat(imageIlv(12 + on.image.length), rawHeader(0x2C), on.image);
		} else if (kind == 0x3C) {
			byte[] compressed = FpsCompression.encode(ROWS, COLS, on.image);
			data = HandheldDevice.concat(imageIlv(12 + compressed.length), rawHeader(0x3C), compressed);
		} else {
			byte[] filler = new byte[24];
			Arrays.fill(filler, (byte) 0xFF);
			data = HandheldDevice.concat(new byte[] { 0x3E, (byte) 0xFF, (byte) 0xFF }, filler, wsq(on));
		}
		byte[] all = HandheldDevice.concat(templateIlv, data);
		int count = Math.max(2, (all.length + FRAME_PAYLOAD - 1) / FRAME_PAYLOAD);
		int size = (all.length + count - 1) / count;
		for (int offset = 0; offset < all.length; offset += size) {
			int marker = offset == 0 ? 0xC1 : offset + size >= all.length ? 0xA1 : 0x81;
			frames.add(frame(marker, Arrays.copyOfRange(all, offset, Math.min(all.length, offset + size))));
		}
		return frames;
	}

	/** 21 L L 00 00 FF FF FF FF 6E TL TL template */
	private static byte[] templateIlv(byte[] template) {
		int length = 9 + template.length;
		return HandheldDevice.concat(new byte[] { 0x21, (byte) length, (byte) (length >> 8), 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, 0x6E, (byte) template.length, (byte) (template.length >> 8) }, template);
	}

	/** An image ILV: the escaped length FFFF, then the length in four bytes. */
	private static byte[] imageIlv(int length) {
		return new byte[] { 0x3D, (byte) 0xFF, (byte) 0xFF, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) };
	}

	/** 00 0A, rows, columns, 500 dpi twice, the image kind, 8 bits a pixel. */
	static byte[] rawHeader(int kind) {
		return new byte[] { 0x00, 0x0A, (byte) ROWS, (byte) (ROWS >> 8), (byte) COLS, (byte) (COLS >> 8), (byte) 0xF4, 0x01,
				(byte) 0xF4, 0x01, (byte) kind, 0x08 };
	}

	/** Nothing here encodes WSQ: opaque bytes after the marker FF A0, made from the finger. */
	private static byte[] wsq(Finger on) {
		byte[] bytes = new byte[600];
		bytes[0] = (byte) 0xFF;
		bytes[1] = (byte) 0xA0;
		for (int i = 2; i < bytes.length; i++) {
			bytes[i] = on.image[i * 97 % on.image.length];
		}
		return bytes;
	}

	/**
	 * The probe, then each reference: 23 L L 05 00 3F PL PL 40 02 00 00 00 6E TL TL probe, then
	 * 3F BL BL 40 02 00 FF 01 6E TL TL reference for each. The answer names the first equal one.
	 */
	private static byte[] match(byte[] command) {
		int offset = 14;
		int length = (command[offset] & 0xFF) | (command[offset + 1] & 0xFF) << 8;
		byte[] probe = Arrays.copyOfRange(command, offset + 2, offset + 2 + length);
		offset += 2 + length;
		for (int k = 0; offset + 11 <= command.length; k++) {
			length = (command[offset + 9] & 0xFF) | (command[offset + 10] & 0xFF) << 8;
			byte[] reference = Arrays.copyOfRange(command, offset + 11, offset + 11 + length);
			// Probe and reference likewise match only when they are byte-equal, not by a
			// similarity score as a fingerprint matcher does.
			if (Arrays.equals(probe, reference)) {
				return new byte[] { 0x23, 0x03, 0x00, 0x00, 0x01, (byte) k };
			}
			offset += 11 + length;
		}
		return new byte[] { 0x23, 0x03, 0x00, 0x00, 0x00, (byte) 0xFF };
	}

	private byte[] frame(int marker, byte[] payload) {
		byte[] body = new byte[payload.length + 3];
		body[0] = (byte) nextSeq();
		System.arraycopy(payload, 0, body, 1, payload.length);
		int crc = crc(payload);
		body[body.length - 2] = (byte) crc;
		body[body.length - 1] = (byte) (crc >> 8);
		return HandheldDevice.concat(new byte[] { 0x02, (byte) marker }, stuff(body), new byte[] { 0x1B, 0x03 });
	}

	private int nextSeq() {
		seq = seq >= 0x7F ? 0x21 : seq + 1;
		return seq;
	}

	private static byte[] ack(byte seq) {
		return HandheldDevice.concat(new byte[] { 0x02, (byte) 0xE2 }, stuff(new byte[] { seq }));
	}

	/** The end of a frame: 03 after an odd run of 1B. */
	private static int frameEnd(byte[] b) {
		for (int i = 3; i < b.length; i++) {
			if (b[i] == 0x03 && b[i - 1] == 0x1B) {
				int run = 0;
				for (int j = i - 1; j >= 2 && b[j] == 0x1B; j--) {
					run++;
				}
				if (run % 2 == 1) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	static int crc(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	static byte[] stuff(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : data) {
			if (b == 0x11 || b == 0x13 || b == 0x1B) {
				out.write(0x1B);
				out.write(b == 0x1B ? 0x1B : b + 1);
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	static byte[] unstuff(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x1B && i + 1 < data.length) {
				i++;
				out.write(data[i] == 0x1B ? 0x1B : data[i] - 1);
			} else {
				out.write(data[i]);
			}
		}
		return out.toByteArray();
	}
}
