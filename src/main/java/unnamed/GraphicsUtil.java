/*
 * Static drawing helpers for the game's MIDP screens: anchored text and images, numbers drawn from
 * a digit strip, tiled frames and header bars, filled arrow triangles and a cycling colour. Most
 * image drawing goes through drawImageRegionClipped, which turns the game's flip codes into Sprite
 * transforms and limits the drawing to one region by setting the clip. Without applyClip it leaves
 * that narrowed clip on the Graphics, so drawNinePatch and drawHeaderBar end with resetClip. The
 * clip fields and hueState are static, shared by every caller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import mobile.GameScreen;

public final class GraphicsUtil
{
	/**
	 * Destination size of the region being drawn: the source w and h, swapped for flip codes 4 to
	 * 7.
	 */
	private static int regionWidth;
	
	private static int regionHeight;
	
	/**
	 * Clip in effect before an applyClip draw, put back once the region is drawn.
	 */
	private static int savedClipX;
	
	private static int savedClipY;
	
	private static int savedClipWidth;
	
	private static int savedClipHeight;
	
	/**
	 * Advanced only by nextHue, which keeps it in 0 to 235.
	 */
	private static int hueState;
	
	/**
	 * Draws the digits of value left to right from a strip of ten equal glyphs. Subtracting 48
	 * turns a digit character into its glyph index: for a 100-pixel strip and value 42, glyph 4
	 * comes from source x 40 and glyph 2 from source x 20, drawn at x and x + 10.
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int param5, int flags)
	{
		int PW = digits.getWidth() / 10;
		String numStr = String.valueOf(value);
		int PH = digits.getHeight();
		
		for(int i = 0; i < numStr.length(); i++)
		{
			drawImageRegion(x, y, PW, PH, (numStr.charAt(i) - 48) * PW, 0, digits, g, 0);
			x += PW;
		}
	}
	
	/**
	 * Packs b0 into bit 0 and b1 into bit 1, so b0 alone gives 1 and both give 3.
	 */
	public static int encodeFlags(boolean b0, boolean b1, boolean b2)
	{
		if(!b0 && !b1)
			return 0;
		if(b0 && !b1)
			return 1;
		if(!b0 && b1)
			return 2;
		return 3;
	}
	
	/**
	 * Turns the anchor into a top-left point using GameScreen's string width and line height, then
	 * draws TOP | LEFT. Unlisted anchors such as TOP | LEFT leave x and y as given.
	 */
	public static void drawAlignedString(String text, Graphics g, int x, int y, int color, int anchor)
	{
		switch(anchor)
		{
			case Graphics.HCENTER | Graphics.TOP:
				x -= GameScreen.getStringWidth(text) / 2;
				break;
				
			case Graphics.BOTTOM | Graphics.LEFT:
				y -= GameScreen.getLineHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.HCENTER:
				x -= GameScreen.getStringWidth(text) / 2;
				y -= GameScreen.getLineHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.RIGHT:
				x -= GameScreen.getStringWidth(text);
				y -= GameScreen.getLineHeight();
				break;
				
			case Graphics.RIGHT | Graphics.TOP:
				x -= GameScreen.getStringWidth(text);
				break;
				
			case Graphics.HCENTER | Graphics.VCENTER:
				x -= GameScreen.getStringWidth(text) / 2;
				y -= GameScreen.getLineHeight() / 2;
				break;
				
			case 9:
				x -= GameScreen.getStringWidth(text);
				y -= GameScreen.getLineHeight() / 2;
				break;
				
			case 5:
				y -= GameScreen.getLineHeight() / 2;
				break;
		}
		
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Horizontal shift, zero or negative, for text at this anchor: a 60-pixel string gives -30 for
	 * HCENTER | TOP and -60 for RIGHT | TOP.
	 */
	public static int alignOffsetX(String text, int anchor)
	{
		int offsetX = 0;
		switch(anchor)
		{
			case Graphics.HCENTER | Graphics.TOP:
				offsetX -= GameScreen.getStringWidth(text) / 2;
				break;
				
			case Graphics.BOTTOM | Graphics.HCENTER:
				offsetX -= GameScreen.getStringWidth(text) / 2;
				break;
				
			case Graphics.RIGHT | Graphics.TOP:
				offsetX -= GameScreen.getStringWidth(text);
				break;
				
			case Graphics.BOTTOM | Graphics.RIGHT:
				offsetX -= GameScreen.getStringWidth(text);
				break;
				
			case Graphics.HCENTER | Graphics.VCENTER:
				offsetX -= GameScreen.getStringWidth(text) / 2;
				break;
				
			case 9:
				// Case 9 shifts by one string width, as drawAlignedString does.
				offsetX -= GameScreen.getStringWidth(text);
				break;
				
			case 5:
				offsetX -= GameScreen.getStringWidth(text) / 2;
				break;
		}
		
		return offsetX;
	}
	
	/**
	 * Minus a full line for the three BOTTOM anchors, minus half a line for HCENTER | VCENTER, 9
	 * and 5, otherwise 0.
	 */
	public static int alignOffsetY(int anchor)
	{
		int offsetY = 0;
		switch(anchor)
		{
			case Graphics.BOTTOM | Graphics.HCENTER:
				offsetY -= GameScreen.getLineHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.RIGHT:
				offsetY -= GameScreen.getLineHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.LEFT:
				offsetY -= GameScreen.getLineHeight();
				break;
				
			case Graphics.HCENTER | Graphics.VCENTER:
				offsetY -= GameScreen.getLineHeight() / 2;
				break;
				
			case 9:
				offsetY -= GameScreen.getLineHeight() / 2;
				break;
				
			case 5:
				offsetY -= GameScreen.getLineHeight() / 2;
				break;
		}
		
		return offsetY;
	}
	
	/**
	 * Same anchor handling as drawAlignedString, using the image's width and height.
	 */
	public static void drawAlignedImage(Image img, Graphics g, int x, int y, int anchor)
	{
		switch(anchor)
		{
			case Graphics.HCENTER | Graphics.TOP:
				x -= img.getWidth() / 2;
				break;
				
			case Graphics.BOTTOM | Graphics.LEFT:
				y -= img.getHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.HCENTER:
				x -= img.getWidth() / 2;
				y -= img.getHeight();
				break;
				
			case Graphics.BOTTOM | Graphics.RIGHT:
				x -= img.getWidth();
				y -= img.getHeight();
				break;
				
			case Graphics.RIGHT | Graphics.TOP:
				x -= img.getWidth();
				break;
				
			case Graphics.HCENTER | Graphics.VCENTER:
				x -= img.getWidth() / 2;
				y -= img.getHeight() / 2;
				break;
				
			case 9:
				x -= img.getWidth();
				y -= img.getHeight() / 2;
				break;
				
			case 5:
				y -= img.getHeight() / 2;
				break;
		}
		
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Frames a w by h box: centerImg along the top and, with code 2, the bottom; sliceImg down the
	 * left and, mirrored, the right; cornerImg in the corners with codes 0 to 3. A fillColor of -1
	 * skips the fill of the band between top and bottom strips.
	 */
	public static void drawNinePatch(Graphics g, int x, int y, int w, int h, int centerImg, int sliceImg, int cornerImg, int fillColor)
	{
		int PW = GameScreen.getImageWidth(centerImg);
		int PH = GameScreen.getImageHeight(centerImg);
		
		if(fillColor != -1)
			fillColorRect(g, x, y + PH, w, h - (PH << 1), fillColor);
		
		int remW = w - PW;
		int rows = remW / PW + 1;
		
		for(int i = 0; i < rows; i++)
		{
			// Tiles start one tile in and stop one tile short of the far edge. With w = 50 and PW
			// = 16: tile 0 covers 16 to 32, tile 1 is cut to 2 pixels, tile 2 would be -14 wide
			// and ends the loop.
			int tx = PW + i * PW;
			int sliceW = Math.min(PW, w - tx - PW);
			if(sliceW <= 0)
				break;
			
			drawImageRegion(x + tx, y, sliceW, PH, 0, 0, GameScreen.getImage(centerImg), g, 0);
			drawImageRegion(x + tx, y + h - PH, sliceW, PH, 0, 0, GameScreen.getImage(centerImg), g, 2);
		}
		
		int PW2 = GameScreen.getImageWidth(sliceImg);
		int PH2 = GameScreen.getImageHeight(sliceImg);
		// Side strips start PW2 below the top and stop PW2 above the bottom, stepping by PH2.
		remW = h - PW2;
		rows = remW / PH2 + 1;
		
		for(int i = 0; i < rows; i++)
		{
			int ty = PW2 + i * PH2;
			int sliceH = Math.min(PH2, h - ty - PW2);
			if(sliceH <= 0)
				break;
			
			drawImageRegion(x, y + ty, PW2, sliceH, 0, 0, GameScreen.getImage(sliceImg), g, 0);
			drawImageRegion(x + w - PW2, y + ty, PW2, sliceH, 0, 0, GameScreen.getImage(sliceImg), g, 1);
		}
		
		// Corners go last so they cover the ends of the edge strips.
		int PW4 = GameScreen.getImageWidth(cornerImg);
		int PH4 = GameScreen.getImageHeight(cornerImg);
		drawImageRegion(x, y, PW4, PH4, 0, 0, GameScreen.getImage(cornerImg), g, 0);
		drawImageRegion(x + w - PW4, y, PW4, PH4, 0, 0, GameScreen.getImage(cornerImg), g, 1);
		drawImageRegion(x, y + h - PH4, PW4, PH4, 0, 0, GameScreen.getImage(cornerImg), g, 2);
		drawImageRegion(x + w - PW4, y + h - PH4, PW4, PH4, 0, 0, GameScreen.getImage(cornerImg), g, 3);
		// Each region draw above left the clip narrowed to its own cell.
		resetClip(g);
	}
	
	/**
	 * The bar image's first 15 pixels are the left cap, the next 15 the repeated middle, the last
	 * 15 the right cap. With w = 40 one 10-pixel middle piece is drawn and the right cap covers 25
	 * to 40.
	 */
	public static void drawHeaderBar(Graphics g, int x, int y, int w, int h, int capWidth, int barImg, int param11)
	{
		int PH = GameScreen.getImageHeight(barImg);
		int PW = 15;
		int remW = w - PW;
		int cols = remW / PW + 1;
		
		for(int i = 0; i < cols; i++)
		{
			int tx = PW + i * PW;
			int sliceW = Math.min(PW, w - tx - PW);
			if(sliceW <= 0)
				break;
			
			drawImageRegion(x + tx, y, sliceW, PH, 15, 0, GameScreen.getImage(barImg), g, 0);
		}
		
		drawImageRegion(x, y, PW, PH, 0, 0, GameScreen.getImage(barImg), g, 0);
		drawImageRegion(x + w - PW, y, PW, PH, GameScreen.getImageWidth(barImg) - PW, 0, GameScreen.getImage(barImg), g, 0);
		resetClip(g);
	}
	
	public static void drawImage(int x, int y, Image img, Graphics g, int anchor)
	{
		drawImageRegion(x, y, img.getWidth(), img.getHeight(), 0, 0, img, g, 1);
	}
	
	public static void drawImageRegion(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int transform)
	{
		drawImageRegionClipped(x, y, w, h, srcX, srcY, img, g, transform, false);
	}
	
	/**
	 * Negative sizes draw nothing. Codes 4 to 7 turn a quarter turn, so the destination is h wide
	 * and w tall; codes outside 1 to 7 pass through as the Sprite transform, 0 being TRANS_NONE.
	 */
	public static void drawImageRegionClipped(int x, int y, int w, int h, int srcX, int srcY, Image img, Graphics g, int transform, boolean applyClip)
	{
		if(w < 0 || h < 0)
			return;
		
		regionWidth = w;
		regionHeight = h;
		
		// map the game's flip codes to drawRegion transforms
		switch(transform)
		{
			case 1:
				transform = Sprite.TRANS_MIRROR;
				break;
				
			case 2:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
				
			case 3:
				transform = Sprite.TRANS_ROT180;
				break;
				
			case 4:
				regionWidth = h;
				regionHeight = w;
				transform = Sprite.TRANS_ROT90;
				break;
				
			case 5:
				regionWidth = h;
				regionHeight = w;
				transform = Sprite.TRANS_MIRROR_ROT270;
				break;
				
			case 6:
				regionWidth = h;
				regionHeight = w;
				transform = Sprite.TRANS_MIRROR_ROT90;
				break;
				
			case 7:
				regionWidth = h;
				regionHeight = w;
				transform = Sprite.TRANS_ROT270;
				break;
		}
		
		// Intersects the region with the current clip: for a clip spanning x 0 to 100 and a
		// 30-wide region at x = -10, clipX becomes 0 and clipWidth 20.
		if(applyClip)
		{
			int clipWidth = regionWidth;
			int clipHeight = regionHeight;
			int clipX = x;
			int clipY = y;
			savedClipX = g.getClipX();
			savedClipY = g.getClipY();
			savedClipWidth = g.getClipWidth();
			savedClipHeight = g.getClipHeight();
			
			if(clipX < savedClipX)
			{
				clipWidth -= savedClipX - clipX;
				clipX = savedClipX;
			}
			
			if(clipX + clipWidth > savedClipX + savedClipWidth)
				clipWidth = savedClipX + savedClipWidth - clipX;
				
			if(clipY < savedClipY)
			{
				clipHeight -= savedClipY - clipY;
				clipY = savedClipY;
			}
			
			if(clipY + clipHeight > savedClipY + savedClipHeight)
				clipHeight = savedClipY + savedClipHeight - clipY;
			
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else
		{
			// This clip stays in place after the call until the caller resets it.
			g.setClip(x, y, regionWidth, regionHeight);
		}
		
		// With no transform the whole image is drawn shifted by -srcX, -srcY and only the clip
		// cuts it to the region.
		if(transform == Sprite.TRANS_NONE)
			g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
		
		if(applyClip)
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
	
	public static void resetClip(Graphics g)
	{
		g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
	}
	
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	public static void fillDirectionalTriangle(Graphics g, int direction, int x, int y, int size, int color)
	{
		int xA = 0;
		int yA = 0;
		int xB = 0;
		int yB = 0;
		int xC = 0;
		int yC = 0;
		
		switch(direction)
		{
			case 5:
				xA = x - size;
				xB = x + size;
				xC = x;
				yB = y;
				yA = y;
				yC = y + size;
				break;
				
			case 4:
				xA = x;
				yA = y;
				xB = x - size - 1;
				xC = x + size + 1;
				yB = y + size + 1;
				yC = y + size + 1;
				break;
				
			case 7:
				xA = xB = x;
				xC = x + size;
				yA = y - size;
				yB = y + size;
				yC = y;
				break;
				
			case 6:
				xB = xC = x + size;
				xA = x;
				yA = y;
				yB = y - size;
				yC = y + size;
				break;
		}
		
		g.setColor(color);
		g.fillTriangle(xA, yA, xB, yB, xC, yC);
	}
	
	/**
	 * From the initial state the first call gives hue 25, that is 0x001919.
	 */
	public static int nextHue()
	{
		// The result cycles through 20 to 255 in steps of 5, wrapping modulo 236; the same byte
		// goes into green and blue, with red left at 0. For example, a state of 230 becomes 235,
		// and 235 + 20 is 255, giving 0x00FFFF.
		hueState += 5;
		hueState %= 236;
		int hue = hueState + 20;
		return hue << 8 | hue;
	}
}
