/*
 * Drives a windowless MicroEmulator run of the game for the tests. start launches the MIDlet,
 * waits until the current screen is a GameCanvas whose game is built, and keeps that canvas in a
 * static field that closeBoxes, newGame and screen read, so start must run first. press sends a
 * key code through the emulator's display and then sleeps, and waitFor polls a check every 20 ms.
 * field and number read private state by reflection.
 */
package West;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts West.CatMID in MicroEmulator without a window, as a phone would, presses its keys and
 * reads the game's state.
 */
final class Phone {
    /**
     * Negative key codes for the arrow, fire and soft keys; callers send digit and symbol keys as
     * their char values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;

    static GameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "West.CatMID"});
        waitFor("the canvas", new Check() {
            public boolean ok() {
                DisplayAccess display = display();
                return display != null && display.getCurrent() instanceof GameCanvas
                        && ((GameCanvas) display.getCurrent()).game != null;
            }
        });
        canvas = (GameCanvas) display().getCurrent();
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The 150 ms sleep gives the game's frame loop time to react before the caller reads state.
     */
    static void press(int key) {
        display().keyPressed(key);
        pause(150);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Check {
        boolean ok();
    }

    /**
     * Fails the test with an AssertionError after about 10 s, so a stuck game cannot hang the run.
     */
    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Presses open message boxes away (fire: yes, first option) until none shows for a while. */
    static void closeBoxes() {
        // The counter goes back to 0 after each press, so this returns only after 12 polls in a
        // row (about 600 ms) with no box open.
        for (int quiet = 0; quiet < 12; ++quiet) {
            if (number(canvas, "boxMode") != 0) {
                press(FIRE);
                quiet = 0;
            }
            pause(50);
        }
    }

    /** New game from the start menu, past the opening boxes and the scene timer's write of (2,30). */
    static void newGame() {
        press(FIRE);
        // Up to 300 rounds of closing boxes until layer 1 of tile (2,30) reads 34; the last call
        // closes the text shown after that write.
        for (int i = 0; i < 300 && canvas.game.getTileLayer(2, 30, 1) != 34; ++i) {
            closeBoxes();
        }
        closeBoxes();
    }

    /** The screen as the phone shows it. */
    static Image screen() {
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // The alpha byte is masked off so results compare with plain 0xRRGGBB values.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so fields inherited from a
            // superclass are not found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any numeric field (byte, short, int) comes back widened or narrowed to int.
     */
    static int number(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }
}
