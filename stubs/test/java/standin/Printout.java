package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN part: what the stand-in printer was sent, decoded from its frames.
 */
public class Printout {
	/** Text lines as "font:text", trailing spaces dropped, in the order they arrived. */
	public final List<String> lines = new ArrayList<String>();
	/** 48-byte dot rows of raster images (8A C6 9A) and logos (8A C6 94), top row first. */
	public final List<byte[]> rows = new ArrayList<byte[]>();
	/** Barcodes as "type:data", type being the printer's code (90..94). */
	public final List<String> barcodes = new ArrayList<String>();
	/** Diagnostics, test print and paper feed, by name. */
	public final List<String> commands = new ArrayList<String>();
	/** Every frame received. */
	public int frames;

	synchronized void receive(byte[] b) {
		frames++;
		int command = b[1] & 0xFF;
		if (command == 0xC3) {
			for (int i = 2; i < b.length - 1; ) {
				int font = b[i] & 0xFF;
				int width = (font & 0x02) != 0 ? 42 : 24;
				int end = Math.min(i + 1 + width, b.length - 1);
				lines.add(String.format("%02X:", font) + new String(b, i + 1, end - i - 1).replaceAll(" +$", ""));
				i = end;
			}
		} else if (command == 0xC6 && (b[2] & 0xFF) == 0x9A) {
			for (int i = 5; i + 48 <= b.length - 1; i += 48) {
				rows.add(Arrays.copyOfRange(b, i, i + 48));
			}
		} else if (command == 0xC6 && (b[2] & 0xFF) == 0x94) {
			logoRows(b);
		} else if (command == 0xC4) {
			barcodes.add(String.format("%02X:", b[2] & 0xFF) + new String(b, 3, b.length - 4));
		} else if (command == 0xC0) {
			commands.add("diagnostics");
		} else if (command == 0xC1) {
			commands.add("test print");
		} else if (command == 0xC2) {
			commands.add("paper feed");
		}
	}

	/** Row entries: a repeat count, then 24 n literal bytes, 5E n zero bytes or 40 n FF bytes, up to 25. */
	private void logoRows(byte[] b) {
		int i = 4;
		while (i < b.length - 1) {
			int repeat = b[i++] & 0xFF;
			ByteArrayOutputStream row = new ByteArrayOutputStream();
			while (i < b.length - 1 && (b[i] & 0xFF) != 0x25) {
				int code = b[i] & 0xFF;
				int n = b[i + 1] & 0xFF;
				if (code == 0x24) {
					row.write(b, i + 2, n);
					i += 2 + n;
				} else {
					byte[] run = new byte[n];
					Arrays.fill(run, code == 0x40 ? (byte) 0xFF : 0);
					row.write(run, 0, n);
					i += 2;
				}
			}
			i++;
			for (int r = 0; r < repeat; r++) {
				rows.add(row.toByteArray());
			}
		}
	}

	public synchronized void clear() {
		lines.clear();
		rows.clear();
		barcodes.clear();
		commands.clear();
		frames = 0;
	}
}
