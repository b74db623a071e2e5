/*
 * Opens a connection to a simulated HandheldDevice through BluetoothComm and keeps its streams
 * along with a fresh Setup, which the tests pass to every SDK object they build. The static
 * helpers call or set private members by reflection, and bmp() builds BMP files in memory for the
 * printer tests. Tests call mode() after building their SDK objects from setup, and close()
 * switches the device off after each test.
 */
package com.evdetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratra.bluetooth.BluetoothComm;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.HandheldDevice;

/**
 * A link to the stand-in device made as the app makes it, and the Setup the SDK objects share.
 * Tests begin behind the licence check: they switch the mode as a public call would after its
 * gate and call the code that call runs.
 */
class Link {
	final HandheldDevice device = HandheldDevice.inReach("HANDHELD-01", "00:11:22:33:44:55");
	final Setup setup = new Setup();
	final OutputStream out;
	final InputStream in;

	Link() {
		assertTrue(new BluetoothComm(device.address).createConn1());
		// The streams are static fields of BluetoothComm, so they belong to the latest connection
		// made.
		out = BluetoothComm.mosOut;
		in = BluetoothComm.misIn;
	}

	void mode(int mode) {
		// changeMode returns 10 when the device accepts the mode; any other result fails the test
		// at once.
		assertEquals(10, setup.changeMode(mode, out, in));
	}

	void close() {
		device.switchOff();
	}

	/** Calls a method of the target, private ones included, found by name and arguments. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target means a static method, invoked with a null receiver.
		Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
		// Superclasses are searched as well, and the first method whose name and arguments fit is
		// used, so overloads of the same length must differ in their reference types.
		for (Class<?> type = start; type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
					method.setAccessible(true);
					try {
						return method.invoke(target instanceof Class ? null : target, args);
					} catch (InvocationTargetException e) {
						// Rethrows the method's own exception, so tests see it rather than the
						// reflection wrapper.
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument fits any parameter, and primitive parameters are not checked here; a
			// wrong boxed type fails only when invoke unboxes it.
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A bottom-up BMP file, 24 or 32 bits a pixel: a pixel is black where dark(x, y) is true,
	 * y counted from the top.
	 */
	static byte[] bmp(int width, int height, int bitsPerPixel, Dots dark) {
		int bytesPerPixel = bitsPerPixel / 8;
		// Rows are padded to a multiple of 4 bytes: width 383 at 24 bits takes 1149 bytes, stored
		// as 1152.
		int rowSize = (width * bytesPerPixel + 3) / 4 * 4;
		java.nio.ByteBuffer file = java.nio.ByteBuffer.allocate(54 + rowSize * height).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		file.put((byte) 'B').put((byte) 'M').putInt(54 + rowSize * height).putInt(0).putInt(54);
		file.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bitsPerPixel)
				.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		// The bottom row is written first, which is what a positive height means in BMP.
		for (int row = height - 1; row >= 0; row--) {
			for (int x = 0; x < width; x++) {
				byte value = dark.at(x, row) ? 0 : (byte) 0xFF;
				for (int i = 0; i < bytesPerPixel; i++) {
					file.put(value);
				}
			}
			// Skips the padding, and since the buffer starts zeroed, padding bytes are 0.
			file.position(file.position() + rowSize - width * bytesPerPixel);
		}
		return file.array();
	}

	interface Dots {
		boolean at(int x, int y);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
