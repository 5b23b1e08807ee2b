package West;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: world map, New game, dice walks, tile actions, scene events; tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameCanvas canvas;
    static WestGame game;
    static List<String> opening;
    static int tiles; // entered in the last settle

    @BeforeClass
    public static void newGame() {
        canvas = Phone.start();
        game = canvas.game;
        Phone.pause(300);
        Phone.press(Phone.FIRE);
        opening = settle(1000);
    }

    @Test
    public void a1NewGameShowsWorldMapWithPlayerAndTemples() {
        assertEquals(0, Phone.number(game, "screenId"));
        assertEquals(5, game.player.state[0]);
        assertEquals(34, game.player.state[1]);
        assertEquals(7, game.getTileLayer(5, 35, 1));
        assertEquals(8, game.getTileLayer(22, 33, 1));
        int[][] cells = (int[][]) Phone.field(canvas, "frameCells");
        Image screen = Phone.screen();
        short[] at = game.tileToScreenInto(5, 35, new short[2]);
        assertEquals(cells[canvas.spriteFrames[game.tileSetIndex[0][7 - 1]][0][0]][2],
                Phone.pixel(screen, at[0] + game.viewport[6], at[1] + game.viewport[7]));
        assertEquals(cells[game.player.frames[game.player.state[7]][0]][2],
                Phone.pixel(screen, game.player.pos[0] + game.viewport[6], game.player.pos[1] + game.viewport[7]));
    }

    /** The global trigger-0 entry (action 1) loads scene 0 and puts the player on (5,34) facing east. */
    @Test
    public void a2StartEntryChangesToSceneZero() {
        assertEquals(0, game.packedStat(2, 0, false));
        assertArrayEquals(new short[] {36, 40}, Arrays.copyOfRange(game.viewport, 10, 12));
        assertArrayEquals(new byte[] {5, 34, 1}, (byte[]) Phone.field(game, "lastPos"));
    }

    /** First visit: trigger 0 (text 0, then the event cell's stone and choice), then trigger 1 (text 1). */
    @Test
    public void a3SceneTableRunsFirstVisitThenArrival() {
        List<String> expected = new ArrayList<String>(Arrays.asList(canvas.split(game.menuLabels[0][0])));
        expected.add(game.menuLabels[1][0]);
        expected.add(canvas.split(game.menuLabels[1][1])[0]);
        expected.add(game.menuLabels[1][2]);
        expected.add(game.menuLabels[0][1]);
        assertEquals(opening.toString(), expected, opening.subList(0, expected.size()));
    }

    /** Trigger 1 started the scene timer (action 2); at 0 trigger 8 writes (2,30) (action 14), shows text 2. */
    @Test
    public void a4SceneTimerWritesMapCell() {
        assertTrue(game.packedStat(5, 0, false) > 0);
        assertEquals(0, game.getTileLayer(2, 30, 1));
        Phone.waitFor("the timer", () -> Phone.number(canvas, "boxMode") != 0);
        assertEquals(Arrays.asList(canvas.split(game.menuLabels[0][2])), settle(500));
        assertEquals(34, game.getTileLayer(2, 30, 1));
        assertEquals(0, game.packedStat(5, 0, false));
    }

    /** An action-13 entry moves the player to the column in bits 10 to 15 and the row in bits 4 to 9. */
    @Test
    public void a5MoveEntryPutsThePlayerOnItsCell() {
        for (int[] cell : new int[][] {{12, 33}, {5, 34}}) {
            game.runEvents(new int[] {13 << 20 | cell[0] << 10 | cell[1] << 4}, 0, 0, 0, null, null);
            assertArrayEquals(new byte[] {(byte) cell[0], (byte) cell[1]}, Arrays.copyOf(game.player.state, 2));
            assertArrayEquals(game.tileToScreenInto(cell[0], cell[1], new short[2]), Arrays.copyOf(game.player.pos, 2));
        }
    }

    /** FIRE rolls 1-6: the player walks that many road tiles east, the view follows, a day passes. */
    @Test
    public void b1RollWalksAlongTheRoad() {
        short[][] temples = (short[][]) Phone.field(game, "temples");
        int favour = temples[0][2];
        short viewX = game.viewport[6];
        Phone.press(Phone.FIRE);
        Phone.waitFor("the walk", () -> game.player.state[10] == 1);
        int rolled = Phone.number(game, "dieFace") + 1;
        settle(500);
        int x = game.player.state[0];
        assertEquals(34, game.player.state[1]);
        assertEquals(rolled, tiles);
        assertEquals(5 + rolled, x);
        assertTrue(game.viewport[6] < viewX);
        assertEquals(favour - 1, temples[0][2]);
        // Stop action: (8,34) type-0 site, (10,34) tax cell, else nothing.
        assertEquals(x == 8 || x == 10 ? 1 : 0, Phone.number(game, "screenId"));
    }

    /** At speed 5, which does not divide a tile's 22, a walk still ends on the tile. */
    @Test
    public void b2WalkAtASpeedOffTheTileEndsOnTheGrid() {
        int flags = game.player.flags;
        game.player.flags = flags & 0x3ff | 5 << 10;
        walk(5, 34, 1, 1, -1);
        game.player.flags = flags;
        assertArrayEquals(game.tileToScreenInto(6, 34, new short[2]), Arrays.copyOf(game.player.pos, 2));
    }

    /** A random-event cell (34) beside the stop: an event (seeded: reputation falls) shown with its amount. */
    @Test
    public void c1RandomEventCellShowsTheChange() {
        int[] stats = (int[]) Phone.field(game, "stats");
        int before = stats[1];
        List<String> seen = walk(14, 34, 1, 1, 13);
        assertEquals(seen.toString(), 1, seen.size());
        String change = Integer.toString(before - stats[1]);
        String event = seen.get(0).substring(0, seen.get(0).length() - change.length());
        assertTrue(seen.get(0), before > stats[1] && seen.get(0).endsWith(change)
                && Arrays.asList(canvas.text(26, 27), canvas.text(26, 28), canvas.text(26, 29)).contains(event));
        // Seeded for kinds 0 and 1 (events 0 to 11): a town's value, column 2, moves by the amount shown.
        short[][] towns = (short[][]) Phone.field(game, "towns");
        towns[0][2] = towns[1][2] = 50;
        short[][] was = {towns[0].clone(), towns[1].clone()};
        seen = walk(14, 34, 1, 1, 524);
        assertEquals(seen.toString(), 1, seen.size());
        int town = seen.get(0).startsWith(canvas.text(19, 0)) ? 0 : 1;
        int kind = 0;
        while (kind < 12 && !seen.get(0).startsWith(canvas.text(19, town) + canvas.text(26, kind))) ++kind;
        assertTrue(seen.get(0), kind < 12);
        int amount = Integer.parseInt(seen.get(0).substring((canvas.text(19, town) + canvas.text(26, kind)).length()));
        amount = kind % 6 > 2 != kind > 5 ? amount : -amount; // events 3 to 8 raise it
        for (int i = 0; i < 2; ++i) { // the day that passed gave every town 1 to 5 more
            int day = towns[i][2] - 50 - (i == town ? amount : 0);
            assertTrue(i + ": " + day, day >= 1 && day <= 5);
            was[i][2] = towns[i][2];
        }
        assertArrayEquals(was, new short[][] {towns[0], towns[1]});
    }

    /** Tax cell -> notice and menu type 2; temple on the code-left -> menu type 1; on the right, nothing. */
    @Test
    public void c2TaxCellAndTempleOpenTheirMenus() {
        assertEquals(Arrays.asList(canvas.text(15, 7)), walk(9, 34, 1, 1, -1));
        assertMenu(2);
        walk(4, 34, 1, 1, -1);
        assertMenu(1);
        walk(6, 34, 0, 1, -1);
        assertEquals(0, Phone.number(game, "screenId"));
    }

    /** A site beside the stop: type 0 says its line and opens menu 0; a level-0 type 1 opens menu 1. */
    @Test
    public void c3PlaceBesideOpensItsMenu() {
        assertEquals(Arrays.asList(canvas.text(18, 2)), walk(7, 34, 1, 1, -1));
        assertMenu(0);
        walk(12, 32, 2, 1, -1);
        assertMenu(1);
    }

    /** Refill shop (type 4): notice under 50 money, else a question then screen 6; trade (5); reward (8). */
    @Test
    public void c4ShopTradeAndReward() {
        int[] stats = (int[]) Phone.field(game, "stats");
        stats[0] = 0;
        assertEquals(Arrays.asList(canvas.text(15, 2)), walk(2, 34, 1, 1, -1));
        assertEquals(0, Phone.number(game, "screenId"));
        stats[0] = 100;
        assertEquals(Arrays.asList(canvas.format(canvas.text(12, 2), new String[] {canvas.text(20, 5)})),
                walk(2, 34, 1, 1, -1));
        assertEquals(6, Phone.number(game, "screenId"));
        String hero = canvas.text(19, 57);
        List<String> seen = walk(8, 26, 1, 1, -1);
        assertTrue(seen.toString(), seen.equals(Arrays.asList(canvas.format(canvas.text(12, 5), new String[] {hero})))
                || seen.equals(Arrays.asList(canvas.format(canvas.text(12, 4), new String[] {hero, canvas.text(21, 50)}))));
        assertEquals(0, Phone.number(game, "screenId"));
        byte[][] items = (byte[][]) Phone.field(game, "items");
        assertEquals(50, items[23][1]);
        assertEquals(Arrays.asList(canvas.text(22, 0)), walk(17, 34, 1, 1, -1));
        assertEquals(0, items[23][1]);
    }

    /** A hint cell whose item is away shows its hint and turns the player back. */
    @Test
    public void c5HintCellTurnsThePlayerBack() {
        assertEquals(Arrays.asList(canvas.text(15, 1)), walk(1, 24, 3, 1, -1));
        assertEquals(25, game.player.state[1]);
        assertEquals(2, game.player.state[9]);
        assertEquals(0, Phone.number(game, "screenId"));
    }

    private static void assertMenu(int type) {
        assertEquals(1, Phone.number(game, "screenId"));
        assertEquals(type, Phone.number(game, "menuMode"));
    }

    /** Places the idle player on (x,y) facing dir, walks n tiles (seed >= 0 reseeds); the boxes shown. */
    private static List<String> walk(int x, int y, int dir, int n, long seed) {
        toMap();
        Walker player = game.player;
        player.state[0] = (byte) x;
        player.state[1] = (byte) y;
        player.state[9] = (byte) dir;
        game.tileToScreenInto(x, y, player.pos);
        if (seed >= 0) {
            ((Random) Phone.field(game, "random")).setSeed(seed);
        }
        player.reset(n);
        List<String> seen = settle(500);
        // The walker at (7,32) speaks whenever it comes back into view: not a tile action.
        for (String line : canvas.split(game.menuLabels[2][0] + "|" + game.menuLabels[2][1] + "|" + game.menuLabels[2][2])) {
            seen.remove(line.replaceFirst("^[@^]", ""));
        }
        return seen;
    }

    /** Closes boxes (fire: yes / first option) until the player is idle and no box came for quiet ms. */
    private static List<String> settle(long quiet) {
        List<String> seen = new ArrayList<String>();
        long end = System.currentTimeMillis() + 20000;
        long calm = System.currentTimeMillis();
        int x = game.player.state[0];
        int y = game.player.state[1];
        tiles = 0;
        while (System.currentTimeMillis() - calm < quiet && System.currentTimeMillis() < end) {
            if (Phone.number(canvas, "boxMode") != 0) {
                StringBuilder text = new StringBuilder();
                for (String line : (String[]) Phone.field(canvas, "boxLines")) {
                    text.append(line);
                }
                seen.add(text.toString());
                Phone.press(Phone.FIRE);
                calm = System.currentTimeMillis();
            } else if (game.player.state[10] != 0) {
                calm = System.currentTimeMillis();
            }
            if (game.player.state[0] != x || game.player.state[1] != y) {
                x = game.player.state[0];
                y = game.player.state[1];
                tiles++;
            }
            Phone.pause(20);
        }
        return seen;
    }

    /** Back to the idle map: back out of menus; menu 0 only closes by its first row (a gift). */
    private static void toMap() {
        for (int i = 0; i < 10 && Phone.number(game, "screenId") != 0; i++) {
            boolean gift = Phone.number(game, "screenId") == 1 && Phone.number(game, "menuMode") == 0;
            Phone.press(gift ? Phone.FIRE : Phone.SOFT_RIGHT);
            settle(300);
        }
        assertEquals(0, Phone.number(game, "screenId"));
    }
}
