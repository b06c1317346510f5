/*
 * Drives a P6Viewer window through Swing from the JUnit thread, checking PPM loading, refreshing,
 * conversion to PPM, APNG animation, delay entry and the error messages. Each test opens a fresh
 * visible viewer on the event dispatch thread, and every window is disposed afterward. Clicks and
 * key actions are queued with invokeLater rather than run through onEdt, so the test thread
 * returns at once and can then find and answer the file chooser or message dialog the action
 * opens. Input files are built byte by byte in a temporary folder, and the shown picture is read
 * back from the label's icon.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class P6ViewerTest {
    /**
     * JUnit gives each test a new empty directory here and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private P6Viewer viewer;

    @Before
    public void openWindow() throws Exception {
        // The frame is built and shown on the event dispatch thread; onEdt waits, so viewer is set
        // before any test body runs.
        viewer = onEdt(new Callable<P6Viewer>() {
            public P6Viewer call() {
                P6Viewer frame = new P6Viewer();
                frame.setVisible(true);
                return frame;
            }
        });
    }

    @After
    public void closeWindows() throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                // Disposing every window, including any dialog a failing test left open, keeps the
                // next test's dialog search from finding a stale one.
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
                return null;
            }
        });
    }

    @Test
    public void loadShowsThePixelsOfTheFile() throws Exception {
        // The two comment lines check that the loader skips header comments before reading the 2
        // by 1 size.
        File file = ppm(folder.getRoot(), "a.ppm", "P6\n# made by a test\n# two comment lines\n2 1\n255\n", 0xFF0000, 0x00FF80);
        click("Load PPM...");
        choose(file);
        assertEquals("Loaded: a.ppm", title());
        assertShown(0xFF0000, 0x00FF80);
    }

    @Test
    public void refreshReadsTheFileAgainFromButtonAndKeys() throws Exception {
        File file = ppm(folder.getRoot(), "a.ppm", "P6\n2 1\n255\n", 0xFF0000, 0x00FF00);
        // F4 must open the same chooser as the Load PPM button, since choose answers it.
        key(KeyEvent.VK_F4);
        choose(file);
        assertShown(0xFF0000, 0x00FF00);

        // The same path is rewritten with new pixels, so the check below passes only if Refresh
        // reads the file from disk again.
        ppm(folder.getRoot(), "a.ppm", "P6\n2 1\n255\n", 0x0000FF, 0x123456);
        click("Refresh");
        assertEquals("Refreshed: a.ppm", title());
        assertShown(0x0000FF, 0x123456);

        ppm(folder.getRoot(), "a.ppm", "P6\n2 1\n255\n", 0x654321, 0xFFFFFF);
        key(KeyEvent.VK_F5);
        assertShown(0x654321, 0xFFFFFF);
    }

    @Test
    public void convertWritesAPpmBesideTheImage() throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x102030);
        image.setRGB(1, 0, 0xA0B0C0);
        File png = folder.newFile("photo.png");
        ImageIO.write(image, "png", png);

        click("Convert to PPM...");
        choose(png);
        assertEquals("Converted as: photo.ppm", title());
        // The written file must be the P6 header followed by three raw bytes per pixel, saved next
        // to the PNG under the same base name.
        assertArrayEquals(ppmBytes("P6\n2 1\n255\n", 0x102030, 0xA0B0C0),
                Files.readAllBytes(new File(folder.getRoot(), "photo.ppm").toPath()));
        assertShown(0x102030, 0xA0B0C0);
    }

    @Test
    public void animateJoinsTheFramesIntoAnApng() throws Exception {
        File walk = folder.newFolder("walk");
        ppm(walk, "frame0.ppm", "P6\n2 1\n255\n", 0xFF0000, 0xFF0000);
        ppm(walk, "frame1.ppm", "P6\n2 1\n255\n", 0x00FF00, 0x00FF00);
        ppm(walk, "frame2.ppm", "P6\n2 1\n255\n", 0x0000FF, 0x0000FF);
        // The delay of 70 must reach both the saved file's name and every frame's fcTL chunk.
        commitDelay("70");

        click("Animate PPM...");
        choose(walk);
        assertEquals("Animation saved in walk/walk-70ms.png", message());

        File apng = new File(walk, "walk-70ms.png");
        DataInputStream in = new DataInputStream(new FileInputStream(apng));
        // Skips the 8-byte PNG signature; each chunk after it is a 4-byte length, a 4-byte type,
        // the data and a 4-byte CRC, which readInt below discards.
        in.skipBytes(8);
        int frames = -1;
        int controls = 0;
        while (in.available() > 0) {
            byte[] data = new byte[in.readInt()];
            byte[] type = new byte[4];
            in.readFully(type);
            in.readFully(data);
            in.readInt();
            DataInputStream chunk = new DataInputStream(new ByteArrayInputStream(data));
            if (new String(type, "US-ASCII").equals("acTL")) {
                // The first int of acTL is the number of frames.
                frames = chunk.readInt();
            } else if (new String(type, "US-ASCII").equals("fcTL")) {
                // fcTL starts with the sequence number, width, height, x offset and y offset, 4
                // bytes each, so 20 bytes precede the delay numerator and denominator: 70/1000 s
                // is 70 ms.
                chunk.skipBytes(20);
                assertEquals(70, chunk.readShort());
                assertEquals(1000, chunk.readShort());
                controls++;
            }
        }
        in.close();
        assertEquals(3, frames);
        assertEquals(3, controls);
        // ImageIO reads only the default image, here the first frame, which is red.
        assertEquals(0xFF0000, ImageIO.read(apng).getRGB(1, 0) & 0xFFFFFF);
    }

    @Test
    public void loadReportsBadFiles() throws Exception {
        // The header of the second case promises 2 x 1 x 3 = 6 pixel bytes but only four follow.
        String[][] cases = {
            { "P3\n2 1\n255\n", "Invalid PPM file format (must be P6)." },
            { "P6\n2 1\n255\n\1\2\3\4", "PPM file appears to be truncated." },
            { "P6\ntwo one\n255\n", "Could not read image dimensions and max value header." },
        };
        for (String[] badCase : cases) {
            // The same file name is rewritten each round; with no pixels ppm writes only the
            // header text.
            File file = ppm(folder.getRoot(), "bad.ppm", badCase[0]);
            click("Load PPM...");
            choose(file);
            assertEquals(badCase[1], message());
        }
    }

    @Test
    public void convertAndAnimateReportBadInput() throws Exception {
        // ppm is used here just to write plain text under a .png name.
        File notImage = ppm(folder.getRoot(), "fake.png", "this is no image");
        click("Convert to PPM...");
        choose(notImage);
        assertEquals("Unable to read the input file. Ensure it's a valid Image file.", message());

        click("Animate PPM...");
        choose(folder.newFolder("empty"));
        assertEquals("Did not find PPM files", message());

        File mixed = folder.newFolder("mixed");
        ppm(mixed, "a.ppm", "P6\n2 1\n255\n", 0xFF0000, 0xFF0000);
        ppm(mixed, "b.ppm", "P6\n1 1\n255\n", 0x00FF00);
        click("Animate PPM...");
        choose(mixed);
        assertTrue(message().contains("b.ppm has dimensions (1,1) which differ from (2,1)"));
        // The viewer here is fresh, so the delay is still the default 50, as the abc case below
        // also shows.
        assertFalse(new File(mixed, "mixed-50ms.png").exists());
    }

    @Test
    public void delayFieldCommitsWholeNonNegativeNumbers() throws Exception {
        // A fraction is cut to 12, a negative number becomes 0, text that is no number commits 50
        // even right after the 0 case, and 40000 is capped at Short.MAX_VALUE.
        String[][] cases = { { "12.9", "12" }, { "-5", "0" }, { "abc", "50" }, { "40000", "32767" } };
        for (String[] delayCase : cases) {
            // Short.valueOf is needed because an Integer 12 would not equal the committed Short
            // 12.
            assertEquals(Short.valueOf(delayCase[1]), commitDelay(delayCase[0]));
        }
    }

    /**
     * ISO-8859-1 turns each header character into one byte; write(int) keeps the low 8 bits, so
     * 0x00FF80 becomes 0x00, 0xFF, 0x80.
     */
    private static byte[] ppmBytes(String header, int... pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(header.getBytes("ISO-8859-1"));
        for (int pixel : pixels) {
            bytes.write(pixel >> 16);
            bytes.write(pixel >> 8);
            bytes.write(pixel);
        }
        return bytes.toByteArray();
    }

    private static File ppm(File dir, String name, String header, int... pixels) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), ppmBytes(header, pixels));
        return file;
    }

    /**
     * invokeAndWait blocks until the task has run, so get returns at once, giving the result or
     * wrapping the task's exception in an ExecutionException; it must not be called from the event
     * dispatch thread.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    /**
     * Depth-first search returning the first component of the type, and, when text is given, with
     * that text.
     */
    private static <T extends Component> T find(Component root, Class<T> type, String text) {
        // The cast to AbstractButton is reached only when text is not null, so callers pass text
        // only when looking for buttons.
        if (type.isInstance(root)
                && (text == null || text.equals(((AbstractButton) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Waits for a shown dialog that holds a component of the type, and hands both to the answer
    private static <T extends Component> String answer(final Class<T> type, final Answer<T> answer)
            throws Exception {
        // 200 tries with a 50 ms sleep give a dialog about ten seconds to appear.
        for (int tries = 0; tries < 200; tries++) {
            String result = onEdt(new Callable<String>() {
                public String call() throws Exception {
                    for (Window window : Window.getWindows()) {
                        T found = find(window, type, null);
                        // Requiring a showing JDialog skips the main frame and dialogs already
                        // disposed.
                        if (window instanceof JDialog && window.isShowing() && found != null) {
                            return answer.answer((JDialog) window, found);
                        }
                    }
                    return null;
                }
            });
            // null means no dialog yet, so every Answer must return a non-null string, as choose
            // does with an empty one.
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName() + " appeared");
    }

    private interface Answer<T> {
        String answer(JDialog dialog, T component) throws Exception;
    }

    private static void choose(final File file) throws Exception {
        answer(JFileChooser.class, new Answer<JFileChooser>() {
            public String answer(JDialog dialog, JFileChooser chooser) {
                chooser.setSelectedFile(file);
                // approveSelection closes the chooser as if its approve button were pressed.
                chooser.approveSelection();
                return "";
            }
        });
    }

    private static String message() throws Exception {
        return answer(JOptionPane.class, new Answer<JOptionPane>() {
            public String answer(JDialog dialog, JOptionPane pane) {
                // Disposing the dialog closes it so the code that showed it can go on.
                dialog.dispose();
                return String.valueOf(pane.getMessage());
            }
        });
    }

    private void click(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // If no button has this text, find returns null and the exception is thrown on the
                // event thread, so the test then fails in answer by timing out.
                find(viewer, AbstractButton.class, text).doClick();
            }
        });
    }

    // Runs the action that the window binds to the key, as a key press would
    private void key(final int keyCode) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Reads the binding registered for the key with no modifiers; no key event is
                // sent, so the window need not have focus.
                Object name = viewer.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                        .get(KeyStroke.getKeyStroke(keyCode, 0));
                viewer.getRootPane().getActionMap().get(name)
                        .actionPerformed(new ActionEvent(viewer, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    private String title() throws Exception {
        return onEdt(new Callable<String>() {
            public String call() {
                return viewer.getTitle();
            }
        });
    }

    // Types the delay and commits it, as leaving the field does
    private Object commitDelay(final String text) throws Exception {
        return onEdt(new Callable<Object>() {
            public Object call() throws Exception {
                JFormattedTextField field = find(viewer, JFormattedTextField.class, null);
                field.setText(text);
                // commitEdit parses the text through the field's formatter, and the value read
                // back is what that parse committed.
                field.commitEdit();
                return field.getValue();
            }
        });
    }

    private void assertShown(final int... pixels) throws Exception {
        BufferedImage shown = onEdt(new Callable<BufferedImage>() {
            public BufferedImage call() {
                // The first label with an icon in the content pane is taken as the picture; the
                // cast assumes the icon holds a BufferedImage.
                for (Component child : viewer.getContentPane().getComponents()) {
                    if (child instanceof JLabel && ((JLabel) child).getIcon() != null) {
                        return (BufferedImage) ((ImageIcon) ((JLabel) child).getIcon()).getImage();
                    }
                }
                return null;
            }
        });
        for (int x = 0; x < pixels.length; x++) {
            // Alpha is masked off, and only row 0 is checked, one pixel per argument.
            assertEquals(pixels[x], shown.getRGB(x, 0) & 0xFFFFFF);
        }
    }
}
