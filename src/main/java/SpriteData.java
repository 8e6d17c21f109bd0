/*
 * Parses a sprite description from a stream into public parallel arrays. For each frame these hold
 * the source and destination positions, sizes and anchors; when sequences exist, they also hold
 * each sequence's size and anchor plus a frame index, mask and offset byte for each step. Values
 * are stored field by field, with all frames of one field before the next, so the reads must stay
 * in exactly this order. A header byte decides whether every short is passed through
 * GameCanvasScreen.swapShortBytes after reading.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {

    public SpriteData(DataInputStream dis, int unusedArg, int flags) throws IOException{
        // The first three header bytes are read and discarded; the fourth is the byte-order
        // marker.
        dis.readByte();
        dis.readByte();
        dis.readByte();
        // a zero byte here means the short values are stored byte-swapped
        boolean opposite = false;
        if(dis.readByte() == 0) {
            opposite = true;
        }
        // Counts are signed bytes, so a stored count above 127 reads as negative and the array
        // allocations below throw NegativeArraySizeException.
        frameCount = dis.readByte();
        sequenceCount = dis.readByte();
        srcX = new short[frameCount];
        srcY = new short[frameCount];
        srcWidth = new short[frameCount];
        srcHeight = new short[frameCount];
        dstX = new short[frameCount];
        dstY = new short[frameCount];
        frameWidth = new short[frameCount];
        frameHeight = new short[frameCount];
        anchorX = new short[frameCount];
        anchorY = new short[frameCount];

        // With frameCount 2 the stream holds srcX[0], srcX[1], srcY[0] and so on: ten fields of
        // two shorts each, 40 bytes after the six header bytes.
        for(int i = 0; i < frameCount; i++)
            srcX[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            srcY[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            srcWidth[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            srcHeight[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            dstX[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            dstY[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            frameWidth[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            frameHeight[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            anchorX[i] = dis.readShort();

        for(int i = 0; i < frameCount; i++)
            anchorY[i] = dis.readShort();

        // Swapping happens only after all ten frame arrays are read, since readShort consumes two
        // bytes whatever the order.
        if(opposite) {
            for(int i = 0; i < frameCount; i++) {
                srcX[i] = GameCanvasScreen.swapShortBytes(srcX[i]);
                srcY[i] = GameCanvasScreen.swapShortBytes(srcY[i]);
                srcWidth[i] = GameCanvasScreen.swapShortBytes(srcWidth[i]);
                srcHeight[i] = GameCanvasScreen.swapShortBytes(srcHeight[i]);
                dstX[i] = GameCanvasScreen.swapShortBytes(dstX[i]);
                dstY[i] = GameCanvasScreen.swapShortBytes(dstY[i]);
                frameWidth[i] = GameCanvasScreen.swapShortBytes(frameWidth[i]);
                frameHeight[i] = GameCanvasScreen.swapShortBytes(frameHeight[i]);
                anchorX[i] = GameCanvasScreen.swapShortBytes(anchorX[i]);
                anchorY[i] = GameCanvasScreen.swapShortBytes(anchorY[i]);
            }
        }
        // With no sequences every sequence array stays null, and the stream is left just after the
        // frame data.
        if(sequenceCount > 0) {
            seqWidth = new short[sequenceCount];
            seqHeight = new short[sequenceCount];
            seqAnchorX = new short[sequenceCount];
            seqAnchorY = new short[sequenceCount];
            sequenceLengths = new byte[sequenceCount];
            sequenceFlags = new byte[sequenceCount];

            for(int i = 0; i < sequenceCount; i++)
                seqWidth[i] = dis.readShort();

            for(int i = 0; i < sequenceCount; i++)
                seqHeight[i] = dis.readShort();

            for(int i = 0; i < sequenceCount; i++)
                seqAnchorX[i] = dis.readShort();

            for(int i = 0; i < sequenceCount; i++)
                seqAnchorY[i] = dis.readShort();

            for(int i = 0; i < sequenceCount; i++)
                sequenceLengths[i] = dis.readByte();

            for(int i = 0; i < sequenceCount; i++)
                sequenceFlags[i] = dis.readByte();

            // Only the four short arrays are swapped; lengths, flags and the per-step values are
            // single bytes.
            if(opposite) {
                for(int i = 0; i < sequenceCount; i++) {
                    seqWidth[i] = GameCanvasScreen.swapShortBytes(seqWidth[i]);
                    seqHeight[i] = GameCanvasScreen.swapShortBytes(seqHeight[i]);
                    seqAnchorX[i] = GameCanvasScreen.swapShortBytes(seqAnchorX[i]);
                    seqAnchorY[i] = GameCanvasScreen.swapShortBytes(seqAnchorY[i]);
                }

            }
            indexData = new byte[sequenceCount][];
            maskData = new byte[sequenceCount][];
            offsetX = new byte[sequenceCount][];
            offsetY = new byte[sequenceCount][];
            // Unlike the frame data, step data is grouped per sequence. For a sequence of length 3
            // the stream holds 3 index bytes, 3 mask bytes, 3 x offsets and 3 y offsets before the
            // next sequence starts.
            for(int i = 0; i < sequenceCount; i++) {
                byte length = sequenceLengths[i];
                indexData[i] = new byte[length];
                maskData[i] = new byte[length];
                offsetX[i] = new byte[length];
                offsetY[i] = new byte[length];
                for(int j = 0; j < length; j++)
                    indexData[i][j] = dis.readByte();

                for(int j = 0; j < length; j++)
                    maskData[i][j] = dis.readByte();

                for(int j = 0; j < length; j++)
                    offsetX[i][j] = dis.readByte();

                for(int j = 0; j < length; j++)
                    offsetY[i][j] = dis.readByte();

            }

        }
    }

    /**
     * Number of frames; every frame array has this length.
     */
    public byte frameCount;
    public short srcX[];
    public short srcY[];
    public short srcWidth[];
    public short srcHeight[];
    public short dstX[];
    public short dstY[];
    public short frameWidth[];
    public short frameHeight[];
    public short anchorX[];
    public short anchorY[];
    /**
     * Number of sequences. The seq arrays, sequenceLengths, sequenceFlags and the outer step
     * arrays have this length, or are null when it is not positive.
     */
    public byte sequenceCount;
    public short seqWidth[];
    public short seqHeight[];
    public short seqAnchorX[];
    public short seqAnchorY[];
    /**
     * Indexed by sequence and then by step; the inner lengths are sequenceLengths of that
     * sequence.
     */
    public byte indexData[][];
    public byte maskData[][];
    public byte offsetX[][];
    public byte offsetY[][];
    public byte sequenceLengths[];
    public byte sequenceFlags[];
}
