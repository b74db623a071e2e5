package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the handheld device: no device can be had here. It sits on the RFCOMM socket that
 * Robolectric's Bluetooth gives the app, reads the frames the SDK writes and answers each from its
 * content, in one write, on its own thread; it sends unsolicited only what a card swiped or a
 * serial peripheral sends while the host waits for it. It plays the radio's part too:
 * {@link StandInRadio} announces it when the app starts discovery, and a connection to its address
 * gets its socket.
 *
 * What the app writes arrives on the socket's output sink. What the device answers goes to the
 * app through {@link AnswerStream} in place of the socket's input pipe: Java's pipes refuse a
 * write once the thread that last read them has ended, and lock the stream the SDK holds while it
 * waits for an answer.
 *
 * Modes (set by 8A CF m 04, answered 80): 1 printer and magnetic card, 2 fingerprint scanner,
 * 3/4 primary/secondary smart card, 5/6 serial port 1/2 (raw), 7 contactless reader, 8 SAM. In
 * the raw modes everything but a mode switch goes to the serial peripheral.
 */
public class HandheldDevice {

	static final List<HandheldDevice> inReach = new CopyOnWriteArrayList<HandheldDevice>();

	public final String name;
	public final String address;
	final BluetoothDevice remote;

	/** Settings: what the device answers. */
	public volatile String serialNumber = "HH0012345678";
	public volatile String firmwareVersion = "PR 2.14";
	public volatile int batteryLevel = 80;
	public volatile int identity = 0x07;
	/** The printer's status byte: 80, or 41 paper out, 42 platen open, 48/44 head temperature, 50 voltage. */
	public volatile byte printerStatus = (byte) 0x80;
	/** While set, the printer answers nothing. */
	public volatile boolean printerSilent = false;
	/** While set, the printer puts an 80 acknowledgement in front of its battery answer. */
	public volatile boolean batteryAcknowledged = false;
	/** While set, the serial link keeps its rate and answers no baud command. */
	public volatile boolean serialBaudFixed = false;

	/** State. */
	public volatile int mode = 1;
	public volatile int serialBaud = 9600;
	public volatile int bluetoothBaud = 9600;
	public volatile int connections = 0;

	/** What the printer was sent, in order. */
	public final Printout printout = new Printout();
	final MagStripeReader magReader = new MagStripeReader();
	/** The fingerprint scanner of mode 2. */
	public final FingerprintScanner fps = new FingerprintScanner(this);
	/** The card readers of modes 3 (primary), 4 (secondary) and 8 (SAM). */
	public final CardReader primaryReader = new CardReader();
	public final CardReader secondaryReader = new CardReader();
	public final CardReader samReader = new CardReader();
	/** The contactless reader of mode 7. */
	public final ContactlessReader contactless = new ContactlessReader();
	/** What is attached to serial ports 1 and 2 (modes 5 and 6). */
	public final SerialPeripheral[] serialPorts = { new SerialPeripheral(), new SerialPeripheral() };

