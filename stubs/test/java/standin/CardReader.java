package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN part: a contact card reader (the primary and secondary smart card readers of modes 3
 * and 4, the SAM of mode 8). Frames are 42 PCB LEN DATA XOR; the answer is 24 PCB LEN STATUS DATA
 * XOR. DATA 12 powers the card up (its ATR comes back), 11 powers it down, 17 reports the slot
 * (00 empty, 04 card, 06 card powered), 17 00 47/45 sets ISO/EMV mode, 15 APDU passes an APDU to
 * the card: status 00 when the card answers 90 00, E7 otherwise. No card answers status FB; an APDU
 * to a card that is not powered, 15; another command, FF.
 */
public class CardReader {
	private volatile Card card;
	private boolean powered;
	/** The last operating mode set: 47 ISO, 45 EMV, 0 none. */
	public volatile int operatingMode;

	public void insert(Card card) {
		this.card = card;
		powered = false;
	}

	public void remove() {
		card = null;
		powered = false;
	}

	/** The length of the frame at the start of b, 0 while it is incomplete. */
	static int frameLength(byte[] b) {
		return b.length < 3 || b.length < 4 + (b[2] & 0xFF) ? 0 : 4 + (b[2] & 0xFF);
	}

	byte[] answer(byte[] frame) {
		byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
		Card in = card;
		byte status = 0;
		byte[] reply = new byte[0];
		int command = data.length == 0 ? -1 : data[0] & 0xFF;
		if (command == 0x17 && data.length == 3) {
			operatingMode = data[2];
			reply = new byte[] { data[2] };
		} else if (command == 0x17) {
			reply = new byte[] { (byte) (in == null ? 0x00 : powered ? 0x06 : 0x04) };
		} else if (in == null) {
			status = (byte) 0xFB;
		} else if (command == 0x12) {
			powered = true;
			reply = in.atr;
		} else if (command == 0x11) {
			powered = false;
		} else if (command == 0x15 && !powered) {
			status = 0x15;
		} else if (command == 0x15) {
			reply = in.apdu(Arrays.copyOfRange(data, 1, data.length));
			if (reply[reply.length - 2] != (byte) 0x90 || reply[reply.length - 1] != 0) {
				status = (byte) 0xE7;
			}
		} else {
			status = (byte) 0xFF;
		}
		byte[] answer = new byte[5 + reply.length];
		answer[0] = 0x24;
		answer[1] = frame[1];
		answer[2] = (byte) (1 + reply.length);
		answer[3] = status;
		System.arraycopy(reply, 0, answer, 4, reply.length);
		for (int i = 0; i < answer.length - 1; i++) {
			answer[answer.length - 1] ^= answer[i];
		}
		return answer;
	}

	/**
	 * A card: an ATR and its files, by id (or name), in hex. The master file 3F00 is always
	 * there. SELECT (A4) answers 61 xx and GET RESPONSE (C0) the file's control data; CREATE FILE
	 * (E0) takes a two-byte id and a two-byte size; DELETE (E4), ACTIVATE (44) and DEACTIVATE (04)
	 * take the id; the binary and record commands work on the selected file (or, with bit 7 of P1,
	 * on the file whose id ends in the short id in bits 0-4). A file that is not there answers
	 * 6A 82; a deactivated file, 69 85; another instruction, 6D 00; a command too short for its
	 * instruction or for the data length it gives, 67 00.
	 */
	public static class Card {
		final byte[] atr;
		public final Map<String, CardFile> files = new LinkedHashMap<String, CardFile>();
		private CardFile current;
		private byte[] pending;

		public Card(byte[] atr) {
			this.atr = atr;
			files.put("3F00", new CardFile("3F00", 0));
		}

