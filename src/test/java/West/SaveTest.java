/*
 * Checks save, load, continue and the settings record through the in-game menu. All tests share
 * one game, which is started once and taken past its opening. snapshot turns the saved fields plus
 * the player's state and position into one string, and spoil changes one value in each. Comparing
 * a snapshot taken after a save with one taken after a load therefore shows that loading restored
 * every part.
 */
package West;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save, load, continue and the settings, through the canvas's in-game menu. Load answered no is
 * TextTest.loadAndSaveQuestionsAnswerBothWays.
 */
public class SaveTest {
    static GameCanvas canvas;
    static WestGame game;
    static final String[] STATE = {"stats", "towns", "temples", "items", "heroes", "tileMap"};

    @BeforeClass
    public static void newGame() {
        canvas = Phone.start();
        game = canvas.game;
        Phone.newGame();
    }

    /** Picks an entry of the in-game menu by its text-table index and answers its question. */
    static void menu(int entry, int answer) {
        // The soft-left key must open the in-game menu (canvas menu 1). DOWN is then pressed until
        // the cursor is on the entry, so the entry has to be in menuEntries.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.number(canvas, "menu"));
        int[] entries = (int[]) Phone.field(canvas, "menuEntries");
        for (int i = 0; entries[i] != entry; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // An answer of 0 means no question is expected. Otherwise the test waits for a yes/no box
        // (boxMode 2) and presses the given key.
        if (answer != 0) {
            Phone.waitFor("the question", () -> Phone.number(canvas, "boxMode") == 2);
            Phone.press(answer);
        }
        Phone.pause(200);
    }

    static void save() {
        menu(1, Phone.FIRE);
        assertEquals("no save-failed notice", 0, Phone.number(canvas, "boxMode"));
    }

    static String snapshot() {
        StringBuilder out = new StringBuilder();
        for (String name : STATE) {
            // Each field is wrapped in an Object[] so deepToString prints nested arrays by their
            // contents, whatever their element type.
            out.append(Arrays.deepToString(new Object[] {Phone.field(game, name)}));
        }
        return out + Arrays.toString(game.player.state) + Arrays.toString(game.player.pos);
    }

    static void spoil() {
        ((int[]) Phone.field(game, "stats"))[0] = 3;
        ((short[][]) Phone.field(game, "towns"))[1][2] = 7;
        ((short[][]) Phone.field(game, "temples"))[0][2] = 51;
        ((byte[][]) Phone.field(game, "items"))[5][1] = 0;
        game.tileMap[30][2] = 0;
        game.player.state[0] = 9;
    }

    @Test
    public void saveTwiceThenLoadBringsBackTheSecondSave() {
        save();
        int record = game.recordId;
        assertTrue(record >= 0);
        ((int[]) Phone.field(game, "stats"))[0] = 42;
        save();
        // The second save reuses the record the first one created.
        assertEquals(record, game.recordId);
        String saved = snapshot();
        spoil();
        menu(2, Phone.FIRE);
        Phone.closeBoxes();
        assertEquals(saved, snapshot());
    }

    @Test
    public void startMenuThenContinueResumesTheSave() {
        save();
        String saved = snapshot();
        spoil();
        // Entry 4 returns to the start menu without a question. current is null there, and DOWN
        // then FIRE picks its second row, which resumes the same game object.
        menu(4, 0);
        assertEquals(null, Phone.field(canvas, "current"));
        assertEquals(0, Phone.number(canvas, "menu"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.closeBoxes();
        assertSame(game, Phone.field(canvas, "current"));
        assertEquals(saved, snapshot());
    }

    @Test
    public void musicSwitchAndSaveAreKeptInTheSettings() throws Exception {
        // '*' switches the music off. The second press at the end switches it back on for later
        // tests.
        Phone.press('*');
        assertFalse((Boolean) Phone.field(game, "musicOn"));
        save();
        RecordStore store = RecordStore.openRecordStore("westGame", false);
        // Record 1 of the store holds the settings: byte 0 is the music flag (0 when off) and byte
        // 2 is the save's record id.
        byte[] settings = store.getRecord(1);
        assertEquals(0, settings[0]);
        assertEquals(game.recordId, settings[2]);
        assertTrue(store.getRecord(game.recordId).length > settings.length);
        Phone.press('*');
        assertTrue((Boolean) Phone.field(game, "musicOn"));
    }
}
