/*
 * Runs the game's full-screen canvas. On its first showing it loads the text, event, sprite and
 * scene resources, creates the WestGame and starts its own frame thread at roughly one frame per
 * 50 ms. keyPressed and the frame loop share one lock: a key goes either to the pending frame key
 * or, while a message box waits, to the box key that wakes waitBox. Each frame the open menu takes
 * the key or the current game ticks, then render draws everything into an off-screen buffer that
 * paint only copies. Scene parsing, flat-colour cell drawing and array stream helpers serve the
 * WestGame.
 */
package West;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of the game: creates the WestGame, runs the frame loop, reads keys, draws, loads the
 * resources and owns the start menu, the in-game menu and the message boxes. Art is plain
 * flat-colour cells (frames, icons, cursors) read from /sprites.txt.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen size taken on the first showNotify; static so the static drawText and the clip resets
     * can use it without an instance.
     */
    static short width;
    static short height;
    Font font;
    int lineHeight;
    //文本表，每表一个字符串，条目以 '|' 分隔
    String[] texts;
    //全局事件表
    int[] events;
    /**
     * Per sprite set, the frame-id sequences from its 'seq' lines in file order; spriteFlags holds
     * the number given on the set's 'set' line.
     */
    int[][][] spriteFrames;
    int[] spriteFlags;
    // One row per sheet row: {width, height, colour}.
    int[][] icons;
    /**
     * One row per 'cursor' line, laid out like icons: {width, height, colour}.
     */
    int[][] cursors;
    // Frame id -> {width, height, colour}.
    private int[][] frameCells;
    /**
     * {left, top, right, bottom} of the whole screen, used as the clip for the box face; drawCell
     * turns this form into x, y, width, height.
     */
    private short[] screenClip;
    /**
     * Count of consecutive /sceneN.txt resources from scene0 up; the first missing N ends the
     * count.
     */
    private int sceneCount;
    // The game is created once the canvas is first shown, so after the launch check.
    WestGame game;
    // The game that runs and draws; null while the start menu shows.
    private WestGame current;
    /**
     * Volatile because release clears it from another thread while the frame loop and a waiting
     * box poll it.
     */
    private volatile boolean running;
    /**
     * Advances once per frame and picks the frame of the animated box face.
     */
    private int frameCount;
    // Key pressed since the last frame; 0 is none.
    private int key;
    // 0 start menu, 1 in-game menu, -1 none.
    private int menu = -1;
    /**
     * Index into menuEntries, not a label number.
     */
    private int menuRow;
    /**
     * Label numbers of the shown rows, e.g. {0, 2} for the start menu without a saved record; the
     * row number is looked up here before acting.
     */
    private int[] menuEntries;
    // Message box: 0 none, 1 message, 2 question, 3 choice.
    private final Object lock = new Object();
    private int boxMode;
    /**
     * 0 means no key yet, which is what waitBox keeps waiting on.
     */
    private int boxKey;
    private String[] boxLines;
    /**
     * Frame-id sequence drawn animated on the box's left; when set, the text moves right and wraps
     * narrower.
     */
    private int[] boxFace;
    private String[] boxOptions;
    /**
     * Highlighted option in choice mode (3).
     */
    private int boxRow;
    // The screen as the frame loop last drew it; paint only copies it, so the game is drawn on
    // the loop's thread and never in the middle of a tick.
    private Image buffer;

    public GameCanvas() {
        // Requested before the size is read in showNotify, so width and height cover the whole
        // screen.
        this.setFullScreenMode(true);
    }

    protected void showNotify() {
        // Only the first showing sets up; later ones (e.g. after an incoming call) keep the
        // running game.
        if (this.game != null) {
            return;
        }
        width = (short) this.getWidth();
        height = (short) this.getHeight();
        this.screenClip = new short[] {0, 0, width, height};
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.lineHeight = this.font.getHeight() + 2;
        // Each line of /text.txt is one table; a trailing '\r' is cut so files with CRLF endings
        // give the same entries.
        this.texts = this.split(this.readText("/text.txt"), '\n');
        for (int i = 0; i < this.texts.length; ++i) {
            if (this.texts[i].endsWith("\r")) {
                this.texts[i] = this.texts[i].substring(0, this.texts[i].length() - 1);
            }
        }
        this.events = this.numbers(this.readText("/events.txt"), 0);
        this.loadSprites();
        // Probes names in order; e.g. scene0 to scene4 present and scene5 missing gives sceneCount
        // 5.
        while (this.getClass().getResourceAsStream("/scene" + this.sceneCount + ".txt") != null) {
            ++this.sceneCount;
        }
        // Order matters: the game needs texts and sprites, openMenu reads game.recordId, render
        // needs the buffer, and running must be true before the thread starts or the loop exits at
        // once.
        this.game = new WestGame(this, this.sceneCount);
        this.openMenu(0);
        this.buffer = Image.createImage(width, height);
        this.render();
        this.running = true;
        new Thread(this).start();
    }

    /**
     * The frame loop: the open menu takes the key, or the game ticks with it (on the map, fire
     * rolls the die as 5 does). A game whose tick reports it is over (failed scene load, defeat,
     * ending) gives way to the start menu.
     */
    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            int pressed;
            // Taking and clearing the key under the lock keeps a press that arrives during the
            // tick for the next frame.
            synchronized (this.lock) {
                pressed = this.key;
                this.key = 0;
            }
            ++this.frameCount;
            if (this.menu >= 0) {
                this.menuKey(pressed);
            } else if (pressed == -6 && this.current.isMapScreen()) {
                this.openMenu(1);
            } else if (this.current.tick(pressed == -5 && this.current.isMapScreen() ? KEY_NUM5 : pressed)) {
                this.current.stopMusic();
                this.current = null;
                this.openMenu(0);
            }
            this.render();
            this.repaint();
            // Keeps a 50 ms frame but always sleeps at least 10 ms; e.g. a 20 ms frame sleeps 30,
            // a 45 ms frame sleeps 10.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int code) {
        // With a box open the key wakes waitBox; otherwise it becomes the frame's key, and a
        // second press before the next frame replaces the first.
        synchronized (this.lock) {
            if (this.boxMode != 0) {
                this.boxKey = code;
                this.lock.notifyAll();
            } else {
                this.key = code;
            }
        }
    }

    protected void paint(Graphics g) {
        // buffer is null until the first showNotify creates it.
        if (this.buffer != null) {
            g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the game (or the start menu), the open menu and the open box into the buffer. Called
     * on the frame loop's thread only, between ticks or while a box waits.
     */
    private void render() {
        Graphics g = this.buffer.getGraphics();
        g.setClip(0, 0, width, height);
        g.setFont(this.font);
        if (this.current != null) {
            this.current.paint(g);
            // The game's paint may leave a narrower clip; the menu and box need the whole screen.
            g.setClip(0, 0, width, height);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // Entry -1 returns the whole table 24 as the title.
            String title = this.text(24, -1);
            drawText(title, (width - this.font.stringWidth(title)) / 2, height / 4, g, 16763904, 3348992);
        }
        if (this.menu >= 0) {
            this.drawMenu(g);
        }
        if (this.boxMode != 0) {
            this.drawBox(g);
        }
    }

    /**
     * Draws the current state now.
     */
    final void refresh() {
        // serviceRepaints blocks until the canvas is painted, so a caller in the middle of a tick
        // sees its change on screen before it goes on.
        this.render();
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * -1 when the game's load is over: a key pressed while it was busy is dropped. 1: the whole
     * screen is drawn again.
     */
    final void setBusy(int state) {
        // Any negative state clears the pending key under the lock; any other state only repaints.
        if (state < 0) {
            synchronized (this.lock) {
                this.key = 0;
            }
        } else {
            this.repaint();
        }
    }

    /**
     * Closing the menu here lets the next frame send keys to this game's tick.
     */
    final void attach(WestGame westGame) {
        this.current = westGame;
        this.menu = -1;
    }

    /**
     * Stops the frame loop and the music and keeps the settings.
     */
    final void release() {
        // notifyAll wakes a waiting waitBox so it sees running false and returns -1.
        this.running = false;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        if (this.game != null) {
            this.game.stopMusic();
            this.game.saveSettings();
        }
    }

    // 开始菜单(0)：新游戏、继续、退出；游戏菜单(1)：继续、存档、读档、城镇状况、返回主菜单
    private void openMenu(int which) {
        this.menu = which;
        this.menuRow = 0;
        // A record id of 0 or more adds the continue/load entries: the start menu shows {0, 1, 2}
        // instead of {0, 2}, the game menu {0, 1, 2, 3, 4} instead of {0, 1, 3, 4}.
        boolean saved = this.game.recordId >= 0;
        this.menuEntries = which == 0 ? (saved ? new int[] {0, 1, 2} : new int[] {0, 2})
                : (saved ? new int[] {0, 1, 2, 3, 4} : new int[] {0, 1, 3, 4});
    }

    private void menuKey(int pressed) {
        switch (pressed) {
        case -1:
        case KEY_NUM2:
            // Moves up with wrap-around: row 0 of 3 entries gives (0 + 3 - 1) % 3 = 2.
            this.menuRow = (this.menuRow + this.menuEntries.length - 1) % this.menuEntries.length;
            return;
        case -2:
        case KEY_NUM8:
            this.menuRow = (this.menuRow + 1) % this.menuEntries.length;
            return;
        case -7:
            // Only the in-game menu can be closed this way; the start menu stays.
            if (this.menu == 1) {
                this.menu = -1;
            }
            return;
        case -6:
        case -5:
        case KEY_NUM5:
            break;
        default:
            return;
        }
        // Acts on the label number, so hidden entries do not shift the meaning of the others.
        int entry = this.menuEntries[this.menuRow];
        if (this.menu == 0) {
            switch (entry) {
            case 0:
                this.game.resetGame();
                this.attach(this.game);
                break;
            case 1:
                // A failed load keeps the start menu and shows entry 0 of table 4.
                if (!this.game.loadGame(false)) {
                    this.show(this.text(4, 0), null);
                }
                break;
            default:
                // Any other entry of the start menu (label 2) shuts the program down.
                CatMID.shutdown();
                break;
            }
            return;
        }
        // The menu closes before the action, so boxes the action opens draw over the game and not
        // over the menu.
        this.menu = -1;
        switch (entry) {
        case 1:
            if (this.game.confirmNewGame(true)) {
                this.game.saveSettings();
            }
            break;
        case 2:
            if (!this.game.loadGame(true)) {
                this.show(this.text(4, 0), null);
            }
            break;
        case 3:
            this.game.openTownStatus(0);
            break;
        case 4:
            // Same hand-back to the start menu as when a tick reports the game over.
            this.game.stopMusic();
            this.current = null;
            this.openMenu(0);
            break;
        default:
            break;
        }
    }

    private void drawMenu(Graphics g) {
        // The menu number is also its label table: table 0 for the start menu, table 1 for the
        // in-game menu.
        String[] names = this.split(this.texts[this.menu], '|');
        int w = width / 2 + 16;
        int h = this.menuEntries.length * this.lineHeight + 8;
        int x = (width - w) / 2;
        // The start menu sits from the middle down, below the title; the in-game menu is centred.
        int y = this.menu == 0 ? height / 2 - 8 : (height - h) / 2;
        this.fillPanel(g, x, y, w, h, 8421376);
        g.setColor(13421568);
        g.fillRect(x + 4, y + 4 + this.menuRow * this.lineHeight, w - 8, this.lineHeight - 1);
        for (int i = 0; i < this.menuEntries.length; ++i) {
            // Each row shows the label of its entry number, not of its row.
            drawText(names[this.menuEntries[i]], x + 12, y + 5 + i * this.lineHeight, g, 16777215, 3348992);
        }
    }

    //消息框：show 等待任意键，ask 等待是/否，findChoice 等待选择；都在帧循环中调用，等待时画面照常绘制
    final void show(String s, int[] face) {
        this.waitBox(1, s, face, null);
    }

    final boolean ask(String s) {
        // Only a fire key (-6, -5 or 5) answers yes; -7 answers no.
        return this.waitBox(2, s, null, null) == 1;
    }

    final int findChoice(String question, String[] options) {
        // Returns the chosen row, or -1 when -7 cancels or the loop is stopped.
        return this.waitBox(3, question, null, options);
    }

    private int waitBox(int mode, String s, int[] face, String[] options) {
        // Runs on the caller's thread, normally the frame loop inside a tick; wait releases the
        // lock so keyPressed can deliver the answer.
        synchronized (this.lock) {
            // The face takes 56 pixels of width, plain text 24, matching the indents in drawBox.
            this.boxLines = this.wrap(s, width - (face != null ? 56 : 24));
            this.boxFace = face;
            this.boxOptions = options;
            this.boxRow = 0;
            this.boxKey = 0;
            this.boxMode = mode;
            // Drawn here because the frame loop is blocked in this call until the box closes.
            this.render();
            this.repaint();
            int result = -1;
            // Ends early with -1 when release stops the program.
            while (this.running) {
                try {
                    while (this.boxKey == 0 && this.running) {
                        this.lock.wait();
                    }
                } catch (InterruptedException e) {
                }
                int pressed = this.boxKey;
                this.boxKey = 0;
                boolean fire = pressed == -6 || pressed == -5 || pressed == KEY_NUM5;
                // A message box closes on any key with 0.
                if (mode == 1) {
                    result = 0;
                    break;
                }
                if (mode == 2) {
                    // Other keys are ignored and the question stays open.
                    if (fire || pressed == -7) {
                        result = fire ? 1 : 0;
                        break;
                    }
                } else if (fire) {
                    result = this.boxRow;
                    break;
                } else if (pressed == -7) {
                    break;
                } else if (pressed == -1 || pressed == KEY_NUM2) {
                    // Up wraps: row 0 of 3 options goes to row 2; down from the last row goes to
                    // 0.
                    this.boxRow = (this.boxRow + options.length - 1) % options.length;
                } else if (pressed == -2 || pressed == KEY_NUM8) {
                    this.boxRow = (this.boxRow + 1) % options.length;
                }
                // Redraws so the moved highlight shows while the box still waits.
                this.render();
                this.repaint();
            }
            this.boxMode = 0;
            this.repaint();
            return result;
        }
    }

    private void drawBox(Graphics g) {
        // Choice mode adds one row per option, and modes 2 and 3 add a row for the soft-key
        // labels.
        int rows = this.boxLines.length + (this.boxMode == 3 ? this.boxOptions.length : 0);
        // E.g. 2 text lines in question mode with lineHeight 18: 2 * 18 + 12 + 18 = 66 pixels
        // high, 2 pixels above the bottom edge.
        int h = rows * this.lineHeight + 12 + (this.boxMode > 1 ? this.lineHeight : 0);
        int y = height - h - 2;
        int x = this.boxFace != null ? 44 : 12;
        this.fillPanel(g, 2, y, width - 4, h, 8421376);
        if (this.boxFace != null) {
            // The face is centred 22 pixels from the left, inside the 44-pixel indent the text
            // leaves for it.
            this.drawSprite(g, this.boxFace, 22, y + h / 2, this.frameCount, -1, this.screenClip);
        }
        int lineY = y + 6;
        for (int i = 0; i < this.boxLines.length; ++i) {
            drawText(this.boxLines[i], x, lineY, g, 16777215, 3348992);
            lineY += this.lineHeight;
        }
        if (this.boxMode == 3) {
            for (int i = 0; i < this.boxOptions.length; ++i) {
                if (i == this.boxRow) {
                    g.setColor(13421568);
                    g.fillRect(x, lineY, width - x - 12, this.lineHeight - 1);
                }
                drawText(this.boxOptions[i], x + 8, lineY, g, 16777215, 3348992);
                lineY += this.lineHeight;
            }
        }
        if (this.boxMode > 1) {
            // Question labels come from table 2, choice labels from table 3; entry 0 goes
            // bottom-left and entry 1 bottom-right.
            int labels = this.boxMode == 2 ? 2 : 3;
            this.drawTextAt(10, y + h - 5, g, this.text(labels, 0), false, 16763904);
            this.drawTextAt(width - 10, y + h - 5, g, this.text(labels, 1), true, 16763904);
        }
    }

    /**
     * Breaks the text into lines at '|' and wherever a line would pass maxWidth.
     */
    private String[] wrap(String s, int maxWidth) {
        Vector lines = new Vector();
        // '|' always breaks a line; the pieces are then cut by width.
        String[] parts = this.split(s, '|');
        for (int i = 0; i < parts.length; ++i) {
            String rest = parts[i];
            while (this.font.stringWidth(rest) > maxWidth) {
                int end = rest.length() - 1;
                // Shortens the prefix one character at a time until it fits, but never below one
                // character.
                while (end > 1 && this.font.substringWidth(rest, 0, end) > maxWidth) {
                    --end;
                }
                lines.addElement(rest.substring(0, end));
                rest = rest.substring(end);
            }
            lines.addElement(rest);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    //文本：表 t 的第 i 条，-1 为整表
    final String text(int t, int i) {
        // An entry index past the end of the table gives "", and -1 gives the whole table.
        return this.lookup(this.texts[t], i);
    }

    final String lookup(String table, int i) {
        if (i < 0) {
            return table;
        }
        String[] entries = this.split(table);
        return i < entries.length ? entries[i] : "";
    }

    final String[] split(String s) {
        return this.split(s, '|');
    }

    private String[] split(String s, char separator) {
        // Always returns at least one element: "" gives {""}, "a||b" gives {"a", "", "b"} and a
        // trailing separator a trailing "".
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(separator, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Each '%' takes the next argument, in order.
     */
    final String format(String s, String[] args) {
        StringBuffer out = new StringBuffer();
        int next = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A '%' beyond the arguments stays in the text: "% of %" with {"5"} gives "5 of %".
            if (c == '%' && next < args.length) {
                out.append(args[next++]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static void drawText(String s, int x, int y, Graphics g, int color, int outline) {
        // The outline colour is drawn at four one-pixel offsets, then the text on top, so it reads
        // on any background.
        g.setColor(outline);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A soft-key label on the baseline y, left- or right-aligned at x.
     */
    final void drawTextAt(int x, int y, Graphics g, String s, boolean rightAligned, int color) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.BASELINE | (rightAligned ? Graphics.RIGHT : Graphics.LEFT));
    }

    final void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        // The border is drawn one pixel inside w and h so it stays within the filled area.
        g.setColor(14737600);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * The cell of a sheet row, centred on x, y.
     */
    final void drawIcon(Graphics g, int[][] sheet, int x, int y, int row, int col) {
        int[] cell = sheet[row];
        g.setColor(cell[2]);
        // Centred with integer halves: a 7-wide cell at x 20 covers 17 to 23.
        g.fillRect(x - cell[0] / 2, y - cell[1] / 2, cell[0], cell[1]);
    }

    /**
     * Draws frame number frame of the sequence (wrapping over it) centred on x, y inside clip.
     */
    final void drawSprite(Graphics g, int[] seq, int x, int y, int frame, int transform, short[] clip) {
        // Clearing the sign bit keeps the index non-negative for any counter; e.g. frame 7 of a
        // 3-frame sequence is frame 1.
        this.drawCell(g, seq[(frame & 0x7fffffff) % seq.length], x, y, clip);
    }

    final void drawTile(Graphics g, short tile, int x, int y, short[] clip, int transform) {
        this.drawCell(g, tile, x, y, clip);
    }

    private void drawCell(Graphics g, int frameId, int x, int y, short[] clip) {
        int[] cell = this.frameCells[frameId];
        // The clip goes from {left, top, right, bottom} to x, y, width, height and is reset to the
        // whole screen after the fill.
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        g.setColor(cell[2]);
        g.fillRect(x - cell[0] / 2, y - cell[1] / 2, cell[0], cell[1]);
        g.setClip(0, 0, width, height);
    }

    /**
     * rect becomes {left, top, right, bottom} of the frame placed on x, y.
     */
    final void frameBounds(int x, int y, int frameId, short[] rect, int transform) {
        int[] cell = this.frameCells[frameId];
        // Uses the same centring as drawCell, so the bounds match what is drawn: an 8x6 frame at
        // (20, 10) gives {16, 7, 24, 13}.
        rect[0] = (short) (x - cell[0] / 2);
        rect[1] = (short) (y - cell[1] / 2);
        rect[2] = (short) (rect[0] + cell[0]);
        rect[3] = (short) (rect[1] + cell[1]);
    }

    static boolean intersects(short[] a, short[] b) {
        // Strict comparisons, so rectangles that only share an edge do not meet: {0, 0, 10, 10}
        // and {10, 0, 20, 10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Type 1 is int[], type 2 short[]; a length of 0 or less reads the length from the stream.
     */
    final Object readArray(DataInputStream in, int length, int type) throws IOException {
        if (length <= 0) {
            // writeArray always writes the length first, so its output reads back with length 0.
            length = in.readInt();
        }
        if (type == 1) {
            int[] array = new int[length];
            for (int i = 0; i < length; ++i) {
                array[i] = in.readInt();
            }
            return array;
        }
        short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = in.readShort();
        }
        return array;
    }

    final void writeArray(DataOutputStream out, Object array, int type) throws IOException {
        if (type == 1) {
            int[] values = (int[]) array;
            out.writeInt(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            return;
        }
        short[] values = (short[]) array;
        out.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    /**
     * Tables 0 heroes, 1 places, 2 items: a header pair, then per row its line and its numbers.
     */
    final void fillBucket(int table, Vector bucket) {
        String[] names = {"/heroes.txt", "/places.txt", "/items.txt"};
        // Only the first line added to an empty bucket is the header, stored with null numbers;
        // every later line is parsed whole by numbers, so it may hold only numbers and a '#'
        // comment.
        String[] lines = this.split(this.readText(names[table]), '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            bucket.addElement(line);
            bucket.addElement(bucket.size() == 1 ? null : this.numbers(line, 0));
        }
    }

    /**
     * Field 1.. of row index as a number; fallback when the row has no such field.
     */
    final int getLabelOf(Vector bucket, int index, int field, int fallback, String[] out, boolean flag) {
        // Row index sits at 2 * index + 3 because the header pair takes slots 0 and 1 and each
        // row's line precedes its numbers; field 1 is row[0].
        int[] row = (int[]) bucket.elementAt(2 * index + 3);
        return field - 1 < row.length ? row[field - 1] : fallback;
    }

    /**
     * Reads /scene<N>.txt into the game's map fields; false when it cannot be read.
     */
    final boolean loadScene(int scene, WestGame westGame, boolean reset) {
        // Lines are "name rest": 'map' rows are digit strings; 'text' is "list index words"; the
        // others are number lists.
        Vector entries = this.entries("/scene" + scene + ".txt");
        if (entries.size() == 0) {
            return false;
        }
        try {
            byte[] layout = null;
            int[] masks = null;
            int[] tiles = null;
            byte[][] sets = new byte[2][];
            Vector rows = new Vector();
            Vector cells = new Vector();
            Vector tables = new Vector();
            Vector labels = new Vector();
            for (int i = 0; i < entries.size(); ++i) {
                String name = ((String[]) entries.elementAt(i))[0];
                String rest = ((String[]) entries.elementAt(i))[1];
                if (name.equals("map")) {
                    rows.addElement(rest);
                } else if (name.equals("text")) {
                    // Reading only two numbers keeps the words after them from being parsed as
                    // numbers.
                    int[] at = this.numbers(rest, 2);
                    // The entry is everything after the second space, so it may itself contain
                    // spaces.
                    String entry = rest.substring(rest.indexOf(' ', rest.indexOf(' ') + 1) + 1);
                    this.place(this.listAt(labels, at[0]), at[1], entry, "");
                } else {
                    int[] values = this.numbers(rest, 0);
                    if (name.equals("layout")) {
                        layout = this.bytes(values);
                    } else if (name.equals("masks")) {
                        masks = values;
                    } else if (name.equals("tiles")) {
                        tiles = values;
                    } else if (name.equals("set0") || name.equals("set1")) {
                        // The digit after "set" picks slot 0 or 1.
                        sets[name.charAt(3) - '0'] = this.bytes(values);
                    } else if (name.equals("cell")) {
                        cells.addElement(values);
                    } else if (name.equals("table")) {
                        // Several 'table' lines with the same number extend one table in file
                        // order.
                        Vector words = this.listAt(tables, values[0]);
                        for (int j = 1; j < values.length; ++j) {
                            words.addElement(new Integer(values[j]));
                        }
                    }
                }
            }
            int rowCount = rows.size();
            // The first row sets the width; shorter later rows throw and the load returns false.
            int colCount = ((String) rows.elementAt(0)).length();
            int[][] map = new int[rowCount][colCount];
            for (int row = 0; row < rowCount; ++row) {
                String cellsOfRow = (String) rows.elementAt(row);
                for (int col = 0; col < colCount; ++col) {
                    // Each digit is shifted by layout[1]; e.g. '3' with layout[1] = 4 gives 48.
                    map[row][col] = (cellsOfRow.charAt(col) - '0') << layout[1];
                }
            }
            short[] tileIds = new short[tiles.length];
            for (int i = 0; i < tiles.length; ++i) {
                tileIds[i] = (short) tiles[i];
            }
            int[][] eventTables = new int[tables.size()][];
            // Sized to the longer list so every table number has a label array, empty when it has
            // none.
            String[][] menuLabels = new String[Math.max(tables.size(), labels.size())][];
            for (int i = 0; i < eventTables.length; ++i) {
                Vector words = (Vector) tables.elementAt(i);
                eventTables[i] = new int[words.size()];
                for (int j = 0; j < eventTables[i].length; ++j) {
                    eventTables[i][j] = ((Integer) words.elementAt(j)).intValue();
                }
            }
            for (int i = 0; i < menuLabels.length; ++i) {
                Vector lines = i < labels.size() ? (Vector) labels.elementAt(i) : new Vector();
                menuLabels[i] = new String[lines.size()];
                lines.copyInto(menuLabels[i]);
            }
            // The game's map fields are written only after all parsing and building have worked,
            // so a file that fails before this leaves them unchanged.
            westGame.mapLayout = layout;
            westGame.layerMasks = masks;
            westGame.tileIds = tileIds;
            westGame.tileSetIndex[0] = sets[0];
            westGame.tileSetIndex[1] = sets[1];
            westGame.tileMap = map;
            westGame.eventTables = eventTables;
            westGame.menuLabels = menuLabels;
            for (int i = 0; i < cells.size(); ++i) {
                int[] cell = (int[]) cells.elementAt(i);
                westGame.setMapCell(cell[0], cell[1], cell[2], cell[3]);
            }
            // viewport[8] and [9] combine the column and row counts with layout entries 6 to 9;
            // [10] and [11] keep the counts.
            westGame.viewport[8] = (short) (colCount * layout[6] + rowCount * layout[9]);
            westGame.viewport[9] = (short) (rowCount * layout[8] + colCount * layout[7]);
            westGame.viewport[10] = (short) colCount;
            westGame.viewport[11] = (short) rowCount;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The list at index k of lists, growing lists with empty ones as needed.
     */
    private Vector listAt(Vector lists, int k) {
        while (lists.size() <= k) {
            lists.addElement(new Vector());
        }
        return (Vector) lists.elementAt(k);
    }

    private byte[] bytes(int[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Keeps the low 8 bits only: 200 becomes -56.
            result[i] = (byte) values[i];
        }
        return result;
    }

    // 美术：纯色占位块
    private void loadSprites() {
        // 'frame', 'icon' and 'cursor' lines are "id width height colour"; ids missing between
        // them get the shared {0, 0, 0} cell, and a line with fewer than four numbers stores null.
        Vector entries = this.entries("/sprites.txt");
        Vector frames = new Vector();
        Vector sets = new Vector();
        Vector flags = new Vector();
        Vector iconRows = new Vector();
        Vector cursorRows = new Vector();
        int[] blank = {0, 0, 0};
        for (int i = 0; i < entries.size(); ++i) {
            String name = ((String[]) entries.elementAt(i))[0];
            int[] values = this.numbers(((String[]) entries.elementAt(i))[1], 0);
            int[] cell = values.length > 3 ? new int[] {values[1], values[2], values[3]} : null;
            if (name.equals("frame")) {
                this.place(frames, values[0], cell, blank);
            } else if (name.equals("icon")) {
                this.place(iconRows, values[0], cell, blank);
            } else if (name.equals("cursor")) {
                this.place(cursorRows, values[0], cell, blank);
            } else if (name.equals("set")) {
                // Set ids must run from 0 without gaps, since the filler put in a gap is neither
                // an Integer nor a Vector for the casts below.
                this.place(flags, values[0], new Integer(values[1]), blank);
                this.place(sets, values[0], new Vector(), blank);
            } else if (name.equals("seq")) {
                // A 'seq' line is "setId frameId..." and must follow the 'set' line of its set.
                int[] seq = new int[values.length - 1];
                System.arraycopy(values, 1, seq, 0, seq.length);
                ((Vector) sets.elementAt(values[0])).addElement(seq);
            }
        }
        this.frameCells = new int[frames.size()][];
        frames.copyInto(this.frameCells);
        this.icons = new int[iconRows.size()][];
        iconRows.copyInto(this.icons);
        this.cursors = new int[cursorRows.size()][];
        cursorRows.copyInto(this.cursors);
        this.spriteFrames = new int[sets.size()][][];
        this.spriteFlags = new int[sets.size()];
        for (int i = 0; i < sets.size(); ++i) {
            Vector seqs = (Vector) sets.elementAt(i);
            this.spriteFrames[i] = new int[seqs.size()][];
            seqs.copyInto(this.spriteFrames[i]);
            this.spriteFlags[i] = ((Integer) flags.elementAt(i)).intValue();
        }
    }

    /**
     * The entries of a resource, one a line: {first word, the rest}; blank lines, '#' comments and
     * lines of one word are skipped.
     */
    private Vector entries(String resource) {
        // Only the first space splits the word from the rest, which is trimmed, so "map  0123"
        // gives {"map", "0123"}.
        String[] lines = this.split(this.readText(resource), '\n');
        Vector entries = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            int space = line.indexOf(' ');
            if (line.length() > 0 && line.charAt(0) != '#' && space > 0) {
                entries.addElement(new String[] {line.substring(0, space), line.substring(space + 1).trim()});
            }
        }
        return entries;
    }

    /**
     * Sets value at index of list, growing the list with filler as needed.
     */
    private void place(Vector list, int index, Object value, Object filler) {
        // The shared filler fills every gap before the value goes in at index.
        while (list.size() <= index) {
            list.addElement(filler);
        }
        list.setElementAt(value, index);
    }

    /**
     * The numbers of a text, decimal or 0x hex, separated by white space; '#' starts a comment to
     * the end of the line. A count above 0 stops after that many.
     */
    private int[] numbers(String s, int count) {
        Vector found = new Vector();
        int i = 0;
        // A count stops before later words are parsed, so "3 7 hello" with count 2 gives {3, 7}.
        while (i < s.length() && (count <= 0 || found.size() < count)) {
            char c = s.charAt(i);
            if (c == '#') {
                // Skips to the newline; the newline itself is then skipped as white space.
                while (i < s.length() && s.charAt(i) != '\n') {
                    ++i;
                }
            } else if (c > ' ') {
                int end = i;
                while (end < s.length() && s.charAt(end) > ' ') {
                    ++end;
                }
                String word = s.substring(i, end);
                // Hex goes through long then int, so 0xFFFFFFFF gives -1; any other word that is
                // not a decimal number throws NumberFormatException.
                found.addElement(new Integer(word.startsWith("0x")
                        ? (int) Long.parseLong(word.substring(2), 16) : Integer.parseInt(word)));
                i = end;
            } else {
                ++i;
            }
        }
        int[] result = new int[found.size()];
        for (int j = 0; j < result.length; ++j) {
            result[j] = ((Integer) found.elementAt(j)).intValue();
        }
        return result;
    }

    /**
     * A UTF-8 resource as text; empty when it is missing.
     */
    private String readText(String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream(name);
            if (in == null) {
                return "";
            }
            DataInputStream data = new DataInputStream(in);
            Vector chunks = new Vector();
            int total = 0;
            byte[] chunk = new byte[4096];
            int read;
            // Reads 4096-byte chunks until read returns 0 or -1, then joins them into one array
            // before decoding.
            while ((read = data.read(chunk)) > 0) {
                byte[] part = new byte[read];
                System.arraycopy(chunk, 0, part, 0, read);
                chunks.addElement(part);
                total += read;
            }
            in.close();
            byte[] bytes = new byte[total];
            int at = 0;
            for (int i = 0; i < chunks.size(); ++i) {
                byte[] part = (byte[]) chunks.elementAt(i);
                System.arraycopy(part, 0, bytes, at, part.length);
                at += part.length;
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
