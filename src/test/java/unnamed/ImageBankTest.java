package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImageBank cuts the images it reads from the open resource stream.
 */
public class ImageBankTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.device();
    }

    /** The colour of the 16x16 block at column x, row y of the test sheet. */
    private static int blockColor(int x, int y) {
        return 0x204000 + x * 0x30 + y * 0x500000;
    }

    /**
     * A 72x40 sheet of 16x16 blocks, partial blocks at its right and bottom edges, as a
     * length-prefixed image whose bytes are stored one higher, after the given header bytes.
     */
    private static void openSheet(byte[] header) throws Exception {
        BufferedImage sheet = new BufferedImage(72, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 72; x++) {
            for (int y = 0; y < 40; y++) {
                sheet.setRGB(x, y, blockColor(x / 16, y / 16));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        byte[] bytes = png.toByteArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.write(header);
        out.writeInt(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            out.writeByte(bytes[i] + 1);
        }
        GameCanvas.resourceStream = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
    }

    /** The colour drawFrame puts at (x, y) when it draws the frame at the origin. */
    private static int drawnColor(ImageBank bank, int frame, int x, int y) {
        Image target = Image.createImage(32, 16);
        GameCanvas.graphics = target.getGraphics();
        bank.drawFrame(frame, 0, 0, 20, 0);
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void sheetIsCutIntoTilesRowByRow() throws Exception {
        openSheet(new byte[0]);
        ImageBank bank = new ImageBank(16, 16);
        assertEquals(blockColor(0, 0), drawnColor(bank, 0, 8, 8));
        assertEquals(blockColor(1, 1), drawnColor(bank, 5, 8, 8));
        assertEquals(blockColor(3, 1), drawnColor(bank, 7, 8, 8));
        try {
            drawnColor(bank, 8, 8, 8);
            fail("a partial edge tile was kept");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void frameListCutsEachFrameFromItsRow() throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeByte(2);
        short[] rows = {16, 16, 16, 16, 32, 0, 32, 16};
        for (int i = 0; i < rows.length; i++) {
            out.writeShort(rows[i]);
        }
        openSheet(header.toByteArray());
        ImageBank bank = new ImageBank();
        assertEquals(blockColor(1, 1), drawnColor(bank, 0, 8, 8));
        assertEquals(blockColor(2, 0), drawnColor(bank, 1, 8, 8));
        assertEquals(blockColor(3, 0), drawnColor(bank, 1, 24, 8));
    }
}
