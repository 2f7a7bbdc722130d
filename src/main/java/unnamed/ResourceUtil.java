/*
 * Static helpers for loading images from resources, reading big-endian numbers from streams and
 * byte arrays, easing a value toward a target, picking random numbers and testing whether a point
 * lies in a rectangle. The stream readers share one static 8-byte buffer. Failures are reported
 * through return values (-1, null or an empty string) rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {
	/**
	 * Moves half the remaining gap, clamped to minStep and maxStep, and snaps to end once the gap
	 * is smaller than the step. From 0 toward 100 with steps 2 to 20, the result is 20. From 97
	 * toward 100, the half-gap 1 is raised to 2, giving 99, and that overshoot check then snaps to
	 * 100.
	 */
	public static int approach(int current, int end, int reserved, int minStep, int maxStep) {
		if (current == end)
			return current;
		int i = end - current;
		int j = i / 2;
		if (Math.abs(j) < minStep) {
			j = (end > current) ? minStep : -minStep;
		} else if (Math.abs(j) > maxStep) {
			j = (end > current) ? maxStep : -maxStep;
		}
		int k = current + j;
		if (Math.abs(j) > 0 && Math.abs(end - k) < Math.abs(j))
			k = end;
		return k;
	}

	public static Image loadImage(String path) {
		try {
			// A leading slash makes the lookup start at the resource root.
			if (!(path.indexOf("/") == 0))
				path = new StringBuffer().append("/").append(path).toString();
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Image loadPngWithData(String path, byte[] data) {
		try {
			if (!(path.indexOf("/") == 0))
				path = new StringBuffer().append("/").append(path).toString();
			// The slash prefixed above makes this lookup absolute, whatever class it is resolved
			// against.
			InputStream inputStream = path.getClass().getResourceAsStream(path);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int n;
			while ((n = inputStream.read()) != -1)
				byteArrayOutputStream.write(n);
			inputStream.close();
			byte[] arrayOfByte = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			// Scanning starts at offset 8, after the PNG signature. Each chunk is a 4-byte length,
			// a 4-byte type, the data and a 4-byte CRC, hence the step of length + 12.
			int i = 8;
			int j = 0;
			int k = 0;
			do {
				j = readIntAt(arrayOfByte, i);
				k = readIntAt(arrayOfByte, i + 4);
				switch (k) {
					// PLTE chunk: replace the palette with the given data
					case 1347179589:
						// Palette data must be whole RGB triples, three bytes each.
						if (j % 3 != 0)
							return null;
						System.arraycopy(data, 0, arrayOfByte, i + 8, data.length);
						break;
				}
				i += j + 12;
			} while (i < arrayOfByte.length && k != 1229278788);
			return Image.createImage(arrayOfByte, 0, arrayOfByte.length);
		} catch (Exception exception) {
			return null;
		}
	}

	private static Random random = new Random();

	/**
	 * Both bounds inclusive, drawing from the shared Random.
	 */
	public static int randomInRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max + 1 - min) + min;
	}

	private static byte[] buffer = new byte[8];

	/**
	 * Reads four bytes as a big-endian int.
	 */
	public static int readInt(InputStream inputStream) {
		try {
			for (int i = 0; i < 4; i++)
				buffer[i] = (byte) inputStream.read();
			return readIntAt(buffer, 0);
		} catch (Exception exception) {
			return -1;
		}
	}

	public static int readShort(InputStream inputStream) {
		try {
			for (int i = 0; i < 2; i++)
				buffer[i] = (byte) inputStream.read();
			return readShortAt(buffer, 0);
		} catch (Exception exception) {
			return -1;
		}
	}

	public static int readByte(InputStream inputStream) {
		try {
			return inputStream.read();
		} catch (Exception exception) {
			return -1;
		}
	}

	/**
	 * Returns n whenever no exception occurs, even if the stream ended early.
	 */
	public static int readFully(InputStream inputStream, byte[] buffer, int offset, int n) {
		try {
			for (int i = 0; i < n; i++)
				buffer[(i + offset)] = (byte) inputStream.read();
			return n;
		} catch (Exception exception) {
			return -1;
		}
	}

	public static int skipBytes(InputStream inputStream, int i) {
		try {
			for (int j = 0; j < i; j++)
				inputStream.read();
			return i;
		} catch (Exception exception) {
		}
		return -1;
	}

	public static final int unsignedByteAt(byte[] ba, int i) {
		return ba[i] & 0xFF;
	}

	/**
	 * The high byte stays signed, while the low byte is corrected to unsigned; bytes 0x01 and 0xFF
	 * give 256 - 1 + 256 = 511.
	 */
	public static final int readShortAt(byte[] ba, int i) {
		int j = ba[(i++)] << 8;
		j += ba[i];
		if (ba[i] < 0)
			j += 256;
		return j;
	}

	public static final int readIntAt(byte[] ba, int i) {
		int j = 0;
		for (int k = 0; k < 4; k++, i++) {
			// Each negative byte is lifted by 256 into the 0 to 255 range; bytes 00 00 01 80 give
			// 384.
			j = (j << 8) + ba[i];
			if (ba[i] < 0)
				j += 256;
		}
		return j;
	}

	public static final String readStringAt(byte[] ba, int i) {
		String str;
		try {
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ba));
			dataInputStream.skip(i);
			// readUTF expects a two-byte length prefix at offset i.
			str = dataInputStream.readUTF();
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("readUTF: ").append(exception).toString());
			str = "";
		}
		return str;
	}

	public static long readLong(InputStream is) {
		try {
			readFully(is, buffer, 0, 8);
			// Big-endian across eight bytes; only the first byte keeps its sign, so it sets the
			// sign of the result.
			return ((long) buffer[0] << 56L) + ((long) (buffer[1] & 0xFF) << 48L)
					+ ((long) (buffer[2] & 0xFF) << 40L) + ((long) (buffer[3] & 0xFF) << 32L)
					+ ((long) (buffer[4] & 0xFF) << 24) + ((buffer[5] & 0xFF) << 16) + ((buffer[6] & 0xFF) << 8)
					+ ((buffer[7] & 0xFF) << 0);
		} catch (Exception exception) {
		}
		return -1;
	}

	public static boolean hitTest(int x, int y, int left, int top, int width,
			int height) {
		// Edges are inclusive, so a width of w matches w + 1 x values.
		return (x >= left) && (x <= left + width) && (y >= top)
				&& (y <= top + height);
	}
}
