/*
 * Scrolls a tile map by keeping a wrap-around cache image of the tiles near the camera and copying
 * the visible window of it to the screen. load reads the map size, tile size and row-major cells;
 * setTarget, setTargetPosition and updateCamera move viewX and viewY. paint then draws only newly
 * exposed tile rows and columns into the cache before copying it in one to four pieces where the
 * window wraps. Nearly all state is static and shared, so the cache is filled after load only by
 * setTarget or setTargetPosition.
 */
package mobile;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GraphicsUtil;
import unnamed.Hud;
import unnamed.ResourceUtil;

public final class TileMap
{
    public TileMap()
    {
        viewportWidth = GameScreen.getScreenWidth();
        viewportHeight = GameScreen.getScreenHeight();
        // Two spare tiles each way hold partial tiles at both edges; example: a 240x320 screen
        // with 32-pixel tiles gives 9 columns and 12 rows, a 288x384 cache.
        visibleCols = viewportWidth / tileWidth + 2;
        visibleRows = viewportHeight / tileHeight + 2;
        baseRange = Hud.normalRange;
        // Example: a 240-wide viewport gives splits of 72, 168 and 120.
        columnSplits[0] = 3 * viewportWidth / 10;
        columnSplits[1] = viewportWidth - columnSplits[0];
        columnSplits[2] = viewportWidth >> 1;
        // The cache is static and created once, sized by the tile size in effect at that first
        // construction.
        if(mapImage == null)
        {
            mapImage = Image.createImage(visibleCols * tileWidth, visibleRows * tileHeight);
            bufferGraphics = mapImage.getGraphics();
            tileBuffer = Image.createImage(tileWidth, tileHeight);
            tileBuffer.getGraphics();
        }
        resetView();
    }

    public static int getRange()
    {
        return baseRange + extraRange;
    }

    public static void resetRange()
    {
        baseRange = 0;
        extraRange = 0;
    }

    public static boolean isStationary()
    {
        // True when the last updateCamera call left the view where it was.
        return viewX == prevViewX && viewY == prevViewY;
    }

    public static void load(InputStream stream, short imageIds[])
    {
        // Stream layout: one skipped byte, then columns, rows, tile width and tile height as
        // shorts, then one short per cell.
        ResourceUtil.skipBytes(stream, 1);
        tiles = imageIds;
        mapCols = ResourceUtil.readShort(stream);
        mapRows = ResourceUtil.readShort(stream);
        tileWidth = ResourceUtil.readShort(stream);
        tileHeight = ResourceUtil.readShort(stream);
        for(int i = 0; i < 1; i++)
        {
            // Tiles per row in the tileset image, which drawTiles uses to turn a tile id into a
            // source position.
            tilesetColumns[i] = GameScreen.getImageWidth(tiles[i]) / tileWidth;
        }

        int j = mapCols * mapRows;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        mapCells = new short[j];
        for(int k = 0; k < j; k++)
        {
            mapCells[k] = (short)ResourceUtil.readShort(stream);
        }

        savedCols = mapCols;
        savedRows = mapRows;
        resetView();
    }

    public static void unload()
    {
        mapCells = null;
    }

    private static void resetView()
    {
        // maxViewX and maxViewY go negative when the map is smaller than the viewport.
        maxViewX = mapCols * tileWidth - viewportWidth;
        minViewX = 0;
        maxViewY = mapRows * tileHeight - viewportHeight;
        minViewY = 0;
        viewX = 0;
        viewY = 0;
        target = null;
    }

