/*
 * Tests town menus, skills, shops, temples and the ending by pressing keys on one shared running
 * game and reading or writing its fields by name through Phone. The canvas and game are set once
 * per class, so each test starts with ready() or bearCamp() to get back to the idle map from
 * whatever state the last test left. reach() presses keys, dismisses the walker's recurring lines
 * through quiet(), and waits for a given screenId with the player idle. walk() places the player
 * directly, and seedRoll() fixes the game's next random roll. colours() records the colour each
 * string is drawn in. Expected texts come from the game's own tables through canvas.text and
 * canvas.format.
 */
package West;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Town menus and status, skills, inspect, shops and the ending. */
public class TownTest {
    static final int FIRE = Phone.FIRE, BACK = Phone.SOFT_RIGHT, UP = Phone.UP;
    static final int DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
    /**
     * This is the colour greyedRowsRefuseWhenShort expects for unaffordable rows. It is compared
     * with the 24-bit colour captured by colours().
     */
    static final int GREY = 12694708;
    static GameCanvas canvas;
    static WestGame game;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
        game = canvas.game;
    }

    static Object field(String name) {
        return Phone.field(game, name);
    }

    static int number(String name) {
        return Phone.number(game, name);
    }

    static int[] stats() {
        return (int[]) field("stats");
    }

    static short[] town(int index) {
        return ((short[][]) field("towns"))[index];
    }

    static byte[][] items() {
        return (byte[][]) field("items");
    }

    /**
     * Hero row 4, whose element [3] the tests treat as loyalty.
     */
    static short[] bear() {
        return ((short[][]) field("heroes"))[4];
    }

    static int boxMode() {
        return Phone.number(canvas, "boxMode");
    }

    static String text(int table, int index) {
        return canvas.text(table, index);
    }

    static String format(int table, int index, String... args) {
        return canvas.format(text(table, index), args);
    }

    static int tile(int x, int y) {
        return game.getTileLayer(x, y, 1);
    }

    static String shown() {
        return String.join("", (String[]) Phone.field(canvas, "boxLines"));
    }

    /** Asserts the values, joined by spaces. */
    static void assertJoined(String expected, Object... values) {
        // deepToString of {4, 60, 65} gives "[4, 60, 65]", and stripping brackets and commas
        // leaves "4 60 65". Nested arrays flatten the same way, so {2, [1, 1, 0]} becomes "2 1 1
        // 0", and a null prints as "null".
        assertEquals(expected, Arrays.deepToString(values).replaceAll("[\\[\\],]", ""));
    }

    /** Closes the walker's lines and question: it speaks whenever it comes back into view. */
    static boolean quiet() {
        // A box counts as the walker's when its text occurs in menuLabels[2] with '@' and '|'
        // removed. Questions (mode 2) are declined with BACK and messages closed with FIRE. The
        // result is false only when a different box stays open.
        while (boxMode() != 0 && String.join("", game.menuLabels[2]).replaceAll("[@|]", "").contains(shown())) {
            Phone.press(boxMode() == 2 ? BACK : FIRE);
        }
        return boxMode() == 0;
    }

    /** The text of the next box that is not the walker's. */
    static String box() {
        Phone.waitFor("a box", () -> !quiet());
        return shown();
    }

    /** The next box shows the expected text; fire closes it. */
    static void closeBox(String expected) {
        assertEquals(expected, box());
        Phone.press(FIRE);
    }

    static void press(int... keys) {
        for (int key : keys) {
            Phone.press(key);
            // Dismissing the walker after every key stops its lines from swallowing the next key.
            quiet();
        }
    }

    /** The keys, then the screen with no box open and the player idle. */
    static void reach(int screen, int... keys) {
        press(keys);
        // Idle means player state[10] is 0.
        Phone.waitFor("screen " + screen, () -> quiet() && number("screenId") == screen && game.player.state[10] == 0);
    }

    /** The key pressed count times, then fire. */
    static int[] row(int key, int count) {
        // row(DOWN, 2) gives {DOWN, DOWN, FIRE}, which moves two rows down and selects.
        int[] keys = new int[count + 1];
        Arrays.fill(keys, 0, count, key);
        keys[count] = FIRE;
        return keys;
    }

    /** The map, player idle; first New game, past its boxes and timed event at (2,30), if none runs. */
    static void ready() {
        if (Phone.field(canvas, "current") == null) {
            Phone.press(FIRE);
            // A one-element array lets the lambda keep its count between checks.
            int[] calm = {0};
            Phone.waitFor("the opening", () -> {
                if (boxMode() != 0) {
                    Phone.press(boxMode() == 1 ? FIRE : BACK);
                }
                // The count rises only while tile (2,30) reads 34 and no box is open; anything
                // else resets it to 0. Sixteen calm checks in a row end the wait.
                calm[0] = tile(2, 30) == 34 && boxMode() == 0 ? calm[0] + 1 : 0;
                return calm[0] > 15;
            });
        }
        // At most three BACK presses back out of open menus before waiting for screen 0.
        for (int i = 0; i < 3 && !(quiet() && number("screenId") == 0); ++i) {
            Phone.press(BACK);
        }
        reach(0);
    }

    /** Places the player; steps > 0 starts a walk of that many tiles, as a roll does. */
    static void walk(int x, int y, int facing, int steps) {
        reach(0);
        byte[] state = game.player.state;
        // The tile position and facing are written straight into state[0], [1] and [9].
        // tileToScreenInto then recomputes the pixel position in pos to match.
        state[0] = (byte) x;
        state[1] = (byte) y;
        state[9] = (byte) facing;
        game.tileToScreenInto(x, y, game.player.pos);
        if (steps > 0) {
            game.player.reset(steps);
        }
    }

    /** The colour of each string drawn. */
    static HashMap<String, Integer> colours() {
        HashMap<String, Integer> seen = new HashMap<>();
        // The Graphics records, for each drawn string, the colour last set through setColor(int);
        // every other call does nothing. A string drawn twice keeps its later colour.
        game.paint(new Graphics() {
            int color;
            public void setColor(int rgb) {
                // The mask drops the top byte and keeps the 24-bit RGB.
                color = rgb & 0xffffff;
            }
            public void drawString(String drawn, int x, int y, int anchor) {
                seen.put(drawn, color);
            }
            public void setColor(int red, int green, int blue) {
            }
            public void setClip(int x, int y, int width, int height) {
            }
            public void fillRect(int x, int y, int width, int height) {
            }
            public void drawRect(int x, int y, int width, int height) {
            }
            public void drawLine(int x, int y, int toX, int toY) {
            }
        });
        return seen;
    }

    /** The game's next 0-99 roll is above the limit, or not. */
    static void seedRoll(boolean above, int limit) {
        int seed = 0;
        // Seeds are tried from 0 up until the first nextInt() % 100, made non-negative, lands on
        // the wanted side of limit. For example, seedRoll(true, 75) needs 76 to 99, and
        // seedRoll(false, 55) needs 0 to 55.
        while (Math.abs(new Random(seed).nextInt() % 100) > limit != above) {
            ++seed;
        }
        ((Random) field("random")).setSeed(seed);
    }

    static int rowOf(int item) {
        int index = 0;
        // This gives the row position of the item in rowIds. An item that is absent runs past the
        // end and throws.
        while (((short[]) field("rowIds"))[index] != item) {
            ++index;
        }
        return index;
    }

    static short[] temple(int x, int y) {
        for (short[] temple : (short[][]) field("temples")) {
            // Slots whose [0] is -1 are skipped. [3] and [4] hold the tile; [0] is the owner town,
            // [1] the level and [2] the favour, as the assertions below read them.
            if (temple[0] != -1 && temple[3] == x && temple[4] == y) {
                return temple;
            }
        }
        return null;
    }

    /** Right soft key, tab (1 items), the item's (or town's) row, LEFT presses, fire. */
    static void useSkill(int tab, int item, int lefts) {
        reach(4, BACK);
        if (number("subTab") != tab) {
            // A single RIGHT press switches to the other tab.
            reach(4, RIGHT);
        }
        int index = rowOf(item);
        // Arrays.fill overwrites the last lefts DOWNs with LEFT. With index 2 and lefts 3, the
        // keys are DOWN DOWN LEFT LEFT LEFT FIRE.
        int[] keys = row(DOWN, index + lefts);
        Arrays.fill(keys, index, index + lefts, LEFT);
        press(keys);
    }

    /** One step east onto (8,34): 熊头寨's line, then menu type 0. */
    static void bearCamp() {
        ready();
        bear()[3] = 50;
        // This starts at (7,34) facing 1 and takes one step.
        walk(7, 34, 1, 1);
        closeBox(text(18, 2));
        reach(1);
    }

    @Test
    public void giveItem() {
        bearCamp();
        stats()[0] = 50;
        int loyalty = bear()[3];
        // The third menu entry opens screen 9, and the next keys select item 16's row. Money rises
        // from 50 to 60, the item's [1] becomes 4, and loyalty rises by 15.
        reach(9, row(DOWN, 2));
        press(row(DOWN, rowOf(16)));
        closeBox(format(15, 6, text(21, 16)));
        reach(0);
        assertJoined("4 60 " + (loyalty + 15), items()[16][1], stats()[0], bear()[3]);
    }

    @Test
    public void fightOrAskForTheItem() {
        bearCamp();
        reach(10, row(DOWN, 1));
        // Screen 10 has two entries, and the first three selected flags read 1 1 0.
        assertJoined("2 1 1 0", number("menuCount"), Arrays.copyOf((byte[]) field("selected"), 3));
        reach(1, BACK);
        items()[20][1] = 4;
        bear()[3] = 95;
        // With loyalty 95 and a roll above 75, text (15,4) shows and screen 10 opens. With a roll
        // of at most 55, item 20's [1] falls from 4 to 0 and loyalty falls to 55.
        seedRoll(true, 75);
        press(row(DOWN, 3));
        closeBox(format(15, 4, text(19, 4)));
        reach(10);
        reach(1, BACK);
        seedRoll(false, 55);
        press(row(DOWN, 3));
        closeBox(format(15, 5, text(21, 20)));
        reach(0);
        assertJoined("0 55", items()[20][1], bear()[3]);
    }

    /** 牧羊村 (level 0) is beside (12,31) heading north: the temple goes on (13,31). */
    @Test
    public void templeBuildUpgradeDemolish() {
        ready();
        int town = -1;
        // Pass 0 builds, pass 1 upgrades and pass 2 demolishes. Each pass starts from (12,32)
        // facing 2 with money 100. Build leaves 40, tile 7+town, level 0 and favour 100. Upgrade
        // leaves 20 and tile 11+town. Demolish leaves 100, tile 0 and no temple.
        for (int op = 0; op < 3; ++op) {
            walk(12, 32, 2, 1);
            reach(1);
            stats()[0] = 100;
            press(row(DOWN, op));
            box();
            // The town index comes from the newly built tile minus 7 and is kept for the later
            // passes.
            town = op == 0 ? tile(13, 31) - 7 : town;
            closeBox(op == 0 ? format(12, 8, text(8, town)) : op == 1 ? text(12, 9) : format(12, 10, text(8, town)));
            reach(0);
            String expected = op == 0 ? "40 " + (7 + town) + " " + town + " 0 100"
                    : op == 1 ? "20 " + (11 + town) + " " + town + " 1 100" : "100 0 null";
            assertJoined(expected, stats()[0], tile(13, 31), op == 2 ? null : Arrays.copyOf(temple(13, 31), 3));
        }
    }

    /** A town that cannot pay 10 + cost (value 5 here) drops to 1 and gains the shortfall. */
    @Test
    public void postTrainsATownAndRestRefillsAll() {
        ready();
        // Value 0 trains with the towns' own [2]; value 5 forces the shortfall case.
        for (int value : new int[] {0, 5}) {
            walk(9, 34, 1, 1);
            closeBox(text(15, 7));
            reach(1);
            if (value > 0) {
                town(0)[2] = town(1)[2] = (short) value;
            }
            short[][] before = {town(0).clone(), town(1).clone()};
            press(FIRE);
            // The message tells which town was trained.
            int trained = box().equals(format(12, 13, text(8, 0))) ? 0 : 1;
            int cost = 1;
            closeBox(format(12, 13, text(8, trained)));
            reach(0);
            for (short[] temple : (short[][]) field("temples")) {
                // The cost is 1 plus level+1 for each temple of that town with favour over 50. One
                // level-1 temple gives cost 3. With value 5 that means gain 10+3-5 = 8 and [2] set
                // to 1. With value 0, [2] drops by 10+cost and [9] rises by cost.
                cost += temple[0] == trained && temple[2] > 50 ? temple[1] + 1 : 0;
            }
            int gain = value > 0 ? 10 + cost - value : cost;
            assertJoined((value > 0 ? 1 : before[trained][2] - 10 - cost) + " " + (before[trained][9] + gain),
                    town(trained)[2], town(trained)[9]);
            assertArrayEquals(before[1 - trained], town(1 - trained));
        }
        walk(9, 34, 1, 1);
        closeBox(text(15, 7));
        reach(1);
        stats()[0] = 100;
        town(0)[2] = 5;
        town(1)[2] = 5;
        // Resting costs 80 (100 to 20) and refills each town's [2] to its [9].
        press(row(DOWN, 1));
        closeBox(text(12, 11));
        reach(0);
        assertJoined("20 " + town(0)[9] + " " + town(1)[9], stats()[0], town(0)[2], town(1)[2]);
    }

    @Test
    public void townStatusCyclesAndEquips() {
        ready();
        reach(3, 48);
        String seen = "";
        // With two towns the index wraps, going 0, 1, 0, 1, 0.
        for (int key : new int[] {RIGHT, RIGHT, LEFT, LEFT}) {
            seen += number("selectedTown");
            reach(3, key);
        }
        assertEquals("01010", seen + number("selectedTown"));
        // The first selection of item 3 equips it, so town 0's [8] becomes 3; the second clears it
        // to -1.
        for (int equipped : new int[] {3, -1}) {
            reach(2, FIRE);
            reach(3, row(DOWN, rowOf(3)));
            assertEquals(equipped, town(0)[8]);
        }
        reach(0, BACK);
    }

    @Test
    public void townSkillRaisesMoneyCap() {
        ready();
        town(0)[2] = 100;
        int cap = stats()[2];
        useSkill(0, 0, 0);
        String message = box();
        reach(0, FIRE);
        assertEquals(format(12, 16, "" + (stats()[2] - cap)), message);
        // The skill takes 80 of town 0's 100.
        assertEquals(20, town(0)[2]);
    }

    @Test
    public void teleportOnlyOntoARoad() {
        ready();
        // Each teleport takes 30 from town 0, so 100 becomes 70 and then 40.
        items()[11][1] = 0;
        town(0)[2] = 100;
        walk(5, 34, 1, 0);
        useSkill(1, 11, 0);
        reach(5);
        reach(0, RIGHT, BACK); // (6,34) is a road: back leaves without moving
        assertJoined("5 34 70", game.player.state[0], game.player.state[1], town(0)[2]);
        useSkill(1, 11, 0);
        reach(5);
        // The spot above is refused with text (14,11). DOWN RIGHT RIGHT and the left soft key then
        // confirm (7,34).
        press(UP, FIRE);
        closeBox(text(14, 11));
        reach(0, DOWN, RIGHT, RIGHT, Phone.SOFT_LEFT);
        assertJoined("7 34 40", game.player.state[0], game.player.state[1], town(0)[2]);
    }

    /**
     * 20 walks the set steps, 21 turns round, 35 (town 1, cost 10) returns the player to lastPos (the
     * scene entry (5,34) with its facing) and views it, 46 locks a turn.
     */
    @Test
    public void movementSkills() {
        ready();
        items()[20][1] = 0;
        town(0)[2] = 100;
        town(1)[2] = 100;
        walk(5, 34, 1, 0);
        // The counter lands on 4 if each LEFT adds one modulo 6; from 2, two presses reach 4. A
        // walk of 4 from x 5 ends at 9.
        useSkill(1, 20, (10 - game.counters[0]) % 6);
        reach(0);
        assertJoined("4 9", game.counters[0], game.player.state[0]);
        useSkill(1, 21, 0);
        reach(0);
        assertEquals(0, game.player.state[9]);
        int before = town(1)[2];
        useSkill(1, 35, 0);
        reach(0);
        assertFalse(game.centerView(5, 34, true, false)); // the view is on it already
        byte[] state = game.player.state;
        byte facing = ((byte[]) field("lastPos"))[2];
        assertJoined("5 34 " + facing + " " + (before - 10), state[0], state[1], state[9], town(1)[2]);
        // In the same way, (6 - c) % 4 presses bring counters[1] to 2.
        useSkill(1, 46, (6 - game.counters[1]) % 4);
        reach(0);
        assertJoined("2 1", game.counters[1], game.counters[2]);
        // With the turn locked (counters[2] is 1), two steps from (11,34) end at (12,33) and clear
        // the lock.
        walk(11, 34, 1, 2);
        reach(0);
        assertJoined("12 33 0", state[0], state[1], game.counters[2]);
    }

    @Test
    public void inspectLabels() {
        ready();
        walk(5, 34, 1, 0);
        // Key 55 opens screen 11 and, at the end of the test, closes it.
        reach(11, 55, DOWN);
        assertTrue(colours().containsKey(text(8, 0) + text(13, 8) + "(" + game.getFavor(5, 35) + ")"));
        reach(11, RIGHT, RIGHT, RIGHT);
        assertTrue(colours().containsKey(text(20, 4) + "(" + bear()[3] + ")"));
        reach(0, 55);
    }

    @Test
    public void refillShop() {
        ready();
        // Refilling item 3 sets its [4] to 2 for 50 money.
        items()[3][4] = 0;
        stats()[0] = 100;
        stats()[2] = 100;
        walk(4, 34, 0, 1);
        assertEquals(format(12, 2, text(20, 5)), box());
        reach(6, FIRE);
        reach(6, row(DOWN, rowOf(3)));
        assertJoined("2 50", items()[3][4], stats()[0]);
        reach(0, BACK);
    }

    @Test
    public void tradeBelowEightyReputation() {
        ready();
        stats()[1] = 70;
        town(1)[2] = 100;
        int count = items()[50][4];
        // The trade is random, so both outcomes are accepted. Either way town 1's [2] falls from
        // 100 to 80 and reputation from 70 to 68.
        walk(8, 26, 1, 1);
        assertEquals(format(12, 1, text(20, 57), text(21, 50)), box());
        press(FIRE);
        boolean got = box().equals(format(12, 7, text(21, 50)));
        closeBox(got ? format(12, 7, text(21, 50)) : text(12, 6));
        reach(0);
        assertJoined((count + (got ? 1 : 0)) + " 80 68", items()[50][4], town(1)[2], stats()[1]);
    }

    @Test
    public void endingAtThirtySixItemsThenStartMenu() {
        ready();
        byte[][] items = items();
        for (int i = 0; i < items.length; ++i) {
            // All but the last 35 items get [1] = 4, and each of the last 35 gets its own [2]. The
            // first step leaves the game running; after item 0's [1] becomes 1, the step to (3,1)
            // shows the six ending texts.
            items[i][1] = i < items.length - 35 ? 4 : items[i][2];
        }
        walk(1, 3, 2, 1);
        reach(0);
        assertSame(game, Phone.field(canvas, "current"));
        items[0][1] = 1;
        walk(3, 1, 0, 1);
        for (int i = 0; i < 6; ++i) {
            closeBox(text(23, i));
        }
        Phone.waitFor("the start menu", () -> Phone.field(canvas, "current") == null);
        assertEquals(0, Phone.number(canvas, "menu"));
    }

    /** Costs refused when short: the row is grey, and fire changes nothing. */
    @Test
    public void greyedRowsRefuseWhenShort() {
        bearCamp();
        // With 39 money, the rows for texts (9,0) and (9,3) are grey, and FIRE on the fourth row
        // changes nothing. With 100, the first row costs 40 and adds 5 loyalty. The later checks
        // repeat this at 59 money at (13,17) and at 79 with town 0's [2] at 5 at the post.
        stats()[0] = 39;
        int loyalty = bear()[3];
        assertJoined(GREY + " " + GREY, colours().get(text(9, 0)), colours().get(text(9, 3)));
        reach(1, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertJoined("39 " + loyalty, stats()[0], bear()[3]);
        stats()[0] = 100;
        press(UP, UP, UP, FIRE);
        closeBox(text(12, 14));
        reach(0);
        assertJoined("60 " + (loyalty + 5), stats()[0], bear()[3]);
        walk(13, 17, 1, 1);
        reach(1);
        stats()[0] = 59;
        assertEquals(GREY, (int) colours().get(text(10, 0)));
        reach(1, FIRE);
        assertJoined("0 59", tile(14, 16), stats()[0]);
        reach(0, BACK);
        walk(9, 34, 1, 1);
        closeBox(text(15, 7));
        reach(1);
        stats()[0] = 79;
        town(0)[2] = 5;
        assertEquals(GREY, (int) colours().get(text(11, 1)));
        reach(1, DOWN, FIRE);
        assertJoined("5 79", town(0)[2], stats()[0]);
        reach(0, BACK);
        stats()[0] = 40;
        walk(4, 34, 0, 1);
        closeBox(text(15, 2));
        reach(0);
    }

    /** Favour falls by one a day; under 50 the temple is ownerless (owner 4, tile 15) until restored. */
    @Test
    public void templeDecayThenRestore() {
        ready();
        // A temple for town 1 is put at (11,21) with favour 51. The first visit lowers favour to
        // 50. The next visit shows the loss, leaving owner 4 and tile 15. Restoring costs 30 money
        // and adds 20 reputation, giving owner 1, favour 100 and tile 8.
        game.setMapCell(11, 21, 1, 8);
        game.updateTemple(1, 11, 21, 0);
        short[] decaying = temple(11, 21);
        decaying[2] = 51;
        walk(12, 22, 2, 1);
        reach(1);
        assertJoined("1 50", decaying[0], decaying[2]);
        reach(0, BACK);
        walk(12, 22, 2, 1);
        closeBox(text(14, 4) + text(8, 1) + text(13, 8) + text(14, 5));
        reach(1);
        assertJoined("4 15", decaying[0], tile(11, 21));
        stats()[0] = 100;
        stats()[1] = 50;
        press(row(DOWN, 3));
        closeBox(text(12, 15));
        reach(0);
        assertJoined("1 100 8 70 51", decaying[0], decaying[2], tile(11, 21), stats()[0], stats()[1]);
    }
}
