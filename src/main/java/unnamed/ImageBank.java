/*
 * Holds frame images cut from one source picture, plus static helpers that load images and draw
 * them with an optional transform. In stored image data each byte is incremented by one. readImage
 * reads from the already-open GameCanvas.resourceStream, while loadImage first opens path+".img".
 * The no-argument constructor reads frame rectangles from the stream before the image. The other
 * two constructors cut a uniform grid.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageBank {

    private Image[] images;

    public ImageBank() {
        try {
            // Each row gives x, y, width and height of one frame within the source image.
            short[][] param = GameCanvas.readQuadShortMatrix();//数组长度为帧数
            Image source = readImage();
            images = new Image[param.length];
            for (int i = 0; i < param.length; i++) {
                images[i] = Image.createImage(source, param[i][0], param[i][1], param[i][2], param[i][3], 0);
            }
            source = null;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ImageBank(int tileW, int tileH) {
        //读出一张大图，后直接切分出来

        Image source = readImage();
        // Frames are cut row by row. For example, a 64x32 image with 16x16 tiles gives 4 columns
        // and 2 rows, so 8 frames, and frame 5 sits at (16,16). Leftover edge pixels are dropped.
        images = new Image[(source.getWidth() / tileW) * (source.getHeight() / tileH)];
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage(source, i % (source.getWidth() / tileW)*tileW, i / (source.getWidth() / tileW)*tileH, tileW, tileH, 0);
        }
        source = null;
    }

    public ImageBank(String path, int tileW, int tileH) {
        Image source = loadImage(path);
        images = new Image[(source.getWidth() / tileW) * (source.getHeight() / tileH)];
        for (int i = 0; i < images.length; i++) {
            images[i] = Image.createImage(source, i % (source.getWidth() / tileW) * tileW, i / (source.getWidth() / tileW) * tileH, tileW, tileH, 0);
        }
        source = null;

    }

    /**
     * A transform of 0 takes the plain drawImage path. Any other value draws the whole frame
     * through drawRegion.
     */
    void drawFrame(int index, int x, int y, int anchor, int transform) {

        if (transform == 0) {
            GameCanvas.graphics.drawImage(images[index], x, y, anchor);
        } else {
            GameCanvas.graphics.drawRegion(images[index], 0, 0, images[index].getWidth(),
                    images[index].getHeight(), transform, x, y, anchor);
        }
    }

    static void drawImage(Image img, int x, int y, int anchor, int transform) {

        if (transform == 0) {
            GameCanvas.graphics.drawImage(img, x, y, anchor);
        } else {
            GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Tile types 0 to 7 get fixed transform values, and any other type falls to 0.
     */
    int transformFor(int tileType) {

        switch (tileType) {
            default:
            case 0:
                return 0;
            case 1:
                return 16384;
            case 2:
                return 8192;
            case 3:
                return 180;
            case 4:
                return 8462;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return 8282;
        }
    }

    // 图片数据每个字节加了1，读取时减回
    static Image readImage() {
        try {
            int dataLen = GameCanvas.resourceStream.readInt();
            byte[] imgData = new byte[dataLen];
            for (int i = 0; i < dataLen; i++) {
                imgData[i] = (byte) (GameCanvas.resourceStream.read() - 1);
            }
            return Image.createImage(imgData, 0, imgData.length);

        } catch (IOException e) {
            GameCanvas.logMessage("create Image error");
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads the same length-prefixed format as readImage, but returns null on an IOException
     * without logging.
     */
    static Image loadImage(String path) {
        try {
            GameCanvas.openResource(path + ".img");
            int dataLen = GameCanvas.resourceStream.readInt();
            byte[] imgData = new byte[dataLen];
            for (int i = 0; i < imgData.length; i++) {
                imgData[i] = (byte) (GameCanvas.resourceStream.read() - 1);

            }
            return Image.createImage(imgData, 0, imgData.length);

        } catch (IOException e) {
            return null;
        }

    }
}