    public final void paint(Graphics g)
    {
        clipGraphics = g;
        // Current visible tile range, inclusive at both ends.
        tileX0 = viewX / tileWidth;
        tileY0 = viewY / tileHeight;
        tileX1 = (viewX + viewportWidth) / tileWidth;
        tileY1 = (viewY + viewportHeight) / tileHeight;
        // Moving right draws columns from the old right edge through the new one; moving left
        // draws from the new left edge up to the column before the old left edge.
        if(tileX0 != lastTileX0 || tileX1 != lastTileX1)
        {
            if(tileX1 > lastTileX1)
            {
                drawTiles(lastTileX1, tileY0, tileX1, tileY1);
            } else
            if(tileX0 < lastTileX0)
            {
                drawTiles(tileX0, tileY0, lastTileX0 - 1, tileY1);
            }
            lastTileX0 = tileX0;
            lastTileX1 = tileX1;
        }
        if(tileY0 != lastTileY0 || tileY1 != lastTileY1)
        {
            // Rows work the same way, except that moving down starts one row below the old bottom
            // edge.
            if(tileY1 > lastTileY1)
            {
                drawTiles(tileX0, lastTileY1 + 1, tileX1, tileY1);
            } else
            if(tileY0 < lastTileY0)
            {
                drawTiles(tileX0, tileY0, tileX1, lastTileY0 - 1);
            }
            lastTileY0 = tileY0;
            lastTileY1 = tileY1;
        }
        // Positions of the window's corners inside the cache, which wraps every
        // visibleCols*tileWidth by visibleRows*tileHeight pixels.
        srcStartX = viewX % (visibleCols * tileWidth);
        srcStartY = viewY % (visibleRows * tileHeight);
        srcEndX = (viewX + viewportWidth) % (visibleCols * tileWidth);
        srcEndY = (viewY + viewportHeight) % (visibleRows * tileHeight);
        unwrappedX = srcStartX < srcEndX;
        unwrappedY = srcStartY < srcEndY;
        if(unwrappedX && unwrappedY)
        {
            drawRegion(srcStartX, srcStartY, viewportWidth, viewportHeight, 0, 0);
            return;
        }
        if(unwrappedY)
        {
            // Wrapped horizontally. Example: with a cache 288 wide, viewX 200 and viewport 240,
            // srcStartX is 200 and srcEndX is 152, so 88 pixels come from x 200 and 152 from x 0,
            // drawn at 88.
            int i = visibleCols * tileWidth - srcStartX;
            drawRegion(srcStartX, srcStartY, i, viewportHeight, 0, 0);
            drawRegion(0, srcStartY, srcEndX, viewportHeight, i, 0);
            return;
        }
        if(unwrappedX)
        {
            int j = visibleRows * tileHeight - srcStartY;
            drawRegion(srcStartX, srcStartY, viewportWidth, j, 0, 0);
            drawRegion(srcStartX, 0, viewportWidth, srcEndY, 0, j);
        } else
        {
            // Wrapped on both axes: four quadrants, each placed after the widths and heights of
            // the pieces before it.
            int k = visibleCols * tileWidth - srcStartX;
            int l = visibleRows * tileHeight - srcStartY;
            drawRegion(srcStartX, srcStartY, k, l, 0, 0);
            drawRegion(0, srcStartY, srcEndX, l, k, 0);
            drawRegion(srcStartX, 0, k, srcEndY, 0, l);
            drawRegion(0, 0, srcEndX, srcEndY, k, l);
        }
    }

    /**
     * Draws the inclusive tile rectangle from (col, row) to (tileCols, tileRows) into the cache,
     * skipping cells outside the map; each cell lands at its column and row modulo the cache size,
     * replacing whatever tile held that slot.
     */
    private static void drawTiles(int col, int row, int tileCols, int tileRows)
    {
        for(int currentRow = row; currentRow <= tileRows; currentRow++)
        {
            if(currentRow < 0 || currentRow >= mapRows)
            {
                continue;
            }
            for(int currentCol = col; currentCol <= tileCols; currentCol++)
            {
                if(currentCol < 0 || currentCol >= mapCols)
                {
                    continue;
                }
                tileValue = currentRow >= 0 && currentRow < mapRows && currentCol >= 0 && currentCol < mapCols ? mapCells[currentRow * mapCols + currentCol % mapCols] : -1;
                drawX = currentCol % visibleCols * tileWidth;
                drawY = currentRow % visibleRows * tileHeight;
                bufferGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                bufferGraphics.setColor(0);
                // The black fill clears the slot first, so an empty or partly transparent tile
                // leaves no earlier tile behind.
                bufferGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
                for(int tileLayer = 0; tileLayer < 1; tileLayer++)
                {
                    // The low six bits are the tile id, with 63 meaning no tile; bits 0x40 and
                    // 0x80 become the two flags passed to encodeFlags.
                    if((tileId = tileValue & 0x3f) == 63)
                    {
                        continue;
                    }
                    tileFlag = GraphicsUtil.encodeFlags((tileValue & 0x40) != 0, (tileValue & 0x80) != 0, false);
                    // Example: 8 tileset columns and id 19 give srcX 96 and srcY 64 with 32-pixel
                    // tiles.
                    srcX = (tileId % tilesetColumns[tileLayer]) * tileWidth;
                    srcY = (tileId / tilesetColumns[tileLayer]) * tileHeight;
                    try
                    {
                        if(tileFlag == 0)
                        {
                            GraphicsUtil.drawImageRegion(drawX, drawY, tileWidth, tileHeight, srcX, srcY, GameScreen.getImage(tiles[tileLayer]), bufferGraphics, tileFlag);
                        } else
                        {
                            GraphicsUtil.drawImageRegion(drawX, drawY, tileWidth, tileHeight, srcX, srcY, GameScreen.getImage(tiles[tileLayer]), bufferGraphics, tileFlag);
                        }
                    }
                    catch(Exception ex)
                    {
                        // A failed draw is printed with its flag, id, layer, column and row, and
                        // the loop goes on.
                        System.out.println((new StringBuffer()).append("dgflag: ").append(tileFlag).append(",id: ").append(tileId).append(",k: ").append(tileLayer).append(",i: ").append(currentCol).append(",j: ").append(currentRow).toString());
                    }
                }

            }

        }

    }

