/*
 * Plays whole battles through the real canvas and game: each test starts a new game from the start
 * menu, puts the player beside a site, opens its fight through the site menu and troop select,
 * then presses keys and waits on the game's fields, read by name through Phone, until the expected
 * state appears. The shared arrays party, enemies, towns, items and stats are fetched again after
 * each new game and edited directly to force outcomes such as one-hit wins, defeats or given-away
 * items. Each message box is checked by comparing its joined lines with a text built from the
 * canvas tables before fire closes it.
 */
package West;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles from New game through the site menu's fight row and troop select. */
public class BattleTest {
    /**
     * One canvas and game serve every test; newGame returns to the start menu and starts over so
     * that tests do not see each other's state.
     */
    private static GameCanvas canvas;
    private static WestGame game;
    /**
     * Fetched again by newGame, so the tests always edit the arrays of the game being played.
     */
    private static short[][] party, enemies, towns;
    private static byte[][] items;
    private static int[] stats;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
        // The game exists once the canvas has been shown, which Phone.start leads to.
        game = canvas.game;
    }

    @Test
    public void troopSelectMarksUpToThreeTownsAndStartsTheFight() {
        newGame();
        towns[2][0] = towns[3][0] = 0; // four towns in play
        // Three towns start marked; a fourth move right is refused, and unmarking the first then
        // lets the fourth in, giving {0, 1, 1, 1}.
        toTroopSelect(5, 34, 1, 3); // the first roll east stops beside 熊头寨
        byte[] selected = (byte[]) Phone.field(game, "selected");
        assertEquals(4, num("menuCount"));
        assertArrayEquals(new byte[] {1, 1, 1, 0}, selected);
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT); // a 4th is refused
        assertArrayEquals(new byte[] {1, 1, 1, 0}, selected);
        keys(Phone.UP, Phone.UP, Phone.UP, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertArrayEquals(new byte[] {0, 1, 1, 1}, selected);
        Phone.press(Phone.FIRE);
        waitNum("the battle", "screenId", 8);
        assertEquals(1, num("menuState"));
        assertEquals(0, game.packedStat(2, 0, false)); // the scene stays the world's
        assertEquals(13, game.tileMap.length);
        assertEquals(11, game.tileMap[0].length);
        // Party slots take the marked towns in order: towns 1, 2 and 3.
        for (int i = 0; i < 3; ++i) assertEquals(i + 1, party[i][0]);
        assertEquals(4, enemies[0][0]);
        assertEquals(100, enemies[0][9]);
    }

    @Test
    public void battleScreenSwitchesTheMusic() {
        newGame();
        // The map and battle players are separate fields, so the switch shows as one starting
        // while the other stops.
        Player map = (Player) Phone.field(game, "bgmPlayer"), battle = (Player) Phone.field(game, "battlePlayer");
        assertEquals(Player.STARTED, map.getState());
        fight(2);
        Phone.waitFor("the battle music", () -> battle.getState() == Player.STARTED && map.getState() != Player.STARTED);
    }

    @Test
    public void commandBarWrapsAndAttackHitsTheOnlyEnemyAtOnce() {
        newGame();
        fight(2);
        // From index 0, left wraps to 2 and right from 2 wraps to 0, so the bar has three
        // commands.
        keys(Phone.FIRE, Phone.LEFT);
        assertEquals(2, num("commandIndex"));
        keys(Phone.RIGHT);
        assertEquals(0, num("commandIndex"));
        keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, num("commandIndex"));
        // Index 0 is attack; fire starts it and menuState 6 follows.
        keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(6, num("menuState"));
        Phone.waitFor("the damage shown", () -> {
            boolean shown = false;
            // The floating text's value must equal the damage dealt: 100 minus the enemy's value
            // in slot 9.
            for (int[] text : (int[][]) Phone.field(game, "floatingTexts")) shown |= text[2] == 100 - enemies[0][9];
            return enemies[0][9] < 100 && shown;
        });
        waitNum("the next member", "menuState", 1);
        assertEquals(1, num("partyIndex"));
    }

    @Test
    public void nextBattleStartsOnTheFirstSlotAfterSlot1ActedLast() {
        newGame();
        fight(2);
        attack();
        waitNum("the next member", "partyIndex", 1);
        escape(true); // slot 1 acts last
        closeBox(canvas.text(12, 21));
        fight(1);
        attack();
        Phone.waitFor("the hit", () -> enemies[0][9] < 100);
        waitNum("the next round", "menuState", 1);
    }

    @Test
    public void attackWearsTheWeaponOfTheSlotsTown() {
        newGame();
        toTroopSelect(5, 34, 1, 3);
        keys(Phone.LEFT, Phone.FIRE); // 白沙镇 alone, in slot 0
        waitNum("the battle", "screenId", 8);
        assertEquals(1, party[0][0]);
        // towns[1][6] is the item id of the town's weapon, and column 4 of an item counts down by
        // one per attack.
        int uses = items[towns[1][6]][4];
        attack();
        Phone.waitFor("the hit", () -> enemies[0][9] < 100);
        assertEquals(uses - 1, items[towns[1][6]][4]);
    }

    @Test
    public void siteArmorOfEffect0CutsTheNextHit() {
        newGame();
        fight(1);
        attack();
        Phone.waitFor("the hit", () -> enemies[0][9] < 100);
        int plain = 100 - enemies[0][9];
        items[15][1] = 4; // 熊头领 holds item 15: kind 1, effect 0, defense +20%
        waitNum("the next round", "menuState", 1);
        int value = enemies[0][9];
        attack();
        Phone.waitFor("the hit", () -> enemies[0][9] < value);
        assertTrue(plain + " " + (value - enemies[0][9]), value - enemies[0][9] < plain);
    }

    @Test
    public void itemsListTheBattleItemAndConsumablesAndHealAMember() {
        newGame();
        towns[0][8] = 3; // town 0 carries its battle item 回春符
        fight(2);
        // Set to 50 so the 30 that the consumable heals gives 80.
        party[0][9] = 50;
        keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        waitNum("the item list", "menuState", 5);
        short[] rows = (short[]) Phone.field(game, "rowIds");
        assertEquals(3, rows[0]);
        int n = 1;
        // The battle item is listed first, then each item with kind 6 and stock above 0, in id
        // order.
        for (int i = 0; i < items.length; ++i) if (items[i][0] == 6 && items[i][4] > 0) assertEquals(i, rows[n++]);
        assertEquals(n, num("menuCount"));
        keys(Phone.DOWN, Phone.FIRE); // 止血草 (item 1, 3 in stock) heals 30
        assertEquals(3, num("menuState"));
        keys(Phone.FIRE);
        waitNum("the next member", "partyIndex", 1);
        assertEquals(80, party[0][9]);
        assertEquals(2, items[1][4]);
    }

    @Test
    public void escapeEndsTheBattleWithTheMapRestored() {
        newGame();
        game.setMapCell(0, 39, 1, 5); // a change the scene file does not hold
        int[][] before = new int[game.tileMap.length][];
        for (int i = 0; i < before.length; ++i) before[i] = game.tileMap[i].clone();
        fight(2);
        escape(true);
        closeBox(canvas.text(12, 21));
        assertEquals(0, num("screenId"));
        assertArrayEquals(before, game.tileMap);
    }

    @Test
    public void failedEscapePassesTheTurn() {
        newGame();
        fight(2);
        escape(false);
        closeBox(canvas.text(12, 22));
        waitNum("the next member", "partyIndex", 1);
        // A failed escape stays in battle (screen 8) and passes to slot 1.
        assertEquals(1, party[0][2]);
        assertEquals(8, num("screenId"));
    }

    @Test
    public void enemyTurnHitsAPartyMember() {
        newGame();
        fight(1);
        int value = party[0][9];
        attack();
        waitNum("the enemy's turn", "menuState", 8);
        Phone.waitFor("the hit", () -> party[0][9] < value);
        waitNum("the next round", "menuState", 1);
        assertEquals(0, party[0][2]);
    }

    @Test
    public void winSendsTheSiteItemHome() {
        newGame();
        fight(2);
        enemies[0][9] = 1;
        attack();
        closeBox(canvas.text(12, 25));
        closeBox(canvas.text(16, 2));
        waitNum("the site menu", "screenId", 1);
        assertEquals(1, num("menuMode"));
        assertEquals(40, game.tileMap.length);
        assertEquals(36, game.tileMap[0].length);
        assertEquals(0, items[20][1]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void winAgainstATownSiteMakesItJoinAndPays() {
        newGame();
        // Funds are set to 50 inside win, so any change shows the payment.
        win(24, 19, 3); // 红岩镇 on the code-left of (24,20) heading south
        closeBox(canvas.text(12, 25));
        closeBox(canvas.text(16, 0));
        assertEquals(0, towns[2][0]);
        waitNum("the site menu", "screenId", 1);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void winAtASiteWithoutItemPaysAReward() {
        newGame();
        win(29, 34, 0); // 飞沙寨 (28,33) on the code-left of (28,34) heading west
        waitBox(); // the reward is paid by now
        assertTrue(stats[0] > 50);
        // The reward box names the gain above the 50 set by win.
        closeBox(canvas.format(canvas.text(12, 23), new String[] {"" + (stats[0] - 50)}));
        waitNum("the site menu", "screenId", 1);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Walks 1 tile from (x, y) to the site beside, fights it with 50 in funds and wins. */
    private static void win(int x, int y, int dir) {
        toTroopSelect(x, y, dir, 1);
        Phone.press(Phone.FIRE);
        waitNum("the battle", "screenId", 8);
        // Set after the battle starts, so the reward is stats[0] - 50, and the enemy value of 1
        // falls to the first hit.
        stats[0] = 50;
        enemies[0][9] = 1;
        attack();
    }

    @Test
    public void defeatGivesATownItemToTheSite() {
        newGame();
        fight(1);
        defeat(true);
        waitBox(); // the item has moved by now
        int lost = -1;
        // Column 1 equal to 4 marks an item held at the site, as in the armour test; item 20 is
        // the site's own, so the one found is the item just lost.
        for (int i = 0; i < items.length; ++i) lost = items[i][1] == 4 && i != 20 ? i : lost;
        closeBox(canvas.format(canvas.text(15, 6), new String[] {canvas.text(21, lost)}));
        assertEquals(1, towns[0][2]);
        assertEquals(0, num("screenId"));
    }

    @Test
    public void defeatWithoutItemsPays20() {
        newGame();
        fight(1);
        giveAwayItems();
        int money = stats[0];
        defeat(true);
        closeBox(canvas.text(12, 14));
        assertEquals(money - 20, stats[0]);
    }

    @Test
    public void defeatWithoutItemsOrMoneyEndsTheGame() {
        newGame();
        fight(1);
        giveAwayItems();
        stats[0] = 20;
        defeat(false);
        closeBox(canvas.text(15, 8));
        Phone.waitFor("the start menu", () -> Phone.field(canvas, "current") == null);
    }

    private static void giveAwayItems() {
        // Moves every item whose column 1 is below 4 to 50, leaving the site's items in place.
        for (byte[] item : items) item[1] = item[1] < 4 ? 50 : item[1];
    }

    /** The enemy's next hit fells town 0, alone in the party. */
    private static void defeat(boolean line) {
        // Value 1 makes the enemy's next hit fell the member; line is false when the game-over box
        // is expected instead of the felling line.
        party[0][9] = 1;
        attack();
        if (line) closeBox(canvas.format(canvas.text(12, 26), new String[] {canvas.text(19, 4)}));
    }

    /** From the start menu (or the map) to a new game's map with the opening boxes closed. */
    private static void newGame() {
        // A running game first leaves a battle by a seeded escape, then goes back to the map,
        // where the game menu opens and up wraps to its last entry.
        if (Phone.field(canvas, "current") != null) {
            if (num("screenId") == 8) {
                escape(true);
                Phone.closeBoxes();
            }
            waitNum("the map", "screenId", 0);
            keys(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE); // the game menu's last entry: the start menu
        }
        // Fire on row 0 of the start menu starts a new game.
        Phone.press(Phone.FIRE);
        Phone.closeBoxes();
        do { // the scene timer would open a box later
            game.animTick[2] = 0;
            // Repeats until animTick[2] stays 0 over a 100 ms pause, so the timer cannot open a
            // box during the test.
            Phone.pause(100);
        } while (game.animTick[2] != 0);
        party = (short[][]) Phone.field(game, "party");
        enemies = (short[][]) Phone.field(game, "enemies");
        towns = (short[][]) Phone.field(game, "towns");
        items = (byte[][]) Phone.field(game, "items");
        stats = (int[]) Phone.field(game, "stats");
    }

    /** Places the player on (x, y) facing dir, walks n tiles, and picks the site menu's fight row. */
    private static void toTroopSelect(int x, int y, int dir, int n) {
        Walker p = game.player;
        assertEquals(0, p.state[10]);
        // Tile x, tile y and direction are written directly, and pos is recomputed so the drawn
        // position matches the tile.
        p.state[0] = (byte) x;
        p.state[1] = (byte) y;
        p.state[9] = (byte) dir;
        game.tileToScreenInto(x, y, p.pos);
        // Starts a walk of n tiles, which ends beside the site and shows its line.
        p.reset(n);
        waitBox();
        Phone.press(Phone.FIRE); // the site's line
        waitNum("the site menu", "screenId", 1);
        assertEquals(0, num("menuMode"));
        // Row 1 of the site menu is the fight.
        keys(Phone.DOWN, Phone.FIRE);
        waitNum("troop select", "screenId", 10);
    }

    /** The fight at 熊头寨 with towns 0 and 1, or town 0 alone. */
    private static void fight(int n) {
        toTroopSelect(5, 34, 1, 3);
        // Down then left unmarks town 1, so town 0 fights alone.
        if (n == 1) keys(Phone.DOWN, Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitNum("the battle", "screenId", 8);
    }

    private static void attack() {
        // The first fire leads to the command bar (menuState 0); the second confirms the default
        // command, attack.
        Phone.press(Phone.FIRE);
        waitNum("the command bar", "menuState", 0);
        Phone.press(Phone.FIRE);
    }

    /** Escape with the game's Random seeded so that the roll succeeds or fails. */
    private static void escape(boolean success) {
        Phone.waitFor("a command", () -> num("menuState") <= 1);
        // From menuState 1 a fire first opens the command bar, then left is pressed until index 2,
        // escape, is selected.
        if (num("menuState") == 1) Phone.press(Phone.FIRE);
        while (num("commandIndex") != 2) Phone.press(Phone.LEFT);
        // Takes the smallest seed whose first nextInt() % 100 has an absolute value above 60
        // exactly when success is wanted, and seeds the game's Random with it.
        long seed = 0;
        while (Math.abs(new Random(seed).nextInt() % 100) > 60 != success) ++seed;
        ((Random) Phone.field(game, "random")).setSeed(seed);
        Phone.press(Phone.FIRE);
    }

    private static void keys(int... codes) {
        for (int code : codes) Phone.press(code);
    }

    private static String waitBox() {
        Phone.waitFor("a message box", () -> Phone.number(canvas, "boxMode") != 0);
        StringBuilder s = new StringBuilder();
        // Joins the wrapped lines without separators, so the result compares with the text as the
        // test builds it.
        for (String line : (String[]) Phone.field(canvas, "boxLines")) s.append(line);
        return s.toString();
    }

    private static void closeBox(String expected) {
        assertEquals(expected, waitBox());
        // Fire closes a box in every mode: any key ends a message, and fire confirms a question or
        // choice.
        Phone.press(Phone.FIRE);
    }

    private static int num(String name) {
        return Phone.number(game, name);
    }

    private static void waitNum(String what, String name, int value) {
        Phone.waitFor(what, () -> num(name) == value);
    }
}