	private volatile boolean running = true;
	private final Thread thread;
	private volatile BluetoothSocket next;
	private BluetoothSocket socket;
	private PipedInputStream requests;
	private AnswerStream answers;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	private HandheldDevice(String name, String address) {
		this.name = name;
		this.address = address;
		remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		org.robolectric.Shadows.shadowOf(remote).setName(name);
		prepareSocket();
		thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "handheld " + name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Switches Bluetooth on and puts a device with this name and address within reach. */
	public static HandheldDevice inReach(String name, String address) {
		org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HandheldDevice device = new HandheldDevice(name, address);
		inReach.add(device);
		return device;
	}

	public void switchOff() {
		running = false;
		inReach.remove(this);
	}

	/** The radio's part of discovery: ACTION_FOUND with the device, then ACTION_DISCOVERY_FINISHED. */
	static void announceAll() {
		for (HandheldDevice device : inReach) {
			// On Android an ACTION_FOUND broadcast always carries EXTRA_CLASS as well; these carry
			// only the device and its name, so a receiver that reads the class gets null.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device.remote)
					.putExtra(BluetoothDevice.EXTRA_NAME, device.name));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** The socket the app's next connection to this address gets, or null when none is in reach there. */
	static BluetoothSocket socketAt(String address) {
		for (HandheldDevice device : inReach) {
			if (device.address.equals(address)) {
				return device.next;
			}
		}
		return null;
	}

	/**
	 * The socket the app's next connection gets: a fresh one for each connection, its input
	 * replaced by an AnswerStream.
	 */
	private void prepareSocket() {
		try {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			Field input = ShadowBluetoothSocket.class.getDeclaredField("inputStream");
			input.setAccessible(true);
			input.set(shadow, new AnswerStream());
			next = socket;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve() {
		while (running) {
			try {
				if (next.isConnected()) {
					socket = next;
					ShadowBluetoothSocket shadow = Shadow.extract(socket);
					requests = shadow.getOutputStreamSink();
					answers = (AnswerStream) socket.getInputStream();
					pending.reset();
					connections++;
					prepareSocket();
				}
				if (socket != null && !socket.isConnected()) {
					socket = null;
				}
				if (socket != null && requests.available() > 0) {
					byte[] chunk = new byte[requests.available()];
					int n = requests.read(chunk);
					pending.write(chunk, 0, n);
					magReader.waiting = false;
				}
				byte[] buffered = pending.toByteArray();
				int used = buffered.length == 0 ? 0 : handle(buffered);
				if (used > 0) {
					pending.reset();
					pending.write(buffered, used, buffered.length - used);
				} else {
					Thread.sleep(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// What could not be handled is dropped, so no frame is handled twice.
				pending.reset();
				if (e instanceof IOException) {
					socket = null;
				}
			}
		}
	}

	/** Sends one answer in one write. */
	void answer(byte... bytes) {
		if (answers != null) {
			answers.feed(bytes);
		}
	}

	/**
	 * Handles the first complete request in the buffer and returns its length, or 0 while it is
	 * incomplete.
	 */
	private int handle(byte[] b) {
		if (mode == 5 || mode == 6) {
			return rawData(b);
		}
		int first = b[0] & 0xFF;
		if (first == 0x8A) {
			return commandFrame(b);
		}
		return peripheralFrame(b);
	}

	/** Raw pass-through: everything before a mode switch goes to the serial peripheral. */
	private int rawData(byte[] b) {
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == (byte) 0x8A && b[i + 1] == (byte) 0xCF && b[i + 3] == 0x04) {
				if (i > 0) {
					serialData(Arrays.copyOf(b, i));
					return i;
				}
				return commandFrame(Arrays.copyOf(b, 4));
			}
		}
		serialData(b);
		return b.length;
	}

	/** 8A frames: the mode switch, device id, baud rates, and the printer and card reader of mode 1. */
	private int commandFrame(byte[] b) {
		if (b.length < 3) {
			return 0;
		}
		int command = b[1] & 0xFF;
		if (command == 0xC6 && (b[2] & 0xFF) == 0x9A) {
			if (b.length < 6) {
				return 0;
			}
			int length = 6 + ((b[3] & 0xFF) << 8 | (b[4] & 0xFF));
			if (b.length < length) {
				return 0;
			}
			printer(Arrays.copyOf(b, length));
			return length;
		}
		if (b[b.length - 1] != 0x04) {
			return 0;
		}
		if (command == 0xCF) {
			synchronized (this) {
				mode = b[2];
				byte[] sends = mode == 5 || mode == 6 ? serialPorts[mode - 5].takeSends() : new byte[0];
				answer(concat(new byte[] { (byte) 0x80 }, sends));
			}
		} else if (command == 0xCD && (b[2] & 0xFF) == 0x99) {
			answer(frame(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x99 }, serialNumber.getBytes()));
		} else if (command == 0xCB) {
			if (!serialBaudFixed) {
				serialBaud = b[2] == 1 ? 115200 : 9600;
				answer((byte) 0x80);
			}
		} else if (command == 0xCC) {
			bluetoothBaud = b[2] == 1 ? 115200 : 9600;
			answer((byte) 0x80);
		} else if (mode == 1 && command == 0xC8) {
			byte[] swipe = magReader.swipe();
			if (swipe != null) {
				answer(swipe);
			}
		} else if (mode == 1) {
			printer(b);
		}
		return b.length;
	}

	/** The printer of mode 1: records what it is sent and answers its status or its settings. */
	private void printer(byte[] b) {
		int command = b[1] & 0xFF;
		if (printerSilent) {
			return;
		}
		if (command == 0xCA) {
			answer(frame(new byte[] { (byte) 0x8A, (byte) 0xCA }, firmwareVersion.getBytes()));
		} else if (command == 0xCD && (b[2] & 0xFF) == 0x96) {
			String level = String.format("%02d", batteryLevel);
			byte[] ack = batteryAcknowledged ? new byte[] { (byte) 0x80 } : new byte[0];
			answer(concat(ack, frame(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x96 }, (level + "\0").getBytes())));
		} else if (command == 0xCD && (b[2] & 0xFF) == 0x95) {
			answer(new byte[] { (byte) 0x8A, (byte) 0xCD, (byte) 0x95, 0x00, (byte) identity, 0x04 });
		} else {
			printout.receive(b);
			answer(printerStatus);
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	static byte[] frame(byte[] head, byte[] body) {
		return concat(head, body, new byte[] { 0x04 });
	}

	/** Frames of the peripherals of modes 2, 3, 4, 7 and 8. */
	private int peripheralFrame(byte[] b) {
		if (mode == 2) {
			return fps.frame(b);
		}
		if (mode == 7) {
			int length = ContactlessReader.frameLength(b);
			if (length > 0) {
				answer(contactless.answer(Arrays.copyOf(b, length)));
			}
			return length;
		}
		CardReader reader = mode == 3 ? primaryReader : mode == 4 ? secondaryReader : mode == 8 ? samReader : null;
		if (reader == null || b[0] != 0x42) {
			return 1;
		}
		int length = CardReader.frameLength(b);
		if (length > 0) {
			answer(reader.answer(Arrays.copyOf(b, length)));
		}
		return length;
	}

	/** Raw data for the serial port of the current mode: its peripheral receives it and may echo it. */
	private void serialData(byte[] data) {
		SerialPeripheral peripheral = serialPorts[mode - 5];
		peripheral.received.write(data, 0, data.length);
		if (peripheral.echo) {
			answer(data);
		}
	}

	/**
	 * What is attached to a serial port: it keeps what it receives, may echo it, and has bytes to
	 * send (a scanned barcode, say), which reach the host at once in the port's mode, otherwise
	 * once the port is switched to.
	 */
	public class SerialPeripheral {
		public final ByteArrayOutputStream received = new ByteArrayOutputStream();
		public volatile boolean echo;
		private byte[] sends = new byte[0];

		public void send(byte[] bytes) {
			synchronized (HandheldDevice.this) {
				if ((mode == 5 || mode == 6) && serialPorts[mode - 5] == this) {
					answer(bytes);
				} else {
					sends = bytes;
				}
			}
		}

		/** Called with the device's lock held, the lock that send() takes. */
		byte[] takeSends() {
			byte[] out = sends;
			sends = new byte[0];
			return out;
		}
	}

	/** Puts a card through the magnetic card reader: the three tracks, any of them empty. */
	public void swipe(String track1, String track2, String track3) {
		swiped(frame(new byte[] { (byte) 0x8A, (byte) 0xC8 }, (track1 + "\u001C" + track2 + "\u001C" + track3).getBytes()));
	}

	/** A swipe the reader cannot read: 4C an LRC error, 53 an improper swipe. */
	public void badSwipe(byte fault) {
		swiped(new byte[] { fault });
	}

	private void swiped(byte[] answer) {
		if (magReader.insert(answer)) {
			answer(answer);
		}
	}

	/** A swipe answers the read that waits for it, or is kept for the next read. */
	static class MagStripeReader {
		private final List<byte[]> swipes = new ArrayList<byte[]>();
		/** A read (8A C8 04) that found no swipe waits for one until the next request. */
		volatile boolean waiting;

		/** True when a read waits for this swipe, which is then answered at once. */
		synchronized boolean insert(byte[] answer) {
			if (waiting) {
				waiting = false;
				return true;
			}
			swipes.add(answer);
			return false;
		}

		synchronized byte[] swipe() {
			waiting = swipes.isEmpty();
			return waiting ? null : swipes.remove(0);
		}
	}

	/**
	 * The device's answers as the app reads them. It keeps its own lock, so a reader that holds
	 * the stream's monitor while it polls does not stop the device from answering.
	 */
	static class AnswerStream extends InputStream {
		private final Object lock = new Object();
		private byte[] buffer = new byte[0];
		private int position = 0;
		private boolean closed = false;

		void feed(byte[] bytes) {
			synchronized (lock) {
				// Bytes are taken even after close, where writing to a pipe whose reading end is
				// closed throws an IOException.
				byte[] rest = Arrays.copyOfRange(buffer, position, buffer.length);
				buffer = Arrays.copyOf(rest, rest.length + bytes.length);
				System.arraycopy(bytes, 0, buffer, rest.length, bytes.length);
				position = 0;
				lock.notifyAll();
			}
		}

		@Override
		public int available() throws IOException {
			synchronized (lock) {
				if (closed) {
					throw new IOException("closed");
				}
				return buffer.length - position;
			}
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A zero length returns 0 before any check, so a null or out-of-range array passes
			// here, where InputStream.read throws NullPointerException or
			// IndexOutOfBoundsException first.
			if (len == 0) {
				return 0;
			}
			synchronized (lock) {
				while (position == buffer.length) {
					// After close, bytes still buffered are read and then -1 follows, where a
					// closed PipedInputStream throws an IOException on read.
					if (closed) {
						return -1;
					}
					try {
						lock.wait();
					} catch (InterruptedException e) {
						throw new java.io.InterruptedIOException();
					}
				}
				int n = Math.min(len, buffer.length - position);
				System.arraycopy(buffer, position, b, off, n);
				position += n;
				return n;
			}
		}

		@Override
		public void close() {
			synchronized (lock) {
				closed = true;
				lock.notifyAll();
			}
		}
	}
}
