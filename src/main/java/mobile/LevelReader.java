/*
 * Parses one binary pack from a DataInputStream into byte blobs and per-frame data held in private
 * fields. The layout is read strictly in order: a header that is read and discarded, three tables
 * of length-prefixed byte blobs, then a frame table whose entries carry three shorts and two
 * nested blob tables. A stream that ends early throws an IOException (EOFException from
 * DataInputStream), and no partial pack is returned.
 */
package mobile;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelReader
{

    public static LevelReader read(DataInputStream in)
        throws IOException
    {
        LevelReader pack = new LevelReader();
        // Header: two shorts, a boolean and four more shorts, 13 bytes in all, read only to reach
        // the tables.
        in.readShort();
        in.readShort();
        in.readBoolean();
        in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();
        // Counts are signed bytes and lengths signed shorts, so a count above 127 or a length
        // above 32767 reads negative and the array allocation throws NegativeArraySizeException.
        int spriteCount = in.readByte();
        pack.spriteData = new byte[spriteCount][];
        // Each blob is a short length followed by that many bytes; example: bytes 00 03 0A 0B 0C
        // give a 3-byte entry.
        for(int i = 0; i < spriteCount; i++)
        {
            int dataIdx = 0;
            int dataLen = in.readShort();
            pack.spriteData[i] = new byte[dataLen];
            while(dataIdx < dataLen) 
            {
                pack.spriteData[i][dataIdx] = in.readByte();
                dataIdx++;
            }
        }

        int paletteCount = in.readByte();
        pack.paletteData = new byte[paletteCount][];
        for(int i = 0; i < paletteCount; i++)
        {
            int pIdx = 0;
            int palLen = in.readShort();
            pack.paletteData[i] = new byte[palLen];
            while(pIdx < palLen) 
            {
                pack.paletteData[i][pIdx] = in.readByte();
                pIdx++;
            }
        }

        int tileCount = in.readByte();
        pack.tileData = new byte[tileCount][];
        for(int tIdx = 0; tIdx < tileCount; tIdx++)
        {
            int tdx = 0;
            int tileLen = in.readShort();
            pack.tileData[tIdx] = new byte[tileLen];
            while(tdx < tileLen) 
            {
                pack.tileData[tIdx][tdx] = in.readByte();
                tdx++;
            }
        }

        int frameCount = in.readByte();
        pack.posX = new int[frameCount];
        pack.posY = new int[frameCount];
        pack.delay = new int[frameCount];
        pack.frameLayers = new byte[frameCount][][];
        pack.frameShapes = new byte[frameCount][][];
        for(int f = 0; f < frameCount; f++)
        {
            // Per frame: x, y and delay as shorts widened to int, then a byte count of layer blobs
            // and a byte count of shape blobs, each blob length-prefixed like the tables above.
            pack.posX[f] = in.readShort();
            pack.posY[f] = in.readShort();
            pack.delay[f] = in.readShort();
            int layers = in.readByte();
            pack.frameLayers[f] = new byte[layers][];
            for(int layerIdx = 0; layerIdx < layers; layerIdx++)
            {
                int slotIdx = 0;
                int slotCount = in.readShort();
                pack.frameLayers[f][layerIdx] = new byte[slotCount];
                while(slotIdx < slotCount) 
                {
                    pack.frameLayers[f][layerIdx][slotIdx] = in.readByte();
                    slotIdx++;
                }
            }

            int shapes = in.readByte();
            pack.frameShapes[f] = new byte[shapes][];
            for(int shapeIdx = 0; shapeIdx < shapes; shapeIdx++)
            {
                int vertIdx = 0;
                int vertexCount = in.readShort();
                pack.frameShapes[f][shapeIdx] = new byte[vertexCount];
                while(vertIdx < vertexCount) 
                {
                    pack.frameShapes[f][shapeIdx][vertIdx] = in.readByte();
                    vertIdx++;
                }
            }

        }

        return pack;
    }

    private byte spriteData[][];
    private byte paletteData[][];
    private byte tileData[][];
    private int posX[];
    private int posY[];
    private int delay[];
    /**
     * Indexed [frame][layer][byte]; frameShapes has the same layout with shapes in place of
     * layers.
     */
    private byte frameLayers[][][];
    private byte frameShapes[][][];
}