		byte[] apdu(byte[] a) {
			if (a.length < 4 || a.length > 5 && a.length < 5 + (a[4] & 0xFF)) {
				return sw(0x6700);
			}
			int ins = a[1] & 0xFF;
			int p1 = a[2] & 0xFF;
			int p2 = a[3] & 0xFF;
			byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF)) : new byte[0];
			int le = a[a.length - 1] & 0xFF;
			if ("C0 E0 A4 E4 44 04 B0 D6 D0 0E E2 B2 D2 DC".indexOf(String.format("%02X", ins)) < 0) {
				return sw(0x6D00);
			}
			if (ins == 0xC0) {
				byte[] response = pending == null ? sw(0x6985) : pending;
				pending = null;
				return response;
			}
			String id = data.length == 0 ? "3F00" : hex(data);
			if (ins == 0xE0) {
				if (data.length < 4) {
					return sw(0x6700);
				}
				id = hex(Arrays.copyOf(data, 2));
				if (files.containsKey(id)) {
					return sw(0x6A89);
				}
				files.put(id, new CardFile(id, (data[2] & 0xFF) << 8 | (data[3] & 0xFF)));
				return sw(0x9000);
			}
			if (ins == 0xA4 || ins == 0xE4 || ins == 0x44 || ins == 0x04) {
				CardFile file = files.get(id);
				if (file == null) {
					return sw(0x6A82);
				}
				if (ins == 0xA4) {
					current = file;
					byte[] control = HandheldDevice.concat(new byte[] { 0x62, (byte) (2 + data.length + 4), (byte) 0x83, (byte) data.length }, data,
							new byte[] { (byte) 0x80, 0x02, (byte) (file.binary.length >> 8), (byte) file.binary.length });
					pending = HandheldDevice.concat(control, sw(0x9000));
					return new byte[] { 0x61, (byte) control.length };
				}
				if (ins == 0xE4) {
					files.remove(id);
					current = current == file ? null : current;
				} else {
					file.active = ins == 0x44;
				}
				return sw(0x9000);
			}
			CardFile file = current;
			int offset = p1 << 8 | p2;
			if ((ins == 0xB0 || ins == 0xD6 || ins == 0xD0 || ins == 0x0E) && (p1 & 0x80) != 0) {
				file = shortFile(p1 & 0x1F);
				offset = p2;
			}
			if (file == null) {
				return sw(0x6A82);
			}
			if (!file.active) {
				return sw(0x6985);
			}
			if (ins == 0xB0) {
				if (offset > file.binary.length) {
					return sw(0x6B00);
				}
				int length = le == 0 ? file.binary.length - offset : Math.min(le, file.binary.length - offset);
				return HandheldDevice.concat(Arrays.copyOfRange(file.binary, offset, offset + length), sw(0x9000));
			}
			if (ins == 0xD6 || ins == 0xD0 || ins == 0x0E) {
				int end = ins == 0x0E ? file.binary.length : offset + data.length;
				if (end > file.binary.length) {
					file.binary = Arrays.copyOf(file.binary, end);
				}
				for (int i = offset; i < end; i++) {
					file.binary[i] = ins == 0x0E ? 0 : ins == 0xD6 ? data[i - offset] : (byte) (file.binary[i] | data[i - offset]);
				}
				return sw(0x9000);
			}
			if (ins == 0xE2) {
				file.records.add(data);
				return sw(0x9000);
			}
			if (ins == 0xB2 || ins == 0xD2 || ins == 0xDC) {
				if (p1 < 1 || p1 > file.records.size()) {
					return sw(0x6A83);
				}
				if (ins == 0xB2) {
					return HandheldDevice.concat(file.records.get(p1 - 1), sw(0x9000));
				}
				byte[] record = file.records.get(p1 - 1);
				if (ins == 0xD2) {
					record = Arrays.copyOf(record, Math.max(record.length, data.length));
					for (int i = 0; i < data.length; i++) {
						record[i] |= data[i];
					}
				}
				file.records.set(p1 - 1, ins == 0xDC ? data : record);
				return sw(0x9000);
			}
			return sw(0x6A83);
		}

		private CardFile shortFile(int shortId) {
			for (CardFile file : files.values()) {
				if ((Integer.parseInt(file.id.substring(file.id.length() - 2), 16) & 0x1F) == shortId) {
					return file;
				}
			}
			return null;
		}
	}

	public static class CardFile {
		final String id;
		public byte[] binary;
		public final List<byte[]> records = new ArrayList<byte[]>();
		public boolean active = true;

		CardFile(String id, int size) {
			this.id = id;
			binary = new byte[size];
		}
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
}
