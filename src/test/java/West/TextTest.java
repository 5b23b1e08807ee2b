package West;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 3: message boxes, questions and choices, from the game's event tables and the in-game menu. */
public class TextTest {
    static GameCanvas canvas;
    static WestGame game;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
        game = canvas.game;
    }

    private static String[] lines() {
        return (String[]) Phone.field(canvas, "boxLines");
    }

    private static int mode() {
        return Phone.number(canvas, "boxMode");
    }

    /** Presses key and waits for the next box. */
    private static void next(int key) {
        String[] shown = lines();
        Phone.press(key);
        Phone.waitFor("the next box", () -> mode() != 0 && lines() != shown);
    }

    private static void assertBox(int mode, String start) {
        assertEquals(mode, mode());
        assertTrue(lines()[0], lines()[0].startsWith(start));
    }

    /** Closes boxes with fire (yes, first option) until the one starting with start shows. */
    private static void skipTo(String start) {
        for (int i = 0; i < 20 && !lines()[0].startsWith(start); ++i) {
            next(Phone.FIRE);
        }
        assertTrue(lines()[0], lines()[0].startsWith(start));
    }

    /** From wherever the last test left the phone: start menu, New game, its first box. */
    private static void newGame() {
        for (int i = 0; i < 5 && Phone.field(canvas, "current") != null; ++i) {
            Phone.closeBoxes();
            Phone.press(Phone.SOFT_LEFT);
            if (Phone.number(canvas, "menu") == 1) {
                Phone.press(Phone.UP);
                Phone.press(Phone.FIRE);
            }
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first box", () -> mode() == 1);
        assertBox(1, "欢迎来到西部！");
    }

    /** Opens the in-game menu entry (text 1 index) and waits for its question, text q. */
    private static void ask(int entry, int q) {
        Phone.press(Phone.SOFT_LEFT);
        int[] entries = (int[]) Phone.field(canvas, "menuEntries");
        for (int i = 0; entries[i] != entry; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question", () -> mode() == 2);
        assertEquals(canvas.text(q, -1), String.join("", lines()));
    }

    @Test
    public void messagesQueueAndCloseOneByOneWithAnyKey() {
        newGame();
        next(Phone.LEFT);
        assertBox(1, "按方向键");
        next('1');
        assertBox(1, "路边立着");
    }

    /** The stone's choice: option 1 runs its cond-1 entry and the cond-0 one; back runs none. */
    @Test
    public void choiceRunsTheMatchingTrigger11Entries() {
        newGame();
        skipTo("石碑下");
        assertBox(3, "石碑下");
        assertArrayEquals(new String[] {"不看了", "看一看"}, (String[]) Phone.field(canvas, "boxOptions"));
        Phone.press(Phone.DOWN);
        next(Phone.FIRE);
        assertBox(1, "纸条上写着");
        next(Phone.FIRE);
        assertBox(1, "你离开了石碑");
        next(Phone.FIRE);
        assertBox(1, "青石镇和白沙镇");
        newGame();
        skipTo("石碑下");
        next(Phone.SOFT_RIGHT);
        assertBox(1, "青石镇和白沙镇");
    }

    /** The walker's question: yes runs its trigger-9 entry, no its trigger-10 entry. */
    @Test
    public void questionRunsTheTrigger9Or10Entries() {
        newGame();
        skipTo("要听我讲");
        assertBox(2, "要听我讲");
        next(Phone.FIRE);
        assertBox(1, "宝物被");
        newGame();
        skipTo("要听我讲");
        next(Phone.SOFT_RIGHT);
        assertBox(1, "那就一路顺风");
    }

    @Test
    public void markedLinesShowTheirFaces() {
        newGame();
        assertNull(Phone.field(canvas, "boxFace"));
        skipTo("客官留步");
        assertEquals("客官留步！", lines()[0]);
        int[][] walkerSet = canvas.spriteFrames[1];
        assertSame(walkerSet[walkerSet.length - 1], Phone.field(canvas, "boxFace"));
        skipTo("我一定");
        assertEquals("我一定把它们找回来。", lines()[0]);
        assertSame(game.player.lastFrame(), Phone.field(canvas, "boxFace"));
    }

    /** In-game menu Save (text 7) and Load (text 6): no leaves the game as it is, yes saves / loads. */
    @Test
    public void loadAndSaveQuestionsAnswerBothWays() {
        newGame();
        // Close the opening boxes until the scene timer has written its cell (2,30) and shown its text.
        for (int i = 0; i < 300 && game.getTileLayer(2, 30, 1) != 34; ++i) {
            Phone.closeBoxes();
        }
        Phone.closeBoxes();
        assertTrue(game.recordId < 0);
        ask(1, 7);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(game.recordId < 0);
        ask(1, 7);
        Phone.press(Phone.FIRE);
        assertTrue(game.recordId >= 0);
        assertEquals("no save-failed notice", 0, mode());
        int money = ((int[]) Phone.field(game, "stats"))[0];
        ((int[]) Phone.field(game, "stats"))[0] = money + 7;
        ask(2, 6);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(money + 7, ((int[]) Phone.field(game, "stats"))[0]);
        ask(2, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the load", () -> ((int[]) Phone.field(game, "stats"))[0] == money);
    }
}
