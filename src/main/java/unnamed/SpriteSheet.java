/*
 * Builds an image from a stream and draws it either whole or one frame at a time. The tiled
 * constructors split the image into a row-major grid of frameWidth by frameHeight cells, from
 * either a column count or given frame sizes. buildOffsets records the corner of each cell.
 * drawFrame then clips to one cell and shifts the image so that cell lands at the given point.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private short[] offsetX;
    private short[] offsetY;
    public Image image;
    private boolean tiled;
    private int frameWidth;
    private int frameHeight;

    public SpriteSheet(DataInputStream in, int size) {
        image = readImage(in, size);
    }

    public SpriteSheet(DataInputStream in, int size, int columns) {
        tiled = true;
        image = readImage(in, size);
        // With a column count each frame spans the full height, so a 128-wide image with 4 columns
        // gives 32-wide frames in one row.
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight();
        buildOffsets();
    }

    public SpriteSheet(DataInputStream in, int size, int frameWidth, int frameHeight) {
        tiled = true;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        image = readImage(in, size);
        buildOffsets();
    }

    /**
     * Reads length bytes into the shared GameUtil buffer, or with no length one read call's worth.
     * On error, zero bytes are passed to createImage.
     */
    private static Image readImage(DataInputStream in, int length) {
        int bytesRead;
        try {
            if (length > 0) {
                in.readFully(GameUtil.readBuffer, 0, length);
                bytesRead = length;
            } else {
                bytesRead = in.read(GameUtil.readBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bytesRead = 0;
        }
        return Image.createImage(GameUtil.readBuffer, 0, bytesRead);
    }

    private void buildOffsets() {
        int cols = image.getWidth() / frameWidth;
        int rows = image.getHeight() / frameHeight;
        offsetX = new short[cols * rows];
        offsetY = new short[cols * rows];
        int frame = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Frames are numbered row by row, so with 4 columns frame 5 sits at column 1, row
                // 1.
                offsetX[frame] = (short) (frameWidth * col);
                offsetY[frame] = (short) (frameHeight * row);
                frame++;
            }
        }
    }

    public final int getFrameWidth() {
        // A non-tiled sheet reports the whole image size.
        return tiled ? frameWidth : image.getWidth();
    }

    public final void draw(Graphics g, int x, int y) {
        // Resets the clip to the whole region, undoing any clip left by drawFrame.
        g.setClip(0, 0, DeviceConfig.regionWidth, DeviceConfig.regionHeight);
        g.drawImage(image, x, y, 0);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - offsetX[frame], y - offsetY[frame], 0);
    }

    public final int getFrameHeight() {
        return tiled ? frameHeight : image.getHeight();
    }
}
