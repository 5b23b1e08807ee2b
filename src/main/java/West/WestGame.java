/*
 * Holds the whole state of a tile-map board game with towns, temples, heroes, items and turn-based
 * battles, and drives it from a per-frame tick. tick reads a phase from packedStat slot 0: the
 * scene-entry phases run trigger events and rebuild the depth-sorted actors list, and phase 4
 * plays music and routes the key to a handler chosen by screenId (map, town menu, lists, skills,
 * cursor screens, battle, troop selection). The handlers change shared tables (towns, items,
 * heroes, temples, stats, party, enemies) and the list state that openList fills (rowIds,
 * rowCursor, scrollOffset, menuCount, visibleRows), and paint reads the same state to pick its
 * drawers. startBattle copies tileMap and endBattle writes it back. saveGame and loadGame write
 * and read the tables in one fixed order in a RecordStore, and loadGame runs initGameData first so
 * the array sizes match.
 */
package West;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class WestGame {
    /**
     * Labels of the open town menu, split from canvas.texts[9 + type] by openTownMenu;
     * drawTownMenu indexes it by absolute row, and openList type 0 takes its length as menuCount.
     */
    private String[] menuItems;
    /**
     * Set at the start of a RecordStore access or a scene jump and cleared on the next tick; paint
     * draws nothing while it is set, and tick clears it between setBusy(-1) and setBusy(1) on the
     * canvas.
     */
    private boolean saving;
    /**
     * While true, tick returns true at once and performTileAction does nothing. It starts true, is
     * cleared by loadGame and resetGame, and is set again by a failed scene load, by a defeat with
     * 20 or less of stats[0], and when checkGoalReached shows the closing texts.
     */
    private boolean stale;
    private boolean musicOn = true; //音乐开关
    /**
     * Bit flags tested by mask. Value 2 makes tick and the cursor screens rebuild the depth-sorted
     * actors list; value 1 is raised when the view moves, and both are raised on scene entry and
     * during battle. paint sets it to 0 after each frame, so a flag raised in a tick lasts until
     * the next paint.
     */
    protected byte redrawFlags;
    /**
     * One row per hero, sized by initGameData. Column 0 is the place index findHeroRow matches, 1
     * the type for getTypeBonus, 2 a tier of 1 to 3 that picks level and growth rows, 3 the value
     * copied into loyalty and shown in brackets, 4 to 6 stats scaled by 100, 7 a flag under which
     * column 3 decays daily, 8 the enemy sprite and 9 the battle scene.
     */
    private short[][] heroes;
    /**
     * Maps a facing 0 to 3 to a perpendicular DIRECTIONS index; turnRight gives the other
     * perpendicular one, so together they name both cells beside a walker. Facing 3 (y+1) gives 0
     * (x-1) here and 1 (x+1) in turnRight.
     */
    private static byte[] turnLeft;
    private static byte[] turnRight;
    /**
     * Index into places of the site beside the player, or -1; performTileAction sets it,
     * drawStatusBar names it, and saveGame stores it.
     */
    private int placeId;
    /**
     * Rows of three bytes loaded by initGameData: column 0 is the site type performTileAction
     * switches on, columns 1 and 2 the cell x and y that findSiteAt matches.
     */
    private byte[][] places;
    /**
     * stats[0] is a resource that addResource keeps between 0 and stats[2]; stats[1] is kept
     * between 0 and 100; stats[2] is the cap for stats[0], raised by town 0's skill. drawStatusBar
     * shows stats[0] as value over cap and stats[1] alone.
     */
    private int[] stats;
    /**
     * Town shown on the status screen; it also chooses the equipment list, the counts of
     * countTemples modes 0 and 1, and drawItemList's equipped label.
     */
    private int selectedTown;
    protected short[] tileBuf;
    private int dieFace;
    protected GameCanvas canvas;
    /**
     * Six damage popups of [x, y, value, age], where value -1 marks a free slot. showFloatText
     * takes the first free slot and drawFloatingTexts moves each live one up 2 pixels per frame,
     * freeing it after 16 frames.
     */
    private int[][] floatingTexts;
    /**
     * Walkers inside viewBounds, kept sorted by Walker.measure so that drawMap can interleave them
     * with map cells; rebuilt from player and sprites whenever redrawFlags carries value 2.
     */
    protected Vector actors;
    /**
     * Three party slots of 12 shorts. Column 0 is the town index or -1 for an empty slot, 1 the
     * sprite index into tileSetIndex[1], 2 set to 1 once the member has acted this round, 3 and 4
     * screen x and y, 5 the attack frame with 0 meaning idle, 6 the target slot, 7 and 11 status
     * turns drawn with sprites 35 and 36, 8 the chosen item or -1, 9 hit points and 10 their
     * maximum.
     */
    private short[][] party;
    /**
     * Enemy slots with the party's column layout, except that column 0 holds a hero row instead of
     * a town index; setupBattle fills slot 0 only.
     */
    private short[][] enemies;
    /**
     * Battle sub-state read by handleBattleKey and drawUnits: 0 command bar, 1 choosing the acting
     * member, 2 choosing an enemy, 3 choosing an ally for an item, 5 the item list, 6 the member's
     * attack animation, 8 enemy actions. It is -1 until the first battle.
     */
    private int menuState;
    /**
     * Pixel height of the message panel under the town menu; openList type 0 recomputes it from
     * the menu length.
     */
    private int panelHeight;
    /**
     * Copy of column 3 of the hero row found by performTileAction, compared there against 80 to
     * choose the town menu type.
     */
    private int loyalty;
    /**
     * Screen that paint draws and tick routes keys to: 0 map, 1 town menu, 2 equipment list, 3
     * town status, 4 skill list, 5 teleport cursor, 6 refill list, 8 battle, 9 give-item list, 10
     * troop selection, 11 inspect cursor.
     */
    private int screenId;
    /**
     * Cell width and height, set per scene by enterScene from mapLayout and used by viewportPos
     * when clampNegative is false.
     */
    protected byte[] tileSize;
    public static byte[] turnBack;
    private InputStream midiStream;
    /**
     * Index of the first list row on screen; a row's absolute index is scrollOffset + rowCursor.
     */
    private short scrollOffset;
    /**
     * Ids behind list rows (item, town or hero indices by list type), reset to -1 by openList; its
     * 60 entries bound how many rows a list can hold.
     */
    private short[] rowIds;
    /**
     * Row index whose table depends on context: performTileAction sets it to the hero row of the
     * site beside the player, town menu mode 2 sets it to a random town, and battle rewards index
     * both heroes and towns with it.
     */
    private int currentSite;
    private short[][] towns;
    /**
     * Starting town rows that initGameData copies into towns, so a new or loaded game starts from
     * the same values before saved data overwrite them.
     */
    private short[][] defaultTowns;
    /**
     * Scene geometry: byte 0 is the projection kind (below 2 a plain grid with clipped ranges, 5
     * shifts even rows by half a tile), bytes 1 to 5 the bit shift of layers 0 to 4 inside a
     * tileMap cell, bytes 6 to 9 the pixel steps per column and per row, bytes 10 and 11 the tile
     * width and height.
     */
    protected byte[] mapLayout;
    /**
     * Terrain tile ids; drawTerrain maps a layer-0 value v to tileIds[2v - 2], so value 1 draws
     * entry 0 and value 3 entry 4.
     */
    protected short[] tileIds;
    /**
     * Type of the open town menu, 0 to 2, set by openTownMenu; it decides which actions
     * handleTownMenuKey runs and how drawTownMenu colours its rows.
     */
    private int menuMode;
    /**
     * Counted down by updateDaily; the call that finds it at 0 shows text 12/18 and sets it back
     * to -1. It is saved with the game.
     */
    protected int turnsLeft;

    /**
     * RecordStore id of the game record, -1 until saveGame adds one; loadSettings reads it back
     * from the settings record.
     */
    int recordId;

    /**
     * Cell steps as (dx, dy): index 0 is x-1, 1 is x+1, 2 is y-1 and 3 is y+1. Facings, the turn
     * tables and the cursor keys all index this array.
     */
    static byte[][] DIRECTIONS = {
        { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }
    };
    //动画计数，[1]和[2]另存放打包的状态值
    protected int[] animTick;
    /**
     * 32 words saved and loaded with the game and zeroed by resetGame.
     */
    private int[] eventFlags;
    /**
     * Event word tables of the current scene; entry 0 is the scene table runTriggerEvents uses,
     * and the table count plus one sizes a scene's mapFlags on first entry.
     */
    protected int[][] eventTables;
    /**
     * The current map, one int per cell with five layers packed by the shifts in mapLayout[1..5]
     * and the masks in layerMasks: 0 terrain, where 3 marks a free cell; 1 overlay tiles such as
     * temples; 2 a sprite id; 3 an event id; 4 the facing of a walker placed there.
     */
    protected int[][] tileMap;
    /**
     * Copy of tileMap taken by startBattle before the battle scene loads and copied back by
     * endBattle after scene 0 reloads, so built temples and other cell changes survive the battle.
     */
    private int[][] tileMapBackup;
    /**
     * Bit mask per layer, applied after shifting; a mask of 0 makes getTileLayer return 0 and
     * setMapCell refuse writes for that layer.
     */
    protected int[] layerMasks;
    /**
     * Per-scene flag bytes, null until the scene is first entered; enterScene creates them all set
     * to 1 and passes them to each walker, and mapFlag reads or writes single entries.
     */
    private byte[][] mapFlags;
    /**
     * Two sprite-set tables: entry 0 maps layer-1 values minus 1 to sets for drawMap, entry 1 maps
     * sprite ids to sets for walkers, the player and battle units.
     */
    protected byte[][] tileSetIndex;

    /**
     * Record id saveSettings writes the settings record to; loadSettings reads it as that record's
     * second field, and saveSettings stores the id returned by addRecord when the store is empty.
     */
    int saveVersion;
    /**
     * Map drawing area as [left, top, right, bottom], leaving an 18-pixel band at the top and
     * bottom; used for clipping, culling, centring and battle layout.
     */
    private short[] viewBounds;
    /**
     * Whole screen as [left, top, right, bottom], the clip for battle sprites.
     */
    private short[] viewClip;
    /**
     * Twelve shorts: 0 and 1 are a scratch pixel point written by tileToScreen and
     * tileToScreenInto; 2 to 5 the visible column range [2, 4) and row range [3, 5); 6 and 7 the
     * scroll offset added to map pixels; 8 and 9 the map's pixel extent that clamps scrolling; 10
     * and 11 the map size in columns and rows.
     */
    protected short[] viewport;
    /**
     * Scratch strings; getLabel with field 0 writes a name into entry 0, which the list drawers
     * read right after.
     */
    private String[] textBuf;
    /**
     * All walkers of the current scene, built by enterScene from cells with a sprite or event id;
     * saved and loaded in this order and given input by notifySprites.
     */
    protected Vector sprites;
    /**
     * Cell x, y and facing stored by setLastPos; skill item 35 moves the player back to it.
     */
    private byte[] lastPos;
    /**
     * Number of list rows on screen; openList clamps it to menuCount so row loops never pass the
     * filled part of rowIds.
     */
    private short visibleRows;
    protected Walker player;
    private Player bgmPlayer;
    private Player battlePlayer;
    /**
     * Item rows of 11 bytes. Column 0 is the kind (0 and 2 have uses, 1 changes defense, 3 is a
     * skill, 6 is a consumable); 1 the holder, a town 0 to 3 or another holder code; 2 the town it
     * belongs to once gained, so an item counts as gained when columns 1 and 2 match; 3 a cost or
     * heal amount; 4 uses left and 10 their maximum; 5 and 6 attack and defense percents; 7 an
     * effect code; 8 a percent.
     */
    private byte[][] items;

    /**
     * Row 0 holds two cells and row 1 one cell, each row ending in an item index; rows 2 and 3 are
     * single cells for the final check in checkGoalReached.
     */
    private byte[][] goalPositions;
    private Random random;
    private byte[][] randomEvents;
    /**
     * Party slot whose turn it is.
     */
    private int partyIndex;
    /**
     * Party slot an item is aimed at in battle state 3.
     */
    private int memberIndex;
    /**
     * Enemy slot aimed at in battle state 2.
     */
    private int enemyIndex;
    /**
     * Fill colour of the selected row in every list.
     */
    private int highlightColor;
    /**
     * Selected battle command: 0 attack, 1 items, 2 escape.
     */
    private short commandIndex;
    /**
     * Troop-selection flag per list row, 1 when chosen; screen 10 allows at most three, and
     * setupBattle turns chosen rows into party slots in order.
     */
    private byte[] selected;
    /**
     * Cell of the cursor on screens 5 and 11, kept inside the map by tick.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Highlighted row among the visible rows.
     */
    private short rowCursor;
    /**
     * counters[0] is the step count skill item 20 moves, cycling 1 to 6; counters[1] a setting for
     * item 46 cycling 0 to 3; counters[2] is set to 1 when item 46 is used.
     */
    protected byte[] counters;
    /**
     * Tab of the skill screen: 0 lists town skills, 1 skill items.
     */
    private int subTab;

    /**
     * Text tables of the current scene; entry 0 holds the strings that scene events index.
     */
    protected String[][] menuLabels;

    /**
     * Name of the RecordStore holding both the settings record and the game record.
     */
    private String recordStoreName = "westGame";
    /**
     * 48 temple rows of six shorts: 0 the owning town, -1 for a free row and 4 once favor falls
     * below 50; 1 the level, 0 or 1; 2 favor up to 100; 3 and 4 the cell; 5 the town that built
     * it, used to restore ownership.
     */
    private short[][] temples;
    /**
     * Number of filled rows in the current list.
     */
    private short menuCount;
    /**
     * Scratch text, formatted and shown by the handlers.
     */
    private String message;
    /**
     * Three vectors of raw table data for heroes, places and items, filled from the canvas and
     * dropped inside initGameData; getLabel reads them for every field but 0, so those reads only
     * work during that method.
     */
    private Vector[] loadBuckets;

    static {
        turnLeft = new byte[] {
            2, 3, 1, 0
        };
        turnRight = new byte[] {
            3, 2, 0, 1
        };
        // turnBack maps each facing to its opposite: 0 and 1 swap, 2 and 3 swap.
        turnBack = new byte[] {
            1, 0, 3, 2
        };
    }

    //构造函数
    public WestGame(GameCanvas gameCanvas, int sceneCount) {
        // Battle and menu state start idle; heroes, items and places stay null until initGameData
        // runs from loadGame or resetGame.
        this.tileSize = new byte[] {24, 24};
        // 127 sets every low flag bit so the first frames rebuild the actor list and redraw
        // everything.
        this.redrawFlags = 127;//状态更新标志
        this.stale = true;
        this.eventFlags = new int[32];//事件标志位数组
        this.animTick = new int[3];
        this.random = new Random();//随机数生成器
        this.saving = false;
        this.dieFace = 0;
        this.screenId = 0;
        this.menuState = -1;
        this.selected = new byte[] {
            0, 0, 0, 0
        };
        // 60 slots bound the longest list openList can build.
        this.rowIds = new short[60];
        this.rowCursor = 0;//光标位置
        this.menuCount = 0;//菜单条目数
        this.visibleRows = 4;//可见行数
        this.scrollOffset = 0;//滚动偏移
        this.panelHeight = 0;
        this.loadBuckets = new Vector[3];
        this.textBuf = new String[] {
            "", ""
        };//文本缓冲区
        this.menuMode = -1;//菜单模式
        this.highlightColor = 13421568;//高亮颜色
        // Town row layout. Column 0 is -1 while the town is not in play; column 1 is its type for
        // getTypeBonus; column 2 is the current value, capped by column 9; columns 3 and 4 feed
        // the battle formulas; column 5 selects a label in drawTownStatus; columns 6 to 8 hold the item
        // equipped for kinds 0 to 2, or -1; column 10 is the cost of the town's skill.
        this.towns = new short[][] {
            {
                0, 0, 100, 56, 98, 0, -1, 13, -1, 100, 80
            }, {
                0, 1, 100, 100, 76, 1, 0, -1, -1, 100, 100
            }, {
                -1, 3, 100, 86, 84, 2, 24, -1, -1, 100, 50
            }, {
                -1, 2, 100, 84, 72, 3, 36, -1, -1, 100, 100
            }
        };
        this.defaultTowns = new short[][] {
            {
                0, 0, 100, 56, 98, 0, -1, 13, -1, 100, 80
            }, {
                0, 1, 100, 100, 76, 1, 0, -1, -1, 100, 100
            }, {
                -1, 3, 100, 86, 84, 2, 24, -1, -1, 100, 50
            }, {
                -1, 2, 100, 84, 72, 3, 36, -1, -1, 100, 100
            }
        };
        this.party = new short[][] {
            {
                0, 0, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }, {
                1, 1, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }, {
                -1, 2, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }
        };
        this.enemies = new short[][] {
            {
                -1, 0, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }, {
                -1, 0, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }, {
                -1, 0, 0, 0, 0, 0, -1, 0, -1, 100, 100, 0
            }
        };
        this.floatingTexts = new int[][] {
            {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }, {
                -1, -1, -1, 0
            }
        };
        this.partyIndex = 0;
        this.enemyIndex = 0;
        this.memberIndex = 0;
        this.commandIndex = 0;
        this.subTab = 0;
        // counters[0] starts at 1, the low end of the 1 to 6 cycle in handleListKey.
        this.counters = new byte[] {
            1, 0, 0
        };
        // All three stats start at 100; initGameData sets them to 100 again.
        this.stats = new int[] {
            100, 100, 100
        };
        this.selectedTown = 0;
        this.placeId = -1;
        this.currentSite = 0;
        this.loyalty = 0;
        // Rows start as zeros; initGameData marks them free with -1 before adding the two starting
        // temples.
        this.temples = new short[48][6];
        // -1 means no countdown is running; while it is above 0, openTownMenu turns menu type 0 into
        // type 1.
        this.turnsLeft = -1;
        this.cursorX = 0;
        this.cursorY = 0;
        this.goalPositions = new byte[][] {
            {
                30, 8, 31, 9, 30
            }, {
                1, 25, 4
            }, {
                2, 1, 0
            }, {
                1, 2, 0
            }
        };
        this.lastPos = new byte[] {
            0, 0, 0
        };
        //随机事件：前一个数表示事件类型，后一个数表示减少(-1)或增加(1)
        this.randomEvents = new byte[][] {
            {
                0, -1
            }, {
                0, -1
            }, {
                0, -1
            }, {
                0, 1
            }, {
                0, 1
            }, {
                0, 1
            }, {
                1, 1
            }, {
                1, 1
            }, {
                1, 1
            }, {
                1, -1
            }, {
                1, -1
            }, {
                1, -1
            }, {
                2, 1
            }, {
                2, 1
            }, {
                2, 1
            }, {
                2, -1
            }, {
                2, -1
            }, {
                2, -1
            }, {
                3, 1
            }, {
                3, 1
            }, {
                3, 1
            }, {
                3, -1
            }, {
                3, -1
            }, {
                3, -1
            }, {
                4, 1
            }, {
                4, 1
            }, {
                4, 1
            }, {
                4, -1
            }, {
                4, -1
            }, {
                4, -1
            }
        };
        this.midiStream = null;
        this.saveVersion = 1;
        // -1 makes the first saveGame add a new record instead of overwriting one.
        this.recordId = -1;
        this.canvas = gameCanvas;
        this.viewport = new short[12];
        this.tileSetIndex = new byte[2][];
        this.viewBounds = new short[4];
        this.viewBounds[0] = 0;
        this.viewBounds[1] = 18;
        this.viewBounds[2] = GameCanvas.width;
        this.viewBounds[3] = (short)(GameCanvas.height - 18);
        this.viewClip = new short[4];
        this.viewClip[0] = 0;
        this.viewClip[1] = 0;
        this.viewClip[2] = GameCanvas.width;
        this.viewClip[3] = GameCanvas.height;
        // One flag array per scene, created on first entry by enterScene.
        this.mapFlags = new byte[sceneCount][];
        this.sprites = new Vector();
        this.actors = new Vector();
        // The player is the first walker added to actors on every rebuild.
        this.player = new Walker(this, 0, 0);//创建玩家
        this.random.setSeed(System.currentTimeMillis());//设置随机数种子

        //初始化面板
        this.panelHeight = this.canvas.lineHeight * 6;
        // With lineHeight 16 and screen height 80, six lines (96) do not fit, so four lines are
        // used and the 4 pixels added below make 68.
        if (this.panelHeight > GameCanvas.height) {
            this.panelHeight = this.canvas.lineHeight * 4;
        }

        this.panelHeight += 4;

        //加载音乐
        try {
            // Each stream becomes a MIDI player; if a resource fails, the exception is swallowed
            // and that player stays null, and later music calls throw inside their own try blocks
            // and do nothing.
            this.midiStream = this.getClass().getResourceAsStream("/bk.mid");
            this.bgmPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
            this.midiStream = this.getClass().getResourceAsStream("/fight.mid");
            this.battlePlayer = Manager.createPlayer(this.midiStream, "audio/midi");
        } catch (Exception e) {
        }

        //加载设置
        this.loadSettings();
    }

    /**
     * True when layer 0 of the neighbour in direction dir holds 3, the same value teleport
     * requires; off-map neighbours read as 0 and so are never free.
     */
    final boolean isFreeStep(int x, int y, int dir) {
        if (this.getTileLayer(x + DIRECTIONS[dir][0], y + DIRECTIONS[dir][1], 0) == 3) {
            return true;
        }
        return false;
    }

    /**
     * True when no party slot is occupied; handleBattleKey uses it to detect defeat.
     */
    final boolean isPartyEmpty() {
        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when no enemy slot is occupied; handleBattleKey uses it to detect victory.
     */
    final boolean isEnemyEmpty() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * For goal rows 0 and 1, stepping on one of the row's cells while its item is not gained shows
     * text 15/goal and returns true; row 0 lists two cells, row 1 one. Rows 2 and 3 are the cells
     * of a final check that counts items held by a town (holder below 4); with at least 36 and
     * item 47 gained it shows texts 23/0 to 23/5 and sets stale, which stops tick. Every other
     * case returns false.
     */
    final boolean checkGoalReached(int x, int y) {
        // The loop covers rows 0 and 1 only; rows 2 and 3 are handled below.
        for (int goal = 0; goal < this.goalPositions.length - 2; ++goal) {
            // The last byte of each goal row names the item whose absence arms it: item 30 for row
            // 0, item 4 for row 1.
            byte item = this.goalPositions[goal][this.goalPositions[goal].length - 1];
            if (this.items[item][1] != this.items[item][2]) {
                if (goal == 0) {
                    if (this.goalPositions[goal][0] == x && this.goalPositions[goal][1] == y || this.goalPositions[goal][2] == x && this.goalPositions[goal][3] == y) {
                        this.canvas.show(this.canvas.text(15, goal), null);
                        return true;
                    }
                } else if (this.goalPositions[goal][0] == x && this.goalPositions[goal][1] == y) {
                    this.canvas.show(this.canvas.text(15, goal), null);
                    return true;
                }
            }
        }

        if (this.goalPositions[2][0] == x && this.goalPositions[2][1] == y || this.goalPositions[3][0] == x && this.goalPositions[3][1] == y) {
            int owned = 0;
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i][1] < 4) {
                    ++owned;
                }
            }

            if (owned >= 36 && this.items[47][1] == this.items[47][2]) {
                for (int i = 0; i < 6; ++i) {
                    this.canvas.show(this.canvas.text(23, i), null);
                }

                this.stale = true;
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * True once every occupied slot has column 2 set, meaning each member has acted; empty slots
     * do not count. finishAction uses it to hand the round to the enemies.
     */
    final boolean allPartyReady() {
        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1 && this.party[i][2] == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Places a level-0 temple for a random active town on cell (x, y): layer 1 gets 7 + town, so
     * town 2 gives tile 9, and updateTemple records a row with favor 100. The town's name fills
     * text 12/8, and text 22/6 follows when this uses the last of the 48 rows. Callers check the
     * cost and the free rows first.
     */
    final void buildTemple(int x, int y) {
        int town = this.pickRandomTown();
        this.setMapCell(x, y, 1, 7 + town);
        this.updateTemple(town, x, y, 0);
        this.message = this.canvas.text(12, 8);
        String[] args = new String[] {
            this.canvas.text(8, town)
        };
        this.message = this.canvas.format(this.message, args);
        this.canvas.show(this.message, null);
        this.screenId = 0;
        if (this.countTemples(0, 2) == this.temples.length) {
            this.canvas.show(this.canvas.text(22, 6), null);
        }
    }

    /**
     * Runs town-menu actions on the row at scrollOffset + rowCursor. The back key leaves types 1
     * and 2 at once but leaves type 0 only when town 3 is active and item 47 is gained; confirm
     * keys run the row's action for menuMode; other keys go to handleListKey. Many successful
     * actions return to the map with screenId 0, and an action whose condition fails does nothing.
     */
    final void handleTownMenuKey(int key) {
        switch (key) {
        case -7:
            if (this.menuMode > 0) {
                this.screenId = 0;
                return;
            }

            if (this.towns[3][0] != -1 && this.items[47][1] == this.items[47][2]) {
                this.screenId = 0;
            }
            return;
        case -6:
        case -5:
        case Canvas.KEY_NUM5: {
            byte px = this.player.state[0];
            byte py = this.player.state[1];
            switch (this.menuMode) {
            case 0:
                switch (this.scrollOffset + this.rowCursor) {
                case 0:
                    // Row 0 costs 40 of stats[0] and raises the hero's column 3 by 5 up to 100, so
                    // 97 becomes 100.
                    if (this.stats[0] >= 40) {
                        this.addResource(0, -40);
                        this.heroes[this.currentSite][3] += 5;
                        if (this.heroes[this.currentSite][3] > 100) {
                            this.heroes[this.currentSite][3] = 100;
                        }

                        this.canvas.show(this.canvas.text(12, 14), null);
                        this.screenId = 0;
                    }
                    break;
                case 1:
                    // Row 1 opens troop selection on screen 10 with the first three active towns
                    // preselected.
                    this.screenId = 10;
                    this.openList(0, 7);
                    break;
                case 2:
                    // Row 2 lists items held by active towns and switches to the give-item screen
                    // 9 only when there is at least one.
                    this.openList(0, 6);
                    if (this.menuCount > 0) {
                        this.screenId = 9;
                    }
                    break;
                // Row 3 needs column 3 above 70 and lowers it by 20 before rolling 0 to 99 against
                // the new value. A higher roll starts troop selection with text 15/4; otherwise
                // the site's item is gained, or text 15/3 shows when the site holds none. From 75
                // the value drops to 55, so rolls 56 to 99 lead to battle.
                case 3: {
                    this.message = this.canvas.text(15, 4);
                    String[] args = new String[] {
                        this.canvas.text(19, this.currentSite < 61 ? this.currentSite : 61)
                    };
                    this.message = this.canvas.format(this.message, args);
                    if (this.heroes[this.currentSite][3] > 70) {
                        this.heroes[this.currentSite][3] -= 20;
                        int siteItem;
                        if ((siteItem = this.findItemForSite()) == -1) {
                            if (Math.abs(this.random.nextInt() % 100) > this.heroes[this.currentSite][3]) {
                                this.canvas.show(this.message, null);
                                this.screenId = 10;
                                this.openList(0, 7);
                            } else {
                                this.canvas.show(this.canvas.text(15, 3), null);
                            }
                        } else if (Math.abs(this.random.nextInt() % 100) > this.heroes[this.currentSite][3]) {
                            this.canvas.show(this.message, null);
                            this.screenId = 10;
                            this.openList(0, 7);
                        } else {
                            this.items[siteItem][1] = this.items[siteItem][2];
                            this.message = this.canvas.text(15, 5);
                            String[] itemArgs = new String[] {
                                this.canvas.text(21, siteItem)
                            };
                            this.message = this.canvas.format(this.message, itemArgs);
                            this.canvas.show(this.message, null);
                            this.screenId = 0;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            case 1: {
                // Mode 1 acts on a side cell: it takes the turnLeft side and switches to the
                // turnRight side when the first cell's layer 1 is 1 to 6 or above 16, so an empty
                // cell (0) or a temple tile 7 to 16 on the first side is kept.
                byte dir = turnLeft[this.player.state[9]];
                int tile;
                if ((tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1)) > 0 && tile < 7 || tile > 16) {
                    dir = turnRight[this.player.state[9]];
                    tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1);
                }

                switch (this.scrollOffset + this.rowCursor) {
                case 0:
                    // Row 0 builds on an empty side cell for 60 while fewer than 48 temples exist.
                    if (tile == 0 && this.stats[0] >= 60 && this.countTemples(0, 2) < this.temples.length) {
                        this.addResource(0, -60);
                        this.buildTemple(px + DIRECTIONS[dir][0], py + DIRECTIONS[dir][1]);
                    }
                    break;
                case 1:
                    // Row 1 upgrades a level-0 temple (tiles 7 to 10) for 80; upgradeTemple adds 4
                    // to the tile.
                    if (tile > 6 && tile < 11 && this.stats[0] >= 80) {
                        this.addResource(0, -80);
                        this.upgradeTemple(px + DIRECTIONS[dir][0], py + DIRECTIONS[dir][1], tile);
                    }
                    break;
                case 2:
                    // Row 2 removes an owned temple tile 7 to 14; tiles 11 to 14 are level 1, so 4
                    // more is taken off to recover the town: tile 13 gives 6, then town 2.
                    if (tile > 6 && tile < 15) {
                        int town;
                        if ((town = tile - 7) > 3) {
                            town -= 4;
                        }

                        this.setMapCell(px + DIRECTIONS[dir][0], py + DIRECTIONS[dir][1], 1, 0);
                        this.message = this.canvas.text(12, 10);
                        String[] args = new String[] {
                            this.canvas.text(8, town)
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        this.updateTemple(0, px + DIRECTIONS[dir][0], py + DIRECTIONS[dir][1], 2);
                        this.screenId = 0;
                    }
                    break;
                case 3:
                    // Row 3 restores favor on tiles 7 to 16, including the lost-temple tiles 15
                    // and 16, for 30 and adds 1 to stats[1]; text 12/12 shows when that reaches
                    // 100, otherwise 12/15.
                    if (this.stats[0] >= 30 && tile > 6 && tile < 17) {
                        this.addResource(1, 1);
                        this.addResource(0, -30);
                        this.updateTemple(0, px + DIRECTIONS[dir][0], py + DIRECTIONS[dir][1], 3);
                        this.canvas.show(this.canvas.text(12, this.stats[1] == 100 ? 12 : 15), null);
                        this.screenId = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            case 2:
                switch (this.scrollOffset + this.rowCursor) {
                // Mode 2 row 0 picks a random active town and charges it 10 plus a toll of 1 plus
                // level + 1 for each of its temples with favor above 50. If column 2 exceeds the
                // charge it pays it; otherwise column 2 drops to 1 and only the shortfall is kept.
                // Columns 9, 3 and 4 then grow by the toll or shortfall. With a favored level-0
                // and level-1 temple the toll is 4: from 50 the town falls to 36 and gains 4, from
                // 12 it falls to 1 and gains 2.
                case 0: {
                    this.currentSite = this.pickRandomTown();
                    this.message = this.canvas.text(12, 13);
                    String[] args = new String[] {
                        this.canvas.text(8, this.currentSite)
                    };
                    this.message = this.canvas.format(this.message, args);
                    this.canvas.show(this.message, null);
                    int cost = 1;

                    for (int i = 0; i < this.temples.length; ++i) {
                        if (this.temples[i][0] == this.currentSite && this.temples[i][2] > 50) {
                            cost += this.temples[i][1] + 1;
                        }
                    }

                    if (this.towns[this.currentSite][2] > 10 + cost) {
                        this.towns[this.currentSite][2] -= 10 + cost;
                    } else {
                        cost = 10 + cost - this.towns[this.currentSite][2];
                        this.towns[this.currentSite][2] = 1;
                    }

                    this.towns[this.currentSite][9] += cost;
                    this.towns[this.currentSite][3] += cost;
                    this.towns[this.currentSite][4] += cost;
                    this.screenId = 0;
                    break;
                }
                case 1:
                    if (this.stats[0] >= 80) {
                        // Paid straight from stats[0]; the check above keeps it from going
                        // negative. Every active town's column 2 is then refilled to its cap in
                        // column 9.
                        this.stats[0] -= 80;

                        for (int i = 0; i < this.towns.length; ++i) {
                            if (this.towns[i][0] != -1) {
                                this.towns[i][2] = this.towns[i][9];
                            }
                        }

                        this.canvas.show(this.canvas.text(12, 11), null);
                        this.screenId = 0;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        }
        default:
            this.handleListKey(key);
            return;
        }
    }

    /**
     * Map-screen input. Keys are read only while player.state[10] is 0 and the key is nonzero: -7
     * opens the skill list, direction and digit keys roll a step count into player.reset, star
     * toggles music, 0 opens town status and 7 starts the inspect cursor at the player. The player
     * then steps on every call, and when its step returns false the key is passed to scene walkers
     * as event -1.
     */
    final void handleMapKey(int key) {
        if (this.player.state[10] == 0 && key != 0) {
            int steps = 0;
            switch (key) {
            case -7:
                this.screenId = 4;
                this.openList(0, 3);
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM9:
                // Direction and digit keys roll 1 to 6 steps; dieFace shows the rolled face as icon
                // frame steps - 1.
                steps = 1 + Math.abs(this.random.nextInt() % 6);
                break;
            case Canvas.KEY_STAR:
                // Turning music off stops both players at once; turning it back on lets the next
                // tick restart the map music through playMusic.
                this.musicOn = !this.musicOn;
                if (!this.musicOn) {
                    this.stopMusic();
                }
                break;
            case Canvas.KEY_NUM0:
                this.screenId = 3;
                this.openList(0, 1);
                break;
            case Canvas.KEY_NUM7:
                this.screenId = 11;
                this.cursorX = this.player.state[0];
                this.cursorY = this.player.state[1];
                this.redrawFlags |= 2;
                break;
            default:
                break;
            }

            if (steps > 0) {
                // dieFace keeps the rolled face because tick rerolls it only while
                // player.state[10] is 0.
                this.dieFace = steps - 1;
                this.player.reset(steps);
            }

            this.canvas.repaint();
        }

        if (!this.player.step(-1, 0)) {
            this.notifySprites(-1, key);
        }
    }

    /**
     * Shared list navigation for most list screens, repainting after any key. Down moves the
     * cursor, then scrolls, then wraps to the top: with 4 visible rows and 6 entries, cursor 3 at
     * offset 2 wraps to cursor 0 at offset 0. Up moves the cursor or scrolls but does not wrap.
     * Left and right have screen-specific meanings.
     */
    final void handleListKey(int key) {
        switch (key) {
        case -4:
        case Canvas.KEY_NUM6:
            // On town status, right and left cycle selectedTown and call this method again until
            // they land on an active town.
            if (this.screenId == 3) {
                if (this.selectedTown < this.towns.length - 1) {
                    ++this.selectedTown;
                } else {
                    this.selectedTown = 0;
                }

                if (this.towns[this.selectedTown][0] == -1) {
                    this.handleListKey(key);
                }
                break;
            }
            // On the skill screen, right toggles between the two tabs and rebuilds the list.
            if (this.screenId == 4) {
                this.subTab = 1 - this.subTab;
                this.openList(0, 3);
            }
            break;
        case -3:
        case Canvas.KEY_NUM4:
            if (this.screenId == 3) {
                if (this.selectedTown > 0) {
                    --this.selectedTown;
                } else {
                    this.selectedTown = this.towns.length - 1;
                }

                if (this.towns[this.selectedTown][0] == -1) {
                    this.handleListKey(key);
                }
                break;
            }
            // On the skill-item tab, left cycles the setting shown beside items 20 and 46:
            // counters[0] through 1 to 6, counters[1] through 0 to 3.
            if (this.screenId == 4 && this.subTab == 1) {
                switch (this.rowIds[this.rowCursor + this.scrollOffset]) {
                case 20:
                    if (this.counters[0] < 6) {
                        ++this.counters[0];
                        break;
                    }
                    this.counters[0] = 1;
                    break;
                case 46:
                    if (this.counters[1] < 3) {
                        ++this.counters[1];
                        break;
                    }
                    this.counters[1] = 0;
                    break;
                default:
                    break;
                }
            }
            break;
        case -2:
        case Canvas.KEY_NUM8:
            if (this.rowCursor + 1 < this.visibleRows) {
                ++this.rowCursor;
                break;
            }
            //光标到底后滚动列表
            if (this.scrollOffset + this.visibleRows < this.menuCount) {
                ++this.scrollOffset;
                break;
            }
            this.scrollOffset = 0;
            this.rowCursor = 0;
            break;
        case -1:
        case Canvas.KEY_NUM2:
            if (this.rowCursor > 0) {
                --this.rowCursor;
                break;
            }
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            break;
        default:
            break;
        }

        this.canvas.repaint();
    }

    /**
     * Keys of the battle item list (menuState 5). Back returns to member choice. Confirm ignores
     * rows with no uses left, stores the item in the acting slot's column 8 and picks the next
     * state: kind 2 with effect below 5 goes to enemy targeting; kind 2 effects 6 and 7 act on the
     * whole party at once and spend a use; kind 6 and the remaining kind-2 effects go to ally
     * targeting in state 3, where the use is spent.
     */
    final void handleBattleItemKey(int key) {
        switch (key) {
        case -7:
            this.menuState = 1;
            return;
        case -6:
        case -5:
        case Canvas.KEY_NUM5: {
            short item;
            if ((item = this.rowIds[this.rowCursor + this.scrollOffset]) != -1) {
                byte kind = this.items[item][0];
                if (this.items[item][4] < 1) {
                    return;
                }
                switch (kind) {
                case 2:
                    this.party[this.partyIndex][8] = item;
                    if (this.items[item][7] < 5) {
                        this.menuState = 2;
                        this.enemyIndex = this.firstAliveEnemy();
                        break;
                    }
                    switch (this.items[item][7]) {
                    case 6:
                        // Effect 6 clears both status columns of every member; effect 7 sets every
                        // member's hit points to their maximum.
                        for (int i = 0; i < this.party.length; ++i) {
                            if (this.party[i][0] != -1) {
                                this.party[i][7] = 0;
                                this.party[i][11] = 0;
                            }
                        }
                        this.items[item][4]--;
                        this.finishAction();
                        return;
                    case 7:
                        for (int i = 0; i < this.party.length; ++i) {
                            if (this.party[i][0] != -1) {
                                this.party[i][9] = this.party[i][10];
                            }
                        }
                        this.items[item][4]--;
                        this.finishAction();
                        return;
                    default:
                        this.menuState = 3;
                        this.memberIndex = this.partyIndex;
                        return;
                    }
                case 6:
                    this.memberIndex = this.partyIndex;
                    this.menuState = 3;
                    this.party[this.partyIndex][8] = item;
                    break;
                default:
                    break;
                }
                return;
            }
            break;
        }
        default:
            this.handleListKey(key);
            break;
        }
    }

    /**
     * Command bar keys: left and right cycle commandIndex through 0 to 2 with wrap, and confirm
     * runs the command.
     */
    final void handleBattleCommandKey(int key) {
        switch (key) {
        case -6:
        case -5:
        case Canvas.KEY_NUM5: {
            int[] alive = this.countAliveUnits();
            switch (this.commandIndex) {
            case 0:
                // With one enemy left, attack goes straight to the animation against it instead of
                // opening target choice.
                if (alive[1] == 1) {
                    this.beginAttack(this.firstAliveEnemy());
                    return;
                }
                this.enemyIndex = this.firstAliveEnemy();
                this.menuState = 2;
                return;
            case 1:
                this.menuState = 5;
                this.openList(0, 4); //显示道具列表
                return;
            case 2: {
                // Escape succeeds when a 0 to 99 roll exceeds 60 minus a bonus, the use count of
                // item 5 or 27 when one of them sits in the acting town's column 7. With no bonus,
                // rolls 61 to 99 escape, 39 chances in 100. A failed escape spends the member's
                // turn.
                short weapon = this.towns[this.party[this.partyIndex][0]][7];
                byte bonus = 0;
                if (weapon == 5 || weapon == 27) {
                    bonus = this.items[weapon][4];
                }

                if (Math.abs(this.random.nextInt() % 100) > 100 - (40 + bonus)) {
                    this.endBattle();
                    this.canvas.show(this.canvas.text(12, 21), null);
                    System.out.println("escape:" + (100 - (20 + bonus)));
                    return;
                }
                this.canvas.show(this.canvas.text(12, 22), null);
                this.finishAction();
                return;
            }
            default:
                return;
            }
        }
        case -4:
        case Canvas.KEY_NUM6:
            if (this.commandIndex < 2) {
                ++this.commandIndex;
                return;
            }
            this.commandIndex = 0;
            return;
        case -3:
        case Canvas.KEY_NUM4:
            if (this.commandIndex > 0) {
                --this.commandIndex;
                return;
            }
            this.commandIndex = 2;
            return;
        default:
            break;
        }
    }

    /**
     * Battle logic keyed on menuState. tick calls it every frame with the current key, including
     * frames without a key, so states 6 and 8 advance their animations without input.
     */
    final void handleBattleKey(int key) {
        switch (this.menuState) {
        case 0:
            this.handleBattleCommandKey(key);
            return;
        case 1:
            switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.menuState = 0;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Member cycling calls this method again until it reaches a slot that is occupied,
                // has no column-7 status and has not acted.
                if (this.partyIndex < this.party.length - 1) {
                    ++this.partyIndex;
                } else {
                    this.partyIndex = 0;
                }

                if (this.party[this.partyIndex][0] != -1 && this.party[this.partyIndex][7] <= 0 && this.party[this.partyIndex][2] != 1) {
                    break;
                }

                this.handleBattleKey(key);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.partyIndex > 0) {
                    --this.partyIndex;
                } else {
                    this.partyIndex = this.party.length - 1;
                }

                if (this.party[this.partyIndex][0] != -1 && this.party[this.partyIndex][7] <= 0 && this.party[this.partyIndex][2] != 1) {
                    break;
                }

                this.handleBattleKey(key);
                break;
            default:
                break;
            }
            return;
        case 2:
            switch (key) {
            case -7:
                this.menuState = 0;
                this.party[this.partyIndex][8] = -1;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.beginAttack(this.enemyIndex);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Target cycling skips empty enemy slots the same way.
                if (this.enemyIndex < this.enemies.length - 1) {
                    ++this.enemyIndex;
                } else {
                    this.enemyIndex = 0;
                }

                if (this.enemies[this.enemyIndex][0] == -1) {
                    this.handleBattleKey(key);
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.enemyIndex > 0) {
                    --this.enemyIndex;
                } else {
                    this.enemyIndex = this.enemies.length - 1;
                }

                if (this.enemies[this.enemyIndex][0] == -1) {
                    this.handleBattleKey(key);
                }
                break;
            default:
                break;
            }
            return;
        case 3:
            switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // State 3 applies the stored item to memberIndex: kind-2 effect 5 clears statuses
                // and effect 8 restores full hit points; kind 6 heals by column 3 up to the
                // maximum. Either spends one use and ends the member's turn.
                short item = this.party[this.partyIndex][8];
                switch (this.items[item][0]) {
                case 2:
                    switch (this.items[item][7]) {
                    case 5:
                        this.party[this.memberIndex][7] = 0;
                        this.party[this.memberIndex][11] = 0;
                        break;
                    case 8:
                        this.party[this.memberIndex][9] = this.party[this.memberIndex][10];
                        break;
                    default:
                        break;
                    }

                    this.items[item][4]--;
                    break;
                case 6:
                    this.party[this.memberIndex][9] += this.items[item][3];
                    if (this.party[this.memberIndex][9] > this.party[this.memberIndex][10]) {
                        this.party[this.memberIndex][9] = this.party[this.memberIndex][10];
                    }

                    this.items[item][4]--;
                    break;
                default:
                    break;
                }

                this.finishAction();
                break;
            }
            case -2:
            case Canvas.KEY_NUM8:
                if (this.memberIndex < this.party.length - 1) {
                    ++this.memberIndex;
                } else {
                    this.memberIndex = 0;
                }

                if (this.party[this.memberIndex][0] == -1) {
                    this.handleBattleKey(key);
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.memberIndex > 0) {
                    --this.memberIndex;
                } else {
                    this.memberIndex = this.party.length - 1;
                }

                if (this.party[this.memberIndex][0] == -1) {
                    this.handleBattleKey(key);
                }
                break;
            default:
                break;
            }
            return;
        case 5:
            this.handleBattleItemKey(key);
            return;
        case 6: {
            short sprite = this.party[this.partyIndex][1];
            // State 6 plays the attack: column 5 is the frame, advanced every second tick while it
            // lies between 1 and the frame count of the sprite's attack set; then the hit resolves
            // once.
            int frameCount = this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][1].length;
            if (this.party[this.partyIndex][5] < frameCount && this.party[this.partyIndex][5] > 0) {
                if (this.animTick[0] % 2 == 0) {
                    ++this.party[this.partyIndex][5];
                }
                return;
            }

            short item = this.party[this.partyIndex][8];
            short target = this.party[this.partyIndex][6];
            // The item in column 6 of the slot's town loses one use per attack while its count
            // is above 0.
            short weapon = this.towns[this.party[this.partyIndex][0]][6];
            if (weapon != -1 && this.items[weapon][4] > 0) {
                this.items[weapon][4]--;
            }

            // Kinds 0 and 2 spend a use per attack. Effect 3 gives the target 1 to 3 rounds of
            // column-7 status, effect 4 does so to every enemy, and any other effect deals damage
            // through applyPartyAttack.
            if (item != -1) {
                if (this.items[item][0] == 0 || this.items[item][0] == 2) {
                    this.items[item][4]--;
                }

                switch (this.items[item][7]) {
                case 3:
                    this.enemies[target][7] = (short)(Math.abs(this.random.nextInt() % 3) + 1);
                    break;
                case 4:
                    for (int i = 0; i < this.enemies.length; ++i) {
                        if (this.enemies[i][0] != -1) {
                            this.enemies[i][7] = (short)(Math.abs(this.random.nextInt() % 3) + 1);
                        }
                    }
                    break;
                default:
                    this.applyPartyAttack(this.party[this.partyIndex][6]);
                    break;
                }
            } else {
                this.applyPartyAttack(this.party[this.partyIndex][6]);
            }

            this.finishAction();

            // Enemies at or below 0 hit points leave their slots; when none remain the battle is
            // won.
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i][0] != -1 && this.enemies[i][9] <= 0) {
                    this.enemies[i][0] = -1;
                    this.party[this.partyIndex][5] = 0;
                    this.redrawFlags |= 3;
                    this.canvas.refresh();
                    if (this.isEnemyEmpty()) {
                        // Victory sets the hero's column 3 to 90 and column 4 to 5000, so a later
                        // battle there starts the enemy at 50 hit points. The payout is the room
                        // under the stats[2] cap times 10 to 49 percent: with cap 100 and 60 held,
                        // a roll of 25 gives 10; a payout of 0 shows text 12/25 instead.
                        this.heroes[this.currentSite][3] = 90;
                        this.heroes[this.currentSite][4] = 5000;
                        int siteItem = this.findItemForSite();
                        int reward;
                        if ((reward = (this.stats[2] - this.stats[0]) * (10 + Math.abs(this.random.nextInt() % 40)) / 100) == 0) {
                            this.message = this.canvas.text(12, 25);
                        } else {
                            this.message = this.canvas.text(12, 23);
                            String[] args = new String[] {
                                Integer.toString(reward)
                            };
                            this.message = this.canvas.format(this.message, args);
                            this.addResource(0, reward);
                        }

                        // With no item at the site only the payout message shows, and hero rows
                        // above 60 lose their column-7 flag. With an item, hero rows 2 and 3
                        // activate the town of the same index, row 4 gains item 20, and other
                        // sites gain their item when a 0 to 99 roll beats 50, or 0 for row 42.
                        if (siteItem == -1) {
                            this.canvas.show(this.message, null);
                            if (this.currentSite > 60) {
                                this.heroes[this.currentSite][7] = 0;
                            }
                        } else if (this.currentSite > 1 && this.currentSite < 4) {
                            this.canvas.show(this.canvas.text(12, 25), null);
                            this.towns[this.currentSite][0] = 0;
                            this.canvas.show(this.canvas.text(16, this.currentSite - 2), null);
                        } else if (this.currentSite == 4) {
                            this.canvas.show(this.canvas.text(12, 25), null);
                            this.canvas.show(this.canvas.text(16, this.currentSite - 2), null);
                            this.heroes[this.currentSite][7] = 0;
                            this.items[20][1] = this.items[20][2];
                        } else {
                            int threshold = 50;
                            if (this.currentSite == 42) {
                                threshold = 0;
                            }

                            if (Math.abs(this.random.nextInt() % 100) > threshold) {
                                this.items[siteItem][1] = this.items[siteItem][2];
                                this.message = this.canvas.text(12, 24);
                                String[] args = new String[] {
                                    this.canvas.text(21, siteItem)
                                };
                                this.message = this.canvas.format(this.message, args);
                                this.canvas.show(this.message, null);
                            } else {
                                this.canvas.show(this.message, null);
                            }
                        }

                        this.endBattle();
                        this.openTownMenu(1);
                        return;
                    }

                    // With enemies left, the survivors are spaced again.
                    this.layoutUnits();
                }
            }
            return;
        }
        case 8:
            // State 8 runs enemies in slot order: the first one that is present, has not acted and
            // has no column-7 status animates through column 5, or attacks at once while column 5
            // is 0, then is marked acted.
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i][0] != -1 && this.enemies[i][2] == 0 && this.enemies[i][7] == 0) {
                    short sprite = this.enemies[i][1];
                    int frameCount = this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][1].length;
                    if (this.enemies[i][5] < frameCount && this.enemies[i][5] > 0) {
                        if (this.animTick[0] % 2 == 0) {
                            ++this.enemies[i][5];
                        }
                        return;
                    }

                    this.applyEnemyAttack(i);
                    this.enemies[i][5] = 0;
                    this.enemies[i][2] = 1;

                    for (int j = 0; j < this.party.length; ++j) {
                        // A member at 0 hit points leaves the party and its town's column 2 drops
                        // to 1.
                        if (this.party[j][0] != -1 && this.party[j][9] <= 0) {
                            this.towns[this.party[j][0]][2] = 1;
                            this.party[j][0] = -1;
                            this.canvas.refresh();
                            if (this.isPartyEmpty()) {
                                // Losing the last member ends the battle. A random item held by an
                                // active town passes to the site; with none, 20 of stats[0] is
                                // paid when more than 20 is held, and otherwise stale is set with
                                // text 15/8.
                                this.message = this.canvas.text(12, 26);
                                String[] args = new String[] {
                                    this.canvas.text(19, this.currentSite < 61 ? this.currentSite : 61)
                                };
                                this.message = this.canvas.format(this.message, args);
                                this.endBattle();
                                int lostItem;
                                if ((lostItem = this.pickRandomItem()) == -1) {
                                    if (this.stats[0] > 20) {
                                        this.canvas.show(this.message, null);
                                        this.addResource(0, -20);
                                        this.canvas.show(this.canvas.text(12, 14), null);
                                    } else {
                                        this.stale = true;
                                        this.canvas.show(this.canvas.text(15, 8), null);
                                    }
                                    return;
                                }

                                this.canvas.show(this.message, null);
                                this.unassignItem(lostItem);
                                this.items[lostItem][1] = (byte)this.currentSite;
                                this.message = this.canvas.text(15, 6);
                                String[] itemArgs = new String[] {
                                    this.canvas.text(21, lostItem)
                                };
                                this.message = this.canvas.format(this.message, itemArgs);
                                this.canvas.show(this.message, null);
                                return;
                            }

                            this.layoutUnits();
                        }
                    }

                    // nextEnemyAction starts the next enemy's animation, or ends the round.
                    this.nextEnemyAction();
                    return;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens town status (screen 3) with its fixed eight rows.
     */
    final void openTownStatus(int key) {
        this.screenId = 3;
        this.openList(0, 1);
    }

    /**
     * Keys of the skill screen 4. Back returns to the map, confirm uses the row's skill, other
     * keys go to handleListKey. On tab 0 a row is a town index and the cost is its column 10, paid
     * from its column 2; on tab 1 a row is an item index and the cost is the item's column 3, paid
     * from column 2 of the town in the item's column 2. Nothing happens when the payer cannot
     * cover the cost.
     */
    final void handleSkillKey(int key) {
        switch (key) {
        case -7:
            this.screenId = 0;
            return;
        case -6:
        case -5:
        case Canvas.KEY_NUM5: {
            short row;
            if ((row = this.rowIds[this.rowCursor + this.scrollOffset]) == -1) {
                return;
            }

            switch (this.subTab) {
            case 0:
                if (this.towns[row][2] >= this.towns[row][10]) {
                    this.towns[row][2] -= this.towns[row][10];
                    // amount is 10 to 19: town 0 raises the stats[2] cap by it, town 2 lowers
                    // stats[1] by it, and town 3 adds it to every temple with favor 50 or more, up
                    // to 100.
                    int amount = Math.abs(this.random.nextInt() % 10) + 10;
                    switch (row) {
                    case 0: {
                        this.message = this.canvas.text(12, 16);
                        String[] args = new String[] {
                            "" + amount
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        this.addResource(2, amount);
                        break;
                    }
                    case 1: {
                        // Starts a countdown of 5 to 9; while it runs, openTownMenu shows menu type
                        // 1 instead of 0.
                        this.turnsLeft = 5 + Math.abs(this.random.nextInt() % 5);
                        this.message = this.canvas.text(12, 17);
                        String[] args = new String[] {
                            "" + this.turnsLeft
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        break;
                    }
                    case 2: {
                        this.message = this.canvas.text(12, 19);
                        String[] args = new String[] {
                            "" + amount
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        this.addResource(1, -amount);
                        break;
                    }
                    case 3: {
                        if (this.countFavoredTemples() > 0) {
                            for (int i = 0; i < this.temples.length; ++i) {
                                if (this.temples[i][0] != -1 && this.temples[i][2] >= 50) {
                                    this.temples[i][2] += amount;
                                    if (this.temples[i][2] > 100) {
                                        this.temples[i][2] = 100;
                                    }
                                }
                            }
                        }

                        this.message = this.canvas.text(12, 20);
                        String[] args = new String[] {
                            "" + amount
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        break;
                    }
                    default:
                        break;
                    }

                    this.screenId = 0;
                }
                break;
            case 1:
                if (this.towns[this.items[row][2]][2] >= this.items[row][3]) {
                    this.towns[this.items[row][2]][2] -= this.items[row][3];
                    switch (row) {
                    case 11:
                        // Item 11 opens the teleport cursor at the player's cell.
                        this.screenId = 5;
                        this.cursorX = this.player.state[0];
                        this.cursorY = this.player.state[1];
                        this.redrawFlags |= 2;
                        break;
                    case 20:
                        this.screenId = 0;
                        // Item 20 moves the player the number of steps set in counters[0].
                        this.player.reset(this.counters[0]);
                        break;
                    case 21:
                        // Item 21 turns the player around only when the cell behind is free.
                        if (this.isFreeStep(this.player.state[0], this.player.state[1], turnBack[this.player.state[9]])) {
                            this.player.state[9] = turnBack[this.player.state[9]];
                            this.player.setMode(this.player.state[9], this.player.state[10]);
                            this.screenId = 0;
                            this.redrawFlags |= 2;
                        }
                        break;
                    case 35:
                        // Item 35 returns the player to lastPos, restoring the cell, pixel
                        // position, facing and view.
                        this.player.state[0] = this.lastPos[0];
                        this.player.state[1] = this.lastPos[1];
                        this.tileToScreenInto(this.lastPos[0], this.lastPos[1], this.player.pos);
                        this.player.state[9] = this.lastPos[2];
                        this.centerView(this.lastPos[0], this.lastPos[1], true, true);
                        this.player.setMode(this.player.state[9], this.player.state[10]);
                        this.redrawFlags |= 2;
                        this.screenId = 0;
                        break;
                    case 46:
                        this.counters[2] = 1;
                        this.screenId = 0;
                        break;
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
            }
            return;
        }
        default:
            this.handleListKey(key);
            return;
        }
    }

    /**
     * Draws one frame for screenId; nothing is drawn while saving. Map screens draw terrain, then
     * overlay tiles and walkers, plus the cursor on screens 5 and 11; every screen but battle
     * draws the die icon, then the screen's own panel. redrawFlags is cleared at the end of every
     * branch.
     */
    final void paint(Graphics g) {
        if (this.saving) {
            return;
        }
        if (this.screenId == 0 || this.screenId == 1 || this.screenId == 5 || this.screenId == 11 || this.screenId == 8) {
            this.drawTerrain(g);
            this.drawMap(g);
            if (this.screenId == 5 || this.screenId == 11) {
                short[] pos = new short[] {
                    0, 0
                };
                this.tileToScreenInto(this.cursorX, this.cursorY, pos);
                // The cursor bobs one pixel on alternate frames through animTick[0] % 2, the same
                // trick used by the cursors in every list.
                this.canvas.drawIcon(g, this.canvas.icons, pos[0] + this.viewport[6], pos[1] + this.viewport[7] + this.animTick[0] % 2, 6, 1);
            }
        }

        if (this.screenId != 8) {
            // dieFace is the die face drawn in the corner.
            this.canvas.drawIcon(g, this.canvas.icons, 8, 8, this.dieFace, -1);
        }

        switch (this.screenId) {
        case 0:
            this.drawStatusBar(g);
            break;
        case 1:
            this.drawStatusBar(g);
            this.drawTownMenu(g);
            break;
        case 2:
            this.drawItemList(g);
            break;
        case 3:
            this.drawTownStatus(g);
            break;
        case 4:
            this.drawSkillList(g);
            break;
        case 5:
        case 11:
            this.drawStatusBar(g);
            break;
        case 6:
            this.drawItemList(g);
            break;
        case 8:
            // In battle the item list replaces the units while menuState is 5; otherwise units and
            // popups are drawn.
            switch (this.menuState) {
            case 5:
                this.drawItemList(g);
                this.redrawFlags = 0;
                return;
            default:
                this.drawUnits(g);
                this.drawFloatingTexts(g);
                this.redrawFlags = 0;
                return;
            }
        case 9:
            this.drawItemList(g);
            break;
        case 10:
            this.drawTroopSelect(g);
            break;
        default:
            break;
        }

        this.redrawFlags = 0;
    }

    // 绘制城镇菜单面板
    final void drawTownMenu(Graphics g) {
        // Rows are white when handleTownMenuKey would perform the action and grey otherwise, so the
        // two sets of conditions must stay the same.
        int y = this.drawMessagePanel(g);
        // The panel sits at the bottom of the screen; rows are drawn from scrollOffset for
        // visibleRows lines, with the highlight bar at rowCursor.
        g.setColor(5000217);
        g.drawRect(8, y - 3, GameCanvas.width - 16, this.visibleRows * this.canvas.lineHeight + 3);
        g.drawRect(7, y - 4, GameCanvas.width - 16 + 2, this.visibleRows * this.canvas.lineHeight + 5);
        g.setColor(this.highlightColor);
        g.fillRect(8, y + this.rowCursor * this.canvas.lineHeight, GameCanvas.width - 16, this.canvas.lineHeight - 1);
        g.setColor(13487531);
        g.drawLine(8 + GameCanvas.width - 16, y - 3, 8 + GameCanvas.width - 16, y - 3 + this.visibleRows * this.canvas.lineHeight + 3);
        g.drawLine(8, y - 3 + this.visibleRows * this.canvas.lineHeight + 3, 8 + GameCanvas.width - 16, y - 3 + this.visibleRows * this.canvas.lineHeight + 3);
        g.setColor(255, 255, 0);

        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
            int color = 12694708;
            switch (this.menuMode) {
            case 0:
                switch (row) {
                case 0:
                    if (this.stats[0] >= 40) {
                        color = 16777215;
                    }
                    break;
                case 1:
                    color = 16777215;
                    break;
                case 2: {
                    // Row 2 counts items held by active towns, the same set openList type 6
                    // builds.
                    int owned = 0;
                    for (short i = 0; i < this.items.length; ++i) {
                        byte owner;
                        if ((owner = this.items[i][1]) < 4 && this.towns[owner][0] != -1) {
                            ++owned;
                        }
                    }

                    if (owned > 0) {
                        color = 16777215;
                    }
                    break;
                }
                case 3:
                    if (this.heroes[this.currentSite][3] > 70) {
                        color = 16777215;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1: {
                // Same side-cell choice as handleTownMenuKey mode 1.
                byte dir = turnLeft[this.player.state[9]];
                int tile;
                if ((tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1)) > 0 && tile < 7 || tile > 16) {
                    byte otherDir = turnRight[this.player.state[9]];
                    tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[otherDir][0], this.player.state[1] + DIRECTIONS[otherDir][1], 1);
                }

                switch (row) {
                case 0:
                    if (tile == 0 && this.stats[0] >= 60 && this.countTemples(0, 2) < this.temples.length) {
                        color = 16777215;
                    }
                    break;
                case 1:
                    if (tile > 6 && tile < 11 && this.stats[0] >= 80) {
                        color = 16777215;
                    }
                    break;
                case 2:
                    if (tile > 6 && tile < 15) {
                        color = 16777215;
                    }
                    break;
                case 3:
                    if (this.stats[0] >= 30 && tile > 6 && tile < 17) {
                        color = 16777215;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            case 2:
                switch (row) {
                case 0:
                    color = 16777215;
                    break;
                case 1:
                    if (this.stats[0] >= 80) {
                        color = 16777215;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            if (row == this.scrollOffset + this.rowCursor) {
                this.canvas.drawIcon(g, this.canvas.icons, 8 + this.animTick[0] % 2 + 6, y + this.canvas.lineHeight / 2, 6, 0);
            }

            GameCanvas.drawText(this.menuItems[row], 24, y, g, color, 3348992);
            y += this.canvas.lineHeight;
        }

        this.drawScrollArrows(g);
        // Type 0 draws its right-hand label only when the back key would leave, the same condition
        // handleTownMenuKey tests.
        if (this.menuMode == 0) {
            this.drawSideLabel(g, 5, true);
            if (this.towns[3][0] != -1 && this.items[47][1] == this.items[47][2]) {
                this.drawSideLabel(g, 6, false);
            }
            return;
        }
        this.drawBottomLabel(g, 5);
    }

    /**
     * Draws texts[5] entries labelIndex on the left and labelIndex + 1 on the right of the bottom
     * line; -1 draws nothing.
     */
    final void drawBottomLabel(Graphics g, int labelIndex) {
        if (labelIndex == -1) {
            return;
        }
        int y = GameCanvas.height - this.canvas.lineHeight / 2 + 4;
        this.canvas.drawTextAt(6, y, g, this.canvas.lookup(this.canvas.texts[5], labelIndex), false, 16763904);
        this.canvas.drawTextAt(GameCanvas.width - 6, y, g, this.canvas.lookup(this.canvas.texts[5], labelIndex + 1), true, 16763904);
    }

    /**
     * Ages each live popup by one frame and raises it 2 pixels, so a popup travels 32 pixels over
     * its 16 frames before its slot is freed.
     */
    final void drawFloatingTexts(Graphics g) {
        for (int i = 0; i < this.floatingTexts.length; ++i) {
            if (this.floatingTexts[i][2] != -1) {
                if (this.floatingTexts[i][3] < 16) {
                    ++this.floatingTexts[i][3];
                    this.floatingTexts[i][1] -= 2;
                    GameCanvas.drawText(Integer.toString(this.floatingTexts[i][2]), this.floatingTexts[i][0], this.floatingTexts[i][1], g, 16777215, 0);
                } else {
                    this.floatingTexts[i][2] = -1;
                }
            }
        }
    }

    /**
     * Draws party and enemies with status marks, cursors and hit-point bars, and in state 0 the
     * command bar. An idle unit uses frame set 0 at its own place; an attacking unit (column 5
     * above 0) uses set 1 at frame column 5 minus 1 and is drawn beside its target, 24 pixels
     * right of an enemy or 24 left of a party member.
     */
    final void drawUnits(Graphics g) {
        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                int x = this.party[i][3];
                int y = this.party[i][4];
                short sprite = this.party[i][1];
                if (this.party[i][5] == 0) {
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][0], x, y, this.animTick[0], -1, this.viewClip);
                    if (this.party[i][7] > 0) {
                        this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][35]][0], x, y, this.animTick[0], -1, this.viewClip);
                    } else if (this.party[i][11] > 0) {
                        this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][36]][0], x, y, this.animTick[0], -1, this.viewClip);
                    }
                } else {
                    x = this.enemies[this.party[i][6]][3] + 24;
                    y = this.enemies[this.party[i][6]][4];
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][1], x, y, this.party[i][5] - 1, -1, this.viewClip);
                }

                if (i == this.partyIndex && this.menuState == 1 || i == this.memberIndex && this.menuState == 3) {
                    this.canvas.drawIcon(g, this.canvas.cursors, x - 16 - this.animTick[0] % 2, y, 2, 1);
                }

                x -= 14;
                y -= 16;
                g.setColor(16776960);
                g.fillRoundRect(x, y, 32, 4, 4, 4);
                g.setColor(255);
                // The bar is 32 pixels wide scaled by hit points over maximum: 50 of 100 gives 16
                // pixels.
                g.fillRect(x + 1, y, this.party[i][9] * 32 / this.party[i][10] - 2, 1);
                g.fillRect(x, y + 1, this.party[i][9] * 32 / this.party[i][10], 1);
                g.setColor(987099);
                g.fillRect(x, y + 2, this.party[i][9] * 32 / this.party[i][10], 1);
                g.fillRect(x + 1, y + 3, this.party[i][9] * 32 / this.party[i][10] - 2, 2);
            }
        }

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1) {
                int x = this.enemies[i][3];
                int y = this.enemies[i][4];
                short sprite = this.enemies[i][1];
                if (this.enemies[i][5] == 0) {
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][0], x, y, this.animTick[0], -1, this.viewClip);
                } else {
                    x = this.party[this.enemies[i][6]][3] - 24;
                    y = this.party[this.enemies[i][6]][4];
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][sprite]][1], x, y, this.enemies[i][5] - 1, -1, this.viewClip);
                }

                if (this.enemies[i][7] > 0) {
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][35]][0], x, y, this.animTick[0], -1, this.viewClip);
                } else if (this.enemies[i][11] > 0) {
                    this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[1][36]][0], x, y, this.animTick[0], -1, this.viewClip);
                }

                if (i == this.enemyIndex && this.menuState == 2) {
                    this.canvas.drawIcon(g, this.canvas.cursors, x + 16 - this.animTick[0] % 2, y, 2, 0);
                }

                x -= 24;
                y -= 16;
                g.setColor(16776960);
                g.fillRoundRect(x, y, 32, 4, 4, 4);
                g.setColor(255);
                g.fillRect(x + 1, y, this.enemies[i][9] * 32 / this.enemies[i][10] - 2, 1);
                g.fillRect(x, y + 1, this.enemies[i][9] * 32 / this.enemies[i][10], 1);
                g.setColor(987099);
                g.fillRect(x, y + 2, this.enemies[i][9] * 32 / this.enemies[i][10], 1);
                g.fillRect(x + 1, y + 3, this.enemies[i][9] * 32 / this.enemies[i][10] - 2, 2);
            }
        }

        switch (this.menuState) {
        case 0: {
            // Three command icons 22 pixels apart fill a 66-pixel strip centred at the bottom; the
            // selected one bobs, and a tooltip above it names the command.
            int iconX = (GameCanvas.width - 66) / 2;
            int iconY = GameCanvas.height - 23;

            for (int command = 1; command < 4; ++command) {
                this.canvas.drawIcon(g, this.canvas.icons, iconX + 11, iconY + 11, 9, 0);
                this.canvas.drawIcon(g, this.canvas.icons, iconX + 11 + (command - 1 == this.commandIndex ? this.animTick[0] % 2 : 0), iconY + 11, 9, command);
                iconX += 22;
            }

            int tipWidth = this.canvas.font.stringWidth(this.canvas.text(14, 1 + this.commandIndex)) + 6;
            int tipX = (GameCanvas.width - 66) / 2 + this.commandIndex * 22;
            int tipY = iconY - (this.canvas.lineHeight + 1);
            g.setColor(16777185);
            g.fillRoundRect(tipX, tipY, tipWidth, this.canvas.lineHeight, 6, 6);
            g.setColor(0);
            g.drawRoundRect(tipX, tipY, tipWidth, this.canvas.lineHeight, 6, 6);
            g.drawString(this.canvas.text(14, 1 + this.commandIndex), tipX + 2, tipY + 2, Graphics.TOP | Graphics.LEFT);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Fills the panel of panelHeight at the bottom of the screen and returns the y of its first
     * text line, half a line below the top.
     */
    final int drawMessagePanel(Graphics g) {
        int panelWidth = GameCanvas.width - 6;
        int x = (GameCanvas.width - panelWidth) / 2;
        int y = GameCanvas.height - this.panelHeight - 4;
        this.canvas.fillPanel(g, x, y, panelWidth, this.panelHeight, 8421376);
        return y + this.canvas.lineHeight / 2;
    }

    /**
     * Draws layer 1 and walkers in depth order. Cells go row by row from the top and, within a
     * row, from the right-most visible column leftwards, stepping by -mapLayout[6], +mapLayout[7]
     * per column and mapLayout[9], mapLayout[8] per row. Layouts below 2 draw every cell of the
     * clipped range; others draw only cells whose half-tile box meets viewBounds. The sorted
     * actors list is walked alongside, each walker drawn right after the tile of its own cell, and
     * only when that cell passed the test.
     */
    private void drawMap(Graphics g) {
        if (this.tileMap == null) {
            return;
        }

        // Puts the pixel position of the top-right visible cell into viewport[0..1] as the scan
        // origin.
        this.tileToScreenInto(this.viewport[4] - 1, this.viewport[3], this.viewport);

        int px = this.viewport[0] + this.viewport[6];
        int py = this.viewport[1] + this.viewport[7];
        int actorIndex = 0;
        int halfW = this.mapLayout[10] >> 1;
        int halfH = this.mapLayout[11] >> 1;

        for (int row = this.viewport[3]; row < this.viewport[5]; row++) {
            int cx = px;
            int cy = py;

            // Layout 5 shifts even rows half a tile to the right.
            if (this.mapLayout[0] == 5 && row % 2 == 0) {
                cx += this.mapLayout[10] >> 1;
            }

            for (int col = this.viewport[4] - 1; col >= this.viewport[2]; col--) {
                boolean visible = false;
                if (this.mapLayout[0] < 2
                    || (cx + halfW > this.viewBounds[0] && cy + halfH > this.viewBounds[1] && cx - halfW < this.viewBounds[2] && cy - halfH < this.viewBounds[3])) {
                    visible = true;
                    int tileId;
                    if ((tileId = (this.tileMap[row][col] >> this.mapLayout[2]) & this.layerMasks[1]) > 0) {
                        this.canvas.drawSprite(g, this.canvas.spriteFrames[this.tileSetIndex[0][tileId - 1]][0], cx, cy, this.animTick[0], -1, this.viewBounds);
                    }
                }

                // 按行列顺序绘制排好序的角色
                while (actorIndex < this.actors.size()) {
                    Walker walker = (Walker) this.actors.elementAt(actorIndex);
                    if (walker.state[1] > row) {
                        break;
                    }
                    if (walker.state[1] == row && walker.state[0] < col) {
                        break;
                    }

                    if (visible) {
                        walker.drawFrame(g, this.viewBounds);
                    }
                    actorIndex++;
                }

                cx -= this.mapLayout[6];
                cy += this.mapLayout[7];
            }

            px += this.mapLayout[9];
            py += this.mapLayout[8];
        }

        // After the scan, every actor draws its overlay on top of the whole map.
        for (int i = 0; i < this.actors.size(); i++) {
            ((Walker) this.actors.elementAt(i)).drawOverlay(g, this.viewBounds);
        }
    }

    /**
     * One texts[5] label on the bottom line, at the left or right-aligned at the right edge.
     */
    final void drawSideLabel(Graphics g, int labelIndex, boolean left) {
        int y = GameCanvas.height - this.canvas.lineHeight / 2 + 4;
        if (left) {
            this.canvas.drawTextAt(6, y, g, this.canvas.lookup(this.canvas.texts[5], labelIndex), false, 16763904);
            return;
        }
        this.canvas.drawTextAt(GameCanvas.width - 6, y, g, this.canvas.lookup(this.canvas.texts[5], labelIndex), true, 16763904);
    }

    /**
     * With more than one entry, shows arrow frame 3 while entries follow the selection and frame 0
     * while entries precede it, both in the middle of the bottom line.
     */
    final void drawScrollArrows(Graphics g) {
        int x = GameCanvas.width / 2 - 2;
        int y = GameCanvas.height - 16;
        if (this.menuCount > 1) {
            if (this.scrollOffset + this.rowCursor > 0 && this.scrollOffset + this.rowCursor < this.menuCount - 1) {
                this.canvas.drawIcon(g, this.canvas.cursors, x, y, 1, 0);
                this.canvas.drawIcon(g, this.canvas.cursors, x, y, 1, 3);
                return;
            }
            if (this.scrollOffset + this.rowCursor == 0) {
                this.canvas.drawIcon(g, this.canvas.cursors, x, y, 1, 3);
                return;
            }
            if (this.scrollOffset + this.rowCursor == this.menuCount - 1) {
                this.canvas.drawIcon(g, this.canvas.cursors, x, y, 1, 0);
            }
        }
    }

    /**
     * Town status for selectedTown: a header with icon, name, type label from labels[4 + type] and
     * cycling arrows, then the eight rows of openList type 1. Row 0 shows value over cap, rows 1
     * and 2 columns 3 and 4, row 3 a texts[8] label chosen by column 5, rows 4 to 6 the items in
     * columns 6 to 8 or dashes, and row 7 temple counts for each level.
     */
    final void drawTownStatus(Graphics g) {
        String[] labels = this.canvas.split(this.canvas.texts[8]);
        int panelWidth = GameCanvas.width - 6;
        int panelHeight = GameCanvas.height - 6;
        int x = (GameCanvas.width - panelWidth) / 2;
        int y = (GameCanvas.height - panelHeight) / 2;
        this.canvas.fillPanel(g, x, y, panelWidth, panelHeight, 8421376);
        x += 4;
        int left = x;
        int rowY = y + this.canvas.lineHeight / 2;
        g.setColor(12491381);
        g.drawRect(x, rowY, 14, 14);
        this.canvas.drawIcon(g, this.canvas.icons, x + 7, rowY + 7, 7, this.selectedTown);
        x += 18;
        GameCanvas.drawText(labels[this.selectedTown], x, rowY, g, 16777215, 3348992);
        int typeX = GameCanvas.width / 2 + 8;
        GameCanvas.drawText(labels[4 + this.towns[this.selectedTown][1]], typeX, rowY, g, 16777215, 3348992);
        int arrowX = GameCanvas.width - 24;
        this.canvas.drawIcon(g, this.canvas.cursors, arrowX + this.animTick[0] % 2, rowY + 6, 2, 1);
        this.canvas.drawIcon(g, this.canvas.cursors, arrowX - this.animTick[0] % 2, rowY + 6, 2, 0);
        int lineY = rowY + (this.canvas.lineHeight + 4);
        g.setColor(5855509);
        g.fillRect(left, lineY, GameCanvas.width - 2 * left, 2);
        int listY = lineY + (this.canvas.lineHeight / 2 - 2);
        String[] names = this.canvas.split(this.canvas.texts[13]);
        g.setColor(this.highlightColor);
        g.fillRect(left - 4, listY + this.rowCursor * this.canvas.lineHeight, GameCanvas.width - 2 * (left - 4), this.canvas.lineHeight - 1);

        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
            if (row == this.scrollOffset + this.rowCursor) {
                this.canvas.drawIcon(g, this.canvas.icons, left + this.animTick[0] % 2 + 2, listY + this.canvas.lineHeight / 2, 6, 0);
            }

            if (row < 7) {
                GameCanvas.drawText(names[row], left + 8, listY, g, 13421568, 3348992);
            }

            if (row < 3) {
                if (row == 0) {
                    GameCanvas.drawText(this.towns[this.selectedTown][2] + "/" + this.towns[this.selectedTown][9], GameCanvas.width / 2, listY, g, 16777215, 3348992);
                } else {
                    GameCanvas.drawText(Integer.toString(this.towns[this.selectedTown][2 + row]), GameCanvas.width / 2, listY, g, 16777215, 3348992);
                }
            } else {
                // row - 3 + 5 maps row 3 to column 5 and rows 4 to 6 to the equipment columns 6 to
                // 8.
                short item = this.towns[this.selectedTown][row - 3 + 5];
                if (row < 4) {
                    this.textBuf[0] = this.canvas.lookup(this.canvas.texts[8], 8 + item);
                } else if (item == -1) {
                    this.textBuf[0] = "----";
                } else {
                    this.getLabel(2, item, 0, 0, this.textBuf, false);
                }

                if (row == 7) {
                    // countTemples mode 0 counts favored temples the town owns and mode 1 the
                    // standing temples it built, so 2/3 means two of the three it built still
                    // favor it.
                    GameCanvas.drawText(this.canvas.text(13, 8) + ":" + this.countTemples(0, 0) + "/" + this.countTemples(0, 1), left + 8, listY, g, 16777215, 3348992);
                    GameCanvas.drawText(this.canvas.text(13, 9) + ":" + this.countTemples(1, 0) + "/" + this.countTemples(1, 1), GameCanvas.width / 2, listY, g, 16777215, 3348992);
                } else {
                    GameCanvas.drawText(this.textBuf[0], GameCanvas.width / 2, listY, g, 16777215, 3348992);
                }
            }

            listY += this.canvas.lineHeight;
        }

        this.drawScrollArrows(g);
        this.drawBottomLabel(g, 3);
    }

    /**
     * Clears the screen to 0 and draws layer 0 with the same scan order and culling as drawMap;
     * value v uses tileIds[2v - 2] and is skipped when 2v passes the table's length.
     */
    private void drawTerrain(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        if (this.tileMap == null) {
            return;
        }

        this.tileToScreenInto(this.viewport[4] - 1, this.viewport[3], this.viewport);

        int px = this.viewport[0] + this.viewport[6];
        int py = this.viewport[1] + this.viewport[7];
        int halfW = this.mapLayout[10] >> 1;
        int halfH = this.mapLayout[11] >> 1;

        for (int row = this.viewport[3]; row < this.viewport[5]; row++) {
            int cx = px;
            int cy = py;

            if (this.mapLayout[0] == 5 && row % 2 == 0) {
                cx += this.mapLayout[10] >> 1;
            }

            for (int col = this.viewport[4] - 1; col >= this.viewport[2]; col--) {
                int tileId;
                if ((this.mapLayout[0] < 2
                    || (cx + halfW > this.viewBounds[0] && cy + halfH > this.viewBounds[1] && cx - halfW < this.viewBounds[2] && cy - halfH < this.viewBounds[3]))
                    && (tileId = ((this.tileMap[row][col] >> this.mapLayout[1]) & this.layerMasks[0]) * 2) > 0 && tileId <= this.tileIds.length) {
                    this.canvas.drawTile(g, this.tileIds[tileId - 2], cx, cy, this.viewBounds, 0);
                }

                cx -= this.mapLayout[6];
                cy += this.mapLayout[7];
            }

            px += this.mapLayout[9];
            py += this.mapLayout[8];
        }
    }

    /**
     * Troop selection: headers at three quarter columns, then each listed town's name and columns
     * 2, 3 and 4, with an arrow beside chosen rows.
     */
    final void drawTroopSelect(Graphics g) {
        int panelWidth = GameCanvas.width - 6;
        int panelHeight = GameCanvas.height - 6;
        int x = (GameCanvas.width - panelWidth) / 2;
        int y = (GameCanvas.height - panelHeight) / 2;
        this.canvas.fillPanel(g, x, y, panelWidth, panelHeight, 8421376);
        y += 3;

        for (int column = 0; column < 3; ++column) {
            GameCanvas.drawText(this.canvas.text(13, column), x + (column + 1) * GameCanvas.width / 4, y, g, 13421568, 3348992);
        }

        int rowY = y + this.canvas.lineHeight;
        x += 4;
        g.setColor(5921287);
        g.fillRect(x - 4, rowY, GameCanvas.width - 2 * (x - 4), 2);
        rowY += 3;
        g.setColor(this.highlightColor);
        g.fillRect(x - 4, rowY + this.rowCursor * this.canvas.lineHeight, GameCanvas.width - 2 * (x - 4), this.canvas.lineHeight - 1);
        g.setColor(16777215);

        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
            short town = this.rowIds[row];
            int columnX = x;
            GameCanvas.drawText(this.canvas.text(8, town), columnX + 8, rowY, g, 16777215, 3348992);
            columnX += GameCanvas.width / 4;
            GameCanvas.drawText(Integer.toString(this.towns[town][2]), columnX, rowY, g, 16777215, 3348992);
            columnX += GameCanvas.width / 4;
            GameCanvas.drawText(Integer.toString(this.towns[town][3]), columnX, rowY, g, 16777215, 3348992);
            columnX += GameCanvas.width / 4;
            GameCanvas.drawText(Integer.toString(this.towns[town][4]), columnX, rowY, g, 16777215, 3348992);
            if (this.selected[row] == 1) {
                this.canvas.drawIcon(g, this.canvas.cursors, 4, rowY + this.canvas.lineHeight / 2, 2, 1);
            }

            rowY += this.canvas.lineHeight;
        }

        this.drawScrollArrows(g);
        this.drawBottomLabel(g, 0);
    }

    /**
     * Item list of the equipment, refill, give-item and battle screens. Each row shows the name
     * and, for kinds 0 and 2, uses over maximum, or " X count" for kind 6. Below the list come
     * text 25 for the selected item and its kind label, then a side label by screen: 7 in battle,
     * 12 for refill, 13 for giving, and on equipment 10 when the item sits in the town's slot 6 +
     * kind, else 9.
     */
    final void drawItemList(Graphics g) {
        int panelWidth = GameCanvas.width - 6;
        int panelHeight = GameCanvas.height - 6;
        int x = (GameCanvas.width - panelWidth) / 2;
        int y = (GameCanvas.height - panelHeight) / 2;
        this.canvas.fillPanel(g, x, y, panelWidth, panelHeight, 8421376);
        y += 3;
        GameCanvas.drawText(this.canvas.text(14, 0), x + 8, y, g, 13421568, 3348992);
        int rowY = y + this.canvas.lineHeight;
        x += 4;
        g.setColor(5921287);
        g.fillRect(x - 4, rowY, GameCanvas.width - 2 * (x - 4), 2);
        rowY += 3;
        g.setColor(this.highlightColor);
        g.fillRect(x - 4, rowY + this.rowCursor * this.canvas.lineHeight, GameCanvas.width - 2 * (x - 4), this.canvas.lineHeight - 1);

        for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
            short item = this.rowIds[row];
            byte kind = this.items[item][0];
            this.getLabel(2, item, 0, 0, this.textBuf, false);
            GameCanvas.drawText(this.textBuf[0], x + 4, rowY, g, 16777215, 3348992);
            switch (kind) {
            case 0:
            case 2:
                switch (this.screenId) {
                case 6:
                    // On the refill screen the count is bright only when tick's screen 6 would
                    // refill: uses below maximum and 50 of stats[0].
                    if (this.items[item][4] != this.items[item][10] && this.stats[0] >= 50) {
                        GameCanvas.drawText(Integer.toString(this.items[item][4]) + "/" + Integer.toString(this.items[item][10]), GameCanvas.width / 2, rowY, g, 16777215, 3348992);
                        break;
                    }
                    GameCanvas.drawText(Integer.toString(this.items[item][4]) + "/" + Integer.toString(this.items[item][10]), GameCanvas.width / 2, rowY, g, 12694708, 3348992);
                    break;
                case 8:
                    // In battle an exhausted item's count is dimmed.
                    if (this.items[item][4] == 0) {
                        GameCanvas.drawText(Integer.toString(this.items[item][4]) + "/" + Integer.toString(this.items[item][10]), GameCanvas.width / 2, rowY, g, 12694708, 3348992);
                        break;
                    }
                    GameCanvas.drawText(Integer.toString(this.items[item][4]) + "/" + Integer.toString(this.items[item][10]), GameCanvas.width / 2, rowY, g, 16777215, 3348992);
                    break;
                default:
                    GameCanvas.drawText(Integer.toString(this.items[item][4]) + "/" + Integer.toString(this.items[item][10]), GameCanvas.width / 2, rowY, g, 16777215, 3348992);
                    break;
                }
                break;
            case 6:
                GameCanvas.drawText(" X " + Integer.toString(this.items[item][4]), GameCanvas.width / 2, rowY, g, 16777215, 3348992);
                break;
            default:
                break;
            }

            GameCanvas.drawText(this.textBuf[0], x + 4, rowY, g, 16777215, 3348992);
            rowY += this.canvas.lineHeight;
        }

        ++rowY;
        g.setColor(5921287);
        g.fillRect(4, rowY, GameCanvas.width - 8, 2);
        this.drawScrollArrows(g);
        short current;
        if ((current = this.rowIds[this.rowCursor + this.scrollOffset]) != -1) {
            GameCanvas.drawText(this.canvas.text(25, current), x + 4, rowY, g, 16777215, 3348992);
            byte kind;
            if ((kind = this.items[current][0]) != 0 && kind != 2) {
                if (kind == 1) {
                    GameCanvas.drawText(this.canvas.text(13, 4 + kind), 6 + GameCanvas.width / 2, 6, g, 16777215, 3348992);
                } else if (kind == 6) {
                    GameCanvas.drawText(this.canvas.text(13, 7), 6 + GameCanvas.width / 2, 6, g, 16777215, 3348992);
                }
            } else {
                GameCanvas.drawText(this.canvas.text(13, 4 + kind) + "(持久)", 6 + GameCanvas.width / 2, 6, g, 16777215, 3348992);
            }

            if (this.screenId == 8) {
                this.drawSideLabel(g, 7, true);
            } else if (this.screenId == 6) {
                this.drawSideLabel(g, 12, true);
            } else if (this.screenId == 9) {
                this.drawSideLabel(g, 13, true);
            } else {
                switch (kind) {
                case 0:
                case 1:
                case 2:
                    if (this.towns[this.selectedTown][6 + kind] == current) {
                        this.drawSideLabel(g, 10, true);
                        break;
                    }
                    this.drawSideLabel(g, 9, true);
                    break;
                default:
                    break;
                }
            }
        }

        this.drawSideLabel(g, 4, false);
    }

    /**
     * Skill screen with two tabs: tab 0 lists active towns by skill name with the cost from column
     * 10, tab 1 gained skill items with the cost from column 3. A row is bright when its payer
     * covers the cost, as handleSkillKey requires, and is dimmed for town 3 without favored
     * temples and for item 21 when the cell behind the player is not free. The footer describes
     * the selected row.
     */
    final void drawSkillList(Graphics g) {
        int panelWidth = GameCanvas.width - 6;
        int panelHeight = GameCanvas.height - 6;
        int x;
        int left = x = (GameCanvas.width - panelWidth) / 2;
        int y = (GameCanvas.height - panelHeight) / 2;
        this.canvas.fillPanel(g, x, y, panelWidth, panelHeight, 8421376);
        y += 3;
        x += 6;

        for (int tab = 0; tab < 2; ++tab) {
            GameCanvas.drawText(this.canvas.text(17, tab), x, y, g, tab == this.subTab ? 13421568 : 12694708, 3348992);
            x += this.canvas.font.stringWidth(this.canvas.text(17, tab)) + 4;
        }

        x += 2;
        this.canvas.drawIcon(g, this.canvas.cursors, x + this.animTick[0] % 2, y + 6, 2, 1);

        int headerX = left;
        int headerY = y + this.canvas.lineHeight;
        g.setColor(7500342);
        g.fillRect(headerX, headerY, GameCanvas.width - 2 * headerX, this.canvas.lineHeight - 1);
        headerX += 6;
        GameCanvas.drawText(this.canvas.text(17, 2), headerX, headerY, g, 13421568, 3348992);
        GameCanvas.drawText(this.canvas.text(17, 3), GameCanvas.width / 2, headerY, g, 13421568, 3348992);
        int rowY = headerY + (this.canvas.lineHeight + 1);
        g.setColor(this.highlightColor);
        g.fillRect(left, rowY + this.rowCursor * this.canvas.lineHeight, GameCanvas.width - 2 * left, this.canvas.lineHeight - 1);

        switch (this.subTab) {
        case 0:
            for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                short town = this.rowIds[row];
                int color = 12694708;
                if (this.towns[town][2] >= this.towns[town][10]) {
                    color = 16777215;
                }

                if (town == 3 && this.countFavoredTemples() < 1) {
                    color = 12694708;
                }

                GameCanvas.drawText(this.canvas.text(8, 8 + town), left + 6, rowY, g, color, 3348992);
                GameCanvas.drawText(Integer.toString(this.towns[town][10]), 12 + GameCanvas.width / 2, rowY, g, color, 3348992);
                rowY += this.canvas.lineHeight;
            }
            break;
        case 1:
            for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
                short item = this.rowIds[row];
                int color = 12694708;
                if (this.towns[this.items[item][2]][2] >= this.items[item][3]) {
                    color = 16777215;
                }

                if (item == 21 && !this.isFreeStep(this.player.state[0], this.player.state[1], turnBack[this.player.state[9]])) {
                    color = 12694708;
                }

                this.getLabel(2, item, 0, 0, this.textBuf, false);
                switch (item) {
                case 20:
                    // Items 20 and 46 show their current setting from counters in brackets.
                    GameCanvas.drawText(this.textBuf[0] + "(" + this.counters[0] + ")", left + 4, rowY, g, color, 3348992);
                    break;
                case 46:
                    GameCanvas.drawText(this.textBuf[0] + "(" + this.canvas.text(17, this.counters[1] + 4) + ")", left + 4, rowY, g, color, 3348992);
                    break;
                default:
                    GameCanvas.drawText(this.textBuf[0], left + 4, rowY, g, color, 3348992);
                    break;
                }

                GameCanvas.drawText(Integer.toString(this.items[item][3]), 12 + GameCanvas.width / 2, rowY, g, color, 3348992);
                rowY += this.canvas.lineHeight;
            }
            break;
        default:
            break;
        }

        ++rowY;
        g.setColor(5921287);
        g.fillRect(4, rowY, GameCanvas.width - 8, 2);
        ++rowY;
        short current;
        if ((current = this.rowIds[this.scrollOffset + this.rowCursor]) != -1) {
            if (this.subTab == 0) {
                GameCanvas.drawText(this.canvas.text(14, 7 + current), left + 4, rowY, g, 16777215, 3348992);
            } else {
                GameCanvas.drawText(this.canvas.text(25, current), left + 4, rowY, g, 16777215, 3348992);
            }
        }

        this.drawScrollArrows(g);
        this.drawBottomLabel(g, 7);
    }

    /**
     * Label for the inspect cursor: a site shows its name and, with a hero row, that row's column
     * 3; site indices above 72 share name 72. Otherwise layer 1 decides: tiles 7 to 14 give town,
     * level and favor, 15 and 16 level and favor of a temple that lost its town, 17, 18 and 34
     * text 14/6.
     */
    final void drawTileInfo(Graphics g) {
        int site;
        if ((site = this.findSiteAt(this.cursorX, this.cursorY)) != -1) {
            int index;
            if ((index = this.findHeroRow(site)) != -1) {
                g.drawString(this.canvas.text(20, site) + "(" + this.heroes[index][3] + ")", GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString(this.canvas.text(20, site > 72 ? 72 : site), GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
            return;
        }

        int tile = this.getTileLayer(this.cursorX, this.cursorY, 1);
        String label = null;
        if (tile > 0) {
            if (tile > 6 && tile < 15) {
                int town = (tile - 7) % 4;
                label = this.canvas.text(8, town) + this.canvas.text(13, tile < 11 ? 8 : 9) + "(" + this.getFavor(this.cursorX, this.cursorY) + ")";
            } else if (tile > 14 && tile < 17) {
                label = this.canvas.text(13, tile == 15 ? 8 : 9) + "(" + this.getFavor(this.cursorX, this.cursorY) + ")";
                g.drawString(label, GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (tile > 16 && tile < 19 || tile == 34) {
                label = this.canvas.text(14, 6);
            }

            if (label != null) {
                g.drawString(label, GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Top bar: stats[0] as value over cap and stats[1], then a label at the right. Inspect mode
     * defers to drawTileInfo. With no site beside the player it labels a temple on a side cell,
     * trying the turnRight side when the turnLeft cell is 0; in town menu mode 1 it uses that
     * menu's side-cell rule; beside a site it shows the site's name with the hero's column 3.
     */
    final void drawStatusBar(Graphics g) {
        int x = 22;
        g.setColor(16777215);

        for (int i = 0; i < this.stats.length - 1; ++i) {
            this.canvas.drawIcon(g, this.canvas.icons, x, 9, 8, i);
            x += 6;
            if (i == 0) {
                g.drawString(Integer.toString(this.stats[i]) + "/" + Integer.toString(this.stats[i + 2]), x, 18, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawString(Integer.toString(this.stats[i]), x, 18, Graphics.BOTTOM | Graphics.LEFT);
            }

            // 47 plus the 6 added before each value spaces the two stats 53 pixels apart.
            x += 47;
        }

        if (this.screenId == 11) {
            this.drawTileInfo(g);
            return;
        }

        if (this.placeId == -1) {
            byte dir = turnLeft[this.player.state[9]];
            int tile;
            if ((tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1)) == 0) {
                dir = turnRight[this.player.state[9]];
                tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1);
            }

            String label = null;
            if (tile > 6 && tile < 15) {
                int town = (tile - 7) % 4;
                label = this.canvas.text(8, town) + this.canvas.text(13, tile < 11 ? 8 : 9) + "(" + this.getFavor(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1]) + ")";
                g.drawString(label, GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (tile > 14 && tile < 17) {
                label = this.canvas.text(13, tile == 15 ? 8 : 9) + "(" + this.getFavor(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1]) + ")";
                g.drawString(label, GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (tile > 16 && tile < 19 || tile == 34) {
                label = this.canvas.text(14, 6);
            }

            if (label != null) {
                g.drawString(label, GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
            return;
        }

        if (this.screenId == 1 && this.menuMode == 1) {
            byte dir = turnLeft[this.player.state[9]];
            int tile;
            if ((tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1)) > 0 && tile < 7 || tile > 16) {
                dir = turnRight[this.player.state[9]];
                tile = this.getTileLayer(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1], 1);
            }

            if (tile > 6 && tile < 15) {
                int town = (tile - 7) % 4;
                g.drawString(this.canvas.text(8, town) + this.canvas.text(13, tile < 11 ? 8 : 9) + "(" + this.getFavor(this.player.state[0] + DIRECTIONS[dir][0], this.player.state[1] + DIRECTIONS[dir][1]) + ")", GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
            }
            return;
        }

        if (this.placeId != -1) {
            if (this.currentSite != -1) {
                g.drawString(this.canvas.text(20, this.placeId) + "(" + this.heroes[this.currentSite][3] + ")", GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            g.drawString(this.canvas.text(20, this.placeId > 72 ? 72 : this.placeId), GameCanvas.width - 1, 16, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Random occupied party slot for an enemy to target; at least one slot must be occupied, since
     * % 0 throws ArithmeticException.
     */
    final int pickRandomParty() {
        int[] alive = new int[] {-1, -1, -1};
        int count = 0;

        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                alive[count] = i;
                ++count;
            }
        }

        return alive[Math.abs(this.random.nextInt() % count)];
    }

    /**
     * First place whose cell is (x, y), or -1.
     */
    final int findSiteAt(int x, int y) {
        int found = -1;

        for (int i = 0; i < this.places.length; ++i) {
            byte placeX = this.places[i][1];
            byte placeY = this.places[i][2];
            if (placeX == x && placeY == y) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Defense percent for a holder: 100 plus column 6 of the first kind-1 item it holds with
     * effect 0, else 100. applyPartyAttack passes the enemy's hero row.
     */
    final int getArmorBonus(int owner) {
        int bonus = 100;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][1] == owner && this.items[i][0] == 1 && this.items[i][7] == 0) {
                bonus = 100 + this.items[i][6];
                break;
            }
        }

        return bonus;
    }

    /**
     * First item whose holder column equals owner, or -1; gives an enemy its item in
     * applyEnemyAttack.
     */
    final int findItemHeldBy(int owner) {
        int found = -1;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][1] == owner) {
                found = i;
                break;
            }
        }

        return found;
    }

    // 属性相克时返回130，否则100
    final int getTypeBonus(int attackerType, int defenderType) {
        // The pairs form a cycle in which type 2 beats 3, 3 beats 0, 0 beats 1 and 1 beats 2, so
        // attacker 0 against defender 1 gets 130 and attacker 1 against defender 0 gets 100.
        int bonus = 100;
        byte[][] advantages = new byte[][] {
            { 2, 3 }, { 3, 0 }, { 0, 1 }, { 1, 2 }
        };

        for (int i = 0; i < advantages.length; ++i) {
            if (advantages[i][0] == attackerType && advantages[i][1] == defenderType) {
                bonus = 130;
                break;
            }
        }

        return bonus;
    }

    /**
     * Occupied party slots in entry 0 and enemy slots in entry 1.
     */
    final int[] countAliveUnits() {
        int[] counts = new int[] {0, 0};

        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                ++counts[0];
            }
        }

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1) {
                ++counts[1];
            }
        }

        return counts;
    }

    /**
     * A kind-1 item held by the defender whose column 7 matches column 1 of the slot's town cuts
     * the result by its column 8 percent; 30 gives 70.
     */
    final int getSpecialtyBonus(int owner) {
        int bonus = 100;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][1] == owner && this.items[i][0] == 1 && this.items[i][7] > 0 && this.items[i][7] == this.towns[this.party[this.partyIndex][0]][1]) {
                bonus = 100 - this.items[i][8];
                break;
            }
        }

        return bonus;
    }

    /**
     * Reads one layer of a cell by shifting with mapLayout[layer + 1] and masking with
     * layerMasks[layer]: a cell of 291 with shift 4 and mask 15 gives 18 & 15 = 2. Cells off the
     * map, layers outside 0 to 4 and layers with mask 0 read as 0.
     */
    final int getTileLayer(int x, int y, int layer) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = this.layerMasks[layer]) == 0) {
                return 0;
            }
            byte shift = this.mapLayout[layer + 1];
            if (x >= 0 && y >= 0 && y < this.tileMap.length && x < this.tileMap[y].length) {
                return this.tileMap[y][x] >> shift & mask;
            }
            return 0;
        }
        return 0;
    }

    /**
     * First hero row whose column 0 equals the place index, or -1.
     */
    final int findHeroRow(int site) {
        int found = -1;

        for (int i = 0; i < this.heroes.length; ++i) {
            if (site == this.heroes[i][0]) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Moves pixel point (x, y) by distance cells in direction dir through mapLayout's projection
     * steps, scaled by mapLayout[11]; the result goes into viewport[0..1] and the viewport array
     * itself is returned, so the next call overwrites it.
     */
    final short[] tileToScreen(int x, int y, int distance, int dir) {
        int dx = distance * DIRECTIONS[dir][0];
        int dy = distance * DIRECTIONS[dir][1];
        int offsetX = dx * this.mapLayout[6] / this.mapLayout[11] + dy * this.mapLayout[9] / this.mapLayout[11];
        int offsetY = dy * this.mapLayout[8] / this.mapLayout[11] + -dx * this.mapLayout[7] / this.mapLayout[11];
        this.viewport[0] = (short)(x + offsetX);
        this.viewport[1] = (short)(y + offsetY);
        return this.viewport;
    }

    /**
     * Non-negative random number, below bound when bound is above 0 and unbounded otherwise.
     */
    protected final int nextRandom(int bound) {
        int value = Math.abs(this.random.nextInt());
        if (bound > 0) {
            value %= bound;
        }

        return value;
    }

    /**
     * Uniform pick among active towns; at least one must be active, since % 0 throws.
     */
    final int pickRandomTown() {
        int[] owned = new int[] {0, 0, 0, 0};
        int count = 0;

        for (int i = 0; i < this.towns.length; ++i) {
            if (this.towns[i][0] != -1) {
                owned[count] = i;
                ++count;
            }
        }

        int town = owned[Math.abs(this.random.nextInt() % count)];
        System.out.println("tp:" + town);
        System.out.println("count:" + count);
        return town;
    }

    /**
     * Number of chosen rows among the filled ones.
     */
    final int countSelected() {
        int count = 0;

        for (int i = 0; i < this.menuCount; ++i) {
            if (this.selected[i] == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Random item held by an active town, or -1 when none is; picks what a lost battle gives away.
     */
    final int pickRandomItem() {
        byte[] candidates = new byte[this.items.length];
        int count = 0;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][1] < 4 && this.towns[this.items[i][1]][0] != -1) {
                candidates[count] = (byte)i;
                ++count;
            }
        }

        if (count == 0) {
            return -1;
        }
        return candidates[Math.abs(this.random.nextInt() % count)];
    }

    /**
     * Reads or writes one flag of a scene, where a negative scene means the current one from
     * packedStat slot 2. A missing flag array or an index outside it yields 7, a write yields 0.
     * runEvents treats param 7 as "run nothing", so scene events stay idle until the scene has
     * flags.
     */
    final byte mapFlag(int scene, int index, int value, boolean write) {
        if (scene < 0) {
            scene = this.packedStat(2, 0, false);
        }

        byte[] flags;
        if ((flags = this.mapFlags[scene]) == null) {
            return 7;
        }
        if (index >= 0 && index < flags.length) {
            if (flags == null) {
                return 0;
            }
            if (write) {
                flags[index] = (byte)value;
                return 0;
            }
            return flags[index];
        }
        return 7;
    }

    // 在animTick[1]（8位一格）和animTick[2]（16位一格）中读写打包的状态值
    final int packedStat(int slot, int value, boolean write) {
        // Slots 0 to 3 are the bytes of animTick[1]. Higher slots use animTick[2] with shift slot
        // * 16, and Java masks int shifts to 5 bits, so slot 4 shifts by 0 and slot 5 by 16, the
        // low and high halves. Slot 0 is tick's phase, slot 1 a state passed to events, slot 2 the
        // current scene, slots 4 and 5 event timers. A written value is not masked and must fit
        // its slot.
        int result = 0;
        if (write) {
            if (slot < 4) {
                int shift = slot * 8;
                this.animTick[1] &= ~(255 << shift);
                this.animTick[1] |= value << shift;
            } else {
                int shift = slot * 16;
                this.animTick[2] &= ~(65535 << shift);
                this.animTick[2] |= value << shift;
            }
        } else if (slot < 4) {
            result = this.animTick[1] >> slot * 8 & 0xff;
        } else {
            result = this.animTick[2] >> slot * 16 & 0xffff;
        }

        return result;
    }

    /**
     * First occupied enemy slot, or 0 when none is.
     */
    final int firstAliveEnemy() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Hands the turn to the first member that is present, free of both statuses and has not acted,
     * in state 1. With none left the enemies take over in state 8, and the first ready enemy
     * starts its attack animation against a random member.
     */
    final void selectNextUnit() {
        int next = -1;

        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1 && this.party[i][7] == 0 && this.party[i][2] == 0 && this.party[i][11] == 0) {
                next = i;
                break;
            }
        }

        if (next == -1) {
            this.menuState = 8;

            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i][0] != -1 && this.enemies[i][2] == 0 && this.enemies[i][7] == 0 && this.enemies[i][5] == 0) {
                    this.enemies[i][5] = 1;
                    this.enemies[i][6] = (short)this.pickRandomParty();
                    return;
                }
            }
            return;
        }

        this.menuState = 1;
        this.partyIndex = next;
    }

    /**
     * Counts temples by mode: 0 those owned by selectedTown at level type with favor 50 or more, 1
     * those built by selectedTown at level type and still standing, 2 every used row of any level.
     */
    final int countTemples(int type, int mode) {
        int count = 0;
        switch (mode) {
        case 0:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] == this.selectedTown && this.temples[i][1] == type && this.temples[i][2] >= 50) {
                    ++count;
                }
            }
            break;
        case 1:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] != -1 && this.temples[i][1] == type && this.temples[i][5] == this.selectedTown) {
                    ++count;
                }
            }
            break;
        case 2:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] != -1) {
                    ++count;
                }
            }
            break;
        default:
            break;
        }

        return count;
    }

    /**
     * Favor of the temple at (x, y), or 0 when no used row matches.
     */
    final int getFavor(int x, int y) {
        for (int i = 0; i < this.temples.length; ++i) {
            if (this.temples[i][0] != -1 && this.temples[i][3] == x && this.temples[i][4] == y) {
                return this.temples[i][2];
            }
        }

        return 0;
    }

    /**
     * Used temples with favor 50 or more, the set town 3's skill raises.
     */
    final int countFavoredTemples() {
        int count = 0;

        for (int i = 0; i < this.temples.length; ++i) {
            if (this.temples[i][0] != -1 && this.temples[i][2] >= 50) {
                ++count;
            }
        }

        return count;
    }

    /**
     * First item whose holder column equals currentSite, or -1; site rewards and the give-item
     * screen use the hero row as the holder code.
     */
    final int findItemForSite() {
        int found = -1;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][1] == this.currentSite) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Pixel centre of a cell in map space: x from mapLayout[6] per column plus mapLayout[9] per
     * row, y from mapLayout[8] per row plus mapLayout[7] per column counted from the right edge,
     * then half a tile, plus another half tile in x for layout 5. With steps 24, 0, 24, 0 and
     * 24-pixel tiles, cell (2, 3) maps to (60, 84). A null out writes into viewport.
     */
    final short[] tileToScreenInto(int col, int row, short[] out) {
        if (out == null) {
            out = this.viewport;
        }

        out[0] = (short)(this.mapLayout[6] * col + this.mapLayout[9] * row);
        out[1] = (short)(this.mapLayout[8] * row + this.mapLayout[7] * (this.viewport[10] - col - 1));
        if (this.mapLayout[0] == 5) {
            out[0] += this.mapLayout[10] >> 1;
        }

        out[0] += this.mapLayout[10] >> 1;
        out[1] += this.mapLayout[11] >> 1;
        return out;
    }

    // 按绘制深度二分插入
    private boolean addSprite(Walker walker) {
        // Inserts a walker into actors by Walker.measure depth with a binary search, skipping
        // walkers that fail checkHit against viewBounds. Depth at or below the first goes in
        // front, at or above the last goes after it, and a depth equal to a middle element goes
        // right after that element. Returns false only for skipped walkers.
        if (!walker.checkHit(this.viewBounds)) {
            return false;
        }
        if (this.actors.size() == 0) {
            this.actors.addElement(walker);
        } else {
            int depth = walker.measure(this.mapLayout[0]);
            int low = 0;
            int high = this.actors.size() - 1;
            int mid = high / 2;
            if (depth <= ((Walker)this.actors.elementAt(0)).measure(this.mapLayout[0])) {
                this.actors.insertElementAt(walker, 0);
            } else {
                if (depth < ((Walker)this.actors.elementAt(high)).measure(this.mapLayout[0])) {
                    while (high - low > 1) {
                        int midDepth = ((Walker)this.actors.elementAt(mid)).measure(this.mapLayout[0]);
                        if (depth == midDepth) {
                            low = mid;
                            break;
                        }

                        if (depth > midDepth) {
                            low = mid;
                        } else {
                            high = mid;
                        }

                        mid = (low + high) / 2;
                    }

                    this.actors.insertElementAt(walker, low + 1);
                    return true;
                }
                this.actors.insertElementAt(walker, high + 1);
            }
        }

        return true;
    }

    /**
     * Rebuilds actors from scratch, player first, the same steps as tick's phase 3.
     */
    final void rebuildSprites() {
        this.actors.removeAllElements();
        this.addSprite(this.player);

        for (int i = 0; i < this.sprites.size(); ++i) {
            this.addSprite((Walker)this.sprites.elementAt(i));
        }
    }

    /**
     * True only on the map screen 0.
     */
    protected final boolean isMapScreen() {
        if (this.screenId == 0) {
            return true;
        }
        return false;
    }

    //读取存档
    final boolean loadGame(boolean confirm) {
        // Reads must match saveGame field for field. Declining the prompt returns true without
        // loading anything. initGameData then runs so that items and heroes have the sizes the
        // save was written with, because the read loops trust the current array sizes.
        if (confirm && !this.canvas.ask(this.canvas.text(6, -1))) {
            return true;
        }
        this.initGameData();
        this.canvas.attach(this);
        boolean loaded = false;

        try {
            this.saving = true;
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            // Without a saved record id there is nothing to read.
            if (this.recordId < 0) {
                store.closeRecordStore();
                return false;
            }

            byte[] record = store.getRecord(this.recordId);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
            DataInputStream in = new DataInputStream(bytes);

            try {
                this.placeId = in.readInt();
                this.currentSite = in.readInt();
                this.animTick = (int[])this.canvas.readArray(in, 0, 1);

                for (int i = 0; i < this.mapFlags.length; ++i) {
                    byte length;
                    if ((length = in.readByte()) == 0) {
                        this.mapFlags[i] = null;
                    } else {
                        this.mapFlags[i] = new byte[length];
                        in.read(this.mapFlags[i]);
                    }
                }

                this.eventFlags = (int[])this.canvas.readArray(in, 0, 1);
                this.player.load(in);
                // enterScene rebuilds the scene's walkers from the map before their saved states
                // are read, so their count must equal the one at save time.
                if (this.enterScene(this.packedStat(2, 0, false), -1, -1, 0)) {
                    for (int i = 0; i < this.sprites.size(); ++i) {
                        ((Walker)this.sprites.elementAt(i)).load(in);
                    }

                    this.centerView(this.player.pos[0], this.player.pos[1], false, true);
                    this.setLastPos(this.player.state[0], this.player.state[1], this.player.state[9]);
                    // Phase 3 makes the next tick rebuild actors without running the entry events
                    // again.
                    this.packedStat(0, 3, true);
                    int rows = in.readInt();
                    int cols = in.readInt();

                    for (int i = 0; i < rows; ++i) {
                        for (int j = 0; j < cols; ++j) {
                            // Saved cells overwrite the freshly loaded map, bringing back temples
                            // and other cell changes.
                            this.tileMap[i][j] = in.readInt();
                        }
                    }

                    for (int i = 0; i < this.temples.length; ++i) {
                        for (int j = 0; j < this.temples[i].length; ++j) {
                            this.temples[i][j] = in.readShort();
                        }
                    }

                    for (int i = 0; i < this.towns.length; ++i) {
                        for (int j = 0; j < this.towns[i].length; ++j) {
                            this.towns[i][j] = in.readShort();
                        }
                    }

                    for (int i = 0; i < this.stats.length; ++i) {
                        this.stats[i] = in.readShort();
                    }

                    this.turnsLeft = in.readInt();

                    for (int i = 0; i < this.items.length; ++i) {
                        for (int j = 0; j < this.items[i].length; ++j) {
                            this.items[i][j] = in.readByte();
                        }
                    }

                    for (int i = 0; i < this.heroes.length; ++i) {
                        for (int j = 0; j < this.heroes[i].length; ++j) {
                            this.heroes[i][j] = in.readShort();
                        }
                    }

                    // loaded turns true only after every read has finished.
                    loaded = true;
                    this.stale = false;
                }
            } catch (Exception e) {
            }

            in.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Loads a scene and prepares it. Failure shows texts[9] with the scene number and sets stale.
     * On success it sizes cells from mapLayout, records the scene in packedStat slot 2, clears the
     * event timers, sets the player's sprite set (placing the player only when x is 0 or more),
     * creates the scene's flags on first entry and makes a walker for every cell with a sprite or
     * event id.
     */
    private boolean enterScene(int scene, int x, int y, int dir) {
        if (!this.canvas.loadScene(scene, this, true)) {
            String[] args = new String[] {
                "" + scene
            };
            this.canvas.show(this.canvas.format(this.canvas.texts[9], args), null);
            this.stale = true;
            return false;
        }

        switch (this.mapLayout[0]) {
        case 2:
            // Projected layouts scale a 24-pixel reference by tile width: width 44 in layout 2
            // gives 24, width 22 gives 12.
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapLayout[10] * 24 / 44);
            break;
        case 3:
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapLayout[10] * 24 / 42);
            break;
        case 4:
            this.tileSize[0] = this.tileSize[1] = (byte)(this.mapLayout[10] * 24 / 33);
            break;
        case 5:
            this.tileSize[0] = this.tileSize[1] = this.mapLayout[10];
            break;
        default:
            this.tileSize[0] = this.mapLayout[10];
            this.tileSize[1] = this.mapLayout[11];
            break;
        }

        this.packedStat(2, scene, true);
        // Clearing animTick[2] stops both event timers of the previous scene.
        this.animTick[2] = 0;
        if (this.tileSetIndex[1].length > 0) {
            byte set = this.tileSetIndex[1][0];
            if (x >= 0) {
                this.player.init(x, y, this.canvas.spriteFrames[set], this.canvas.spriteFlags[set], 0, null);
                this.player.setMode(dir, 0);
            } else {
                this.player.frames = this.canvas.spriteFrames[set];
                this.player.flags = this.canvas.spriteFlags[set];
            }
        }

        this.sprites.removeAllElements();
        // First entry fills the flags with 1 and sets phase 2, so tick runs the trigger-0 events
        // once; a later entry sets phase 1.
        if (this.mapFlags[scene] == null) {
            this.mapFlags[scene] = new byte[this.eventTables.length + 1];

            for (int i = 0; i < this.mapFlags[scene].length; ++i) {
                this.mapFlags[scene][i] = 1;
            }

            this.packedStat(0, 2, true);
        } else {
            this.packedStat(0, 1, true);
        }

        for (int row = 0; row < this.tileMap.length; ++row) {
            for (int col = 0; col < this.tileMap[row].length; ++col) {
                int spriteId = this.tileMap[row][col] >> this.mapLayout[3] & this.layerMasks[2];
                int eventId = this.tileMap[row][col] >> this.mapLayout[4] & this.layerMasks[3];
                if (spriteId > 0 || eventId > 0) {
                    Walker walker = new Walker(this, 0, 0);
                    int flags = 0;
                    int[][] frames = null;
                    if (spriteId > 0) {
                        byte set = this.tileSetIndex[1][spriteId - 1];
                        flags = this.canvas.spriteFlags[set];
                        frames = this.canvas.spriteFrames[set];
                    }

                    walker.init(col, row, frames, flags, eventId, this.mapFlags[scene]);
                    // Layer 4 holds the walker's facing; setMode turns its frame set on.
                    walker.setMode(this.getTileLayer(col, row, 4), 0);
                    this.sprites.addElement(walker);
                }
            }
        }

        return true;
    }

    //加载设置
    final void loadSettings() {
        // Reads record 1 of the store: the music flag, saveVersion and recordId, in the order
        // saveSettings writes them. An empty store gets a default settings record instead, and
        // read errors leave the fields as they were.
        try {
            this.saving = true;
            RecordStore store;
            if ((store = RecordStore.openRecordStore(this.recordStoreName, true)).getNumRecords() <= 0) {
                store.closeRecordStore();
                this.saveSettings();
                return;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            if (record != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    this.musicOn = in.readBoolean();
                    this.saveVersion = in.readByte();
                    this.recordId = in.readByte();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    //清空存档
    final boolean resetGame() {
        // Starts a fresh game: forgets every scene's flags, the event words and the packed state,
        // sets phase 4, runs the global trigger-0 events and reloads the data tables through
        // initGameData. Returns true.
        for (int i = 0; i < this.mapFlags.length; ++i) {
            this.mapFlags[i] = null;
        }

        for (int i = 0; i < this.eventFlags.length; ++i) {
            this.eventFlags[i] = 0;
        }

        for (int i = 0; i < this.animTick.length; ++i) {
            this.animTick[i] = 0;
        }

        this.stale = false;
        this.packedStat(0, 4, true);
        this.runTriggerEvents(0, false);
        this.initGameData();
        return true;
    }

    /**
     * Called every tick off the battle screen: stops battlePlayer and starts bgmPlayer unless it is
     * already running. Does nothing with music off.
     */
    final void playMusic() {
        try {
            if (this.musicOn) {
                if (this.battlePlayer.getState() == Player.STARTED) {
                    this.battlePlayer.stop();
                }

                if (this.bgmPlayer.getState() != Player.STARTED) {
                    this.bgmPlayer.start();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Called every tick on the battle screen 8: stops bgmPlayer and keeps battlePlayer running.
     */
    final void playBattleMusic() {
        try {
            if (this.musicOn) {
                if (this.bgmPlayer.getState() == Player.STARTED) {
                    this.bgmPlayer.stop();
                }

                if (this.battlePlayer.getState() != Player.STARTED) {
                    this.battlePlayer.start();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Maps a pixel point back to cells with the same mapLayout steps as tileToScreenInto, column
     * into out[0] and row into out[1]. With clampNegative set, a negative numerator yields -1
     * instead of a cell; with it clear, each numerator is first multiplied by tileSize.
     */
    final short[] viewportPos(int x, int y, short[] out, boolean clampNegative) {
        if (out == null) {
            out = this.viewport;
        }

        int rowValue = this.mapLayout[7] * x + this.mapLayout[6] * y - this.viewport[10] * this.mapLayout[7] * this.mapLayout[6];
        if (!clampNegative) {
            rowValue *= this.tileSize[1];
        }

        if (rowValue < 0 && clampNegative) {
            out[1] = -1;
        } else {
            out[1] = (short)(rowValue / (this.mapLayout[7] * this.mapLayout[9] + this.mapLayout[6] * this.mapLayout[8]));
        }

        if (this.mapLayout[0] == 5) {
            x -= this.mapLayout[10] >> 1;
        }

        int colValue = this.mapLayout[8] * x - this.mapLayout[9] * y + this.mapLayout[9] * this.mapLayout[7] * this.viewport[10];
        if (!clampNegative) {
            colValue *= this.tileSize[0];
        }

        if (colValue < 0 && clampNegative) {
            out[0] = -1;
        } else {
            out[0] = (short)(colValue / (this.mapLayout[6] * this.mapLayout[8] + this.mapLayout[9] * this.mapLayout[7]));
        }

        return out;
    }

    /**
     * When confirm is set and the player accepts prompt 7, runs the trigger-3 events globally and
     * for the scene, notifies walkers with event 3 and writes the game record; a failed write
     * shows text 4/5 and returns false. In every other case it attaches this game to the canvas
     * and returns true.
     */
    final boolean confirmNewGame(boolean confirm) {
        if (confirm && this.canvas.ask(this.canvas.text(7, -1))) {
            this.runTriggerEvents(3, false);
            this.runTriggerEvents(3, true);
            this.notifySprites(3, 0);
            if (!this.saveGame(0)) {
                this.canvas.show(this.canvas.text(4, 5), null);
                return false;
            }
        }

        this.canvas.attach(this);
        return true;
    }

    /**
     * Rebuilds the data tables: towns from defaultTowns, heroes, places and items sized from the
     * loaded buckets, temples reset to the two starting rows, and stats set to 100. The buckets
     * are dropped at the end, which is why getLabel with a field above 0 is called only here.
     */
    final void initGameData() {
        this.partyIndex = 0;
        this.enemyIndex = 0;
        this.memberIndex = 0;

        for (int i = 0; i < this.defaultTowns.length; ++i) {
            for (int j = 0; j < this.defaultTowns[i].length; ++j) {
                this.towns[i][j] = this.defaultTowns[i][j];
            }
        }

        for (int i = 0; i < this.loadBuckets.length; ++i) {
            this.loadBuckets[i] = new Vector(1);
            this.canvas.fillBucket(i, this.loadBuckets[i]);
        }

        this.heroes = null;
        // A bucket of n entries yields n / 2 - 1 rows: 24 entries give 11.
        this.heroes = new short[this.loadBuckets[0].size() / 2 - 1][10];
        int placeCount = this.loadBuckets[1].size() / 2 - 1;
        this.places = null;
        this.places = new byte[placeCount][3];
        this.items = new byte[this.loadBuckets[2].size() / 2 - 1][11];
        this.selectedTown = 0;

        for (int i = 0; i < this.items.length; ++i) {
            // Columns 0 to 9 come from fields 1 to 10; column 10 copies column 4 so refills know
            // the starting uses.
            for (int j = 0; j < this.items[0].length - 1; ++j) {
                this.items[i][j] = (byte)this.getLabel(2, i, j + 1, 0, this.textBuf, false);
                if (j == 4) {
                    this.items[i][10] = this.items[i][j];
                }
            }
        }

        byte[][] levels = new byte[][] {{100, 90, 90}, {100, 80, 80}, {100, 60, 60}};
        for (int i = 0; i < this.heroes.length; ++i) {
            for (int j = 1; j < 5; ++j) {
                this.heroes[i][j - 1] = (short)this.getLabel(0, i, j, 0, this.textBuf, false);
            }

            this.heroes[i][8] = (short)this.getLabel(0, i, 5, 0, this.textBuf, false);
            this.heroes[i][9] = (short)this.getLabel(0, i, 6, 0, this.textBuf, false);
            // Tiers 1 to 3 start columns 4 to 6 at the tier's levels times 100 and set column 7,
            // so tier 2 gives 10000, 8000 and 8000.
            if (this.heroes[i][2] > 0 && this.heroes[i][2] < 4) {
                this.heroes[i][4] = (short)(levels[this.heroes[i][2] - 1][0] * 100);
                this.heroes[i][5] = (short)(levels[this.heroes[i][2] - 1][1] * 100);
                this.heroes[i][6] = (short)(levels[this.heroes[i][2] - 1][2] * 100);
                this.heroes[i][7] = 1;
            }
        }

        for (int i = 0; i < this.places.length; ++i) {
            for (int j = 0; j < this.places[0].length; ++j) {
                this.places[i][j] = (byte)this.getLabel(1, i, j + 1, 0, this.textBuf, false);
            }
        }

        for (int i = 0; i < this.temples.length; ++i) {
            this.temples[i][0] = -1;
        }

        // Two starting temples at full favor, one for town 0 at (5, 35) and one for town 1 at (22,
        // 33), each built by its own town.
        this.temples[0][0] = 0;
        this.temples[0][1] = 0;
        this.temples[0][2] = 100;
        this.temples[0][3] = 5;
        this.temples[0][4] = 35;
        this.temples[0][5] = 0;
        this.temples[1][0] = 1;
        this.temples[1][1] = 0;
        this.temples[1][2] = 100;
        this.temples[1][3] = 22;
        this.temples[1][4] = 33;
        this.temples[1][5] = 1;

        for (int i = 0; i < this.loadBuckets.length; ++i) {
            this.loadBuckets[i].removeAllElements();
            this.loadBuckets[i] = null;
        }

        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = 100;
        }
    }

    /**
     * Prepares units for a new round or battle: every slot loses its acted mark, animation, target
     * and chosen item, and both status counters drop by 1 when positive. With clear set, slots are
     * also emptied, statuses and sprites zeroed and popups freed, as startBattle needs.
     */
    final void resetUnits(boolean clear) {
        for (int i = 0; i < this.party.length; ++i) {
            if (clear) {
                this.party[i][0] = -1;
                this.party[i][7] = 0;
                this.party[i][11] = 0;
                this.party[i][1] = 0;
            }

            this.party[i][2] = 0;
            this.party[i][5] = 0;
            this.party[i][6] = -1;
            this.party[i][8] = -1;
            if (this.party[i][7] > 0) {
                --this.party[i][7];
            }

            if (this.party[i][11] > 0) {
                --this.party[i][11];
            }
        }

        for (int i = 0; i < this.enemies.length; ++i) {
            if (clear) {
                this.enemies[i][0] = -1;
                this.enemies[i][7] = 0;
                this.enemies[i][11] = 0;
                this.enemies[i][1] = 0;
            }

            this.enemies[i][2] = 0;
            this.enemies[i][5] = 0;
            this.enemies[i][6] = -1;
            this.enemies[i][8] = -1;
            if (this.enemies[i][7] > 0) {
                --this.enemies[i][7];
            }

            if (this.enemies[i][11] > 0) {
                --this.enemies[i][11];
            }
        }

        if (clear) {
            for (int i = 0; i < this.floatingTexts.length; ++i) {
                this.floatingTexts[i][2] = -1;
            }
        }
    }

    /**
     * One frame of game logic; returns true only while stale. Phase 2 (first scene entry) runs the
     * trigger-0 events and continues into phase 1, which runs the trigger-1 events and continues
     * into phase 3, which sets phase 4 and rebuilds actors. Phase 4 plays the screen's music and
     * routes the key by screenId; phase 5 returns before the rest. Afterwards the two event timers
     * count down and fire trigger 8 at 0.
     */
    final boolean tick(int key) {
        if (this.stale) {
            return true;
        }
        this.animTick[0]++;
        int phase = this.packedStat(0, 0, false);
        // A flag set by saving or a scene jump is cleared here with a busy toggle and a repaint.
        if (this.saving) {
            this.canvas.setBusy(-1);
            this.saving = false;
            this.canvas.setBusy(1);
            this.canvas.repaint();
        }

        switch (phase) {
        // Cases fall through: phase 2 also runs the phase 1 and 3 steps, and phase 1 the phase 3
        // steps.
        case 2:
            this.runTriggerEvents(0, true);
            this.notifySprites(0, 0);
        case 1:
            this.runTriggerEvents(1, true);
            this.notifySprites(1, 0);
            this.redrawFlags |= 3;
        case 3: {
            this.packedStat(0, 4, true);
            if ((this.redrawFlags & 2) != 0) {
                this.actors.removeAllElements();
                this.addSprite(this.player);

                for (int i = 0; i < this.sprites.size(); ++i) {
                    this.addSprite((Walker)this.sprites.elementAt(i));
                }
            }
            break;
        }
        case 4:
            if (this.screenId != 8) {
                this.playMusic();
            } else {
                this.playBattleMusic();
            }

            switch (this.screenId) {
            case 0:
                // While player.state[10] is 0 the die icon shows a random face each frame.
                if (this.player.state[10] == 0) {
                    this.dieFace = Math.abs(this.random.nextInt() % 6);
                }

                this.handleMapKey(key);
                if ((this.redrawFlags & 2) != 0) {
                    this.rebuildSprites();
                }
                break;
            case 1:
                this.handleTownMenuKey(key);
                break;
            case 2: {
                // On the equipment list, confirm toggles the item in the town's slot 6 + kind for
                // kinds 0 to 2 and returns to the status screen; back returns without change.
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        this.screenId = 3;
                        this.openList(0, 1);
                        break;
                    }

                    this.handleListKey(key);
                    break;
                }

                short item = this.rowIds[this.rowCursor + this.scrollOffset];
                if (item == -1) {
                    break;
                }
                byte kind;
                switch (kind = this.items[item][0]) {
                case 0:
                case 1:
                case 2:
                    if (this.towns[this.selectedTown][6 + kind] == item) {
                        this.towns[this.selectedTown][6 + kind] = -1;
                    } else {
                        this.towns[this.selectedTown][6 + kind] = item;
                    }
                    this.screenId = 3;
                    this.openList(0, 1);
                    break;
                default:
                    break;
                }
                break;
            }
            case 3:
                if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                    if (key == -7) {
                        this.screenId = 0;
                        break;
                    }

                    this.handleListKey(key);
                    break;
                }

                // Confirm on town status opens the equipment list for selectedTown.
                this.screenId = 2;
                this.openList(0, 2);
                break;
            case 4:
                this.handleSkillKey(key);
                break;
            case 5:
            case 11: {
                int dir = -1;
                short[] pos = new short[] {
                    0, 0
                };
                // Screen 5 is teleport and screen 11 is inspect. Confirming on screen 5 moves the
                // player only onto a free cell (layer-0 value 3); the back key -7 leaves either
                // screen without moving, and key 55 leaves inspect.
                switch (key) {
                case -7:
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    if (this.screenId == 5 && key != -7) {
                        if (this.getTileLayer(this.cursorX, this.cursorY, 0) != 3) {
                            // Off a free cell text 14/11 shows and the cursor screen stays open.
                            this.canvas.show(this.canvas.text(14, 11), null);
                            return false;
                        }

                        this.tileToScreenInto(this.cursorX, this.cursorY, pos);
                        this.player.pos[0] = pos[0];
                        this.player.pos[1] = pos[1];
                        this.player.state[0] = (byte)this.cursorX;
                        this.player.state[1] = (byte)this.cursorY;
                        // The new cell keeps the player's pixel position in step with its state,
                        // then a facing is chosen for it.
                        this.player.chooseDirection();
                    }

                    this.screenId = 0;
                    this.player.setMode(this.player.state[9], this.player.state[10]);
                    this.centerView(this.player.pos[0], this.player.pos[1], false, false);
                    this.redrawFlags |= 2;
                    break;
                }
                case -4:
                case Canvas.KEY_NUM6:
                    dir = 1;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    dir = 0;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    dir = 3;
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    dir = 2;
                    break;
                case Canvas.KEY_NUM7:
                    if (this.screenId == 11) {
                        this.screenId = 0;
                        this.centerView(this.player.pos[0], this.player.pos[1], false, false);
                        this.redrawFlags |= 2;
                        this.canvas.repaint();
                    }
                    break;
                default:
                    break;
                }

                // The cursor moves only while it stays inside the map, and the view follows it.
                if (dir != -1 && this.cursorX + DIRECTIONS[dir][0] >= 0 && this.cursorX + DIRECTIONS[dir][0] < this.tileMap[0].length && this.cursorY + DIRECTIONS[dir][1] >= 0
                        && this.cursorY + DIRECTIONS[dir][1] < this.tileMap.length) {
                    this.cursorX += DIRECTIONS[dir][0];
                    this.cursorY += DIRECTIONS[dir][1];
                    this.tileToScreenInto(this.cursorX, this.cursorY, pos);
                    this.centerView(pos[0], pos[1], false, false);
                    this.redrawFlags |= 2;
                }

                if ((this.redrawFlags & 2) != 0) {
                    this.rebuildSprites();
                }

                this.player.step(-1, 0);
                break;
            }
            case 6:
                switch (key) {
                case -7:
                    this.screenId = 0;
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    short item;
                    // Refill costs 50 of stats[0] and sets uses back to the maximum in column 10.
                    if ((item = this.rowIds[this.rowCursor + this.scrollOffset]) != -1 && this.stats[0] >= 50 && this.items[item][4] < this.items[item][10]) {
                        this.items[item][4] = this.items[item][10];
                        this.stats[0] -= 50;
                    }
                    break;
                }
                default:
                    this.handleListKey(key);
                    break;
                }
                break;
            case 8:
                this.handleBattleKey(key);
                this.canvas.repaint();
                this.redrawFlags |= 3;
                break;
            case 9:
                switch (key) {
                case -7:
                    this.redrawFlags |= 3;
                    this.openTownMenu(0);
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5: {
                    short item;
                    if ((item = this.rowIds[this.rowCursor + this.scrollOffset]) != -1) {
                        // Giving an item removes it from every equipment slot, hands it to the
                        // site's hero row, pays 10 and raises the hero's column 3 by 15.
                        this.unassignItem(item);
                        this.items[item][1] = (byte)this.currentSite;
                        this.addResource(0, 10);
                        this.heroes[this.currentSite][3] += 15;
                        this.message = this.canvas.text(15, 6);
                        String[] args = new String[] {
                            this.canvas.text(21, item)
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                        this.screenId = 0;
                    }
                    break;
                }
                default:
                    this.handleListKey(key);
                    break;
                }
                break;
            case 10:
                switch (key) {
                case -7:
                    this.redrawFlags |= 3;
                    this.openTownMenu(0);
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Battle starts only with at least one town chosen.
                    if (this.countSelected() > 0) {
                        this.startBattle();
                    }
                    break;
                case -4:
                case -3:
                    // Left and right toggle the row; a new choice is accepted only while fewer
                    // than three are chosen, matching the three party slots.
                    if (this.selected[this.scrollOffset + this.rowCursor] == 1) {
                        this.selected[this.scrollOffset + this.rowCursor] = (byte)(1 - this.selected[this.scrollOffset + this.rowCursor]);
                        break;
                    }
                    if (this.countSelected() < 3) {
                        this.selected[this.scrollOffset + this.rowCursor] = (byte)(1 - this.selected[this.scrollOffset + this.rowCursor]);
                    }
                    break;
                default:
                    this.handleListKey(key);
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 5:
            return false;
        default:
            break;
        }

        // Each positive timer drops by 1 per tick and fires trigger 8 on reaching 0, slot 5 on the
        // scene table and slot 4 on the global table.
        for (int slot = 4; slot <= 5; ++slot) {
            int timer;
            if ((timer = this.packedStat(slot, 0, false)) > 0) {
                --timer;
                this.packedStat(slot, timer, true);
                if (timer <= 0) {
                    this.runTriggerEvents(8, slot == 5);
                }
            }
        }

        this.canvas.refresh();
        return false;
    }

    /**
     * Passes an event and key to scene walkers in order, stopping at the first whose step returns
     * true.
     */
    private void notifySprites(int event, int key) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Walker)this.sprites.elementAt(i)).step(event, key)) {
                return;
            }
        }
    }

    //存档
    final boolean saveGame(int slot) {
        // Writes the game as one record: place and hero row, packed state, scene flags with a
        // length byte each, event words, player and walkers, map size and cells, temples, towns,
        // stats, countdown, items and heroes. The first save adds a record and keeps its id in
        // recordId; later saves overwrite it. Returns false while no map is loaded.
        if (this.tileMap == null) {
            return false;
        }
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            try {
                // 写基础信息
                out.writeInt(this.placeId);
                out.writeInt(this.currentSite);
                this.canvas.writeArray(out, this.animTick, 1);

                for (int i = 0; i < this.mapFlags.length; ++i) {
                    if (this.mapFlags[i] == null) {
                        // A length byte of 0 marks a scene without flags, so loadGame can restore
                        // null.
                        out.writeByte(0);
                    } else {
                        out.writeByte(this.mapFlags[i].length);
                        out.write(this.mapFlags[i]);
                    }
                }

                this.canvas.writeArray(out, this.eventFlags, 1);

                // 写玩家和 NPC
                this.player.save(out);

                for (int i = 0; i < this.sprites.size(); ++i) {
                    ((Walker)this.sprites.elementAt(i)).save(out);
                }

                // 写地图数据
                out.writeInt(this.tileMap.length);
                out.writeInt(this.tileMap[0].length);

                for (int i = 0; i < this.tileMap.length; ++i) {
                    for (int j = 0; j < this.tileMap[i].length; ++j) {
                        out.writeInt(this.tileMap[i][j]);
                    }
                }

                for (int i = 0; i < this.temples.length; ++i) {
                    for (int j = 0; j < this.temples[i].length; ++j) {
                        out.writeShort(this.temples[i][j]);
                    }
                }

                for (int i = 0; i < this.towns.length; ++i) {
                    for (int j = 0; j < this.towns[i].length; ++j) {
                        out.writeShort(this.towns[i][j]);
                    }
                }

                for (int i = 0; i < this.stats.length; ++i) {
                    out.writeShort(this.stats[i]);
                }

                out.writeInt(this.turnsLeft);

                for (int i = 0; i < this.items.length; ++i) {
                    for (int j = 0; j < this.items[i].length; ++j) {
                        out.writeByte(this.items[i][j]);
                    }
                }

                for (int i = 0; i < this.heroes.length; ++i) {
                    for (int j = 0; j < this.heroes[i].length; ++j) {
                        out.writeShort(this.heroes[i][j]);
                    }
                }
            } catch (Exception e) {
            }

            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            if (this.recordId < 0) {
                // The id returned here is kept so that later saves and loadGame use the same
                // record.
                this.recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(this.recordId, data, 0, data.length);
            }

            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
        }

        return saved;
    }

    //保存设置
    final boolean saveSettings() {
        // Writes the music flag and the low bytes of saveVersion and recordId into the settings
        // record; a recordId of -1 is stored as the byte 255, which readByte in loadSettings turns
        // back into -1. An empty store gets a new record whose id becomes saveVersion; otherwise
        // record saveVersion is overwritten.
        boolean saved = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            try {
                out.writeBoolean(this.musicOn);
                out.write(this.saveVersion);
                out.write(this.recordId);
            } catch (Exception e) {
                out.close();
            }
            out.close();

            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore(this.recordStoreName, true)).getNumRecords() <= 0) {
                this.saveVersion = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(this.saveVersion, data, 0, data.length);
            }

            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
        }

        return saved;
    }

    /**
     * Clears item from all three equipment slots of every active town before it changes hands.
     */
    final void unassignItem(int item) {
        for (int i = 0; i < this.towns.length; ++i) {
            if (this.towns[i][0] != -1) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (this.towns[i][slot + 6] == item) {
                        this.towns[i][slot + 6] = -1;
                    }
                }
            }
        }
    }

    /**
     * Starts the acting member's attack animation (state 6) at frame 1 against enemy slot target.
     */
    final void beginAttack(int target) {
        this.menuState = 6;
        this.party[this.partyIndex][5] = 1;
        this.party[this.partyIndex][6] = (short)target;
    }

    /**
     * Ends the acting member's turn: clears its animation, marks it acted, and passes control to
     * the enemies once every member has acted, or to the next member otherwise.
     */
    final void finishAction() {
        this.party[this.partyIndex][5] = 0;
        this.party[this.partyIndex][2] = 1;
        if (this.allPartyReady()) {
            this.menuState = 8;
            this.nextEnemyAction();
            return;
        }
        this.selectNextUnit();
    }

    /**
     * Runs what the cells beside the player trigger, looking at the turnLeft and turnRight sides
     * of dir. When neither side is tile 34, the first matching case wins and the method returns
     * from inside that block: tiles 17 and 18 on either side open menu type 2 with text 15/7, a
     * temple tile 7 to 14 on the turnLeft side opens type 1, and otherwise a site on either side
     * is handled by its type. Only a side tile 34 reaches the random event at the end.
     */
    final void performTileAction(int x, int y, int dir) {
        if (this.stale) {
            return;
        }
        byte leftDir = turnLeft[dir];
        int leftTile = this.getTileLayer(x + DIRECTIONS[leftDir][0], y + DIRECTIONS[leftDir][1], 1);
        byte rightDir = turnRight[dir];
        int rightTile = this.getTileLayer(x + DIRECTIONS[rightDir][0], y + DIRECTIONS[rightDir][1], 1);
        this.placeId = -1;
        byte siteType = -1;
        if (leftTile != 34 && rightTile != 34) {
            if (leftTile > 16 && leftTile < 19 || rightTile > 16 && rightTile < 19) {
                this.canvas.show(this.canvas.text(15, 7), null);
                this.openTownMenu(2);
                return;
            }

            if (leftTile > 6 && leftTile < 15) {
                this.openTownMenu(1);
                return;
            }

            this.placeId = this.findSiteAt(x + DIRECTIONS[leftDir][0], y + DIRECTIONS[leftDir][1]);
            if (this.placeId == -1) {
                byte otherDir = turnRight[dir];
                this.placeId = this.findSiteAt(x + DIRECTIONS[otherDir][0], y + DIRECTIONS[otherDir][1]);
            }

            if (this.placeId != -1) {
                siteType = this.places[this.placeId][0];
                this.currentSite = this.findHeroRow(this.placeId);
                if (this.currentSite != -1) {
                    this.loyalty = this.heroes[this.currentSite][3];
                }
            }

            this.textBuf[0] = this.canvas.text(20, this.placeId);
            // Types 0, 1 and 6 gate the menu on the hero: while column 7 is 1 and the copied value
            // is below 80, menu 0 opens, with a hint when no countdown runs; otherwise menu 1.
            // Types 2 and 7 instead test whether town 2 or 3 is still inactive, and type 3 needs
            // more than 80 and picks one of three hints.
            switch (siteType) {
            case 0:
            case 1:
                if (this.heroes[this.currentSite][7] == 1) {
                    if (this.loyalty >= 80) {
                        this.openTownMenu(1);
                    } else {
                        if (this.turnsLeft == -1) {
                            this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                        }
                        this.openTownMenu(0);
                    }
                    return;
                }
                this.openTownMenu(1);
                return;
            case 2:
                if (this.towns[2][0] == -1) {
                    if (this.loyalty < 80) {
                        if (this.turnsLeft == -1) {
                            this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                        }
                        this.openTownMenu(0);
                    } else {
                        this.openTownMenu(1);
                    }
                    return;
                }
                this.openTownMenu(1);
                return;
            case 3:
                if (this.heroes[this.currentSite][7] == 1) {
                    if (this.loyalty > 80) {
                        this.openTownMenu(1);
                    } else {
                        if (this.turnsLeft == -1) {
                            this.canvas.show(this.canvas.text(18, 59 + Math.abs(this.random.nextInt() % 3)), null);
                        }
                        this.openTownMenu(0);
                    }
                    return;
                }
                this.openTownMenu(1);
                return;
            case 4: {
                // Type 4 offers a refill for 50 of stats[0] after a prompt.
                this.message = this.canvas.text(12, 2);
                String[] args = new String[] {
                    this.canvas.text(20, this.placeId)
                };
                this.message = this.canvas.format(this.message, args);
                if (this.stats[0] >= 50) {
                    if (this.canvas.ask(this.message)) {
                        this.openList(0, 5);
                        this.screenId = 6;
                    }
                    return;
                }
                this.canvas.show(this.canvas.text(15, 2), null);
                return;
            }
            case 5: {
                int item = 0;
                // Type 5 sites 55 to 57 trade for items 49, 48 and 50.
                switch (this.placeId) {
                case 55:
                    item = 49;
                    break;
                case 56:
                    item = 48;
                    break;
                case 57:
                    item = 50;
                    break;
                default:
                    System.out.println("goods error");
                    break;
                }

                // Below 80 in stats[1] the trade needs a prompt and costs town 1 20 of column 2
                // and 2 of stats[1], then succeeds on rolls 61 to 99; with 20 or less in town 1,
                // the town drops to 1 and the trade fails. At 80 or more the item comes free on
                // rolls 81 to 99.
                if (this.stats[1] < 80) {
                    this.message = this.canvas.text(12, 1);
                    String[] args = new String[] {
                        this.textBuf[0], this.canvas.text(21, item)
                    };
                    this.message = this.canvas.format(this.message, args);
                    if (this.canvas.ask(this.message)) {
                        if (this.towns[1][2] > 20) {
                            this.towns[1][2] -= 20;
                            this.addResource(1, -2);
                            if (Math.abs(this.random.nextInt() % 100) > 60) {
                                ++this.items[item][4];
                                this.message = this.canvas.text(12, 7);
                                String[] itemArgs = new String[] {
                                    this.canvas.text(21, item)
                                };
                                this.message = this.canvas.format(this.message, itemArgs);
                                this.canvas.show(this.message, null);
                            } else {
                                this.canvas.show(this.canvas.text(12, 6), null);
                            }
                        } else {
                            this.towns[1][2] = 1;
                            this.addResource(1, -2);
                            this.canvas.show(this.canvas.text(12, 6), null);
                        }
                    }
                    return;
                }

                if (Math.abs(this.random.nextInt() % 100) > 80) {
                    ++this.items[item][4];
                    this.message = this.canvas.text(12, 4);
                    String[] args = new String[] {
                        this.canvas.text(19, this.currentSite), this.canvas.text(21, item)
                    };
                    this.message = this.canvas.format(this.message, args);
                    this.canvas.show(this.message, null);
                } else {
                    this.message = this.canvas.text(12, 5);
                    String[] args = new String[] {
                        this.canvas.text(19, this.currentSite)
                    };
                    this.message = this.canvas.format(this.message, args);
                    this.canvas.show(this.message, null);
                }
                return;
            }
            case 6:
                System.out.println("friend:" + this.loyalty);
                if (this.heroes[this.currentSite][7] == 1) {
                    if (this.loyalty >= 80) {
                        this.openTownMenu(1);
                    } else {
                        if (this.turnsLeft == -1) {
                            this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                        }
                        this.openTownMenu(0);
                    }
                    return;
                }
                this.openTownMenu(1);
                return;
            case 7:
                if (this.towns[3][0] == -1) {
                    if (this.loyalty < 80) {
                        if (this.turnsLeft == -1) {
                            this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                        }
                        this.openTownMenu(0);
                    } else {
                        this.openTownMenu(1);
                    }
                    return;
                }
                this.openTownMenu(1);
                break;
            case 8: {
                // Type 8 places 47 to 52 each hold one reward item waiting at holder 50 + index;
                // place 47 hands it over freely, the others only when stats[1] is above 80, and
                // otherwise open menu 2 with a hint.
                int index = this.placeId - 47;
                int[] rewards = new int[] {23, 17, 19, 47, 11, 15};
                if (this.items[rewards[index]][1] == 50 + index) {
                    if (this.placeId == 47) {
                        this.items[rewards[index]][1] = this.items[rewards[index]][2];
                        this.canvas.show(this.canvas.text(22, index), null);
                    } else if (this.stats[1] > 80) {
                        this.items[rewards[index]][1] = this.items[rewards[index]][2];
                        this.canvas.show(this.canvas.text(22, index), null);
                        this.message = this.canvas.text(15, 5);
                        String[] args = new String[] {
                            this.canvas.text(21, rewards[index])
                        };
                        this.message = this.canvas.format(this.message, args);
                        this.canvas.show(this.message, null);
                    } else {
                        this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                        this.openTownMenu(2);
                    }
                    return;
                }
                this.canvas.show(this.canvas.text(18, this.currentSite - 2), null);
                this.openTownMenu(2);
                return;
            }
            default:
                break;
            }
            return;
        }

        // 随机事件
        int event = Math.abs(this.random.nextInt() % this.randomEvents.length);
        int amount = 0;
        int town = this.pickRandomTown();
        byte stat;
        switch (stat = this.randomEvents[event][0]) {
        case 0:
            if (this.randomEvents[event][1] < 0) {
                // Kind 0 moves a town's column 2 by 5 to 14 percent: a loss is a share of the
                // current value, a gain a share of the room below the cap in column 9. From 80, a
                // 10 percent loss is 8.
                amount = this.randomEvents[event][1] * this.towns[town][2] * (5 + Math.abs(this.random.nextInt() % 10)) / 100;
            } else {
                amount = this.randomEvents[event][1] * (this.towns[town][9] - this.towns[town][2]) * (5 + Math.abs(this.random.nextInt() % 10)) / 100;
            }
            this.towns[town][2] += amount;
            break;
        case 1:
        case 2:
        case 4: {
            Math.abs(this.random.nextInt() % 10);
            // Kinds 1 and 2 take a share of the town's current value in either direction; kind 4
            // moves stats[1] by 5 to 9 percent of its value or of its room below 100.
            if (stat < 4) {
                amount = this.randomEvents[event][1] * this.towns[town][2] * (5 + Math.abs(this.random.nextInt() % 10)) / 100;
                this.towns[town][2] += amount;
                break;
            }
            if (this.randomEvents[event][1] < 0) {
                amount = this.randomEvents[event][1] * this.stats[1] * (5 + Math.abs(this.random.nextInt() % 5)) / 100;
            } else {
                amount = this.randomEvents[event][1] * (100 - this.stats[1]) * (5 + Math.abs(this.random.nextInt() % 5)) / 100;
            }
            this.addResource(1, amount);
            break;
        }
        case 3:
            // Kind 3 changes stats[0]: a loss is 5 to 9 percent of its value, a gain the same
            // share of stats[1] minus stats[0].
            if (this.randomEvents[event][1] < 0) {
                amount = this.randomEvents[event][1] * this.stats[0] * (5 + Math.abs(this.random.nextInt() % 5)) / 100;
            } else {
                amount = this.randomEvents[event][1] * (this.stats[1] - this.stats[0]) * (5 + Math.abs(this.random.nextInt() % 5)) / 100;
            }
            this.addResource(0, amount);
            break;
        default:
            break;
        }

        if (amount != 0) {
            // The message puts the town name first for the town kinds 0 to 2 and shows the size
            // without sign.
            if (stat < 3) {
                this.canvas.show(this.canvas.text(19, town) + this.canvas.text(26, event) + Integer.toString(Math.abs(amount)), null);
            } else {
                this.canvas.show(this.canvas.text(26, event) + Integer.toString(Math.abs(amount)), null);
            }
        }
        System.out.println("value" + amount);
    }

    /**
     * Resolves the acting member's hit on enemy slot target. Without a chosen item it is a weapon
     * hit shaped by the town's column-6 item; with one it is a skill hit using the item's column 8
     * as a bonus.
     */
    final void applyPartyAttack(int target) {
        short town = this.party[this.partyIndex][0];
        short enemySite = this.enemies[target][0];
        int advantage = this.getTypeBonus(this.towns[town][1], this.heroes[enemySite][1]);
        int attack = this.towns[town][3];
        int armor = this.getArmorBonus(enemySite);
        // Enemy defense uses the hero's columns 5 and 6 scaled down by 100, times the armor
        // percent: 8000 and 8000 give 26 + 13 = 39.
        int defense = (this.heroes[enemySite][5] / 100 / 3 + this.heroes[enemySite][6] / 100 / 6) * armor / 100;
        byte effect = -1;
        short skill;
        if ((skill = this.party[this.partyIndex][8]) == -1) {
            short weapon;
            if ((weapon = this.towns[town][6]) != -1) {
                effect = this.items[weapon][7];
                if (this.items[weapon][4] > 0) {
                    attack = attack * (100 + this.items[weapon][5]) / 100;
                }
            }

            int damage;
            // Damage is (attack times the type bonus over 100, minus defense) / 3, times the
            // specialty percent, and a negative result becomes 1. Attack 56 with bonus 130 against
            // 39 gives (72 - 39) / 3 = 11.
            if ((damage = (attack * advantage / 100 - defense) / 3 * this.getSpecialtyBonus(enemySite) / 100) < 0) {
                damage = 1;
            }

            // The weapon's effect decides the outcome: -1 or 0 hits one enemy, 1 instead adds 1 to
            // 3 turns of column-11 status without damage, 2 hits every enemy.
            switch (effect) {
            case -1:
            case 0:
                this.enemies[target][9] -= damage;
                this.showFloatText(this.enemies[this.party[this.partyIndex][6]][3], this.enemies[this.party[this.partyIndex][6]][4], damage);
                if (this.enemies[target][9] < 0) {
                    this.enemies[target][9] = 0;
                }
                break;
            case 1:
                if (this.enemies[target][9] < 0) {
                    this.enemies[target][9] = 0;
                }

                this.enemies[target][11] += 1 + Math.abs(this.random.nextInt() % 3);
                break;
            case 2:
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i][0] != -1) {
                        this.enemies[i][9] -= damage;
                        this.showFloatText(this.enemies[i][3], this.enemies[i][4], damage);
                        if (this.enemies[i][9] < 0) {
                            this.enemies[i][9] = 0;
                        }
                    }
                }
                break;
            default:
                break;
            }
            return;
        }

        int damage;
        // A skill hit ignores defense and weapon: (30 + the town's column 4 - the hero's column 6
        // / 100) times the type bonus times (100 + column 8) / 10000. With 98, 8000, 100 and 20
        // that is 48 * 100 * 120 / 10000 = 57. The death check in handleBattleKey uses 0 or below,
        // so no floor is needed here.
        if ((damage = (30 + this.towns[town][4] - this.heroes[enemySite][6] / 100) * advantage * (100 + this.items[skill][8]) / 10000) < 0) {
            damage = 1;
        }

        this.enemies[target][9] -= damage;
        this.showFloatText(this.enemies[this.party[this.partyIndex][6]][3], this.enemies[this.party[this.partyIndex][6]][4], damage);
    }

    /**
     * Resolves enemy slot attacker's hit on the party slot stored in its column 6.
     */
    final void applyEnemyAttack(int attacker) {
        short site = this.enemies[attacker][0];
        short town = this.party[this.enemies[attacker][6]][0];
        int advantage = this.getTypeBonus(this.heroes[site][1], this.towns[town][1]);
        // Attack is the hero's column 5 / 100 raised by 20 percent and defense the town's column 3
        // / 3 plus column 4 / 6; 8000 against 56 and 98 gives 96 against 34, so an even match
        // deals (96 - 34) / 3 = 20.
        int attack = this.heroes[site][5] / 100 * 120 / 100;
        int defense = this.towns[town][3] / 3 + this.towns[town][4] / 6;
        int resist = 100;
        // The town's column-7 item either raises defense by its column 6 percent (effect 0) or,
        // when its effect equals the hero's type, cuts damage by its column 8 percent.
        short armor = this.towns[town][7];
        if (armor != -1) {
            byte effect;
            if ((effect = this.items[armor][7]) == 0) {
                defense = defense * (100 + this.items[armor][6]) / 100;
            } else if (effect > 0 && this.items[armor][7] == this.heroes[site][1]) {
                resist = 100 - this.items[armor][8];
            }
        }

        int weapon;
        // A status item (kind 2, effect 3 or 4) is set aside when the target already has column-7
        // status, so the enemy hits plainly.
        if ((weapon = this.findItemHeldBy(site)) != -1 && this.items[weapon][0] == 2 && (this.items[weapon][7] == 3 || this.items[weapon][7] == 4) && this.party[this.enemies[attacker][6]][7] > 0) {
            weapon = -1;
        }

        if (weapon == -1) {
            int damage;
            if ((damage = (attack * advantage / 100 - defense) / 3 * resist / 100) < 0) {
                damage = 1;
            }

            this.showFloatText(this.party[this.enemies[attacker][6]][3], this.party[this.enemies[attacker][6]][4], damage);
            this.party[this.enemies[attacker][6]][9] -= damage;
            if (this.party[this.enemies[attacker][6]][9] < 0) {
                this.party[this.enemies[attacker][6]][9] = 0;
            }
            return;
        }

        // A kind-0 item raises attack by its column 5 percent, then hits one member, one member
        // plus 1 to 3 turns of column-11 status, or every member for effects 0, 1 and 2.
        switch (this.items[weapon][0]) {
        case 0: {
            int damage;
            if ((damage = (attack * (100 + this.items[weapon][5]) / 100 * advantage / 100 - defense) / 3 * resist / 100) < 0) {
                damage = 1;
            }

            switch (this.items[weapon][7]) {
            case 0:
                this.showFloatText(this.party[this.enemies[attacker][6]][3], this.party[this.enemies[attacker][6]][4], damage);
                this.party[this.enemies[attacker][6]][9] -= damage;
                if (this.party[this.enemies[attacker][6]][9] < 0) {
                    this.party[this.enemies[attacker][6]][9] = 0;
                }
                break;
            case 1:
                this.party[this.enemies[attacker][6]][11] = (short)(1 + Math.abs(this.random.nextInt() % 3));
                this.showFloatText(this.party[this.enemies[attacker][6]][3], this.party[this.enemies[attacker][6]][4], damage);
                this.party[this.enemies[attacker][6]][9] -= damage;
                if (this.party[this.enemies[attacker][6]][9] < 0) {
                    this.party[this.enemies[attacker][6]][9] = 0;
                }
                break;
            case 2:
                for (int i = 0; i < this.party.length; ++i) {
                    if (this.party[i][0] != -1) {
                        this.showFloatText(this.party[i][3], this.party[i][4], damage);
                        this.party[i][9] -= damage;
                        if (this.party[i][9] < 0) {
                            this.party[i][9] = 0;
                        }
                    }
                }
                break;
            default:
                break;
            }
            return;
        }
        case 2:
            // Kind 2 effects 3 and 4 give column-7 status to the target or to every member without
            // damage. Effects 0 to 2 add damage times (100 + column 8) / 100 when the target
            // town's type matches, so 20 with 30 becomes 46; effect 8 may heal the enemy to full
            // when it is below a quarter of its maximum.
            switch (this.items[weapon][7]) {
            case 3:
                this.party[this.enemies[attacker][6]][7] = (short)(1 + Math.abs(this.random.nextInt() % 3));
                return;
            case 4:
                for (int i = 0; i < this.party.length; ++i) {
                    if (this.party[i][0] != -1) {
                        this.party[i][7] = (short)(1 + Math.abs(this.random.nextInt() % 3));
                    }
                }
                return;
            default: {
                int damage = (attack * advantage / 100 - defense) / 3 * resist / 100;
                switch (this.items[weapon][7]) {
                case 0:
                case 1:
                case 2:
                    if (this.towns[town][1] == this.items[weapon][7]) {
                        damage += damage * (100 + this.items[weapon][8]) / 100;
                    }
                    break;
                case 8:
                    if (Math.abs(this.random.nextInt() % 100) > 50 && this.enemies[attacker][9] < this.enemies[attacker][10] / 4) {
                        this.enemies[attacker][9] = this.enemies[attacker][10];
                    }
                    break;
                default:
                    break;
                }

                if (damage < 0) {
                    damage = 1;
                }

                this.showFloatText(this.party[this.enemies[attacker][6]][3], this.party[this.enemies[attacker][6]][4], damage);
                this.party[this.enemies[attacker][6]][9] -= damage;
                if (this.party[this.enemies[attacker][6]][9] < 0) {
                    this.party[this.enemies[attacker][6]][9] = 0;
                    return;
                }
                return;
            }
            }
        default: {
            int damage;
            if ((damage = (attack * advantage / 100 - defense) / 3 * resist / 100) < 0) {
                damage = 1;
            }

            this.showFloatText(this.party[this.enemies[attacker][6]][3], this.party[this.enemies[attacker][6]][4], damage);
            this.party[this.enemies[attacker][6]][9] -= damage;
            if (this.party[this.enemies[attacker][6]][9] < 0) {
                this.party[this.enemies[attacker][6]][9] = 0;
            }
            break;
        }
        }
    }

    /**
     * Starts the next enemy able to act, or, when none is left, ends the round: resetUnits(false)
     * clears acted marks and ticks statuses down, and selectNextUnit opens the next party turn.
     */
    final void nextEnemyAction() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1 && this.enemies[i][2] == 0 && this.enemies[i][7] == 0 && this.enemies[i][5] == 0) {
                this.enemies[i][5] = 1;
                this.enemies[i][6] = (short)this.pickRandomParty();
                return;
            }
        }

        this.resetUnits(false);
        this.selectNextUnit();
    }

    //调整视图
    final boolean centerView(int x, int y, boolean inTiles, boolean force) {
        // Scrolls so that (x, y), pixels or a cell when inTiles is set, lands in the middle of
        // viewBounds, then clamps so the map leaves no empty edge. With a 176-pixel area and a
        // 400-pixel map, x 380 asks for offset 88 - 380 = -292, which would show up to 468, so the
        // offset becomes 176 - 400 = -224. Returns false when nothing moved and force is clear;
        // otherwise recomputes the visible range and raises redraw flag 1.
        if (inTiles) {
            this.tileToScreenInto(x, y, this.viewport);
            x = this.viewport[0];
            y = this.viewport[1];
        }

        short oldX = this.viewport[6];
        short oldY = this.viewport[7];
        this.viewport[6] = (short)((this.viewBounds[2] + this.viewBounds[0] >> 1) - x);
        if (this.viewport[6] > this.viewBounds[0]) {
            this.viewport[6] = this.viewBounds[0];
        }

        if (this.viewBounds[2] - this.viewport[6] > this.viewport[8]) {
            this.viewport[6] = (short)(this.viewBounds[2] - this.viewport[8]);
        }

        this.viewport[7] = (short)((this.viewBounds[3] + this.viewBounds[1] >> 1) - y);
        if (this.viewport[7] > this.viewBounds[1]) {
            this.viewport[7] = this.viewBounds[1];
        }

        if (this.viewBounds[3] - this.viewport[7] > this.viewport[9]) {
            this.viewport[7] = (short)(this.viewBounds[3] - this.viewport[9]);
        }

        if (!force && oldX == this.viewport[6] && oldY == this.viewport[7]) {
            return false;
        }

        // Plain grids clip the scan to the visible cells, rounding the far edge up; projected
        // layouts scan the whole map and cull each cell in drawMap and drawTerrain.
        if (this.mapLayout[0] < 2) {
            this.viewport[2] = (short)((this.viewBounds[0] - this.viewport[6]) / this.mapLayout[10]);
            this.viewport[4] = (short)((this.viewBounds[2] - this.viewport[6] + this.mapLayout[10] - 1) / this.mapLayout[10]);
            this.viewport[3] = (short)((this.viewBounds[1] - this.viewport[7]) / this.mapLayout[11]);
            this.viewport[5] = (short)((this.viewBounds[3] - this.viewport[7] + this.mapLayout[11] - 1) / this.mapLayout[11]);
            if (this.viewport[2] < 0) {
                this.viewport[2] = 0;
            }

            if (this.viewport[3] < 0) {
                this.viewport[3] = 0;
            }

            if (this.viewport[5] > this.viewport[11]) {
                this.viewport[5] = this.viewport[11];
            }

            if (this.viewport[4] > this.viewport[10]) {
                this.viewport[4] = this.viewport[10];
            }
        } else {
            this.viewport[3] = 0;
            this.viewport[2] = 0;
            this.viewport[4] = this.viewport[10];
            this.viewport[5] = this.viewport[11];
        }

        this.redrawFlags |= 1;
        return true;
    }

    //添加资源
    final void addResource(int index, int delta) {
        // Adds delta to a stat, floors it at 0, caps stats[0] by stats[2] and stats[1] at 100,
        // then refreshes the canvas. With a cap of 100, 90 plus 30 gives 100.
        this.stats[index] += delta;
        if (this.stats[index] < 0) {
            this.stats[index] = 0;
        }

        if (index == 0 && this.stats[0] > this.stats[2]) {
            this.stats[0] = this.stats[2];
        } else if (index == 1 && this.stats[index] > 100) {
            this.stats[index] = 100;
        }

        this.canvas.refresh();
    }

    /**
     * Starts a damage popup in the first free slot; when all six are busy the value is not shown.
     */
    final void showFloatText(int x, int y, int value) {
        for (int i = 0; i < this.floatingTexts.length; ++i) {
            if (this.floatingTexts[i][2] == -1) {
                this.floatingTexts[i][0] = x;
                this.floatingTexts[i][1] = y;
                this.floatingTexts[i][2] = value;
                this.floatingTexts[i][3] = 0;
                return;
            }
        }
    }

    // 备份大地图后进入战斗场景
    final void startBattle() {
        // Enters the battle for currentSite: copies the map, loads the hero's battle scene from
        // column 9, centres on its middle cell, clears all units, fills them from the troop
        // selection, spaces them and opens member choice on screen 8.
        this.tileMapBackup = new int[this.tileMap.length][this.tileMap[0].length];
        for (int i = 0; i < this.tileMap.length; ++i) {
            for (int j = 0; j < this.tileMap[i].length; ++j) {
                this.tileMapBackup[i][j] = this.tileMap[i][j];
            }
        }
        this.canvas.loadScene(this.heroes[this.currentSite][9], this, true);
        this.centerView(this.tileMap[0].length / 2, this.tileMap.length / 2, true, false);
        this.resetUnits(true);
        this.setupBattle();
        this.layoutUnits();
        this.screenId = 8;
        this.menuState = 1;
    }

    /**
     * The single enemy is the site's hero with hit points column 4 / 100, so 5000 gives 50. Chosen
     * rows fill party slots in list order, each using its town index as both town and sprite and
     * the town's columns 2 and 9 as hit points and maximum.
     */
    final void setupBattle() {
        this.commandIndex = 0;
        this.partyIndex = 0;
        this.enemies[0][0] = (short)this.currentSite;
        this.enemies[0][1] = this.heroes[this.currentSite][8];
        this.enemies[0][9] = this.enemies[0][10] = (short)(this.heroes[this.currentSite][4] / 100);
        this.enemies[0][7] = 0;
        this.enemies[0][11] = 0;
        int slot = 0;

        for (int i = 0; i < this.menuCount; ++i) {
            if (this.selected[i] == 1) {
                short town = this.rowIds[i];
                this.party[slot][0] = town;
                this.party[slot][1] = town;
                this.party[slot][9] = this.towns[town][2];
                this.party[slot][10] = this.towns[town][9];
                ++slot;
            }
        }
    }

    /**
     * Returns to scene 0 and the map as copied before the battle, writes each surviving member's
     * hit points back to its town's column 2, recentres on the player and rebuilds actors.
     * startBattle must run first, as it creates the copy restored here.
     */
    final void endBattle() {
        this.screenId = 0;
        this.canvas.loadScene(0, this, true);

        for (int i = 0; i < this.tileMapBackup.length; ++i) {
            for (int j = 0; j < this.tileMapBackup[i].length; ++j) {
                this.tileMap[i][j] = this.tileMapBackup[i][j];
            }
        }

        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                this.towns[this.party[i][0]][2] = this.party[i][9];
            }
        }

        this.centerView(this.player.pos[0], this.player.pos[1], false, false);
        this.rebuildSprites();
    }

    /**
     * Stacks living party members 36 pixels in from the right of viewBounds and enemies at x 36,
     * 36 pixels apart around the upper half. With viewBounds[3] 190 and three members the base is
     * 24 + (95 - 108) / 2 = 18, giving y 54, 90 and 126.
     */
    final void layoutUnits() {
        int[] alive = this.countAliveUnits();
        int partyX = this.viewBounds[2] - 36;
        int partyTop = 24 + (this.viewBounds[3] / 2 - alive[0] * 36) / 2;
        int partySlot = 0;

        for (int i = 0; i < this.party.length; ++i) {
            if (this.party[i][0] != -1) {
                this.party[i][3] = (short)partyX;
                this.party[i][4] = (short)(partyTop + 36 * (partySlot + 1));
                ++partySlot;
            }
        }

        int enemyTop = 24 + (this.viewBounds[3] / 2 - alive[1] * 36) / 2;
        int enemySlot = 0;

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i][0] != -1) {
                this.enemies[i][3] = 36;
                this.enemies[i][4] = (short)(enemyTop + 36 * (enemySlot + 1));
                ++enemySlot;
            }
        }
    }

    /**
     * Writes one layer of a cell: clears the layer's bits, then ORs in value masked to the layer,
     * so value 9 with mask 7 stores 1 and cannot spill into other layers. Returns false for cells
     * off the map, layers outside 0 to 4 and layers with mask 0.
     */
    final boolean setMapCell(int x, int y, int layer, int value) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = this.layerMasks[layer]) == 0) {
                return false;
            }
            byte shift = this.mapLayout[layer + 1];
            if (x >= 0 && y >= 0 && y < this.tileMap.length && x < this.tileMap[y].length) {
                int masked = value & mask;
                this.tileMap[y][x] &= ~(mask << shift);
                this.tileMap[y][x] |= masked << shift;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resets the list and fills rowIds for listType: 0 the town menu rows, 1 the eight fixed
     * status rows, 2 the selected town's non-skill items plus consumables with uses, 3 active
     * towns or gained skill items of active towns by subTab, 4 the acting town's column-8 item and
     * consumables with uses, 5 items with uses held by active towns, 6 all items held by active
     * towns, 7 active towns.
     */
    final void openList(int unused, int listType) {
        this.scrollOffset = 0;
        this.menuCount = 0;
        this.rowCursor = 0;
        this.visibleRows = (short)(GameCanvas.height / this.canvas.lineHeight - 4);

        for (int i = 0; i < this.rowIds.length; ++i) {
            this.rowIds[i] = -1;
        }

        switch (listType) {
        case 0:
            // The menu panel is six lines showing four rows; a shorter menu shrinks it to its rows
            // plus two lines, or four lines if that is still too tall, plus 4 pixels. With
            // 16-pixel lines and three rows that gives 84.
            this.panelHeight = this.canvas.lineHeight * 6;
            this.menuCount = (short)this.menuItems.length;
            this.visibleRows = (short)(this.panelHeight / this.canvas.lineHeight - 2);
            if (this.visibleRows > this.menuCount) {
                this.panelHeight = this.canvas.lineHeight * (this.menuCount + 2);
                if (this.panelHeight > GameCanvas.height) {
                    this.panelHeight = this.canvas.lineHeight * 4;
                }

                this.panelHeight += 4;
            }
            break;
        case 1:
            // The status list opens with the cursor on the last visible row.
            this.rowCursor = (short)(this.visibleRows - 1);
            this.menuCount = 8;
            break;
        case 2:
            for (short i = 0; i < this.items.length; ++i) {
                // The first test keeps skills (kind 3) off the selected town's list; the second
                // adds consumables no matter who holds them.
                if (this.items[i][1] == this.selectedTown && this.items[i][0] != 3 || this.items[i][0] == 6 && this.items[i][4] > 0) {
                    this.rowIds[this.menuCount] = i;
                    ++this.menuCount;
                }
            }
            break;
        case 3:
            switch (this.subTab) {
            case 0:
                for (short i = 0; i < this.towns.length; ++i) {
                    if (this.towns[i][0] != -1) {
                        this.rowIds[this.menuCount] = i;
                        ++this.menuCount;
                    }
                }
                break;
            case 1:
                for (short i = 0; i < this.items.length; ++i) {
                    if (this.items[i][0] == 3 && this.towns[this.items[i][2]][0] != -1 && this.items[i][1] == this.items[i][2]) {
                        this.rowIds[this.menuCount] = i;
                        ++this.menuCount;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case 4: {
            short town = this.party[this.partyIndex][0];
            // Column 8 is the town's equipped kind-2 item, listed first so it can be used in
            // battle.
            if (this.towns[town][8] != -1) {
                this.rowIds[this.menuCount] = this.towns[town][8];
                ++this.menuCount;
            }

            for (short i = 0; i < this.items.length; ++i) {
                if (this.items[i][0] == 6 && this.items[i][4] > 0) {
                    this.rowIds[this.menuCount] = i;
                    ++this.menuCount;
                }
            }
            break;
        }
        case 5:
            for (short i = 0; i < this.items.length; ++i) {
                byte owner;
                if ((owner = this.items[i][1]) < 4 && this.towns[owner][0] != -1 && (this.items[i][0] == 0 || this.items[i][0] == 2)) {
                    this.rowIds[this.menuCount] = i;
                    ++this.menuCount;
                }
            }
            break;
        case 6:
            for (short i = 0; i < this.items.length; ++i) {
                byte owner;
                if ((owner = this.items[i][1]) < 4 && this.towns[owner][0] != -1) {
                    this.rowIds[this.menuCount] = i;
                    ++this.menuCount;
                }
            }
            break;
        case 7:
            for (short i = 0; i < this.towns.length; ++i) {
                if (this.towns[i][0] != -1) {
                    // The first three active towns start chosen, filling the three party slots.
                    this.selected[this.menuCount] = 0;
                    if (this.menuCount < 3) {
                        this.selected[this.menuCount] = 1;
                    }

                    this.rowIds[this.menuCount] = i;
                    ++this.menuCount;
                }
            }
            break;
        default:
            break;
        }

        // visibleRows never exceeds menuCount, so the draw loops read only filled rowIds.
        if (this.menuCount < this.visibleRows) {
            this.visibleRows = this.menuCount;
        }
    }

    /**
     * Opens town menu type 0 to 2 with labels from texts[9 + type]; a running countdown upgrades
     * type 0 to 1.
     */
    final void openTownMenu(int type) {
        if (type == 0 && this.turnsLeft > 0) {
            type = 1;
        }

        this.menuMode = type;
        this.menuItems = this.canvas.split(this.canvas.texts[9 + type]);
        this.openList(0, 0);
        this.screenId = 1;
    }

    /**
     * Stored by loadGame and by scene jumps in runEvents; skill item 35 returns to it.
     */
    final void setLastPos(int x, int y, int dir) {
        this.lastPos[0] = (byte)x;
        this.lastPos[1] = (byte)y;
        this.lastPos[2] = (byte)dir;
    }

    //一日更新
    final void updateDaily() {
        //倒计时
        if (this.turnsLeft > 0) {
            // The call that finds the countdown at 0 shows text 12/18 and sets -1, so the message
            // comes one call after it reaches 0.
            --this.turnsLeft;
        } else if (this.turnsLeft == 0) {
            this.canvas.show(this.canvas.text(12, 18), null);
            this.turnsLeft = -1;
        }

        // While town 0 holds item 23, stats[0] gains 3 per day.
        if (this.items[23][1] == 0) {
            this.addResource(0, 3);
        }

        // Town i grows by bonuses[i][1] percent of its column 2 when its column 7 holds item
        // bonuses[i][0]: town 0 with item 15 at 80 gains 12.
        int[][] bonuses = new int[][] {
            {15, 15}, {6, 5}, {28, 10}
        };

        for (int i = 0; i < 3; ++i) {
            if (this.towns[i][7] == bonuses[i][0]) {
                this.towns[i][2] += this.towns[i][2] * bonuses[i][1] / 100;
                if (this.towns[i][2] > this.towns[i][9]) {
                    this.towns[i][2] = this.towns[i][9];
                }
            }
        }

        // Each active town also recovers 1 to 5, up to its cap.
        for (int i = 0; i < this.towns.length; ++i) {
            if (this.towns[i][0] != -1) {
                this.towns[i][2] += 1 + Math.abs(this.random.nextInt() % 5);
                if (this.towns[i][2] > this.towns[i][9]) {
                    this.towns[i][2] = this.towns[i][9];
                }
            }
        }

        // Hero tiers grow columns 4 to 6 by 1/300, 1/450 or 1/600 per day: 10000 at tier 1 becomes
        // 10033.
        int[] growth = new int[] {300, 450, 600};

        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i][2] > 0 && this.heroes[i][2] < 4) {
                this.heroes[i][4] = (short)(this.heroes[i][4] + this.heroes[i][4] / growth[this.heroes[i][2] - 1]);
                this.heroes[i][5] = (short)(this.heroes[i][5] + this.heroes[i][5] / growth[this.heroes[i][2] - 1]);
                this.heroes[i][6] = (short)(this.heroes[i][6] + this.heroes[i][6] / growth[this.heroes[i][2] - 1]);
            }

            if (this.heroes[i][3] > 0 && this.heroes[i][7] == 1) {
                --this.heroes[i][3];
            }
        }

        // A temple with favor above 50 pays its level + 1 into stats[0]; favor then falls by 1,
        // and when it drops below 50 on a town-owned temple the town loses it: owner becomes 4 and
        // the tile turns 15 or 16 by level.
        for (int i = 0; i < this.temples.length; ++i) {
            if (this.temples[i][0] != -1) {
                if (this.temples[i][2] > 50) {
                    this.addResource(0, this.temples[i][1] + 1);
                }

                if (this.temples[i][2] > 0) {
                    --this.temples[i][2];
                    System.out.println("templefriend:" + this.temples[i][2]);
                    if (this.temples[i][2] < 50 && this.temples[i][0] < 4) {
                        String name = this.canvas.text(8, this.temples[i][0]) + this.canvas.text(13, this.temples[i][1] + 8);
                        this.canvas.show(this.canvas.text(14, 4) + name + this.canvas.text(14, 5), null);
                        this.temples[i][0] = 4;
                        this.setMapCell(this.temples[i][3], this.temples[i][4], 1, this.temples[i][1] == 0 ? 15 : 16);
                    }
                }
            }
        }
    }

    // op: 0新建, 1升级, 2拆除, 3恢复好感
    final void updateTemple(int owner, int x, int y, int op) {
        // Op 0 fills the first free row with a level-0 temple of favor 100 built by owner, doing
        // nothing when all 48 are used. Ops 1 to 3 act on the used row at (x, y): 1 sets level 1
        // and adds 50 favor up to 100, 2 frees the row, 3 sets favor to 100 and gives a temple
        // held by owner 4 back to its builder, redrawing tile 7 + level * 4 + builder, so level 1
        // built by town 2 gives 13.
        switch (op) {
        case 0:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] == -1) {
                    this.temples[i][0] = (short)owner;
                    this.temples[i][1] = 0;
                    this.temples[i][2] = 100;
                    this.temples[i][3] = (short)x;
                    this.temples[i][4] = (short)y;
                    this.temples[i][5] = (short)owner;
                    return;
                }
            }
            return;
        case 1:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] != -1 && this.temples[i][3] == x && this.temples[i][4] == y) {
                    this.temples[i][1] = 1;
                    this.temples[i][2] += 50;
                    if (this.temples[i][2] > 100) {
                        this.temples[i][2] = 100;
                        return;
                    }
                    return;
                }
            }
            return;
        case 2:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] != -1 && this.temples[i][3] == x && this.temples[i][4] == y) {
                    this.temples[i][0] = -1;
                    return;
                }
            }
            return;
        case 3:
            for (int i = 0; i < this.temples.length; ++i) {
                if (this.temples[i][0] != -1 && this.temples[i][3] == x && this.temples[i][4] == y) {
                    this.temples[i][2] = 100;
                    if (this.temples[i][2] >= 50 && this.temples[i][0] > 3) {
                        this.temples[i][0] = this.temples[i][5];
                        this.setMapCell(x, y, 1, 7 + this.temples[i][1] * 4 + this.temples[i][5]);
                    }

                    if (this.temples[i][2] > 100) {
                        this.temples[i][2] = 100;
                        return;
                    }
                    break;
                }
            }
            break;
        default:
            break;
        }
    }

    //停止音乐
    final void stopMusic() {
        // Stops whichever player is running; exceptions, including those from players that never
        // loaded, are swallowed.
        try {
            if (this.bgmPlayer.getState() == Player.STARTED) {
                this.bgmPlayer.stop();
            }

            if (this.battlePlayer.getState() == Player.STARTED) {
                this.battlePlayer.stop();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 事件字：高4位为触发类型，24-26位为条件，20-23位为动作
    final boolean runEvents(int[] events, int trigger, int param, int altParam, String[] texts, Walker walker) {
        // Runs every word of events whose trigger bits equal trigger and whose condition matches:
        // condition 0 always matches, otherwise bit 27 decides whether it must equal param or
        // altParam. A param of 7 runs nothing. Returns true for a trigger-4 match and for a scene
        // jump. A word for trigger 1, no condition, action 0 and text 5 is (1 << 28) | (5 << 10) =
        // 268440576.
        if (events != null && param != 7) {
            boolean handled = false;
            for (int i = 0; i < events.length; ++i) {
                int condition;
                if ((events[i] >> 28 & 0xf) == trigger && ((condition = events[i] >> 24 & 7) == 0
                        || ((events[i] >> 27 & 1) == 0 ? condition == param : condition == altParam))) {
                    if (trigger == 4) {
                        this.player.setMode(this.player.state[9], 0);
                        this.canvas.repaint();
                        handled = true;
                    }

                    switch (events[i] >> 20 & 0xf) {
                    case 0: {
                        // Action 0 shows text bits 10 to 17 line by line; a leading '@' adds the
                        // calling walker's face, '^' the player's.
                        int textIndex = events[i] >> 10 & 0xff;
                        String[] lines = this.canvas.split(texts[textIndex]);
                        for (int j = 0; j < lines.length; ++j) {
                            int[] face = null;
                            char first;
                            if ((first = lines[j].charAt(0)) == '@' && walker != null) {
                                face = walker.lastFrame();
                                lines[j] = lines[j].substring(1);
                            } else if (first == '^') {
                                face = this.player.lastFrame();
                                lines[j] = lines[j].substring(1);
                            }

                            this.canvas.show(lines[j], face);
                        }
                        break;
                    }
                    case 1: {
                        // Action 1 jumps to scene bits 12 to 19 at cell (5, 34) facing bits 0 and
                        // 1, running the trigger-3 events first; the rest of the table is skipped.
                        int scene = events[i] >> 12 & 0xff;
                        int dir = events[i] & 3;
                        this.setLastPos(5, 34, dir);
                        this.runTriggerEvents(3, true);
                        this.notifySprites(3, 0);
                        this.saving = true;
                        this.enterScene(scene, 5, 34, dir);
                        this.centerView(5, 34, true, true);
                        this.actors.removeAllElements();
                        this.addSprite(this.player);
                        this.redrawFlags = 127;
                        return true;
                    }
                    case 2: {
                        // Action 2 stores the low 20 bits in the walker's pos[2], or starts timer
                        // slot 5 for the scene table and slot 4 otherwise, which tick counts down
                        // to trigger 8.
                        int value = events[i] & 0xfffff;
                        if (walker != null) {
                            walker.pos[2] = (short)value;
                            break;
                        }
                        if (events == this.eventTables[0]) {
                            this.packedStat(5, value, true);
                            break;
                        }
                        this.packedStat(4, value, true);
                        break;
                    }
                    case 11: {
                        // Action 11 asks text bits 14 to 19 as a yes/no question when the low byte
                        // is 0; yes reruns this table for trigger 9, and no or a nonzero low byte
                        // for trigger 10.
                        int textIndex = events[i] >> 14 & 0x3f;
                        if ((events[i] & 0xff) <= 0 && this.canvas.ask(texts[textIndex])) {
                            this.runEvents(events, 9, param, altParam, texts, walker);
                            break;
                        }
                        this.runEvents(events, 10, param, altParam, texts, walker);
                        break;
                    }
                    case 12: {
                        // Action 12 splits the text into a question and options and reruns the
                        // table for trigger 11 with the chosen index as both parameters.
                        int textIndex = events[i] >> 14 & 0x3f;
                        String[] parts;
                        if ((events[i] & 0xff) <= 0 && (parts = this.canvas.split(texts[textIndex])).length > 1) {
                            String question = parts[0];
                            String[] options = new String[parts.length - 1];
                            for (int j = 0; j < options.length; ++j) {
                                options[j] = parts[j + 1];
                            }

                            int choice;
                            if ((choice = this.canvas.findChoice(question, options)) >= 0) {
                                this.runEvents(events, 11, choice, choice, texts, walker);
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Bits 10 to 15 hold the cell x and bits 4 to 9 the y.
                        byte targetX = (byte)(events[i] >> 10 & 0x3f);
                        byte targetY = (byte)(events[i] >> 4 & 0x3f);
                        this.player.state[0] = targetX;
                        this.player.state[1] = targetY;
                        this.tileToScreenInto(targetX, targetY, this.player.pos);
                        break;
                    }
                    case 14:
                        // Action 14 writes a map cell: x from bits 15 to 19, y from bits 10 to 14,
                        // layer from bits 7 to 9, value from bits 0 to 6.
                        this.setMapCell(events[i] >> 15 & 0x1f, events[i] >> 10 & 0x1f, events[i] >> 7 & 7, events[i] & 0x7f);
                        break;
                    default:
                        break;
                    }
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * Runs one trigger on one table: the scene table uses scene flag 0 as param, packedStat slot 1
     * as altParam and menuLabels[0] as texts; the global canvas table uses slot 1 for both.
     */
    private void runTriggerEvents(int trigger, boolean sceneEvents) {
        int state = this.packedStat(1, 0, false);
        if (sceneEvents) {
            if (this.eventTables != null) {
                this.runEvents(this.eventTables[0], trigger, this.mapFlag(-1, 0, 0, false), state, this.menuLabels[0], null);
            }
            return;
        }
        this.runEvents(this.canvas.events, trigger, state, state, this.canvas.texts, null);
    }

    /**
     * Turns a level-0 temple tile 7 to 10 into the matching level-1 tile 11 to 14 and raises its
     * temple row through updateTemple op 1.
     */
    final void upgradeTemple(int x, int y, int tile) {
        this.setMapCell(x, y, 1, tile + 4);
        this.updateTemple(tile - 7, x, y, 1);
        this.canvas.show(this.canvas.text(12, 9), null);
        this.screenId = 0;
    }

    /**
     * Field 0 writes the name from text table table + 19 into textBuf[0], not into out, and
     * returns 0; table 0 names heroes and table 2 items. Other fields come from the raw table in
     * loadBuckets[table], which exists only during initGameData.
     */
    final int getLabel(int table, int index, int field, int fallback, String[] out, boolean flag) {
        if (field == 0) {
            this.textBuf[0] = this.canvas.text(table + 19, index);
            return 0;
        }
        return this.canvas.getLabelOf(this.loadBuckets[table], index, field, fallback, out, flag);
    }
}
