/*
 * Holds sprite tables and draws a frame by copying each of its parts from a source image.
 * framePartLists stores five shorts per part: part index, rectangle index, flip flags, x offset
 * and y offset. Source rectangles come four values at a time from the GameScreen.modData row named
 * by partRects for that part. frameBounds stores four shorts per frame, and frameEntryCounts sets
 * how many frames the accessors accept; out-of-range frames give -1.
 */
package mobile;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsUtil;

public final class SpriteData
{
	public short[][] framePartLists;
	public short[] partRects;
	public short[] partImages;
	public byte[] frameFlags;
	public byte[] frameMasks;
	public byte[] frameAnchors;
	public byte[] frameEntryCounts;
	public byte[][] frameEntries;
	public byte[] motions;
	public short[] frameBounds;

	/**
	 * Entries are stored as byte pairs, and this returns the first byte of pair index as unsigned.
	 * For example, index 2 reads frameEntries[frame][4].
	 */
	public final int getFrameEntry( int frame, int index )
	{
		if ( frame < 0 || frame >= frameEntryCounts.length )
			return -1;
		if ( index < 0 || index >= frameEntryCounts[frame] )
			return -1;
		return ( frameEntries[frame][index * 2] & 0xFF );
	}

	/**
	 * frameBounds holds four values per frame, so frame 3 reads index 12.
	 */
	public final int getFrameLeft( int frame )
	{
		if ( frame < 0 || frame >= frameEntryCounts.length )
			return -1;
		return frameBounds[frame * 4];
	}

	public final int getFrameTop( int frame )
	{
		if ( frame < 0 || frame >= frameEntryCounts.length )
			return -1;
		return frameBounds[( frame * 4 ) + 1];
	}

	public final int getFrameWidth( int frame )
	{
		if ( frame < 0 || frame >= frameEntryCounts.length )
			return -1;
		return frameBounds[( frame * 4 ) + 2];
	}

	public final int getFrameHeight( int frame )
	{
		if ( frame < 0 || frame >= frameEntryCounts.length )
			return -1;
		return frameBounds[( frame * 4 ) + 3];
	}

	/**
	 * Delegates to drawFrameParts with clipping off.
	 */
	public final void drawFrame( Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, boolean clip, int frame, short[] paletteRows )
	{
		drawFrameParts( g, x, y, mirrorX, mirrorY, frame, paletteRows, false );
	}

	public final void drawFrameParts( Graphics g, int x, int y, boolean mirrorX, boolean mirrorY, int frame, short[] paletteRows, boolean clip )
	{
		// The frame index is not range-checked here.
		short[] parts = framePartLists[frame];

		for ( int offset = 0; offset < parts.length; offset += 5 )
		{
			int partIndex = parts[offset] & 0xFFFF;

			// A paletteRows value of -1 hides the part; any other value is the image id passed to
			// GameScreen.getImage.
			if ( paletteRows[partIndex] == -1 )
				continue;

			int rectIndex = ( parts[offset + 1] & 0xFFFF ) * 4; // start of the part's source
																	// rectangle (4 values each)
			int flipFlags = parts[offset + 2] & 0xFF;

			int srcX = ( GameScreen.modData[partRects[partIndex]][rectIndex] & 0xFFFF );
			int srcY = ( GameScreen.modData[partRects[partIndex]][( rectIndex + 1 )] & 0xFFFF );
			int srcWidth = ( GameScreen.modData[partRects[partIndex]][( rectIndex + 2 )] & 0xFFFF );
			int srcHeight = ( GameScreen.modData[partRects[partIndex]][( rectIndex + 3 )] & 0xFFFF );

			int x2;

			// Mirroring toggles flip bit 1 and reflects the part about x. When flip bit 4 is set,
			// the source height spans the horizontal axis. For example, with x 100, offset 10 and
			// width 16, x2 becomes 100 - 26 = 74.
			if ( mirrorX == true )
			{
				flipFlags = flipFlags ^ 0x01;
				x2 = x - ( parts[offset + 3] + ( isFlipped( flipFlags ) ? srcHeight : srcWidth ) );

			}
			else
				x2 = x + parts[offset + 3];

			int y2;
			if ( mirrorY == true )
			{
				// Vertical mirroring toggles bit 2 and reflects about y the same way, using the
				// width as the vertical extent when bit 4 is set.
				flipFlags = flipFlags ^ 0x02;
				y2 = y - ( parts[offset + 4] + ( isFlipped( flipFlags ) ? srcWidth : srcHeight ) );
			}
			else
				y2 = y + parts[offset + 4];

			GraphicsUtil.drawImageRegionClipped( x2, y2, srcWidth, srcHeight, srcX, srcY, GameScreen.getImage( paletteRows[partIndex] ), g, flipFlags, clip );
		}
	}

	/**
	 * Tests flip bit 4, which swaps the roles of the source width and height in placement.
	 */
	private static boolean isFlipped( int flipFlags )
	{
		return ( flipFlags & 4 ) != 0;
	}

}// SpriteData
