/*
 * Stand-in for the APNG library's com.librian.lib.APNGCollector, which no registry here
 * serves. Written from P6Viewer's calls and the APNG format, with only the members that
 * P6Viewer calls: it collects frames and builds an animated PNG, letting the JDK's ImageIO
 * PNG writer compress each frame.
 */
package com.librian.lib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class APNGCollector {
    private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    private final int numPlays;
    private final int imageType;
    private final List<BufferedImage> images = new ArrayList<BufferedImage>();
    private final List<byte[]> controls = new ArrayList<byte[]>();

    public APNGCollector(BufferedImage image, int numPlays, short delayNum, short delayDen,
            byte disposeOp, byte blendOp) {
        this.numPlays = numPlays;
        // Every frame is drawn in the first frame's colour type, so all share its IHDR
        this.imageType = image.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        addFrame(image, 0, 0, delayNum, delayDen, disposeOp, blendOp);
    }

    public void addFrame(BufferedImage image, int xOffset, int yOffset, short delayNum,
            short delayDen, byte disposeOp, byte blendOp) {
        images.add(image);

        // fcTL without its sequence number, which build() puts in front
        ByteArrayOutputStream control = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(control);
        try {
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            out.writeInt(xOffset);
            out.writeInt(yOffset);
            out.writeShort(delayNum);
            out.writeShort(delayDen);
            out.writeByte(disposeOp);
            out.writeByte(blendOp);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        controls.add(control.toByteArray());
    }

    public byte[] build() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(SIGNATURE);

        int sequence = 0;
        for (int i = 0; i < images.size(); i++) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            encode(images.get(i), header, data);

            if (i == 0) {
                writeChunk(out, "IHDR", header.toByteArray());
                ByteArrayOutputStream animation = new ByteArrayOutputStream();
                DataOutputStream actl = new DataOutputStream(animation);
                actl.writeInt(images.size());
                actl.writeInt(numPlays);
                writeChunk(out, "acTL", animation.toByteArray());
            }

            ByteArrayOutputStream fctl = new ByteArrayOutputStream();
            new DataOutputStream(fctl).writeInt(sequence++);
            fctl.write(controls.get(i));
            writeChunk(out, "fcTL", fctl.toByteArray());

            if (i == 0) {
                writeChunk(out, "IDAT", data.toByteArray());
            } else {
                ByteArrayOutputStream fdat = new ByteArrayOutputStream();
                new DataOutputStream(fdat).writeInt(sequence++);
                data.writeTo(fdat);
                writeChunk(out, "fdAT", fdat.toByteArray());
            }
        }

        writeChunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    // Writes the image as a PNG with ImageIO, then keeps its IHDR data and all its IDAT data
    private void encode(BufferedImage image, ByteArrayOutputStream header, ByteArrayOutputStream data)
            throws IOException {
        BufferedImage frame = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
        frame.createGraphics().drawImage(image, 0, 0, null);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(frame, "png", png)) {
            throw new IOException("No PNG writer available.");
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png.toByteArray()));
        in.skipBytes(SIGNATURE.length);
        while (in.available() > 0) {
            byte[] chunk = new byte[in.readInt()];
            byte[] type = new byte[4];
            in.readFully(type);
            in.readFully(chunk);
            in.readInt();

            String name = new String(type, "US-ASCII");
            if (name.equals("IHDR")) {
                header.write(chunk);
            } else if (name.equals("IDAT")) {
                data.write(chunk);
            }
        }
    }

    private void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);

        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
