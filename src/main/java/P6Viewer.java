/*
 * Displays binary PPM (P6) images in a Swing window, converts common image formats into P6 files,
 * and assembles a folder of P6 frames into an animated PNG. The buttons and the F4/F5 key bindings
 * all lead into loadImage, showImage and readImagePPM. loadImage picks a file and records
 * selectedFile and selectedFolder, and showImage reads that file through readImagePPM and resizes
 * the window around it. Conversion writes a P6 file beside its source and then shows it through
 * the same path, so each written file is read back by the parser. Animation reads every .ppm file
 * in a chosen folder, requires equal dimensions, and passes the frames to APNGCollector with the
 * delay typed in the text field.
 */
import com.librian.lib.APNGCollector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.NumberFormatter;

public class P6Viewer extends JFrame {
    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 500;
    private static final int MARGIN = 10;

    /**
     * Starting value of both the delay field and delayRate.
     */
    private static final short DEFAULT_DELAY_RATE = 50;
    /**
     * Passed with delayRate to every collector frame, so the typed number is read against a base
     * of 1000, as the "ms delay" label suggests.
     */
    private static final short DELAY_BASE = 1000;

    /**
     * Updated only when an animation starts, and also used in the output file name.
     */
    private short delayRate = DEFAULT_DELAY_RATE;

    private JPanel buttonsPanel;
    private JButton browseButton;
    private JButton refreshButton;
    private JButton convertButton;
    private JButton animateButton;

    private JFormattedTextField delayInput;
    private JLabel imageLabel;
    /**
     * Holds the last PPM that showImage read, or null after a failed read.
     */
    private BufferedImage image;

    /**
     * The file that Refresh reloads. It is cleared when a read fails, points at the written .ppm
     * after a conversion, and points at the first frame during an animation.
     */
    private File selectedFile;
    /**
     * Starting directory for both file choosers. It moves to the parent of each chosen file and to
     * each chosen animation folder.
     */
    private File selectedFolder = new File(".");

