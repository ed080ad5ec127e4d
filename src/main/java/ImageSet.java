import java.io.DataInputStream;
import java.io.IOException;

/**
 * One image set, the file /a&lt;N&gt;:
 * <pre>
 * u8  flags        bit 0x1: no images of its own; bit 0x4: ticked when a level ends
 * u8  n, n x s16   imageIds, indices into the sprite-sheet list of /i
 * u8  c, c x 5 u8  cells: image slot, width, height, column, row; a cell is the
 *                  width x height rectangle at (column * width, row * height) of imageIds[slot]
 * u8  a            actions; each: u8 f frames, each frame: u8 cell, s16 dx, s16 dy, u8 ticks
 * </pre>
 * dx, dy place the cell's top-left corner against the actor's position.
 */
public class ImageSet {
    public int flags;

    public short[] imageIds;

    /** The 5-byte cell records. */
    public byte[] bytes;

    /** Per action, its frames as {cell, dx, dy, ticks} groups. */
    public short[][] actions;

    /**
     * Fields are read in file order; each count is one unsigned byte, so a set holds at most 255
     * images, cells, actions, or frames per action.
     */
    public void load(DataInputStream stream) throws IOException {
        flags = stream.readUnsignedByte();
        imageIds = new short[stream.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = stream.readShort();
        }
        // Five bytes per cell, read as one block.
        bytes = new byte[stream.readUnsignedByte() * 5];
        stream.readFully(bytes);
        actions = new short[stream.readUnsignedByte()][];
        for (int i = 0; i < actions.length; i++) {
            short[] frames = new short[stream.readUnsignedByte() * 4];
            for (int j = 0; j < frames.length; j += 4) {
                // cell and ticks are unsigned bytes; dx and dy are signed shorts.
                frames[j] = (short) stream.readUnsignedByte();
                frames[j + 1] = stream.readShort();
                frames[j + 2] = stream.readShort();
                frames[j + 3] = (short) stream.readUnsignedByte();
            }
            actions[i] = frames;
        }
    }
}