    private static void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY)
    {
        if(clipGraphics != null)
        {
            clipGraphics.setClip(destX, destY, width, height);
            // Offsetting by the source position makes the clip window show exactly that cache
            // region.
            clipGraphics.drawImage(mapImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void updateCamera(boolean clamp)
    {
        // The camera stays fixed while Hud is active.
        if(Hud.isActive())
        {
            return;
        }
        if(target != null)
        {
            targetX = target.x;
            targetY = target.y;
        }
        // Aims to center the target on a screen of GameScreen.w by GameScreen.h.
        int newViewX = targetX - GameScreen.w / 2;
        int newViewY = targetY - GameScreen.h / 2;
        // With clamp, each call moves at most getRange pixels per axis; example: viewX 100, range
        // 8 and desired 150 give 108.
        if(clamp)
        {
            int range = extraRange + baseRange;
            if(newViewX < viewX - range)
            {
                newViewX = viewX - range;
            } else
            if(newViewX > viewX + range)
            {
                newViewX = viewX + range;
            }
            if(newViewY < viewY - range)
            {
                newViewY = viewY - range;
            } else
            if(newViewY > viewY + range)
            {
                newViewY = viewY + range;
            }
        }
        if(newViewX < 0)
        {
            newViewX = 0;
        } else
        if(newViewX > maxViewX)
        {
            newViewX = maxViewX;
        }
        if(newViewY < 0)
        {
            newViewY = 0;
        } else
        if(newViewY > maxViewY)
        {
            newViewY = maxViewY;
        }
        // The previous view is kept for isStationary.
        prevViewX = viewX;
        prevViewY = viewY;
        viewX = newViewX;
        viewY = newViewY;
        // A map no wider than the screen is centered, so 200 wide on 240 gives viewX -20; a map no
        // taller takes the full height difference instead of half.
        if(mapPixelWidth <= GameScreen.w)
        {
            viewX = mapPixelWidth - GameScreen.w >> 1;
        }
        if(mapPixelHeight <= GameScreen.h)
        {
            viewY = mapPixelHeight - GameScreen.h;
        }
    }

    public static void handleEvent(int code)
    {
    }

    /**
     * Does nothing when the target is unchanged; otherwise it moves the camera, redraws the whole
     * visible tile range into the cache and records that range, so paint only adds tiles exposed
     * by later moves.
     */
    public static void setTarget(Unit sprite, boolean clamp)
    {
        if(target == sprite)
        {
            return;
        }
        target = sprite;
        updateCamera(clamp);
        lastTileX0 = viewX / tileWidth;
        lastTileY0 = viewY / tileHeight;
        lastTileX1 = (viewX + viewportWidth) / tileWidth;
        lastTileY1 = (viewY + viewportHeight) / tileHeight;
        drawTiles(lastTileX0, lastTileY0, lastTileX1, lastTileY1);
    }

    public static void setTargetPosition(int x, int y, boolean clamp)
    {
        // Clearing target makes updateCamera use targetX and targetY; unlike setTarget, this
        // always redraws.
        target = null;
        targetX = x;
        targetY = y;
        updateCamera(clamp);
        lastTileX0 = viewX / tileWidth;
        lastTileY0 = viewY / tileHeight;
        lastTileX1 = (viewX + viewportWidth) / tileWidth;
        lastTileY1 = (viewY + viewportHeight) / tileHeight;
        drawTiles(lastTileX0, lastTileY0, lastTileX1, lastTileY1);
    }

    private static int tileWidth = 32;
    private static int tileHeight = 32;
    private static short tiles[];
    private static int tilesetColumns[] = new int[1];
    private static int mapCols;
    private static int mapRows;
    /**
     * Map size in pixels, set by load.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static short mapCells[];
    private static int savedCols;
    private static int savedRows;
    private static int prevViewX;
    private static int prevViewY;
    /**
     * Pixels the camera may move per clamped update, added to extraRange.
     */
    public static int baseRange = Hud.normalRange;
    /**
     * Camera top-left in map pixels.
     */
    public static int viewX;
    public static int viewY;
    private static Image mapImage;
    private static Image tileBuffer;
    private static Graphics bufferGraphics;
    public static int viewportWidth;
    public static int viewportHeight;
    private static int visibleCols;
    private static int visibleRows;
    public static int extraRange = 0;
    /**
     * Tile range already drawn into the cache, which paint compares against.
     */
    private static int lastTileX0;
    private static int lastTileY0;
    private static int lastTileX1;
    private static int lastTileY1;
    private static int tileX0;
    private static int tileY0;
    private int srcStartX;
    private int srcEndX;
    private int srcStartY;
    private int srcEndY;
    private static boolean unwrappedX;
    private static boolean unwrappedY;
    private static Graphics clipGraphics = null;
    private static int tileX1;
    private static int tileY1;
    private static int tileValue;
    private static int drawX;
    private static int drawY;
    private static Unit target;
    private static int maxViewX;
    private static int minViewX;
    private static int maxViewY;
    private static int minViewY;
    private static int columnSplits[] = new int[3];
    public static int targetX;
    public static int targetY;
    private static int tileId;
    private static int tileFlag;
    private static int srcX;
    private static int srcY;

}
