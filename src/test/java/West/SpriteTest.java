package West;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: the map, player and walker drawing, the walker collision events and the music. */
public class SpriteTest {
    static GameCanvas canvas;
    static WestGame game;

    @BeforeClass
    public static void newGame() {
        canvas = Phone.start();
        game = canvas.game;
        Phone.newGame();
    }

    private static Walker walkerAt(int x, int y) {
        for (int i = 0; i < game.sprites.size(); ++i) {
            Walker w = (Walker) game.sprites.elementAt(i);
            if (w.state[0] == x && w.state[1] == y) {
                return w;
            }
        }
        throw new AssertionError("no walker at " + x + "," + y);
    }

    private static int colourAt(Image screen, Walker w) {
        return Phone.pixel(screen, w.pos[0] + game.viewport[6], w.pos[1] + game.viewport[7]);
    }

    @Test
    public void mapPlayerAndWalkerDraw() {
        Image screen = Phone.screen();
        int player = colourAt(screen, game.player);
        assertTrue(Integer.toHexString(player), player == 0x3060E0 || player == 0x4070F0);
        int walker = colourAt(screen, walkerAt(7, 32));
        assertTrue(Integer.toHexString(walker), walker == 0xE06030 || walker == 0xF07040);
        // The road cell east of the player (5,34) and the grass cell north of it.
        short[] cell = game.tileToScreenInto(6, 34, new short[2]);
        assertEquals(0xC8B078, Phone.pixel(screen, cell[0] + game.viewport[6], cell[1] + game.viewport[7]));
        game.tileToScreenInto(5, 33, cell);
        assertEquals(0x4A8030, Phone.pixel(screen, cell[0] + game.viewport[6], cell[1] + game.viewport[7]));
    }

    /** The inspect cursor (key 7) scrolls the view off the walker and back onto it. */
    @Test
    public void walkerCollidesWhenItEntersTheViewAndDecollidesWhenItLeaves() {
        Walker walker = walkerAt(7, 32);
        assertTrue(walker.lastCollided);
        short top = game.viewport[7];
        Phone.press('7');
        for (int i = 0; i < 12; ++i) {
            Phone.press(Phone.UP);
        }
        assertTrue("the view scrolled", game.viewport[7] > top);
        assertFalse(walker.lastCollided);
        // Its trigger-12 entry (action 2) gives it a hold time of 200 frames, silently.
        assertTrue(walker.pos[2] > 0);
        assertEquals(0, Phone.number(canvas, "boxMode"));
        Phone.press('7');
        Phone.waitFor("the walker's trigger-5 text", () -> Phone.number(canvas, "boxMode") == 1
                && ((String[]) Phone.field(canvas, "boxLines"))[0].equals("客官留步！"));
        assertEquals(top, game.viewport[7]);
        Phone.closeBoxes();
        assertTrue(walker.lastCollided);
    }

    /** playMusic / playBattleMusic switch the two players; '*' stops them and lets tick restart one. */
    @Test
    public void musicSwitchesAndStarTogglesItWithoutEscapingExceptions() {
        Player map = (Player) Phone.field(game, "bgmPlayer");
        Player battle = (Player) Phone.field(game, "battlePlayer");
        assertNotNull(map);
        assertNotNull(battle);
        // The in-game menu holds the frame loop, so tick does not undo the calls below.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.number(canvas, "menu"));
        game.playMusic();
        assertEquals(Player.STARTED, map.getState());
        assertTrue(battle.getState() != Player.STARTED);
        game.playBattleMusic();
        assertTrue(map.getState() != Player.STARTED);
        assertEquals(Player.STARTED, battle.getState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press('*');
        assertEquals(false, Phone.field(game, "musicOn"));
        frames(3);
        assertTrue(map.getState() != Player.STARTED && battle.getState() != Player.STARTED);
        Phone.press('*');
        assertEquals(true, Phone.field(game, "musicOn"));
        frames(3);
        assertTrue(map.getState() == Player.STARTED || battle.getState() == Player.STARTED);
    }

    /** Waits for n more frames: the frame loop still runs. */
    private static void frames(int n) {
        int start = Phone.number(canvas, "frameCount");
        Phone.waitFor("the frame loop", () -> Phone.number(canvas, "frameCount") > start + n);
    }
}
