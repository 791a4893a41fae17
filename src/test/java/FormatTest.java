/*
 * Checks the game's number formatting, rate arithmetic and language-code mapping by feeding fixed
 * inputs and comparing the resulting strings or ints. A fresh runtime is built before each test
 * because applyCode changes the language held in the runtime's state, and later format calls read
 * that language, as the French test shows.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Numbers and texts shown on screens: Core.formatNumber (GameUtil.writeFormatted), computeRate, piecesPerMinute, codeToValue. */
public class FormatTest {
    private GameRuntime rt;

    @Before
    public void setUp() throws Exception {
        rt = Env.runtime();
    }

    /**
     * Formats with the given flag byte, then turns the game's text back into a Java String so it
     * can be compared.
     */
    private static String fmt(int value, int flags) {
        return GameCore.toText(Core.formatNumber(value, (byte) flags));
    }

    @Test
    public void screenFormats() {
        // Flag 2 reads milliseconds as hours, minutes and seconds and drops the remainder: 3725999
        // is 1 h 2 min 5.999 s, shown as 01:02:05, and 360000000 shows hours with more than two
        // digits.
        assertEquals("01:02:05", fmt(3725999, 2));
        assertEquals("100:00:00", fmt(360000000, 2));
        assertEquals("a count", "1234567", fmt(1234567, 3));
        assertEquals("a rate x100 with thousands groups", "12,345.67", fmt(1234567, 7));
        assertEquals("-10.00", fmt(-1000, 7));
        assertEquals("0.05", fmt(5, 7));
        assertEquals("25%", fmt(25, 5));
        assertEquals("a percentage x100", "1.59%", fmt(159, 6));
        assertEquals("-0.03%", fmt(-3, 6));
        assertEquals("42", fmt(42, 0));
        assertEquals("unit text from the text pack", "123.45 Text 26", fmt(12345, 8));
    }

    @Test
    public void appendingGrowsTheText() {
        BitString text = GameCore.encodeText("Lines: ");
        GameUtil.writeFormatted(text, 1234567, (byte) 3);
        GameUtil.writeFormatted(text, 5, (byte) 5);
        assertEquals("Lines: 12345675%", GameCore.toText(text));
    }

    @Test
    public void frenchPutsASpaceBeforePercent() {
        GameUtil.applyCode((short) 15, rt.state.stateHolder);
        assertEquals("0.25 %", fmt(25, 4));
    }

    @Test
    public void ratePerMinute() {
        // Elapsed time counts only in whole seconds: 60999 ms gives 60 s, so 30 pieces is 30 a
        // minute, times 100 is 3000; 1000 pieces in 60 s yields 9900 rather than 100000.
        assertEquals("30 in a minute, x100", 3000, GameUtil.computeRate(30, 60999));
        assertEquals("under a second there is no rate", -1, GameUtil.computeRate(5, 999));
        assertEquals(9900, GameUtil.computeRate(1000, 60000));
        // 17 pieces in 39 s is 17 × 60 / 39 = 26.15, truncated to 26.
        assertEquals("the result screen's whole pieces a minute", 26, GameUtil.piecesPerMinute(17, 39000));
    }

    @Test
    public void languageCommandsMapToCodesTheTableAccepts() {
        int[] commands = { -84, -86, -87, -88, -89, -90, -102, -103, -104, -105 };
        int[] codes = { 10, 13, 4109, 12, 15, 20, 29, 30, 4126, 32 };
        for (int i = 0; i < commands.length; i++) {
            int code = GameUtil.codeToValue(commands[i]);
            assertEquals(codes[i], code);
            GameUtil.applyCode((short) code, rt.state.stateHolder);
            assertEquals(code, GameUtil.getLanguage());
        }
        assertEquals(1, GameUtil.codeToValue(-85));
        assertEquals(1, GameUtil.codeToValue(-106));
        GameUtil.applyCode((short) 1, rt.state.stateHolder);
        assertEquals("a code outside the table falls back to the default", 12, GameUtil.getLanguage());
    }
}
