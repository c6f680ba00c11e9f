package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas
extends Canvas
implements Runnable {

    static  GameMIDlet midlet;
    static int frameCount;
    static int animCounter = 0;
    static Graphics graphics;
    static int screenState;
    static final byte STATE_BOOT = -4;
    static final byte STATE_SPLASH = -3;
    static final byte STATE_MENU = -1;
    /**
     * The menu passes its selected index straight to setState, so menu entries 0..6 must stay in
     * the same order as states 0..6.
     */
    static final byte STATE_TITLE = 0;
    static final byte STATE_LEVEL_SELECT = 1;
    static final byte STATE_VOLUME = 2;
    static final byte STATE_HELP = 3;
    static final byte STATE_ABOUT = 4;
    static final byte STATE_LINK = 5;
    static final byte STATE_LINK_CONFIRM = 6;
    static final byte STATE_GAME = 10;
    static final byte STATE_LOADING = 11;
    GameScreen gameWorld;
    private Image[] logoImages;
    static int scrollIndex;
    private String helpText;
    private ImageBank menuSprites;
    private Image menuButtonImage;
    private int selectedIndex;
    static int loadingProgress;
    int[][] particles;
    static ImageBank softKeyFont;
    static Image[] frameImages;
    static ImageBank digitFont;
    static String[] infoStrings;
    static String[][] uiStrings;
    /**
     * Number of UTF strings in each group of /str/ui, read in this order.
     */
    final byte[] stringCounts = new byte[]{4, 3, 5};
    static final short TYPE_1 = 1;
    static final short TYPE_2 = 2;
    static final short TYPE_5 = 5;
    static final short TYPE_3 = 3;
    static final short TYPE_4 = 4;
    static final short TYPE_6 = 6;
    private static Random random = new Random();
    static Font font = Font.getFont(0, 0, 16);
    /**
     * Static members reached through a null-typed expression are resolved on the class, so nothing
     * is dereferenced here and no exception is thrown.
     */
    static int fontHeight = ((GameCanvas)null).font.getHeight();
    static int wideCharWidth = ((GameCanvas)null).font.charWidth('\u5bbd');
    static boolean animationPending = true;
    static DataInputStream resourceStream;
    static Player musicPlayer = null;
    static int currentMusic;
    static int volumeLevel;
    static final int MAX_VOLUME_LEVEL = 5;
    static VolumeControl volumeControl;
    static final int KEY_0 = 1;
    static final int KEY_1 = 2;
    static final int KEY_2 = 4;
    static final int KEY_3 = 8;
    static final int KEY_4 = 16;
    static final int KEY_5 = 32;
    static final int KEY_6 = 64;
    static final int KEY_7 = 128;
    static final int KEY_8 = 256;
    static final int KEY_9 = 512;
    static final int KEY_POUND = 1024;
    static final int KEY_STAR = 2048;
    static final int KEY_UP = 4096;
    static final int KEY_LEFT = 16384;
    static final int KEY_DOWN = 8192;
    static final int KEY_RIGHT = 32768;
    static final int KEY_SOFT_LEFT = 65536;
    static final int KEY_SOFT_RIGHT = 131072;
    static final int KEY_FIRE = 262144;
    static final int NO_KEY = -1;
    /**
     * Each action mask joins a key with a keypad digit: 65538 is KEY_SOFT_LEFT|KEY_1 and 131080 is
     * KEY_SOFT_RIGHT|KEY_3. These are non-final, and the soft-key drawing code tests the soft-key
     * bit to decide which side each label goes on.
     */
    public static int LEFT_ACTION_KEYS = 65538;
    public static int RIGHT_ACTION_KEYS = 131080;
    /**
     * Direction masks pair an arrow with a digit: DOWN_KEYS 16400 = KEY_LEFT|KEY_4, RIGHT_KEYS
     * 32832 = KEY_RIGHT|KEY_6, UP_KEYS 4100 = KEY_UP|KEY_2, LEFT_KEYS 8448 = KEY_DOWN|KEY_8,
     * FIRE_KEYS 262176 = KEY_FIRE|KEY_5.
     */
    public static int DOWN_KEYS = 16400;
    public static int RIGHT_KEYS = 32832;
    public static int UP_KEYS = 4100;
    public static int LEFT_KEYS = 8448;
    public static int FIRE_KEYS = 262176;
    public static int DIRECTION_KEYS = ((GameCanvas)null).DOWN_KEYS | ((GameCanvas)null).RIGHT_KEYS | ((GameCanvas)null).UP_KEYS | ((GameCanvas)null).LEFT_KEYS;
    /**
     * The confirm and back keys of the game screens, the same masks PurchaseScreen tests.
     */
    public static int KEY_OK = LEFT_ACTION_KEYS | FIRE_KEYS;
    public static int KEY_CANCEL = RIGHT_ACTION_KEYS;
    static boolean inputReady = true;
    /**
     * Set when an event command or a new game starts, so the next update knows it is on its first
     * frame.
     */
    static boolean visible;
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldThisFrame;
    private static int pressedThisFrame;
    private static int releasedThisFrame;
    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 160;
    static final int SCREEN_HALF_WIDTH = 64;
    static final int SCREEN_HALF_HEIGHT = 80;
    static final int ROW_HEIGHT = 10;
    static final int PADDING = 8;
    static final int COLOR_ORANGE = 16746496;
    static final int COLOR_LIGHT_BLUE = 9221551;
    static final int COLOR_LIGHT_GRAY = 14277081;
    static final int COLOR_CYAN_BLUE = 26367;
    static final int[] colorPair = new int[]{1189458, 16711680};
    static final char[] DIGIT_CHARS = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'};

    public GameCanvas(GameMIDlet midlet2) {
        GameCanvas.midlet = midlet2;
        // Logos load before the shared resources, and the update thread starts last, so paint and
        // update never see the string tables or fonts unset.
        this.setState(-4);
        this.loadResources();
        this.init();
        new Thread(this).start();
    }

    public void run() {
        long time;
        while (true) {
            time = GameScreen.nowMillis();
            this.updateState();
            this.repaint();
            this.serviceRepaints();
            time = GameScreen.nowMillis() - time;
            // Caps the loop at one update per 100 ms (about 10 per second). A slower frame gets no
            // sleep at all.
            if (time < 100L) {
                try {
                    Thread.sleep(100L - time);
                } catch (Exception time2) {}
                continue;
            }
        }
    }

    protected void hideNotify() {
    }

    private void updateState() {
        // With input locked, the per-frame flags are zeroed, so no isPressed check below can fire.
        // Presses latched meanwhile are dropped by the key callbacks.
        if (inputReady) {
            GameCanvas.captureInput();
        } else {
            GameCanvas.resetFrameInput();
        }
        switch (GameCanvas.screenState) {
            // Left enables sound at level 2 and starts music. Right keeps the current level, which
            // starts at 0, so playMusic does nothing. Both keys continue to the menu.
            case -3: {
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    GameCanvas.volumeLevel = 2;
                    GameCanvas.playMusic(1);
                }
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                this.setState(-1);
                break;
            }
            case -1: {
                this.selectedIndex = GameCanvas.cycleIndexByDown(this.selectedIndex, 7);
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | FIRE_KEYS)) break;
                this.setState(this.selectedIndex);
                break;
            }
            case 0: {
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    this.setState(10);
                    break;
                }
                if (!GameCanvas.isPressed(RIGHT_ACTION_KEYS)) break;
                this.setState(-1);
                break;
            }
            case 2: {
                if (!GameCanvas.adjustVolume()) break;
                this.setState(-1);
                break;
            }
            case 3: 
            case 4: {
                // The page index wraps within 0..39. drawWrappedText resets it to 0 once a page
                // starts past the end of the text.
                scrollIndex = GameCanvas.cycleIndexByUp(scrollIndex, 40);
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                this.helpText = null;
                scrollIndex = 0;
                this.setState(-1);
                break;
            }
            // Accepting opens the platform request and exits if the platform must close the MIDlet
            // first. Either soft key then leaves: state 5 always exits the application, and state
            // 6 returns to the menu.
            case 5: 
            case 6: {
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    try {
                        if (midlet.platformRequest("http://games.example")) {
                            midlet.notifyDestroyed();
                        }
                    }
                    catch (Exception exception) {}
                }
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                if (GameCanvas.screenState == 5) {
                    midlet.notifyDestroyed();
                }
                this.setState(-1);
                break;
            }
            case 10: {
                this.gameWorld.updateState();
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        if (GameScreen.checkValid1()) {
            return;
        }
        GameCanvas.graphics = g;
        ++GameCanvas.frameCount;
        g.setFont(font);
        switch (GameCanvas.screenState) {
            case -4: {
                this.drawLogoSplash();
                break;
            }
            case -3: {
                GameCanvas.fillRectWithColor(0, 0, 240, 320, 0);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.graphics.drawString(infoStrings[36], 64, 80, 33);
                GameCanvas.drawSoftKeys();
                break;
            }
            case -1: {
                this.drawMenu();
                this.updateParticles();
                break;
            }
            case 0: {
                GameCanvas.fillRectWithColor(0, 0, 240, 320, 0);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.drawWrappedText(infoStrings[45], 12, 48, 4, 21);
                GameCanvas.drawSoftKeys();
                break;
            }
            case 2: {
                GameCanvas.fillRectWithColor(0, 0, 128, 160, 0);
                GameCanvas.drawVolumeBars();
                break;
            }
            case 3: 
            case 4: {
                GameCanvas.drawFramedPanel(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0xFFFF00);
                GameCanvas.drawWrappedText(this.helpText, 13, 20, 6, 20);
                // The arrow bobs down 0..2 px on a 3-frame cycle.
                GameCanvas.graphics.fillTriangle(58, 142 + frameCount % 3, 70, 142 + frameCount % 3, 64, 148 + frameCount %3);
                GameCanvas.drawRightSoftKey();
                break;
            }
            case 5: 
            case 6: {
                GameCanvas.drawFramedPanel(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.drawWrappedText("\u514d\u8d39\u4e0b\u8f7d\u66f4\u591a\u7cbe\u54c1\u6e38\u620f\u8bf7\u8bbf\u95ee\u6e38\u620f\u6751\u4e13\u533a\u3002", 12, 32, 6, 16);
                // Label sides follow the same soft-key test as drawSoftKeys.
                if ((GameCanvas.LEFT_ACTION_KEYS & 65536) != 0) {
                    GameCanvas.graphics.drawString("\u8bbf\u95ee\uff08\u514d\u8d39\uff09", 10, 140, 36);
                    GameCanvas.graphics.drawString("\u8fd4\u56de", 113, 140, 40);
                    break;
                }
                GameCanvas.graphics.drawString("\u8bbf\u95ee\uff08\u514d\u8d39\uff09", 108, 140, 40);
                GameCanvas.graphics.drawString("\u8fd4\u56de", 20, 140, 36);
                break;
            }
            case 10: {
                this.gameWorld.renderState();
                break;
            }
            case 11: {
                this.drawLoading();
                break;
            }
        }
        this.clearScreen();
    }

    void setState(int state) {
        GameCanvas.screenState = state;
        switch (state) {
            case -4: {
                this.loadLogos();
                break;
            }
            case -1: {
                this.loadMenu();
                break;
            }
            // The title screen is shown only when a save exists. Without one, this falls straight
            // through to a new game.
            case 0: {
                GameCanvas.resetFrameInput();
                if (GameCanvas.hasRecordStore()) break;
                this.setState(10);
                break;
            }
            // Loads the saved game when a record store exists; otherwise it starts a new game.
            case 1: {
                this.clearMenuImage();
                if (!GameCanvas.hasRecordStore()) {
                    this.setState(10);
                    break;
                }
                this.gameWorld = new GameScreen(this);
                this.gameWorld.loadGame();
                break;
            }
            case 3: {
                this.helpText = GameCanvas.loadTextFile("help");
                break;
            }
            case 4: {
                this.helpText = GameCanvas.loadTextFile("about");
                break;
            }
            case 10: {
                this.clearMenuImage();
                this.gameWorld = new GameScreen(this);
                this.gameWorld.initNewGame();
                break;
            }
            // drawLoading counts up from -100 in steps of 10 per frame and leaves at 50, so the
            // loading screen lasts 15 painted frames with input locked.
            case 11: {
                loadingProgress = -100;
                inputReady = false;
                break;
            }
        }
    }

    private void loadLogos() {
        this.logoImages = new Image[2];
        for (int i = 0; i < this.logoImages.length; ++i) {
            this.logoImages[i] = ImageBank.loadImage(new StringBuffer().append("/logo/").append(i).toString());
        }
    }

    /**
     * Frames 0-19 show logo 1 on white. Frames 20-39 show logo 0 over a box that stays black for 3
     * frames and then brightens to 0xEEEEEE (0x222222*7) before turning white. At frame 40 the
     * images are released and the splash ends. frameCount counts painted frames, so timing depends
     * on paint rate.
     */
    private void drawLogoSplash() {
        if (frameCount < 20) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 0x80, SCREEN_HEIGHT);
            ImageBank.drawImage(this.logoImages[1], (128 - this.logoImages[1].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[1].getHeight()) / 2, 0, 0);
        } else if (frameCount < 40) {
            // Intermediate phase
            graphics.setColor(0x9F1010);
            graphics.fillRect(0, 0, 0x80, SCREEN_HEIGHT);
            if (++animCounter < 12) {
                graphics.setColor(animCounter < 4 ? 0 : 0x222222 * (animCounter - 4));
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.fillRect((128 - this.logoImages[0].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[0].getHeight()) / 2, this.logoImages[0].getWidth(), this.logoImages[0].getHeight());
            ImageBank.drawImage(this.logoImages[0], (128 - this.logoImages[0].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[0].getHeight()) / 2, 0, 0);
        } else {
            animCounter = 0;
            this.logoImages = null;
            this.setState(-3);
        } 
    }

    /**
     * Runs only when the button image is absent, that is, on first entry or after clearMenuImage.
     * It locks input until drawMenu's fade-in finishes.
     */
    private void loadMenu() {
        if (this.menuButtonImage == null) {
            inputReady = false;
            animationPending = true;
            try {
                GameCanvas.openResource("/menu.bin");
                // Built while /menu.bin is the open resource stream, so it must stay between
                // openResource and closeResource.
                this.menuSprites = new ImageBank();
                GameCanvas.closeResource();
            } catch (IOException iOException) {}
            this.menuButtonImage = ImageBank.loadImage("/menuStr");
        }
    }

    private void clearMenuImage() {
        if (GameScreen.checkValid1()) {
            return;
        }
        this.menuButtonImage = null;
    }

    private void drawMenu() {
        GameCanvas.fillRectWithColor(0, 0, 0x80, SCREEN_HEIGHT, 0xFAF7EB);
        this.menuSprites.drawFrame(3, 64, 80, 33, 0);
        GameCanvas.fillRectWithColor(16, 107, 96, 41, 0xC35A07);
        GameCanvas.fillRectWithColor(16, 108, 96, 39, 0);
        // The fade-in lasts 9 frames; input is unlocked only when it ends.
        if (animationPending) {
            if (++animCounter > 8) {
                animCounter = 0;
                inputReady = true;
                animationPending = false;
            } else {
                GameCanvas.fillRectWithColor(19, 109, 91, 36, 0x222222 * animCounter);
            }
        } else {
            GameCanvas.fillRectWithColor(19, 109, 91, 36, 0x999999);
            // Each of the 7 entries is a 13 px slot: 7*13 = 91, the width of the panel above.
            GameCanvas.fillRectWithColor(19 + this.selectedIndex * 13, 109, 12, 36, 0xB4D14B);
        }
        this.menuSprites.drawFrame(2, 14, 105, (int)17, 0);
        this.menuSprites.drawFrame(2, 114, 105, (int)17, 0);
        graphics.drawImage(this.menuButtonImage, 64, 109, 17);
    }

    /**
     * Particle fields are [x, y, x step, y step]. Once a particle is below the top edge, its x
     * step grows by 1 every frame, so it drifts right faster and faster until it leaves the
     * screen.
     */
    private void updateParticles() {
        int state;
        if (this.particles == null) {
            this.particles = new int[6][4];
            for (state = 0; state < 6; ++state) {
                this.resetParticle(state);
            }
        }
        for (state = 0; state < 6; ++state) {
            this.particles[state][1] += this.particles[state][3];
            if (this.particles[state][1] > 0) {
                int[] nArray = this.particles[state];
                nArray[2] = nArray[2] + 1;
                nArray = this.particles[state];
                nArray[0] += this.particles[state][2];
            }
            if (this.particles[state][0] > 128 || this.particles[state][1] > SCREEN_HEIGHT) {
                this.resetParticle(state);
            }
            this.menuSprites.drawFrame(state % 2, this.particles[state][0], this.particles[state][1], 0, frameCount % 7 > 4 ? 1 : 2);
        }
    }

    /**
     * x starts in -64..63. y starts above the screen, offset by index (particle n begins between
     * -24n-23 and -24n) so they enter one after another. The x step starts at 0..1 and the y step
     * at 2..4.
     */
    void resetParticle(int n) {
        this.particles[n][0] = GameCanvas.randomInt(128) - 64;
        this.particles[n][1] = -n * 24 - GameCanvas.randomInt(24);
        this.particles[n][2] = GameCanvas.randomInt(2);
        this.particles[n][3] = 2 + GameCanvas.randomInt(3);
    }

    private void drawLoading() {
        loadingProgress += 10;
        // The spinner radius holds at 20 while progress is negative, then grows as progress*2, up
        // to 80.
        GameCanvas.drawSpinner(64, 80, loadingProgress < 0 ? 20 : loadingProgress * 2);
        if (loadingProgress * 2 > 80) {
            loadingProgress = 0;
            inputReady = true;
            // Switches to the game directly instead of through setState, which would build a new
            // GameScreen and discard the one being loaded.
            screenState = 10;
            flushScreen();
            GameCanvas.logMessage("drawLoading end");
        } else {
            GameCanvas.logMessage("drawLoading");
        }
    }

    private void loadResources() {
        GameCanvas.openResource("/common1.img");
        softKeyFont = new ImageBank(17, 16);
        digitFont = new ImageBank(5, 7);
        frameImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            frameImages[i] = ImageBank.readImage();
        }
        try {
            GameCanvas.closeResource();
        } catch (IOException iOException) {}
        infoStrings = GameCanvas.loadStringArray("info");
        try {
            GameCanvas.openResource("/str/ui");
            // The leading byte is skipped; the group sizes come from stringCounts, which the file
            // layout must match (4, 3 and 5 strings).
            resourceStream.read();
            GameCanvas.uiStrings = new String[this.stringCounts.length][];
            for (int i = 0; i < GameCanvas.uiStrings.length; ++i) {
                GameCanvas.uiStrings[i] = new String[this.stringCounts[i]];
                for (int j = 0; j < this.stringCounts[i]; ++j) {
                    GameCanvas.uiStrings[i][j] = resourceStream.readUTF();
                }
            }
            GameCanvas.closeResource();
        } catch (IOException iOException) {}
    }

    void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    private void init() {
    }

    private void clearScreen() {
        GameCanvas.fillRectWithColor(0, 0,0, 0, 0);
    }

    static void sleepMillis(int n) {
        try {
            Thread.sleep(n);
        } catch (Exception exception) {}
    }

    /**
     * Treats the array as a set. If the value is already present, the same array comes back
     * unchanged; otherwise a copy one longer is returned.
     */
    static byte[] appendByte(byte[] byArray, byte by) {
        int n;
        for (n = 0; n < byArray.length && byArray[n] != by; ++n) {
        }
        if (n == byArray.length) {
            byte[] byArray2 = new byte[byArray.length + 1];
            System.arraycopy(byArray, 0, byArray2, 0, byArray.length);
            byArray2[byArray.length] = by;
            return byArray2;
        }
        return byArray;
    }

    /**
     * n must be in 0..length-1; the result is a new array one shorter.
     */
    static byte[] removeByteAt(byte[] byArray, int n) {
        byte[] byArray2 = new byte[byArray.length - 1];
        System.arraycopy(byArray, 0, byArray2, 0, n);
        System.arraycopy(byArray, n + 1, byArray2, n, byArray2.length - n);
        return byArray2;
    }

    /**
     * The value must occur in the array, or the index handed on is past the end.
     */
    static byte[] removeByte(byte[] byArray, byte by) {
        int n;
        for (n = 0; n < byArray.length && byArray[n] != by; ++n) {
        }
        return GameCanvas.removeByteAt(byArray, n);
    }

    /**
     * UP steps back and LEFT steps forward, wrapping within 0..n2-1.
     */
    static int cycleIndexByUp(int n, int n2) {
        if (GameCanvas.isPressed(UP_KEYS)) {
            --n;
            if (n == -1) {
                n = n2 - 1;
            }
        } else if (GameCanvas.isPressed(LEFT_KEYS) && ++n == n2) {
            n = 0;
        }
        return n;
    }

    /**
     * DOWN steps back and RIGHT steps forward, wrapping within 0..n2-1. For example, 0 with DOWN
     * and n2 = 7 gives 6.
     */
    static int cycleIndexByDown(int n, int n2) {
        if (GameCanvas.isPressed(DOWN_KEYS)) {
            --n;
            if (n == -1) {
                n = n2 - 1;
            }
        } else if (GameCanvas.isPressed(RIGHT_KEYS) && ++n == n2) {
            n = 0;
        }
        return n;
    }

    /**
     * Opening without creation throws a RecordStoreException when the store is absent, which is
     * reported as no save.
     */
    static boolean hasRecordStore() {
        try {
            RecordStore.openRecordStore("nSS_DATA", false).closeRecordStore();
        } catch (RecordStoreException recordStoreException) {
            return false;
        }
        return true;
    }

    /**
     * A new store numbers its records from 1, so this creates records 1..6, each a single byte of
     * -1.
     */
    void createRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", true);
            byte[] byArray = new byte[]{-1};
            for (int i = 0; i < 6; ++i) {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {}
    }

    /**
     * n is a record ID, starting at 1; the record is replaced with the full array.
     */
    static void saveRecord(int n, byte[] byArray) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", false);
            recordStore.setRecord(n, byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("save To RMS error");
        }
    }

    /**
     * Returns null when the store or record cannot be read.
     */
    static byte[] loadRecord(int n) {
        byte[] byArray = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", false);
            byArray = recordStore.getRecord(n);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("load From RMS error");
        }
        return byArray;
    }

    static void drawScrollingText(int n, int n2, String string) {
        graphics.setClip(n, n2, 128 - 2 * n, 24);
        // Scrolls 4 px per frame. The offset wraps after the text width plus the clip width
        // (128-2n), so the text fully leaves before it re-enters.
        graphics.drawString(string, 64 - n - GameCanvas.frameCount * 4 % (font.stringWidth(string) + 64 - 2 * n), n2, 0);
        graphics.setClip(0, 0, 0x80, SCREEN_HEIGHT);
    }

    /**
     * '/' starts a new column. Characters run downward within a column, and columns step right by
     * n3. Characters up to animCounter are shown, advancing every third frame when bl is set. It
     * returns false once, 4 ticks after the last character, then restarts.
     */
    static boolean drawTypewriterText(String string, int n, int n2, int n3, int n4, boolean bl) {
        int n5 = 0;
        int n6 = 0;
        int n7 = string.length();
        if (frameCount % 3 == 0 && bl) {
            ++animCounter;
        }
        for (int i = 0; i < n7; ++i) {
            char c = string.charAt(i);
            if (c == '/') {
                n6 = 0;
                ++n5;
                continue;
            }
            graphics.drawChar(c, n + n5 * n3, n2 + n6++ * (fontHeight + n4), 33);
            if (i <= animCounter) continue;
            return true;
        }
        if (animCounter > n7 + 4) {
            animCounter = 0;
            return false;
        }
        return true;
    }

    /**
     * n is the left margin (line width 128-2n), n3 is lines per page and n4 is line spacing. The
     * first pass skips scrollIndex*n3 wrapped lines. If the text ends first, it resets scrollIndex
     * and returns false without drawing.
     */
    static boolean drawWrappedText(String string, int n, int n2, int n3, int n4) {
        int i;
        animationPending = false;
        int n5 = 0;
        int n6 = 0;
        int n7 = string.length();
        int n8 = 128 - 2 * n;
        for (i = 0; i < n7; ++i) {
            if (i == n7 - 1) {
                scrollIndex = 0;
                return false;
            }
            if (n5 == scrollIndex * n3) {
                n5 = 0;
                break;
            }
            char c = string.charAt(i);
            if (font.substringWidth(string, n6, i - n6 + 1) <= n8 && c != '\r') continue;
            // A '\r' ends a line and the following character is skipped too, so line breaks are
            // expected as two characters.
            n6 = c == '\r' ? (n6 = i + 2) : i;
            ++n5;
        }
        i = n6;
        while (n5 < n3) {
            if (i == n7 - 1) {
                graphics.drawSubstring(string, n6, n7 - n6, n, n2 + n5 * n4, 0);
                break;
            }
            char c = string.charAt(i);
            if (font.substringWidth(string, n6, i - n6 + 1) > n8 || c == '\r') {
                graphics.drawSubstring(string, n6, i - n6, n, n2 + n5 * n4, 0);
                n6 = c == '\r' ? i + 2 : i;
                ++n5;
            }
            ++i;
        }
        return true;
    }

    static boolean advanceScrollText() {
        if (GameCanvas.isPressed(FIRE_KEYS)) {
            ++scrollIndex;
            animationPending = true;
        }
        return animationPending;
    }

    static String loadTextFile(String string) {
        try {
            GameCanvas.openResource(new StringBuffer().append("/str/").append(string).append(".txt").toString());
            byte[] byArray = new byte[resourceStream.available()];
            resourceStream.read(byArray);
            GameCanvas.closeResource();
            // The first decoded character is dropped, so each text file must begin with one
            // character that is not shown.
            return new String(byArray, "UTF-8").substring(1);
        } catch (IOException iOException) {
            return null;
        }
    }

    static String[] loadStringArray(String string) {
        GameCanvas.openResource(new StringBuffer().append("/str/").append(string).toString());
        try {
            String[] stringArray = GameCanvas.readStringArray();
            GameCanvas.closeResource();
            return stringArray;
        } catch (IOException iOException) {
            return null;
        }
    }

    
    /**
     * A missing resource is not detected here; getResourceAsStream returns null for it.
     */
    static void openResource(String path) {
        resourceStream = null;
        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
    }

    static void closeResource() throws IOException {
        resourceStream.close();
        resourceStream = null;
        System.gc();
    }

    static String[] readStringArray() throws IOException {
        // The count is read unsigned, so 0..255 entries.
        String[] stringArray = new String[resourceStream.readByte() & 0xFF];
        for (int i = 0; i < stringArray.length; ++i) {
            stringArray[i] = resourceStream.readUTF();
        }
        return stringArray;
    }

    static byte[] readByteArray() throws IOException {
        byte[] byArray = new byte[resourceStream.readByte() & 0xFF];
        resourceStream.read(byArray, 0, byArray.length);
        return byArray;
    }

    static byte[][] readByteMatrix() throws IOException {
        // The outer count is read as a signed byte, so only 0..127 rows can be sized here.
        byte[][] byArray = new byte[resourceStream.readByte()][];
        for (int i = 0; i < byArray.length; ++i) {
            byArray[i] = GameCanvas.readByteArray();
        }
        return byArray;
    }

    static byte[][][] readByteTensor() throws IOException {
        byte[][][] byArray = new byte[resourceStream.readByte()][][];
        for (int i = 0; i < byArray.length; ++i) {
            byArray[i] = GameCanvas.readByteMatrix();
        }
        return byArray;
    }

    static short[] readShortArray() throws IOException {
        short[] sArray = new short[resourceStream.readByte() & 0xFF];
        for (int i = 0; i < sArray.length; ++i) {
            sArray[i] = resourceStream.readShort();
        }
        return sArray;
    }

    static short[][] readShortMatrix() throws IOException {
        // read() returns the count unsigned, 0..255.
        short[][] sArray = new short[resourceStream.read()][];
        for (int i = 0; i < sArray.length; ++i) {
            sArray[i] = GameCanvas.readShortArray();
        }
        return sArray;
    }

    static short[][][] readShortTensor() throws IOException {
        short[][][] sArray = new short[resourceStream.read()][][];
        for (int i = 0; i < sArray.length; ++i) {
            sArray[i] = GameCanvas.readShortMatrix();
        }
        return sArray;
    }

    static short[][][] readQuadShortTensor() throws IOException {
        short[][][] sArray = new short[resourceStream.read()][][];
        for (int i = 0; i < sArray.length; ++i) {
            sArray[i] = GameCanvas.readQuadShortMatrix();
        }
        return sArray;
    }

    /**
     * Each row is exactly 4 shorts (8 bytes); drawSpriteList reads them as frame, transform, x, y.
     */
    static short[][] readQuadShortMatrix() throws IOException {
        short[][] sArray = new short[resourceStream.read()][];
        for (int i = 0; i < sArray.length; ++i) {
            sArray[i] = new short[4];
            for (int j = 0; j < 4; ++j) {
                sArray[i][j] = resourceStream.readShort();
            }
        }
        return sArray;
    }

    /**
     * n must be positive; the result is intended to be in 0..n-1.
     */
    static int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * One extra 32 px tile per axis covers a partial tile; the clip trims it. A width of 128 draws
     * 5 columns.
     */
    static void drawTiledBackground(int n, int n2, int n3, int n4) {
        graphics.setClip(n, n2, n3, n4);
        int n5 = n3 / 32 + 1;
        int n6 = n4 / 32 + 1;
        for (int i = 0; i < n6; ++i) {
            for (int j = 0; j < n5; ++j) {
                ImageBank.drawImage(frameImages[0], n + j * 32, n2 + i * 32, 0, 0);
            }
        }
        graphics.setClip(0, 0, 0x80, SCREEN_HEIGHT);
    }

    static void drawFramedPanel(int n, int n2, int n3, int n4) {
        GameCanvas.drawTiledBackground(n, n2, n3, n4);
        graphics.setClip(n, n2, n3, n4);
        // Edge pieces repeat every 48 px, starting 36 px from a corner. For 128x160 that gives
        // (128-72)/48+1 = 2 pieces across and (160-72)/48+1 = 2 down.
        int n5 = (n3 - 72) / 48 + 1;
        int n6 = (n4 - 72) / 48 + 1;
        for (int i = 0; i < n6; ++i) {
            ImageBank.drawImage(frameImages[2], n, n2 + 36 + i * 48, 0, 0);
            ImageBank.drawImage(frameImages[2], n + n3, n2 + 36 + i * 48, 24, 3);
        }
        for (int j = 0; j < n5; ++j) {
            ImageBank.drawImage(frameImages[2], n + 36 + j * 48, n2, 0, 5);
            ImageBank.drawImage(frameImages[2], n + 36 + j * 48, n2 + n4, 36, 6);
        }
        ImageBank.drawImage(frameImages[1], n, n2, 0, 0);
        ImageBank.drawImage(frameImages[1], n + n3, n2, 24, 5);
        ImageBank.drawImage(frameImages[1], n + n3, n2 + n4, 40, 3);
        ImageBank.drawImage(frameImages[1], n, n2 + n4, 36, 6);
        graphics.setClip(0, 0, 0x80, SCREEN_HEIGHT);
    }

    static void drawDigits(String string, int n, int n2) {
        for (int i = 0; i < string.length(); ++i) {
            // '0' (48) maps to frame 1, so frame 0 of the digit strip is not used by digits.
            digitFont.drawFrame(string.charAt(i) - 47, n + 6 * i, n2, 20, 0);
        }
    }

    static void drawNumber(int n, int n2, int n3) {
        // Drawn centered, with its bottom edge 32 px below n3.
        graphics.drawString(Integer.toString(n), n2, n3 + 32, 33);
    }

    static void drawSignedNumber(int n, int n2, int n3) {
        // Zero and positive values get a '+' prefix.
        graphics.drawString(new StringBuffer().append(n >= 0 ? "+" : "").append(n).toString(), n2, n3, 36);
    }

    static void fillRectWithColor(int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
    }

    static void fillRoundRect(int n, int n2, int n3, int n4, int n5, int n6) {
        graphics.setColor(n6);
        graphics.fillRoundRect(n, n2, n3, n4, n5, n5);
    }

    /**
     * n5 must be RGB with its top byte clear; n6 is alpha 0..255. A w*h int buffer is allocated
     * per call (20480 ints for the full screen).
     */
    static void fillAlphaRect(int n, int n2, int n3, int n4, int n5, int n6) {
        int[] nArray = new int[n4 * n3];
        for (int i = 0; i < nArray.length; ++i) {
            nArray[i] = n5 | n6 << 24;
        }
        graphics.drawRGB(nArray, 0, n3, n, n2, n3, n4, true);
    }

    static void drawBox(int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(n5);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setColor(0x4A575B);
        graphics.drawRect(n + 2, n2 + 2, n3 - 5, n4 - 5);
    }

    static void drawSoftKeys() {
        // When the left action includes the left soft key, labels sit on their own sides;
        // otherwise they swap.
        if ((LEFT_ACTION_KEYS & 65536) != 0) {
            graphics.drawString(infoStrings[40], 5, 157, 36);
            graphics.drawString(infoStrings[41], 123, 157, 40);
        } else {
            graphics.drawString(infoStrings[40], 123, 157, 40);
            graphics.drawString(infoStrings[41], 5, 157, 36);
        }
    }

    static void drawLeftSoftKey() {
        if ((LEFT_ACTION_KEYS & 65536) != 0) {
            softKeyFont.drawFrame(0, 5, 157, 36, 0);
        } else {
            graphics.drawString(infoStrings[40], 123, 157, 40);
        }
    }

    static void drawRightSoftKey() {
        if ((RIGHT_ACTION_KEYS & 131072) != 0) {
            softKeyFont.drawFrame(1, 123, 157, 40, 0);
        } else {
            graphics.drawString(infoStrings[41], 5, 157, 36);
        }
    }

    static void drawSpriteList(ImageBank imageBank, short[][] sArray, int n3, int n4) {
        for (int i = 0; i < sArray.length; ++i) {
            imageBank.drawFrame(sArray[i][0], sArray[i][2] + n3, sArray[i][3] + n4, 20, sArray[i][1]);
        }
    }

    static void drawSpinner(int n, int n2, int n3) {
        // The halves rotate 90 degrees per frame. n5 is the opposite phase, so each small dot
        // always has the contrasting color.
        int n4 = GameCanvas.frameCount % 4;
        int n5 = (n4 + 2) % 4;
        int[] nArray = new int[]{-1, 0, -1, -2};
        int[] nArray2 = new int[]{-2, -1, 0, -1};
        graphics.setColor(0);
        graphics.fillArc(n - n3, n2 - n3, n3 << 1, n3 << 1, 90 - n4 * 90, 180);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(n - n3, n2 - n3, n3 << 1, n3 << 1, 270 - n4 * 90, 180);
        graphics.fillArc(n + nArray[n4] * n3 / 2, n2 + n3 * nArray2[n4] / 2, n3, n3, 0, 360);
        graphics.setColor(0);
        graphics.fillArc(n + nArray[n5] * n3 / 2, n2 + n3 * nArray2[n5] / 2, n3, n3, 0, 360);
        graphics.fillArc(n + nArray[n4] * n3 / 2 - (n3 >> 3) + (n3 >> 1), n2 + n3 * nArray2[n4] / 2 - (n3 >> 3) + (n3 >> 1), n3 >> 2, n3 >> 2, 0, 360);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(n + nArray[n5] * n3 / 2 - (n3 >> 3) + (n3 >> 1), n2 + n3 * nArray2[n5] / 2 - (n3 >> 3) + (n3 >> 1), n3 >> 2, n3 >> 2, 0, 360);
    }

    static void drawNoiseLines(int n, int n2, int n3, int n4, int n5, int n6) {
        graphics.setColor(GameCanvas.frameCount % 2 == 0 ? n5 : n6);
        graphics.fillRect(n, n2, n3, n4);
        graphics.setClip(n, n2, n3, n4);
        graphics.setColor(0xFFFFFF);
        // Line count scales with height: a 160 px area draws 4 lines. The clip is left set to the
        // rectangle.
        for (int i = 0; i < (n4 << 2) / SCREEN_HEIGHT; ++i) {
            int n7 = n + GameCanvas.randomInt(n3);
            int n8 = n2 + GameCanvas.randomInt(n4);
            graphics.drawLine(n7, n8, n7 + (n3 >> 4) + GameCanvas.randomInt(n3 >> 4), n8);
        }
    }

    static void drawCrosses(int n3, int n4, int n5, int n6, int n7, int n8) {
        // Draws only every third frame; each cross spans 7 px. The clip is left set to the
        // rectangle.
        if (GameCanvas.frameCount % 3 != 0) {
            return;
        }
        graphics.setClip(n3, n4, n5, n6);
        graphics.setColor(n8);
        for (int i = 0; i < n7; ++i) {
            int n9 = n3 + GameCanvas.randomInt(n5);
            int n10 = n4 + GameCanvas.randomInt(n6);
            graphics.drawLine(n9 - 3, n10, n9 + 3, n10);
            graphics.drawLine(n9, n10 - 3, n9, n10 + 3);
        }
    }

    /**
     * Level 0 means sound off, and no player is created. The path has no leading slash, so it
     * resolves relative to the MIDlet class's package. The loop count of -1 repeats it
     * indefinitely.
     */
    static void playMusic(int n) {
        if (volumeLevel == 0) {
            return;
        }
        GameCanvas.currentMusic = n;
        GameCanvas.stopMusic();
        try {
            GameCanvas.musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("music/").append(n).toString()), "audio/midi");
            GameCanvas.musicPlayer.realize();
            GameCanvas.musicPlayer.prefetch();
            GameCanvas.volumeControl = (VolumeControl)((Controllable)GameCanvas.musicPlayer).getControl("VolumeControl");
            GameCanvas.musicPlayer.setLoopCount(-1);
            GameCanvas.musicPlayer.start();
        } catch (Exception exception){}
    }

    static void resumeMusic() {
        if (musicPlayer != null) {
            try {
                GameCanvas.musicPlayer.setLoopCount(-1);
                GameCanvas.musicPlayer.start();
            } catch (Exception exception) {}
        }
    }

    static void stopMusic() {
        if (musicPlayer != null) {
            currentMusic = -1;
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Bars 1..5 grow 2 px taller each and share a bottom edge at n3+50. Bars above the current
     * level switch to the darker color.
     */
    static void drawVolumeBars() {
        int n2 = 4;
        int n3 = 45;
        GameCanvas.drawFramedPanel(n2, n3, 120, 70);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(infoStrings[37], 64, n3 + 32, 33);
        graphics.drawString(infoStrings[38], 106, n3 + 56, 33);
        graphics.drawString(infoStrings[39], 22, n3 + 56, 33);
        graphics.setColor(0x32CCBF);
        for (int i = 1; i <= 5; ++i) {
            if (i == volumeLevel + 1) {
                graphics.setColor(0x3355);
            }
            graphics.fillRect(n2 + 21 + i * 12, n3 + 45 - i * 2, 6, i * 2 + 5);
        }
    }

    /**
     * Levels run 0..5, wrapping, and map to VolumeControl levels 0..100 in steps of 20. Level 0
     * stops the music on confirm. Returns true when the screen should close.
     */
    static boolean adjustVolume() {
        volumeLevel = GameCanvas.cycleIndexByDown(volumeLevel, 6);
        if (musicPlayer == null) {
            GameCanvas.playMusic(1);
        } else {
            GameCanvas.volumeControl.setLevel(volumeLevel * 20);
        }
        if (GameCanvas.isPressed(LEFT_ACTION_KEYS | FIRE_KEYS | RIGHT_ACTION_KEYS)) {
            if (volumeLevel == 0) {
                GameCanvas.stopMusic();
            }
            return true;
        }
        return false;
    }

    /**
     * Codes 48..57, 42 and 35 are the standard keypad codes for '0'..'9', '*' and '#'. The
     * negative codes vary by device. Unknown codes map to 0 and set no bit.
     */
    private static final int mapKeyCode(int n) {
        switch (n) {
            case -1: 
            case 1: {
                return 4096;
            }
            case -22: 
            case -7: 
            case 22: {
                return 131072;
            }
            case -21: 
            case -6: 
            case 21: {
                return 65536;
            }
            case -20: 
            case -5: 
            case 20: {
                return 262144;
            }
            case -3: 
            case 2: {
                return 16384;
            }
            case -4: 
            case 5: {
                return 32768;
            }
            case -2: 
            case 6: {
                return 8192;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
        }
        return 0;
    }

    /**
     * Called once per update: it copies the edge flags latched by the key callbacks into the
     * per-frame fields, then clears the edges. Held bits carry over until keyReleased clears them.
     */
    public static final void captureInput() {
        pressedThisFrame = pressedKeys;
        heldThisFrame = heldKeys;
        releasedThisFrame = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected static final void resetFrameInput() {
        pressedThisFrame = 0;
        heldThisFrame = 0;
        releasedThisFrame = 0;
    }

    static final void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public void keyPressed(int n2) {
        // While input is locked, every key event wipes the whole key state. A key held across the
        // lock therefore does not show as held or pressed afterwards.
        if (!inputReady) {
            GameCanvas.clearKeyState();
            return;
        }
        int n3 = GameCanvas.mapKeyCode(n2);
        pressedKeys |= n3;
        heldKeys |= n3;
    }

    public void keyReleased(int n2) {
        if (!inputReady) {
            GameCanvas.clearKeyState();
            return;
        }
        int n3 = GameCanvas.mapKeyCode(n2);
        releasedKeys |= n3;
        heldKeys &= ~ n3;
    }

    /**
     * True when any key in the mask was pressed since the previous update.
     */
    public static final boolean isPressed(int n) {
        return (pressedThisFrame & n) != 0;
    }

    public static final boolean isReleased(int n) {
        return (releasedThisFrame & n) != 0;
    }

    public static final boolean isHeld(int n) {
        return (heldThisFrame & n) != 0;
    }

    // Logging is disabled.
    static void logMessage(String string) {
    }

    /**
     * Has no effect.
     */
    static void doNothing() {
    }
}
