/*
 * Builds translucent images and a table of randomly scattered line records for a screen effect,
 * and tiles a 32-pixel image over an area. init must run before spawnByType or addEntry. It sizes
 * the line table from the screen dimensions, fills the public images array with 20 solid 32×32
 * images of rising opacity, and resets the record count. spawnByType fills every row of that
 * table, but only for effect type 3. addEntry appends six-int records to a separate fixed store of
 * 30 ints, which holds at most five records.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobile.DebugLog;
import mobile.GameScreen;

public final class FrameTable {
	/**
	 * Type t draws its size between sizes[2-t] and sizes[3-t], so type 0 gets 48 to 64 and type 2
	 * gets 24 to 32.
	 */
	private static final byte[] sizes = { 24, 32, 48, 64 };

	/**
	 * Parallel with speeds and indexed by a line's type, 0 to 2.
	 */
	private static final int rotationSpeeds[] = { 108, 50, 69 };

	private static final int[] speeds = { 7, 5, 3 };

	private static int totalLines;

	public static void init() {
		createGradientImage(16711680, 100, 20, true, false);
		createGradientImage(16711680, 20, 100, false, false);
		createFadeImages(0);
		images = createFadeImages(16711680);
		// Allows one line per 16 pixels of width plus height; for example, 240 by 320 gives 560 >>
		// 4 = 35 lines.
		totalLines = (GameScreen.getScreenWidth() + GameScreen.getScreenHeight()) >> 4;
		lines = new int[totalLines][6];
		activeLines = 0;
	}

	public static void spawnByType(int effectType, int skip, boolean faded, boolean piled) {
		switch (effectType) {
		case 0:
			return;
		case 1:
		case 2:
			return;
		case 3:
			int margin = GameScreen.getScreenHeight() / 10;
			// Rows step down 24 pixels from the top margin, each with a random 12 to 36 pixel
			// offset, and wrap back to the margin near the bottom.
			int rowY = margin;
			for (int i = 0; i < totalLines; i++) {
				int x = randomInt(0, GameScreen.getScreenWidth());
				int y = rowY + randomInt(12, 36);
				int type = randomInt(0, rotationSpeeds.length - 1);
				int size = randomInt(sizes[sizes.length - 1 - type - 1], sizes[sizes.length - 1 - type]);
				rowY += 24;
				// Each record holds x, y, type, rotation speed, speed and size, in that order.
				lines[i][0] = x;
				lines[i][1] = y;
				lines[i][2] = type;
				lines[i][3] = rotationSpeeds[type];
				lines[i][4] = speeds[type];
				lines[i][5] = size;
				if (rowY >= GameScreen.getScreenHeight() - margin)
					rowY = margin;
			}
			break;
		}
	}

	public static void spawnEmpty(int effectType, int skip, boolean faded, boolean piled,
			boolean extra) {
	}

	/**
	 * Both bounds are inclusive, so randomInt(12, 36) can yield 12 or 36; a new Random is made on
	 * every call.
	 */
	private static int randomInt(int min, int max) {
		return Math.abs(new Random().nextInt()) % (max + 1 - min) + min;
	}

	private static int[][] lines;

	public static void drawTiles(Graphics g, Image[] item, int index, int originX, int originY, int width, int height) {
		int fullCols = width / 32;
		// Counts are rounded up, so a width of 100 gives 3 full columns plus 1, covering 128
		// pixels.
		int cols = width % 32 == 0 ? (fullCols) : (fullCols + 1);
		int fullRows = height / 32;
		int rows = height % 32 == 0 ? (fullRows) : (fullRows + 1);
		int tileY = 0, tileX;
		for (int row = 0; row < rows; row++) {
			tileX = 0;
			for (int col = 0; col < cols; col++) {
				// Tiles are laid from (0, 0) in 32-pixel steps.
				GraphicsUtil.drawAlignedImage(item[8], g, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				tileX += 32;
			}
			tileY += 32;
		}
	}

	public static Image images[] = new Image[20];

	/**
	 * Alpha starts at 90 percent and drops by 80 divided by the faded extent each row (upper) or
	 * column; height 20 gives step 4, so 90, 86 … 14 percent, scaled by 255/100 (90 becomes 229)
	 * into the top byte.
	 */
	private static Image createGradientImage(int rgb, int imageWidth, int imageHeight, boolean upper, boolean lower) {
		int data[] = new int[imageWidth * imageHeight];
		int alpha = 90, step;
		if (upper) {
			step = 80 / imageHeight;
			for (int i = 0; i < imageHeight; i++) {
				int rgbData = (alpha * 255 / 100) << 24 | rgb;
				alpha -= step;

				for (int j = 0, l = i * imageWidth; j < imageWidth; j++) {
					data[(l + j)] = rgbData;
				}
			}
		} else {
			step = 80 / imageWidth;
			for (int i = 0; i < imageWidth; i++) {
				int rgbData = (alpha * 255 / 100) << 24 | rgb;
				alpha -= step;
				// Walks down column i by stepping one full row width each time.
				for (int j = i; j < imageWidth * imageHeight; j += imageWidth) {
					data[(j)] = rgbData;
				}
			}
		}
		return Image.createRGBImage(data, imageWidth, imageHeight, true);
	}

	private static Image[] createFadeImages(int rgb) {
		Image[] images = new Image[20];
		for (int k = 0; k < 20; k++) {
			int data[] = new int[32 * 32];
			// Integer division sets the opacity; k = 0 gives 95/20 = 4, so 10 of 255, and k = 19
			// gives 95, so 242.
			int alpha = 255 * ((k + 1) * (100 - 5) / 20) / 100 << 24;
			for (int i = 0; i < data.length; i++) {
				data[i] = alpha & 0xff000000 | rgb & 0x00ffffff;
			}
			images[k] = Image.createRGBImage(data, 32, 32, true);
		}
		return images;
	}

	private static int activeLines;

	/**
	 * Record n occupies entries[n*6] to entries[n*6+5]; a sixth call logs a message and stores
	 * nothing.
	 */
	public static void addEntry(int x, int y, int width, int height, int style, int extra) {
		if (activeLines >= 5) {
			DebugLog.log("\u6dfb\u52a0\u6846\u4fe1\u606f\u51fa\u9519\uff0c\u8bf7\u589e\u52a0\u6846\u7684\u6700\u5927\u4e2a\u6570\u3002");
			return;
		}
		entries[(activeLines * 6 + 0)] = x;
		entries[(activeLines * 6 + 1)] = y;
		entries[(activeLines * 6 + 2)] = width;
		entries[(activeLines * 6 + 3)] = height;
		entries[(activeLines * 6 + 4)] = style;
		entries[(activeLines * 6 + 5)] = extra;
		activeLines += 1;
	}

	private static int[] entries = new int[30];
}
