/*
 * Checks the start menu of an in-process launch, then runs the game twice in child JVMs that share
 * one temporary home directory, so the file record store written by the first launch is still
 * there for the second. launch starts a child with this class as its main class and reads back the
 * result it prints. In the child, main boots the headless emulator on the MIDlet, waits for the
 * game canvas, presses DOWN then FIRE on the start menu, and reports whether the display then left
 * the canvas.
 */
package West;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
    @Test
    public void startMenuIsDrawn() {
        // A null current field is how these tests recognise the start menu, with no game in
        // progress.
        GameCanvas canvas = Phone.start();
        assertEquals(240, GameCanvas.width);
        assertEquals(320, GameCanvas.height);
        assertNull(Phone.field(canvas, "current"));
        // The highlight bar of the first entry, New game.
        assertEquals(13421568, Phone.pixel(Phone.screen(), GameCanvas.width / 2, GameCanvas.height / 2 + 4));
    }

    /** Two launches on one file record store: Exit closes the first, the trial refuses the second. */
    @Test
    public void exitThenSecondLaunchIsRefused() throws Exception {
        // One fresh directory serves as user.home for both children, so the second child reads the
        // launch count the first one stored.
        File home = Files.createTempDirectory("west").toFile();
        assertEquals("exited", launch(home));
        assertEquals("refused", launch(home));
    }

    private static String launch(File home) throws Exception {
        // The child uses the same java binary and class path as the test. Stderr is merged into
        // stdout, so reading one stream drains all of the child's output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "West.StartTest")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String result = null;
        // The stream is read to its end, and the last line carrying the prefix wins. Stripping
        // seven characters removes "launch:". If no such line appears, null is returned and the
        // assertion fails.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("launch:")) {
                result = line.substring(7);
            }
        }
        process.waitFor();
        return result;
    }

    /** One launch on the file record store under user.home: Exit when the game shows. */
    public static void main(String[] args) {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "West.CatMID"});
        // The result stays "refused" unless both waits pass. An AssertionError from either wait is
        // swallowed, so the result line is still printed.
        String result = "refused";
        try {
            Phone.waitFor("the canvas", new Phone.Check() {
                public boolean ok() {
                    return Phone.display() != null && Phone.display().getCurrent() instanceof GameCanvas;
                }
            });
            Phone.canvas = (GameCanvas) Phone.display().getCurrent();
            Phone.pause(300);
            // DOWN moves off the first entry, and FIRE selects the entry below it.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the end", new Phone.Check() {
                public boolean ok() {
                    return !(Phone.display().getCurrent() instanceof GameCanvas);
                }
            });
            result = "exited";
        } catch (AssertionError e) {
        }
        System.out.println("launch:" + result);
        // The explicit exit ends the child, so the parent's read reaches end of stream and its
        // waitFor returns.
        System.exit(0);
    }
}