    public P6Viewer() {
        setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        browseButton = new JButton("Load PPM...");
        refreshButton = new JButton("Refresh");
        convertButton = new JButton("Convert to PPM...");
        animateButton = new JButton("Animate PPM...");

        NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        integerFormat.setGroupingUsed(false);

        NumberFormatter numberFormatter = new NumberFormatter(integerFormat) {
            public Object stringToValue(String text) throws ParseException {

                // Parses the field's text as a non-negative delay; falls back to the default on bad input
                try {
                    float delay = Float.valueOf(delayInput.getText());
                    if (delay < 0) {
                        delay = 0;
                    }
                    // The cast truncates toward zero, and values above 32767 are capped at
                    // Short.MAX_VALUE, so "12.9" becomes 12 and a huge entry caps instead of
                    // wrapping.
                    return (short) Math.min(delay, Short.MAX_VALUE);
                } catch (NumberFormatException nfe) {
                    return DEFAULT_DELAY_RATE;
                }
                
            }
        };

        delayInput = new JFormattedTextField(numberFormatter);
        delayInput.setColumns(4);
        // Seeds the field with a short, the same type that stringToValue returns.
        delayInput.setValue(DEFAULT_DELAY_RATE);
        delayInput.setHorizontalAlignment(SwingConstants.RIGHT);
        

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (loadImage("ppm")) {
                    showImage("Loaded: ", selectedFile);
                }
            }
        });

        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshImage();
            }
        });

        convertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                convertImagePPM();
            }
        });

        animateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                animatePPM();
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes F4 and F5 work whichever component has focus, including the
        // delay field.
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getRootPane().getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "browse");
        am.put("browse", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (loadImage("ppm")) {
                    showImage("Loaded: ", selectedFile);
                }
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        am.put("refresh", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                refreshImage();
            }
        });

        imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);

        buttonsPanel = new JPanel();
        buttonsPanel.add(browseButton);
        buttonsPanel.add(refreshButton);
        buttonsPanel.add(convertButton);
        buttonsPanel.add(animateButton);
        buttonsPanel.add(delayInput);
        buttonsPanel.add(new JLabel("ms delay"));

        add(buttonsPanel, BorderLayout.NORTH);
        add(imageLabel, BorderLayout.CENTER);


    }

    /**
     * Splits formats on whitespace into extensions for the chooser filter, so "png jpeg jpg gif
     * bmp" gives five accepted extensions. It returns true only when the user approves a file that
     * exists, and only then changes selectedFile and selectedFolder.
     */
    private boolean loadImage(String formats) {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(selectedFolder);
        fileChooser.setDialogTitle("Select Image File");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(
                new FileNameExtensionFilter("Image Files", formats.split("\\s+")));

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            if (file.exists()) {
                selectedFile = file;
                selectedFolder = selectedFile.getParentFile();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void showImage(String heading, File file) {
        if (file == null) {
            return;
        }

        // Handlers run on the event thread, so a plain repaint would wait until the blocking read
        // below finished. Painting the empty label immediately and pausing 50 ms makes a reload of
        // the same file visibly blink.
        imageLabel.setIcon(null);
        revalidate();
        imageLabel.paintImmediately(0, 0, imageLabel.getWidth(), imageLabel.getHeight());
        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }

        image = readImagePPM(file);

        if (image != null) {
            setTitle(heading + file.getName());

            ImageIcon imageIcon = new ImageIcon(image);
            imageLabel.setIcon(imageIcon);

            // The window is at least DEFAULT_WIDTH wide and fits the image height plus the button
            // panel. For a 640x480 image, the width is max(650, 800) = 800 and the height is 480 +
            // panel height + 40.
            int windowWidth = Math.max(image.getWidth() + MARGIN, DEFAULT_WIDTH);
            int windowHeight = image.getHeight() + (buttonsPanel.getHeight() + 4 * MARGIN);
            // Setting preferred, maximum and minimum sizes to the same value before pack() fixes
            // the window at that size.
            setPreferredSize(new Dimension(windowWidth, windowHeight));
            setMaximumSize(new Dimension(windowWidth, windowHeight));
            setMinimumSize(new Dimension(windowWidth, windowHeight));
            pack();

            revalidate();
            repaint();
        } else {
            setTitle("");
            imageLabel.setIcon(null);
            selectedFile = null;
            // Clearing the minimum size lets setSize shrink the window back after a large image.
            setMinimumSize(null);
            setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }

    }

    /**
     * Expects the magic number on its own line, then any number of '#' lines, then "width height"
     * on one line, then the max value on its own line, and then raw bytes. It shows a dialog for
     * every failure and returns null, which callers use to stop.
     */
    private BufferedImage readImagePPM(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String magicNumber = in.readLine();
            if (!"P6".equals(magicNumber)) {
                JOptionPane.showMessageDialog(this, "Invalid PPM file format (must be P6).");
                return null;
            }
            String line = in.readLine();

            while (line != null && line.startsWith("#")) {
                line = in.readLine();
            }
            if (line == null) {
                throw new EOFException();
            }

            // "640 480" gives width 640 and height 480. A line with one token throws
            // ArrayIndexOutOfBoundsException, and leading whitespace produces an empty first token
            // and a NumberFormatException. Both end in the header message.
            String[] dimensions = line.split("\\s+");
            int width = Integer.parseInt(dimensions[0]);
            int height = Integer.parseInt(dimensions[1]);

            // The max value is only validated, not used
            Integer.parseInt(in.readLine());

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            // Three bytes per pixel, so 640x480 needs 921600 bytes. readFully throws EOFException
            // if fewer remain, and any bytes after the pixel data are ignored.
            byte[] data = new byte[width * height * 3];
            in.readFully(data, 0, data.length);
            int i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    // The mask turns the signed byte into 0..255, so byte -1 becomes 255.
                    int red = data[i++] & 0xFF;
                    int green = data[i++] & 0xFF;
                    int blue = data[i++] & 0xFF;

                    // For example, (255, 128, 0) packs to 0xFF8000.
                    int color = (red << 16) | (green << 8) | blue;
                    image.setRGB(x, y, color);
                }
            }

            return image;

        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            JOptionPane.showMessageDialog(this, "Could not read image dimensions and max value header.");

        } catch (EOFException e) {
            JOptionPane.showMessageDialog(this, "PPM file appears to be truncated.");

        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        return null;
    }

    /**
     * Reads the same path from disk again, so changes made to the file outside the program show
     * up.
     */
    private void refreshImage() {
        if (this.selectedFile != null) {
            showImage("Refreshed: ", selectedFile);
        }
    }

    private void convertImagePPM() {
        try {

            if (!loadImage("png jpeg jpg gif bmp")) {
                return;
            }

            if (this.selectedFile == null) {
                return;
            }

            // ImageIO.read returns null when no installed reader accepts the file.
            BufferedImage image = ImageIO.read(selectedFile);

            if (image == null) {
                setTitle("");
                JOptionPane.showMessageDialog(this, "Unable to read the input file. Ensure it's a valid Image file.");

                return;
            }

            // Strips the last extension, which may not contain a dot or a path separator, so
            // "/pics/photo.png" becomes "/pics/photo.ppm". FileOutputStream then overwrites any
            // existing file with that name.
            String outputFileName = selectedFile.getAbsolutePath().replaceAll("\\.[^./\\\\]*$", "");
            if (!outputFileName.endsWith(".ppm")) {
                outputFileName += ".ppm";
            }
            this.selectedFile = new File(outputFileName);

            try (FileOutputStream fos = new FileOutputStream(selectedFile)) {

                // The header puts each field on its own line with maxval 255, the layout
                // readImagePPM parses, so converted files read back.
                String header = "P6\n" + image.getWidth() + " " + image.getHeight() + "\n" + 255 + "\n";
                fos.write(header.getBytes());

                byte[] pixelData = new byte[image.getWidth() * image.getHeight() * 3];
                int index = 0;

                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {

                        // getRGB returns packed ARGB, and the masks below keep only the red, green
                        // and blue bytes, so alpha is dropped.
                        int rgb = image.getRGB(x, y);
                        byte r = (byte) ((rgb >> 16) & 0xff);
                        byte g = (byte) ((rgb >> 8) & 0xff);
                        byte b = (byte) (rgb & 0xff);

                        pixelData[index++] = r;
                        pixelData[index++] = g;
                        pixelData[index++] = b;
                    }
                }

                fos.write(pixelData);

            }

            showImage("Converted as: ", selectedFile);

        } catch (IOException ioException) {
            this.selectedFile = null;
            setTitle("");
            JOptionPane.showMessageDialog(this, ioException.getMessage());
        }
    }

    /**
     * Builds the animation from every name ending in ".ppm" (case-sensitive) in the chosen folder,
     * in lexical order. The first frame fixes the size, and the result is written into the same
     * folder.
     */
    private void animatePPM() {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(selectedFolder);
        fileChooser.setDialogTitle("Select Animation Frames Folder");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);

        int result = fileChooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        } 

        File file = fileChooser.getSelectedFile().getAbsoluteFile();
        if (!file.exists()) {
            setTitle("");
            return;
        }

        selectedFolder = file;
        file = fileChooser.getSelectedFile();

        String[] fileNames = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".ppm");
            }
        });
        // The sort is by string, so "frame10.ppm" comes before "frame2.ppm". Frames need
        // zero-padded numbers to play in numeric order.
        Arrays.sort(fileNames);

        if (fileNames.length == 0) {
            JOptionPane.showMessageDialog(this, "Did not find PPM files");
            setTitle("");
            return;
        }

        BufferedImage sprite;

        try {

            // Pointing selectedFile at the first frame lets Refresh show it again later.
            this.selectedFile = new File(file, fileNames[0]);
            // readImagePPM returns null after showing its own message, so a bad frame stops the
            // export.
            sprite = readImagePPM(this.selectedFile);
            // Reads the first frame a second time so it is displayed while the other frames are
            // processed.
            showImage("Creating animation...", this.selectedFile);
            if (sprite == null) {
                return;
            }

            int width = sprite.getWidth();
            int height = sprite.getHeight();

            // This parses the raw field text, not the formatter's value, so a decimal or
            // non-numeric entry throws here and the catch below abandons the animation with a
            // message.
            delayRate = Short.valueOf(delayInput.getText());
            // The first frame goes to the constructor and every later frame goes through addFrame,
            // all with the same delayRate over DELAY_BASE and the same zero arguments.
            APNGCollector collector = new APNGCollector(
                    sprite,
                    0, delayRate, DELAY_BASE,
                    (byte) 0,
                    (byte) 0);

            for (int i = 1; i < fileNames.length; i++) {
                File f = new File(file, fileNames[i]);
                sprite = readImagePPM(f);
                if (sprite == null) {
                    setTitle("");
                    this.selectedFile = null;
                    return;
                }
                int w = sprite.getWidth(), h = sprite.getHeight();
                // A size mismatch shows a message and stops before anything is written.
                // selectedFile stays on the first frame.
                if (w != width || h != height) {
                    JOptionPane.showMessageDialog(
                            this,
                            String.format(
                                    "Image %s has dimensions (%d,%d) which differ from (%d,%d) processed so far.",
                                    f.getName(), w, h, width, height));
                    return;
                }
                collector.addFrame(sprite, 0, 0, delayRate, DELAY_BASE,
                    (byte) 0,
                    (byte) 0);
            }

            // The delay is part of the output name, e.g. folder "walk" at 50 gives walk-50ms.png
            // inside that same folder; it does not end in .ppm, so later scans of the folder skip
            // it.
            String animationName = file.getName() + "-" + delayRate + "ms.png";
            File animation = new File(file, animationName);
            FileOutputStream fos = new FileOutputStream(animation);
            // build() returns the encoded PNG bytes, which are written in one call.
            fos.write(collector.build());
            fos.close();

            String heading = "Animation saved in "
                    + animation.getParentFile().getName() + "/" + animation.getName();

            JOptionPane.showMessageDialog(this, heading);
            setTitle(heading);

        } catch (Exception exception) {
            setTitle("");
            this.selectedFile = null;
            JOptionPane.showMessageDialog(this, exception.getMessage());
        }
    }

    public static void main(String[] args) {
        // Creates and shows the frame on the Swing event thread, where every handler above also
        // runs.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new P6Viewer().setVisible(true);
            }
        });

    }
}
