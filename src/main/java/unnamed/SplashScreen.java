/*
 * Runs the startup sequence, one step per paint call: a logo screen, then a prompt with two
 * soft-key labels, then a row-by-row animation over a centred background. phase rises by one per
 * paint until 24, where paint shows the prompt and stops advancing it; any value of 25 or more
 * plays the animation. The static frameIndex picks one row of frames per paint, and after the last
 * row the images are dropped, frameIndex is reset and AppController.onSplashDone is called.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobile.GameScreen;

public final class SplashScreen
{
	/**
	 * Shared by all instances and replaced by each constructor.
	 */
	private static Font font = null;
	
	/**
	 * Static, so it is reset to 0 when the animation ends.
	 */
	private static int frameIndex = 0;
	private static int slotHeight = 40;
	/**
	 * Indexed like imagePaths; paint chooses pictures by these indices.
	 */
	private Image[] images = new Image[10];
	private static String[] imagePaths = {
		"/logo0.png",
		"/logo1.png",
		"/logo2.png",
		"/logo3.png",
		"/logo4.png",
		"/logo5.png",
		"/lbg.png",
		"/gameLogo.png",
		"/logo51.png",
		"/logo52.png"
	};
	
	public int phase;
	private AppController host;
	
	/**
	 * Horizontal centres of the three animation columns, from the background's left edge.
	 */
	private int[] xOffsets = {35, 88, 140};
	private int[] columnOffsets = {16, 14, 5, 1, -3, -2, 2};
	
	/**
	 * Second values paired with image index 5, choosing which picture that column shows.
	 */
	private int[] codes = {18, 15, -2, 0};
	/**
	 * Entries 0 to 5 of each row are three pairs, one per column: an image index, or -1 for
	 * nothing, then a vertical offset, or one of codes when the index is 5.
	 */
	private int[][] frames = {
		{2, columnOffsets[6], 0, columnOffsets[6], 1, columnOffsets[6], 500},
		{2, columnOffsets[2], 0, columnOffsets[2], 1, columnOffsets[2], slotHeight},
		{2, columnOffsets[1], 0, columnOffsets[1], 1, columnOffsets[1], slotHeight},
		{2, columnOffsets[0], 0, columnOffsets[0], 1, columnOffsets[0], slotHeight, 2},
		{-1, codes[0], -1, codes[0], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[0], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[1], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[2], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[3], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[0], -1, codes[0], slotHeight},
		{-1, codes[0], 5, codes[1], 5, codes[0], slotHeight, 1},
		{-1, codes[0], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 5, codes[1], 5, codes[0], slotHeight},
		{5, codes[3], 5, codes[2], 5, codes[1], slotHeight},
		{5, codes[0], 5, codes[3], 5, codes[2], slotHeight},
		{5, codes[1], 5, codes[0], 5, codes[3], slotHeight},
		{5, codes[2], 2, columnOffsets[0], 5, codes[0], slotHeight},
		{5, codes[3], 2, columnOffsets[1], 5, codes[1], slotHeight},
		{5, codes[0], 2, columnOffsets[2], 5, codes[2], slotHeight},
		{5, codes[1], 2, columnOffsets[3], 5, codes[3], slotHeight},
		{5, codes[2], 2, columnOffsets[4], 5, codes[0], slotHeight},
		{3, columnOffsets[0], 2, columnOffsets[6], 5, codes[2], slotHeight},
		{3, columnOffsets[1], 2, columnOffsets[6], 5, codes[3], slotHeight},
		{3, columnOffsets[2], 2, columnOffsets[6], 5, codes[0], slotHeight},
		{3, columnOffsets[3], 2, columnOffsets[6], 5, codes[1], slotHeight},
		{3, columnOffsets[4], 2, columnOffsets[6], 5, codes[2], slotHeight},
		{3, columnOffsets[5], 2, columnOffsets[6], 5, codes[3], slotHeight},
		{4, columnOffsets[0], 2, columnOffsets[6], 3, columnOffsets[6], slotHeight},
		{4, columnOffsets[1], 2, columnOffsets[6], 3, columnOffsets[6], slotHeight},
		{4, columnOffsets[2], 2, columnOffsets[6], 3, columnOffsets[6], slotHeight},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000},
		{4, columnOffsets[6], 2, columnOffsets[6], 3, columnOffsets[6], 1000}
	};
	
	public SplashScreen(AppController controller)
	{
		host = controller;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadImages();
		phase = 0;
	}
	
	/**
	 * Loads only null slots; an IOException is printed and ends the loop, leaving that slot and
	 * later ones null.
	 */
	private void loadImages()
	{
		try
		{
			for(int i = 0; i < images.length; i++)
			{
				if(images[i] == null)
					images[i] = Image.createImage(imagePaths[i]);
			}
		}
		catch(IOException error)
		{
			error.printStackTrace();
		}
	}
	
	public final void paint(Graphics g)
	{
		int screenW = GameScreen.getScreenWidth();
		int screenH = GameScreen.getScreenHeight();
		
		// images[7] rests on the vertical centre line and images[2] starts 20 pixels below it.
		if(phase < 25)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			g.drawImage(images[7], screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(images[2], screenW >> 1, (screenH >> 1) + 20, Graphics.HCENTER | Graphics.TOP);
			
			// paint returns here before incrementing, so phase stays 24.
			if(phase == 24)
			{
				g.setFont(font);
				g.setColor(0xFFFFFF);
				int y = screenH - 2 * font.getHeight() - 15;
				// The minus binds before the shift, so the left edge is (screenW - width) / 2.
				g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenW - font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50") >> 1, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight() + 5;
				g.setColor(12176845);
				g.drawLine(0, y, screenW, y);
				g.setColor(362688);
				g.drawLine(0, y + 1, screenW, y + 1);
				g.setColor(1130591);
				g.drawLine(0, y + 2, screenW, y + 2);
				g.setColor(729651);
				g.drawLine(0, y + 3, screenW, y + 3);
				String cancelText = "\u5426";
				String okText = "\u662f";
				
				// soft key labels in the bottom corners
				int keyScreenW = GameScreen.getScreenWidth();
				int keyScreenH = GameScreen.getScreenHeight();
				int keySize = font.getHeight();
				g.setClip(0, 0, keyScreenW, keyScreenH);
				g.setColor(0xFFFFFF);
				g.setFont(font);
				// Each label sits in three nested boxes, keySize + 6 square and inset by 0, 1 and
				// 2, with text at inset 3; a 12-pixel font puts the outer box 18 pixels above the
				// bottom.
				if(okText != null)
				{
					g.setColor(12176844);
					g.fillRoundRect(0, keyScreenH - keySize - 6, keySize + 6, keySize + 6, 2, 2);
					g.setColor(942992);
					g.fillRoundRect(1, keyScreenH - keySize - 5, keySize + 4, keySize + 4, 1, 1);
					g.setColor(1192779);
					g.fillRect(2, keyScreenH - keySize - 4, keySize + 2, keySize + 2);
					g.setColor(0xFFFFFF);
					g.drawString(okText, 3, keyScreenH - keySize - 3, Graphics.TOP | Graphics.LEFT);
				}
				if(cancelText != null)
				{
					g.setColor(12176844);
					g.fillRoundRect(keyScreenW - keySize - 6, keyScreenH - keySize - 6, keySize + 6, keySize + 6, 2, 2);
					g.setColor(942992);
					g.fillRoundRect(keyScreenW - keySize - 5, keyScreenH - keySize - 5, keySize + 4, keySize + 4, 1, 1);
					g.setColor(1192779);
					g.fillRect(keyScreenW - keySize - 4, keyScreenH - keySize - 4, keySize + 2, keySize + 2);
					g.setColor(0xFFFFFF);
					g.drawString(cancelText, keyScreenW - keySize - 3, keyScreenH - keySize - 3, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			
			phase++;
			return;
		}
		
		int imgW = GameScreen.getScreenWidth();
		int screenHeight = GameScreen.getScreenHeight();
		int drawX = imgW - images[6].getWidth() >> 1;
		int drawY = screenHeight - images[6].getHeight() >> 1;
		
		// Full-screen clip first, so a narrower clip left by earlier drawing does not crop this
		// frame.
		g.setClip(0, 0, imgW, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, imgW, screenHeight);
		g.drawImage(images[6], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		
		for(int i = 0; i < 3; i++)
		{
			// i << 1 is column i's image entry and (i << 1) + 1 its offset or code.
			if(frames[frameIndex][i << 1] != -1)
			{
				int offsetX = xOffsets[i];
				// Images 3 and 4 use the first and third column positions whichever column holds
				// them.
				if(frames[frameIndex][i << 1] == 3)
				{
					offsetX = xOffsets[0];
				}
				else if(frames[frameIndex][i << 1] == 4)
				{
					offsetX = xOffsets[2];
				}
				
				// codes[0] draws images[8] 73 below the background top, codes[1] draws images[5]
				// centred at 100, codes[2] draws images[9] at 72, codes[3] draws nothing. For row
				// {-1, 18, 5, 15, -1, 18} only column 1 draws, images[5] at drawX + 88, drawY +
				// 100.
				if(frames[frameIndex][i << 1] == 5)
				{
					int[] xAdjustments = {0, -1, -1};
					if(frames[frameIndex][(i << 1) + 1] == codes[0])
					{
						g.drawImage(images[8], drawX + offsetX + xAdjustments[i], drawY + 73, Graphics.HCENTER | Graphics.TOP);
					}
					else if(frames[frameIndex][(i << 1) + 1] == codes[1])
					{
						g.drawImage(images[frames[frameIndex][i << 1]], drawX + offsetX, drawY + 100, Graphics.HCENTER | Graphics.VCENTER);
					}
					else if(frames[frameIndex][(i << 1) + 1] == codes[2])
					{
						g.drawImage(images[9], drawX + offsetX + xAdjustments[i], drawY + 72, Graphics.HCENTER | Graphics.TOP);
					}
				}
				else
				{
					// Offset 5 puts the image's centre at drawY + 105.
					g.drawImage(images[frames[frameIndex][i << 1]], drawX + offsetX, drawY + frames[frameIndex][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		
		// After the last row the images are released for the collector before control returns to
		// AppController.
		if(++frameIndex >= frames.length)
		{
			images = null;
			System.gc();
			frameIndex = 0;
			AppController.onSplashDone();
		}
	}
}
