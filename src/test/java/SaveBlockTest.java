import static org.junit.Assert.*;

import org.junit.Test;

/** Save blocks in memory: GameUtil.writeByte marks a changed block, readAnimation leaves a table alone without data. */
public class SaveBlockTest {

    @Test
    public void blockIsModifiedOnlyByAChangedByte() {
        BlockReader b = new BlockReader(new byte[] { 5, 6 }, true);
        GameUtil.writeByte((byte) 5, b);
        assertFalse(b.modified);
        GameUtil.writeByte((byte) 7, b);
        assertTrue(b.modified);
        assertArrayEquals(new byte[] { 5, 7 }, b.bytes);
    }

    @Test
    public void blockWithoutDataLeavesTheTableAlone() {
        AnimationState a = new AnimationState(1);
        a.table[3] = 42;
        GameUtil.readAnimation(new BlockReader(new byte[0], false), a);
        assertEquals(42, a.table[3]);
    }
}
