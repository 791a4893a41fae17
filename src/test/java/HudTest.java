import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** During a game: sounds, touch, timed tasks, animated properties and the HUD. */
public class HudTest {
    private GameRuntime rt;

    @Before
    public void setUp() throws Exception {
        rt = Env.runtime();
    }

    /** The kind-0 unit as ActionProcessor's setup leaves it: its five clocks and its session. */
    private Unit gameUnit() {
        // The menu's choice: mode 0, code 8 (data type 0).
        rt.state.buttonState.mode = 0;
        rt.state.buttonState.code = 8;
        Unit unit = new Unit(39, 1507374, 0);
        unit.pointer = new TimerState(5);
        unit.origin = new TimerState(0);
        unit.target = new TimerState(2);
        unit.cursor = new TimerState(3);
        unit.marker = new TimerState(4);
        GameUtil.initUnit(unit);
        GameUtil.initSession(unit);
        return unit;
    }

    @Test
    public void aConfirmedChoiceAsksForItsSoundOnlyWhileSoundIsOn() {
        Unit unit = gameUnit();
        MediaPlayerNode clip = rt.state.sounds[2].parent;
        assertEquals("audio/midi", clip.name);
        GameUtil.setEnabled(false, rt.state.player);
        unit.onEvent(null, 1, 0);
        assertNull(clip.player);
        GameUtil.setEnabled(true, rt.state.player);
        unit.onEvent(null, 1, 0);
        assertNotNull("updatePlayer made the clip's player", clip.player);
        boolean prefetched = false;
        for (int i = 0; i < GameCore.slotCount; i++)
            prefetched |= GameCore.current().next.children[i] == clip;
        assertTrue("and gave it a prefetch slot", prefetched);
    }

    /** The first value of the game's pack of the given class. */
    private static Object packValue(Class<?> c) {
        Frame pack = GameUtil.loadResource(1507374);
        for (int i = 0; i < pack.extra.length; i++)
            if (c.isInstance(pack.extra[i]))
                return pack.extra[i];
        return null;
    }

    @Test
    public void theHudShowsTheScoreAndTheClockEachFrame() {
        Unit unit = gameUnit();
        unit.layout = GameUtil.loadResource(1507374);
        unit.overlay = new Button();
        GameUtil.finalizeLayout(unit);
        SpriteLayer score = (SpriteLayer) GameUtil.getAt(8, unit.layout);
        SpriteLayer clock = (SpriteLayer) GameUtil.getAt(10, unit.layout);
        GameCore.prepare(unit.data);
        unit.data.score = 120;
        unit.origin.update(0, 61500);
        assertEquals("120", GameCore.toText(score.frameState));
        unit.cursor.update(0, 61500);
        assertEquals("01:01", GameCore.toText(clock.frameState));
        assertEquals("120", GameCore.toText(score.frameState));
    }

    @Test
    public void hudDigitsAreBitmapFontBoxesWithTheKerningOfThePack() {
        SpriteLayer field = (SpriteLayer) GameUtil.getAt(8, GameUtil.loadResource(1507374));
        Row font = field.image2;
        TextRenderer painter = (TextRenderer) font.painter;
        // A box is 6 wide with a bearing of 1; the pair "11" is kerned by -1.
        assertEquals(12, painter.measure(font.fontIndex, new BitString(11), 0, -1, true, true));
        GameCore.setText(new BitString(101), field);
        Image img = Image.createImage(240, 100);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 100);
        field.render(new DrawContext(g));
        // The boxes stand where the field's alignment puts them: three of 6, one apart.
        int[] row = new int[240];
        String seen = "";
        for (int y = 0; y < 100 && seen.indexOf('#') < 0; y++) {
            img.getRGB(row, 0, 240, 0, y, 240, 1);
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < 240; x++)
                line.append((row[x] & 0xFFFFFF) != 0 ? '#' : '.');
            seen = line.toString();
        }
        assertEquals("######.######.######", seen.substring(seen.indexOf('#'), seen.lastIndexOf('#') + 1));
    }

    /** A pointer event as MainCanvas sends it to the playfield's piece. */
    private void touch(int code, int x, int y) {
        PlayfieldLayer field = rt.state.playfield;
        GameUtil.dispatchEvent(field.activePiece, code, (x & 0x3FFF) << 18 | (y & 0x3FFF) << 4, field);
    }

    @Test
    public void aFlickUpPausesTheGameAndAFlickDownResumesIt() {
        Unit unit = gameUnit();
        unit.phase = 3;
        unit.busy = false;
        unit.running = true;
        rt.state.actions.finished = unit;
        Game game = new Game(unit, null, null, 22);
        game.posLayer = new Button();
        GameUtil.assignText(game);
        GameCore.setBounds((short) 0, (short) 0, (short) 240, (short) 400, game);
        GameCore.commit(game);
        GameUtil.handleOpcode(game);
        assertSame(unit, rt.state.claimHandler.owner);
        GameUtil.setEnabled(true, rt.state.player);
        GameCore.playSound(0, rt.state.sounds);
        MediaPlayerNode sound = rt.state.sounds[0];
        touch(-116, 100, 300);
        touch(-115, 100, 250);
        touch(-117, 100, 250);
        assertEquals("paused as by the pause soft key: dialog 3", 3, unit.state);
        assertEquals(8, unit.phase);
        assertTrue("the sound paused with it", sound.paused);
        assertEquals(javax.microedition.media.Player.PREFETCHED, sound.parent.player.getState());
        touch(-116, 100, 100);
        touch(-115, 100, 150);
        touch(-117, 100, 150);
        assertEquals("resumed: back in play", 3, unit.phase);
        assertEquals(0, unit.state);
        assertEquals("and so is the sound", javax.microedition.media.Player.STARTED, sound.parent.player.getState());
    }

    @Test
    public void theLayoutsAnimatedPropertyMovesItsWidgetOnTheGameScreen() {
        Unit unit = gameUnit();
        unit.layout = GameUtil.loadResource(1507374);
        unit.overlay = new Button();
        GameUtil.finalizeLayout(unit);
        Resampler property = (Resampler) packValue(Resampler.class);
        SpriteLayer digits = (SpriteLayer) property.sink;
        assertSame("put on the game's screen", unit.overlay, digits.image);
        assertEquals(192, digits.posX);
        rt.input.onEvent(0, 40);
        rt.input.onEvent(496, 40);
        assertEquals("half way to the second key, 24 to the left", 180, digits.posX);
        rt.input.onEvent(992, 40);
        assertEquals(168, digits.posX);
        assertEquals(4, digits.posY);
    }
}
