/*
 * Runs a fixed-rate loop on its own thread for a 128x160 MIDP canvas: each tick snapshots key
 * input, advances the current screen, then repaints and waits for the paint to finish. screenState
 * picks both the update branch in updateState and the draw branch in paint. setState does each
 * screen's entry work, such as loading images or text or building a GameScreen. Key events from
 * the platform thread collect in bit masks that captureInput copies into per-tick snapshots for
 * isPressed, isHeld and isReleased. Static helpers cover resource reading (between openResource
 * and closeResource), record store access, text layout, framed panels, spinners and MIDI playback.
 */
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

    /**
     * Used to find resources through its class, to open platform requests and to end the
     * application.
     */
    static  GameMIDlet midlet;
    /**
     * Incremented once per paint before anything is drawn, so the first drawn frame sees 1. It
     * drives the logo timing, blinking and the phase of several animations.
     */
    static int frameCount;
    /**
     * Shared by the logo fade, the menu fade-in and drawTypewriterText, and each sets it back to 0
     * when done. Only one of them can use it at a time without upsetting the others.
     */
    static int animCounter = 0;
    /**
     * Set at the start of each paint; the static drawing helpers draw through it, so they only
     * take effect while paint is running.
     */
    static Graphics graphics;
    static int screenState;
    /**
     * Values 0 to 6 double as main-menu item indices: the menu passes its selected index straight
     * to setState, so item 2 opens STATE_VOLUME and item 6 opens STATE_LINK_CONFIRM.
     */
    static final byte STATE_BOOT = -4;
    static final byte STATE_SPLASH = -3;
    static final byte STATE_MENU = -1;
    static final byte STATE_NEW_GAME = 0;
    static final byte STATE_CONTINUE = 1;
    static final byte STATE_VOLUME = 2;
    static final byte STATE_HELP = 3;
    static final byte STATE_ABOUT = 4;
    static final byte STATE_LINK = 5;
    static final byte STATE_LINK_CONFIRM = 6;
    static final byte STATE_GAME = 10;
    static final byte STATE_LOADING = 11;
    /**
     * Replaced with a new GameScreen on each new game or continue; the loop updates and renders it
     * only while screenState is STATE_GAME.
     */
    GameScreen gameWorld;
    private Image[] logoImages;
    /**
     * Page number for drawWrappedText. Help and about cycle it through 0..39 and clear it on exit,
     * and drawWrappedText resets it when a page starts past the end of the text.
     */
    static int scrollIndex;
    private String helpText;
    private ImageBank menuSprites;
    private Image menuButtonImage;
    private int selectedIndex;
    /**
     * Starts at -100 on entering STATE_LOADING and rises by 10 each painted frame; drawLoading
     * ends the loading screen once it passes 40.
     */
    static int loadingProgress;
    /**
     * Six rows of {x, y, x speed, y speed}, created on the first menu paint and then reused for as
     * long as this canvas exists.
     */
    int[][] particles;
    static ImageBank softKeyFont;
    static Image[] frameImages;
    static ImageBank digitFont;
    static String[] infoStrings;
    static String[][] uiStrings;
    /**
     * How many UTF strings each group of "/str/ui" holds, in file order; loadResources reads 4,
     * then 3, then 5 strings.
     */
    final byte[] stringCounts = new byte[]{4, 3, 5};
    static final short TYPE_1 = 1;
    static final short TYPE_2 = 2;
    static final short TYPE_5 = 5;
    static final short TYPE_3 = 3;
    static final short TYPE_4 = 4;
    static final short TYPE_6 = 6;
    private static Random random = new Random();
    /**
     * Large plain system font, set on the Graphics at every paint; fontHeight and wideCharWidth
     * are measured once from it.
     */
    static Font font = Font.getFont(0, 0, 16);
    static int fontHeight = font.getHeight();
    static int wideCharWidth = font.charWidth('\u5bbd');
    /**
     * True while the menu fade-in runs. drawWrappedText and advanceScrollText also use it: a fire
     * press sets it and the next wrapped-text draw clears it.
     */
    static boolean animationPending = true;
    /**
     * The one shared input stream for resource reading. openResource replaces it, so only one
     * resource can be read at a time, and each read helper takes data from whatever is open.
     */
    static DataInputStream resourceStream;
    /**
     * Null when no music is loaded; stopMusic closes and clears it.
     */
    static Player musicPlayer = null;
    static int currentMusic;
    /**
     * Ranges 0..5. At 0 playMusic does nothing; otherwise the player volume is volumeLevel*20, so
     * level 3 gives 60 on the 0..100 scale.
     */
    static int volumeLevel;
    static final int MAX_VOLUME_LEVEL = 5;
    static VolumeControl volumeControl;
    /**
     * One bit per key, so keys can be joined into masks and tested with a single AND.
     */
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
     * Each action mask joins a key with a keypad digit. These are non-final, and the soft-key
     * drawing code tests the soft-key bit to decide which side each label goes on.
     */
    public static int LEFT_ACTION_KEYS = KEY_SOFT_LEFT | KEY_1;
    public static int RIGHT_ACTION_KEYS = KEY_SOFT_RIGHT | KEY_3;
    /**
     * Direction masks pair an arrow with a digit.
     */
    public static int LEFT_KEYS = KEY_LEFT | KEY_4;
    public static int RIGHT_KEYS = KEY_RIGHT | KEY_6;
    public static int UP_KEYS = KEY_UP | KEY_2;
    public static int DOWN_KEYS = KEY_DOWN | KEY_8;
    public static int FIRE_KEYS = KEY_FIRE | KEY_5;
    public static int DIRECTION_KEYS = LEFT_KEYS | RIGHT_KEYS | UP_KEYS | DOWN_KEYS;
    /**
     * The confirm and back keys of the game screens, the same masks PurchaseScreen tests.
     */
    public static int KEY_OK = LEFT_ACTION_KEYS | FIRE_KEYS;
    public static int KEY_CANCEL = RIGHT_ACTION_KEYS;
    /**
     * While false, key events wipe all key state and updateState zeroes the per-tick snapshot, so
     * no key has any effect. The menu load and the loading screen clear it until their animations
     * end.
     */
    static boolean inputReady = true;
    /**
     * Set when an event command or a new game starts, so the next update knows it is on its first
     * frame.
     */
    static boolean visible;
    /**
     * Written from the platform event thread. heldKeys stays set until the key is released, while
     * pressedKeys and releasedKeys build up between ticks and are cleared by captureInput.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Snapshots copied by captureInput; every isPressed, isHeld and isReleased call within one
     * update reads these, so one tick always sees the same keys.
     */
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

    /**
     * midlet is stored first because loading resources finds them through its class. The loop
     * thread starts last, so its first paint already has infoStrings, fonts and frame images.
     */
    public GameCanvas(GameMIDlet midlet) {
        GameCanvas.midlet = midlet;
        this.setState(STATE_BOOT);
        this.loadResources();
        this.init();
        new Thread(this).start();
    }

    /**
     * Each frame gets a 100 ms budget: if update and paint take 30 ms the thread sleeps 70 ms, and
     * if they take longer it runs the next frame at once. serviceRepaints blocks until paint
     * returns, so an update never overlaps a paint.
     */
    public void run() {
        long time;
        while (true) {
            time = GameScreen.nowMillis();
            this.updateState();
            this.repaint();
            this.serviceRepaints();
            time = GameScreen.nowMillis() - time;
            if (time < 100L) {
                try {
                    Thread.sleep(100L - time);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Nothing happens when the canvas is hidden, so the loop thread keeps running.
     */
    protected void hideNotify() {
    }

    private void updateState() {
        // Input is captured before the screen logic so every check in this tick sees the same
        // snapshot.
        if (inputReady) {
            GameCanvas.captureInput();
        } else {
            GameCanvas.resetFrameInput();
        }
        switch (GameCanvas.screenState) {
            case STATE_SPLASH: {
                // The left action key sets volume 2 and starts track 1. Leaving with the right key
                // keeps volumeLevel at its starting 0, so music stays off.
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    GameCanvas.volumeLevel = 2;
                    GameCanvas.playMusic(1);
                }
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                this.setState(STATE_MENU);
                break;
            }
            case STATE_MENU: {
                // Left and right move through the seven menu items with wrap-around; confirming
                // enters the state equal to the item index.
                this.selectedIndex = GameCanvas.cycleIndexHorizontally(this.selectedIndex, 7);
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | FIRE_KEYS)) break;
                this.setState(this.selectedIndex);
                break;
            }
            case STATE_NEW_GAME: {
                // This screen is reached only when a save exists: the left key starts a new game,
                // and the right key returns to the menu.
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    this.setState(STATE_GAME);
                    break;
                }
                if (!GameCanvas.isPressed(RIGHT_ACTION_KEYS)) break;
                this.setState(STATE_MENU);
                break;
            }
            case STATE_VOLUME: {
                if (!GameCanvas.adjustVolume()) break;
                this.setState(STATE_MENU);
                break;
            }
            case STATE_HELP: 
            case STATE_ABOUT: {
                // Up and down change the page with wrap-around over 40 pages; drawWrappedText
                // sends pages past the end of the text back to 0.
                scrollIndex = GameCanvas.cycleIndexVertically(scrollIndex, 40);
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                // The text is dropped on exit; setState loads it again on the next visit.
                this.helpText = null;
                scrollIndex = 0;
                this.setState(STATE_MENU);
                break;
            }
            case STATE_LINK: 
            case STATE_LINK_CONFIRM: {
                // platformRequest returns true when the application has to exit before the request
                // can be served, so it exits right away.
                if (GameCanvas.isPressed(LEFT_ACTION_KEYS)) {
                    try {
                        if (midlet.platformRequest("http://games.example")) {
                            midlet.notifyDestroyed();
                        }
                    }
                    catch (Exception e) {}
                }
                if (!GameCanvas.isPressed(LEFT_ACTION_KEYS | RIGHT_ACTION_KEYS)) break;
                // After the link question, STATE_LINK ends the application on either key, while
                // STATE_LINK_CONFIRM returns to the menu.
                if (GameCanvas.screenState == STATE_LINK) {
                    midlet.notifyDestroyed();
                }
                this.setState(STATE_MENU);
                break;
            }
            case STATE_GAME: {
                this.gameWorld.updateState();
                break;
            }
        }
    }

    protected void paint(Graphics g) {
        // While GameScreen.checkValid1() is true, nothing is drawn and frameCount does not
        // advance.
        if (GameScreen.checkValid1()) {
            return;
        }
        GameCanvas.graphics = g;
        ++GameCanvas.frameCount;
        g.setFont(font);
        switch (GameCanvas.screenState) {
            case STATE_BOOT: {
                this.drawLogoSplash();
                break;
            }
            case STATE_SPLASH: {
                GameCanvas.fillRectWithColor(0, 0, 240, 320, 0);
                GameCanvas.graphics.setColor(0xFFFFFF);
                // Anchor 33 is HCENTER|BOTTOM in MIDP Graphics terms. Elsewhere 36 is LEFT|BOTTOM,
                // 40 is RIGHT|BOTTOM, 17 is HCENTER|TOP and 20 is LEFT|TOP.
                GameCanvas.graphics.drawString(infoStrings[36], 64, 80, 33);
                GameCanvas.drawSoftKeys();
                break;
            }
            case STATE_MENU: {
                this.drawMenu();
                // Particles are drawn after the menu, so they appear over it.
                this.updateParticles();
                break;
            }
            case STATE_NEW_GAME: {
                GameCanvas.fillRectWithColor(0, 0, 240, 320, 0);
                GameCanvas.graphics.setColor(0xFFFFFF);
                // A margin of 12 leaves 104 px per line, with 4 lines per page spaced 21 px apart.
                GameCanvas.drawWrappedText(infoStrings[45], 12, 48, 4, 21);
                GameCanvas.drawSoftKeys();
                break;
            }
            case STATE_VOLUME: {
                GameCanvas.fillRectWithColor(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
                GameCanvas.drawVolumeBars();
                break;
            }
            case STATE_HELP: 
            case STATE_ABOUT: {
                GameCanvas.drawFramedPanel(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GameCanvas.graphics.setColor(0xFFFF00);
                GameCanvas.drawWrappedText(this.helpText, 13, 20, 6, 20);
                // The small triangle moves down 0, 1 or 2 px with frameCount%3 to show that the
                // text scrolls.
                GameCanvas.graphics.fillTriangle(58, 142 + frameCount % 3, 70, 142 + frameCount % 3, 64, 148 + frameCount %3);
                GameCanvas.drawRightSoftKey();
                break;
            }
            case STATE_LINK: 
            case STATE_LINK_CONFIRM: {
                GameCanvas.drawFramedPanel(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                GameCanvas.graphics.setColor(0xFFFFFF);
                GameCanvas.drawWrappedText("\u514d\u8d39\u4e0b\u8f7d\u66f4\u591a\u7cbe\u54c1\u6e38\u620f\u8bf7\u8bbf\u95ee\u6e38\u620f\u6751\u4e13\u533a\u3002", 12, 32, 6, 16);
                // The two labels change sides when the left action mask does not include the left
                // soft key, so they follow the key layout.
                if ((GameCanvas.LEFT_ACTION_KEYS & KEY_SOFT_LEFT) != 0) {
                    GameCanvas.graphics.drawString("\u8bbf\u95ee\uff08\u514d\u8d39\uff09", 10, 140, 36);
                    GameCanvas.graphics.drawString("\u8fd4\u56de", 113, 140, 40);
                    break;
                }
                GameCanvas.graphics.drawString("\u8bbf\u95ee\uff08\u514d\u8d39\uff09", 108, 140, 40);
                GameCanvas.graphics.drawString("\u8fd4\u56de", 20, 140, 36);
                break;
            }
            case STATE_GAME: {
                this.gameWorld.renderState();
                break;
            }
            case STATE_LOADING: {
                this.drawLoading();
                break;
            }
        }
        this.clearScreen();
    }

    void setState(int state) {
        // screenState is set before the entry work, so when one state moves on to another
        // (NEW_GAME to GAME) the inner call's state is the one that stays.
        GameCanvas.screenState = state;
        switch (state) {
            case STATE_BOOT: {
                this.loadLogos();
                break;
            }
            case STATE_MENU: {
                this.loadMenu();
                break;
            }
            // The new-game warning is shown only when a save exists. Without one, this falls straight
            // through to a new game.
            case STATE_NEW_GAME: {
                // Clears this tick's key snapshot, so no later check in the same tick sees the
                // press that chose this item.
                GameCanvas.resetFrameInput();
                if (GameCanvas.hasRecordStore()) break;
                this.setState(STATE_GAME);
                break;
            }
            case STATE_CONTINUE: {
                // With no save, continuing falls back to a new game; otherwise a fresh GameScreen
                // loads the stored game.
                this.clearMenuImage();
                if (!GameCanvas.hasRecordStore()) {
                    this.setState(STATE_GAME);
                    break;
                }
                this.gameWorld = new GameScreen(this);
                this.gameWorld.loadGame();
                break;
            }
            case STATE_HELP: {
                this.helpText = GameCanvas.loadTextFile("help");
                break;
            }
            case STATE_ABOUT: {
                this.helpText = GameCanvas.loadTextFile("about");
                break;
            }
            case STATE_GAME: {
                this.clearMenuImage();
                // The menu image is dropped before the game screen is built, so the next menu
                // visit loads it again.
                this.gameWorld = new GameScreen(this);
                this.gameWorld.initNewGame();
                break;
            }
            case STATE_LOADING: {
                // -100 gives the loading spinner ten frames at a fixed radius of 20 before it
                // starts growing.
                loadingProgress = -100;
                inputReady = false;
                break;
            }
        }
    }

    private void loadLogos() {
        // Loads "/logo/0" and "/logo/1"; drawLogoSplash shows index 1 first and index 0 second.
        this.logoImages = new Image[2];
        for (int i = 0; i < this.logoImages.length; ++i) {
            this.logoImages[i] = ImageBank.loadImage(new StringBuffer().append("/logo/").append(i).toString());
        }
    }

    /**
     * Frames 1 to 19 show logo 1 centred on white. Frames 20 to 39 show logo 0 over a box that
     * goes from black (counter 1 to 3) through 0x222222*(n-4), reaching 0xEEEEEE at counter 11,
     * and then white. At frame 40 the logos are freed and the splash screen begins.
     */
    private void drawLogoSplash() {
        if (frameCount < 20) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            ImageBank.drawImage(this.logoImages[1], (SCREEN_WIDTH - this.logoImages[1].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[1].getHeight()) / 2, 0, 0);
        } else if (frameCount < 40) {
            // Intermediate phase
            graphics.setColor(0x9F1010);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (++animCounter < 12) {
                graphics.setColor(animCounter < 4 ? 0 : 0x222222 * (animCounter - 4));
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.fillRect((SCREEN_WIDTH - this.logoImages[0].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[0].getHeight()) / 2, this.logoImages[0].getWidth(), this.logoImages[0].getHeight());
            ImageBank.drawImage(this.logoImages[0], (SCREEN_WIDTH - this.logoImages[0].getWidth()) / 2, (SCREEN_HEIGHT - this.logoImages[0].getHeight()) / 2, 0, 0);
        } else {
            animCounter = 0;
            this.logoImages = null;
            this.setState(STATE_SPLASH);
        } 
    }

    private void loadMenu() {
        // Loading happens only on the first menu visit or after clearMenuImage; each load turns
        // off input and restarts the fade-in.
        if (this.menuButtonImage == null) {
            inputReady = false;
            animationPending = true;
            try {
                GameCanvas.openResource("/menu.bin");
                // The sprite bank is built while "/menu.bin" is the open resource stream.
                this.menuSprites = new ImageBank();
                GameCanvas.closeResource();
            } catch (IOException e) {}
            this.menuButtonImage = ImageBank.loadImage("/menuStr");
        }
    }

    private void clearMenuImage() {
        if (GameScreen.checkValid1()) {
            return;
        }
        // menuSprites is kept; only the button image is dropped, and that is what makes loadMenu
        // load everything again.
        this.menuButtonImage = null;
    }

    private void drawMenu() {
        GameCanvas.fillRectWithColor(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xFAF7EB);
        this.menuSprites.drawFrame(3, 64, 80, 33, 0);
        GameCanvas.fillRectWithColor(16, 107, 96, 41, 0xC35A07);
        GameCanvas.fillRectWithColor(16, 108, 96, 39, 0);
        // Fade-in: counter values 1 to 8 fill the bar with 0x222222*n. On the ninth frame input is
        // turned on and the normal menu bar is drawn.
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
            // Items are 13 px apart starting at x=19, so item 6 is highlighted at 97..108, inside
            // the 19..109 bar.
            GameCanvas.fillRectWithColor(19 + this.selectedIndex * 13, 109, 12, 36, 0xB4D14B);
        }
        this.menuSprites.drawFrame(2, 14, 105, 17, 0);
        this.menuSprites.drawFrame(2, 114, 105, 17, 0);
        graphics.drawImage(this.menuButtonImage, 64, 109, 17);
    }

    private void updateParticles() {
        int i;
        if (this.particles == null) {
            this.particles = new int[6][4];
            for (i = 0; i < 6; ++i) {
                this.resetParticle(i);
            }
        }
        for (i = 0; i < 6; ++i) {
            // Y always moves by its own speed. Once a particle is below the top edge, its x speed
            // grows by 1 each frame, so it curves to the right faster and faster.
            this.particles[i][1] += this.particles[i][3];
            if (this.particles[i][1] > 0) {
                this.particles[i][2]++;
                this.particles[i][0] += this.particles[i][2];
            }
            // A particle starts again once it leaves the right or bottom edge.
            if (this.particles[i][0] > 128 || this.particles[i][1] > SCREEN_HEIGHT) {
                this.resetParticle(i);
            }
            this.menuSprites.drawFrame(i % 2, this.particles[i][0], this.particles[i][1], 0, frameCount % 7 > 4 ? 1 : 2);
        }
    }

    void resetParticle(int index) {
        // X is -64..63. Y starts above the screen, spread by index: particle 2 starts at -48 minus
        // 0..23. X speed is 0 or 1 and y speed is 2..4.
        this.particles[index][0] = GameCanvas.randomInt(128) - 64;
        this.particles[index][1] = -index * 24 - GameCanvas.randomInt(24);
        this.particles[index][2] = GameCanvas.randomInt(2);
        this.particles[index][3] = 2 + GameCanvas.randomInt(3);
    }

    private void drawLoading() {
        loadingProgress += 10;
        // Traced from -100: radius 20 until progress reaches 0, then 0, 20, 40, 60, 80 and 100.
        // The frame at progress 50 (radius 100) ends loading, 15 frames after it began.
        GameCanvas.drawSpinner(64, 80, loadingProgress < 0 ? 20 : loadingProgress * 2);
        if (loadingProgress * 2 > 80) {
            loadingProgress = 0;
            inputReady = true;
            // screenState is set directly rather than through setState, so the existing gameWorld
            // is kept instead of being replaced.
            screenState = STATE_GAME;
            flushScreen();
            GameCanvas.logMessage("drawLoading end");
        } else {
            GameCanvas.logMessage("drawLoading");
        }
    }

    private void loadResources() {
        // "/common1.img" supplies, in this order, the soft-key bank, the digit bank and three
        // frame images; the order has to match the file.
        GameCanvas.openResource("/common1.img");
        softKeyFont = new ImageBank(17, 16);
        digitFont = new ImageBank(5, 7);
        frameImages = new Image[3];
        for (int i = 0; i < 3; ++i) {
            frameImages[i] = ImageBank.readImage();
        }
        try {
            GameCanvas.closeResource();
        } catch (IOException e) {}
        infoStrings = GameCanvas.loadStringArray("info");
        try {
            GameCanvas.openResource("/str/ui");
            // The first byte of "/str/ui" is skipped before the grouped strings are read.
            resourceStream.read();
            GameCanvas.uiStrings = new String[this.stringCounts.length][];
            for (int i = 0; i < GameCanvas.uiStrings.length; ++i) {
                GameCanvas.uiStrings[i] = new String[this.stringCounts[i]];
                for (int j = 0; j < this.stringCounts[i]; ++j) {
                    GameCanvas.uiStrings[i][j] = resourceStream.readUTF();
                }
            }
            GameCanvas.closeResource();
        } catch (IOException e) {}
    }

    void flushScreen() {
        // Forces a repaint and waits until it has been drawn.
        this.repaint();
        this.serviceRepaints();
    }

    private void init() {
    }

    private void clearScreen() {
        GameCanvas.fillRectWithColor(0, 0,0, 0, 0);
    }

    static void sleepMillis(int millis) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(millis);
        } catch (Exception e) {}
    }

    /**
     * Works like adding to a set: the value is added only if it is absent. {3,5} with 5 returns
     * the same array, and with 7 returns a new {3,5,7}, so callers must use the result.
     */
    static byte[] appendByte(byte[] array, byte value) {
        int i;
        for (i = 0; i < array.length && array[i] != value; ++i) {
        }
        if (i == array.length) {
            byte[] grown = new byte[array.length + 1];
            System.arraycopy(array, 0, grown, 0, array.length);
            grown[array.length] = value;
            return grown;
        }
        return array;
    }

    /**
     * index must be in 0..length-1; the result is a new array one shorter.
     */
    static byte[] removeByteAt(byte[] array, int index) {
        byte[] shrunk = new byte[array.length - 1];
        // Copies the part before index, then moves the part after it down by one: {3,5,7} at index
        // 1 gives {3,7}.
        System.arraycopy(array, 0, shrunk, 0, index);
        System.arraycopy(array, index + 1, shrunk, index, shrunk.length - index);
        return shrunk;
    }

    /**
     * Removes only the first match. The value must be present; otherwise the index equals the
     * length and the second arraycopy gets a negative count and throws.
     */
    static byte[] removeByte(byte[] array, byte value) {
        int i;
        for (i = 0; i < array.length && array[i] != value; ++i) {
        }
        return GameCanvas.removeByteAt(array, i);
    }

    /**
     * UP steps back and DOWN steps forward, wrapping within 0..count-1.
     */
    static int cycleIndexVertically(int index, int count) {
        if (GameCanvas.isPressed(UP_KEYS)) {
            --index;
            if (index == -1) {
                index = count - 1;
            }
        } else if (GameCanvas.isPressed(DOWN_KEYS) && ++index == count) {
            index = 0;
        }
        return index;
    }

    /**
     * LEFT steps back and RIGHT steps forward, wrapping within 0..count-1. For example, 0 with LEFT
     * and count = 7 gives 6.
     */
    static int cycleIndexHorizontally(int index, int count) {
        if (GameCanvas.isPressed(LEFT_KEYS)) {
            --index;
            if (index == -1) {
                index = count - 1;
            }
        } else if (GameCanvas.isPressed(RIGHT_KEYS) && ++index == count) {
            index = 0;
        }
        return index;
    }

    /**
     * Opening with create=false throws a RecordStoreException when the store is missing, so this
     * tests whether a save exists without creating one.
     */
    static boolean hasRecordStore() {
        try {
            RecordStore.openRecordStore("nSS_DATA", false).closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        return true;
    }

    /**
     * A new store gets records 1 to 6, each holding the single byte -1. If the store already
     * exists, six more records are added after the ones there. Failures are ignored.
     */
    void createRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", true);
            byte[] data = new byte[]{-1};
            for (int i = 0; i < 6; ++i) {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Record IDs start at 1; the record is replaced with the full array.
     */
    static void saveRecord(int recordId, byte[] data) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", false);
            // The record has to exist already; a missing ID throws, and the error is only logged.
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("save To RMS error");
        }
    }

    static byte[] loadRecord(int recordId) {
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("nSS_DATA", false);
            // Returns null when the store or record cannot be read.
            data = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("load From RMS error");
        }
        return data;
    }

    static void drawScrollingText(int x, int y, String text) {
        // The clip is 24 px tall and as wide as the screen minus both margins; for x=8 it is 112
        // px, and a 100 px text scrolls with a period of 148 px.
        graphics.setClip(x, y, 128 - 2 * x, 24);
        // Scrolls 4 px per frame. The offset wraps after the text width plus the clip width
        // (128-2x), so the text fully leaves before it re-enters.
        graphics.drawString(text, 64 - x - GameCanvas.frameCount * 4 % (font.stringWidth(text) + 64 - 2 * x), y, 0);
        // The full-screen clip is restored so later drawing is not cut off.
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * '/' starts a new column. Characters run downward within a column, and columns step right by
     * columnStep. Characters up to animCounter are shown, advancing every third frame when advance
     * is set. It returns false once, 4 ticks after the last character, then restarts.
     */
    static boolean drawTypewriterText(String text, int x, int y, int columnStep, int lineSpacing, boolean advance) {
        int column = 0;
        int line = 0;
        int length = text.length();
        if (frameCount % 3 == 0 && advance) {
            ++animCounter;
        }
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == '/') {
                line = 0;
                ++column;
                continue;
            }
            graphics.drawChar(c, x + column * columnStep, y + line++ * (fontHeight + lineSpacing), 33);
            // Drawing stops after the character whose index equals animCounter; '/' separators
            // count as indices too.
            if (i <= animCounter) continue;
            return true;
        }
        // Reached only once every character is shown. For a 10-character text it returns false
        // when animCounter reaches 15 and starts over.
        if (animCounter > length + 4) {
            animCounter = 0;
            return false;
        }
        return true;
    }

    /**
     * x is the left margin, so lines are 128-2x wide. The
     * first pass skips scrollIndex*linesPerPage wrapped lines. If the text ends first, it resets scrollIndex
     * and returns false without drawing.
     */
    static boolean drawWrappedText(String text, int x, int y, int linesPerPage, int lineSpacing) {
        int i;
        // Cleared on every draw, so advanceScrollText reports a page change only until the next
        // draw.
        animationPending = false;
        int line = 0;
        int lineStart = 0;
        int length = text.length();
        int lineWidth = 128 - 2 * x;
        for (i = 0; i < length; ++i) {
            // Reaching the last character while skipping means the page starts after the end of
            // the text, so the page goes back to 0 and nothing is drawn.
            if (i == length - 1) {
                scrollIndex = 0;
                return false;
            }
            // On page 0 the target is 0 lines, so this breaks at once. On page 1 with 4 lines per
            // page, four wrapped lines are skipped first.
            if (line == scrollIndex * linesPerPage) {
                line = 0;
                break;
            }
            char c = text.charAt(i);
            // A line breaks when the next character would make it wider than the line, or at '\r'.
            // A '\r' skips two characters, so the next line starts after a "\r\n" pair; a width
            // break starts the next line at the character that did not fit.
            if (font.substringWidth(text, lineStart, i - lineStart + 1) <= lineWidth && c != '\r') continue;
            lineStart = c == '\r' ? (lineStart = i + 2) : i;
            ++line;
        }
        i = lineStart;
        while (line < linesPerPage) {
            if (i == length - 1) {
                // The last line runs to the end of the text, even if the page still has room.
                graphics.drawSubstring(text, lineStart, length - lineStart, x, y + line * lineSpacing, 0);
                break;
            }
            char c = text.charAt(i);
            if (font.substringWidth(text, lineStart, i - lineStart + 1) > lineWidth || c == '\r') {
                // Draws the characters from lineStart to just before i, then starts a new line in
                // the same way as the skip pass.
                graphics.drawSubstring(text, lineStart, i - lineStart, x, y + line * lineSpacing, 0);
                lineStart = c == '\r' ? i + 2 : i;
                ++line;
            }
            ++i;
        }
        return true;
    }

    static boolean advanceScrollText() {
        // Fire moves to the next page. The true result lasts until the next drawWrappedText call
        // clears the flag.
        if (GameCanvas.isPressed(FIRE_KEYS)) {
            ++scrollIndex;
            animationPending = true;
        }
        return animationPending;
    }

    static String loadTextFile(String name) {
        try {
            GameCanvas.openResource(new StringBuffer().append("/str/").append(name).append(".txt").toString());
            byte[] data = new byte[resourceStream.available()];
            resourceStream.read(data);
            GameCanvas.closeResource();
            // The whole resource is read as UTF-8, and the first character is dropped. Returns
            // null on a read error.
            return new String(data, "UTF-8").substring(1);
        } catch (IOException e) {
            return null;
        }
    }

    static String[] loadStringArray(String name) {
        GameCanvas.openResource(new StringBuffer().append("/str/").append(name).toString());
        try {
            // Returns null on a read error, which leaves the stream open.
            String[] strings = GameCanvas.readStringArray();
            GameCanvas.closeResource();
            return strings;
        } catch (IOException e) {
            return null;
        }
    }

    
    static void openResource(String path) {
        resourceStream = null;
        // Class.getResourceAsStream treats a path starting with '/' as absolute within the
        // application; a path without one is relative to the MIDlet class's package.
        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
    }

    static void closeResource() throws IOException {
        // Must follow openResource; the stream is cleared so helpers cannot read from a closed
        // stream.
        resourceStream.close();
        resourceStream = null;
        System.gc();
    }

    static String[] readStringArray() throws IOException {
        // The count is read as an unsigned byte (0..255) and is followed by that many modified-UTF
        // strings.
        String[] strings = new String[resourceStream.readByte() & 0xFF];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = resourceStream.readUTF();
        }
        return strings;
    }

    static byte[] readByteArray() throws IOException {
        // Format: an unsigned byte count, then that many raw bytes.
        byte[] array = new byte[resourceStream.readByte() & 0xFF];
        resourceStream.read(array, 0, array.length);
        return array;
    }

    static byte[][] readByteMatrix() throws IOException {
        // Here the count is a signed byte, so it must be 0..127; a larger stored value becomes
        // negative and creating the array throws.
        byte[][] matrix = new byte[resourceStream.readByte()][];
        for (int i = 0; i < matrix.length; ++i) {
            matrix[i] = GameCanvas.readByteArray();
        }
        return matrix;
    }

    static byte[][][] readByteTensor() throws IOException {
        byte[][][] tensor = new byte[resourceStream.readByte()][][];
        for (int i = 0; i < tensor.length; ++i) {
            tensor[i] = GameCanvas.readByteMatrix();
        }
        return tensor;
    }

    static short[] readShortArray() throws IOException {
        short[] array = new short[resourceStream.readByte() & 0xFF];
        for (int i = 0; i < array.length; ++i) {
            array[i] = resourceStream.readShort();
        }
        return array;
    }

    static short[][] readShortMatrix() throws IOException {
        // read() returns 0..255, or -1 at end of stream, in which case creating the array throws.
        short[][] matrix = new short[resourceStream.read()][];
        for (int i = 0; i < matrix.length; ++i) {
            matrix[i] = GameCanvas.readShortArray();
        }
        return matrix;
    }

    static short[][][] readShortTensor() throws IOException {
        short[][][] tensor = new short[resourceStream.read()][][];
        for (int i = 0; i < tensor.length; ++i) {
            tensor[i] = GameCanvas.readShortMatrix();
        }
        return tensor;
    }

    static short[][][] readQuadShortTensor() throws IOException {
        short[][][] tensor = new short[resourceStream.read()][][];
        for (int i = 0; i < tensor.length; ++i) {
            tensor[i] = GameCanvas.readQuadShortMatrix();
        }
        return tensor;
    }

    static short[][] readQuadShortMatrix() throws IOException {
        // Each row has exactly four shorts and no length of its own; only the row count is stored.
        short[][] matrix = new short[resourceStream.read()][];
        for (int i = 0; i < matrix.length; ++i) {
            matrix[i] = new short[4];
            for (int j = 0; j < 4; ++j) {
                matrix[i][j] = resourceStream.readShort();
            }
        }
        return matrix;
    }

    /**
     * bound must be positive; the result is intended to be in 0..bound-1.
     */
    static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    static void drawTiledBackground(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        // One extra row and column cover any part-tile, and the clip cuts them off: a 128x160 area
        // needs 5x6 tiles of 32 px.
        int cols = w / 32 + 1;
        int rows = h / 32 + 1;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                ImageBank.drawImage(frameImages[0], x + j * 32, y + i * 32, 0, 0);
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static void drawFramedPanel(int x, int y, int w, int h) {
        GameCanvas.drawTiledBackground(x, y, w, h);
        graphics.setClip(x, y, w, h);
        // Edge pieces are placed every 48 px starting 36 px from the corner. For 120x70,
        // across=(48/48)+1=2 and down=(-2/48)+1=1, because integer division rounds towards zero.
        int across = (w - 72) / 48 + 1;
        int down = (h - 72) / 48 + 1;
        for (int i = 0; i < down; ++i) {
            ImageBank.drawImage(frameImages[2], x, y + 36 + i * 48, 0, 0);
            ImageBank.drawImage(frameImages[2], x + w, y + 36 + i * 48, 24, 3);
        }
        for (int j = 0; j < across; ++j) {
            ImageBank.drawImage(frameImages[2], x + 36 + j * 48, y, 0, 5);
            ImageBank.drawImage(frameImages[2], x + 36 + j * 48, y + h, 36, 6);
        }
        // Corners are drawn last, so they cover the ends of the edge pieces.
        ImageBank.drawImage(frameImages[1], x, y, 0, 0);
        ImageBank.drawImage(frameImages[1], x + w, y, 24, 5);
        ImageBank.drawImage(frameImages[1], x + w, y + h, 40, 3);
        ImageBank.drawImage(frameImages[1], x, y + h, 36, 6);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static void drawDigits(String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            // charAt(i)-47 puts '0' on frame 1 and '9' on frame 10; each digit is 6 px wide.
            digitFont.drawFrame(text.charAt(i) - 47, x + 6 * i, y, 20, 0);
        }
    }

    static void drawNumber(int value, int x, int y) {
        // Drawn centered, with its bottom edge 32 px below y.
        graphics.drawString(Integer.toString(value), x, y + 32, 33);
    }

    static void drawSignedNumber(int value, int x, int y) {
        // Zero and positive values get a '+' prefix; negative ones already start with '-'. Drawn
        // to the left of and above (x, y).
        graphics.drawString(new StringBuffer().append(value >= 0 ? "+" : "").append(value).toString(), x, y, 36);
    }

    static void fillRectWithColor(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arc, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, w, h, arc, arc);
    }

    /**
     * rgb must have its top byte clear; alpha is 0..255. A w*h int buffer is allocated
     * per call (20480 ints for the full screen).
     */
    static void fillAlphaRect(int x, int y, int w, int h, int rgb, int alpha) {
        int[] pixels = new int[h * w];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = rgb | alpha << 24;
        }
        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    static void drawBox(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0x4A575B);
        // drawRect covers w-4 by h-4 px here, which leaves a 2 px band of fill colour outside the
        // border on every side.
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static void drawSoftKeys() {
        // Labels 40 and 41 change sides to follow the layout of the action masks.
        if ((LEFT_ACTION_KEYS & KEY_SOFT_LEFT) != 0) {
            graphics.drawString(infoStrings[40], 5, 157, 36);
            graphics.drawString(infoStrings[41], 123, 157, 40);
        } else {
            graphics.drawString(infoStrings[40], 123, 157, 40);
            graphics.drawString(infoStrings[41], 5, 157, 36);
        }
    }

    static void drawLeftSoftKey() {
        if ((LEFT_ACTION_KEYS & KEY_SOFT_LEFT) != 0) {
            // With the usual layout the label is a sprite frame; otherwise text is drawn on the
            // right.
            softKeyFont.drawFrame(0, 5, 157, 36, 0);
        } else {
            graphics.drawString(infoStrings[40], 123, 157, 40);
        }
    }

    static void drawRightSoftKey() {
        if ((RIGHT_ACTION_KEYS & KEY_SOFT_RIGHT) != 0) {
            softKeyFont.drawFrame(1, 123, 157, 40, 0);
        } else {
            graphics.drawString(infoStrings[41], 5, 157, 36);
        }
    }

    static void drawSpriteList(ImageBank imageBank, short[][] sprites, int x, int y) {
        for (int i = 0; i < sprites.length; ++i) {
            // Each row gives a frame, the value passed as drawFrame's last argument, and an x and
            // y offset from (x, y).
            imageBank.drawFrame(sprites[i][0], sprites[i][2] + x, sprites[i][3] + y, 20, sprites[i][1]);
        }
    }

    /**
     * r is the outer radius. Two half-disks in opposite colours are drawn, then two dots of
     * diameter r and two of diameter r/4 (5 px when r=20).
     */
    static void drawSpinner(int cx, int cy, int r) {
        // The halves rotate 90 degrees per frame. opposite is the other phase, so each small dot
        // always has the contrasting color.
        int phase = GameCanvas.frameCount % 4;
        int opposite = (phase + 2) % 4;
        int[] dotX = new int[]{-1, 0, -1, -2};
        int[] dotY = new int[]{-2, -1, 0, -1};
        graphics.setColor(0);
        graphics.fillArc(cx - r, cy - r, r << 1, r << 1, 90 - phase * 90, 180);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(cx - r, cy - r, r << 1, r << 1, 270 - phase * 90, 180);
        graphics.fillArc(cx + dotX[phase] * r / 2, cy + r * dotY[phase] / 2, r, r, 0, 360);
        graphics.setColor(0);
        graphics.fillArc(cx + dotX[opposite] * r / 2, cy + r * dotY[opposite] / 2, r, r, 0, 360);
        graphics.fillArc(cx + dotX[phase] * r / 2 - (r >> 3) + (r >> 1), cy + r * dotY[phase] / 2 - (r >> 3) + (r >> 1), r >> 2, r >> 2, 0, 360);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(cx + dotX[opposite] * r / 2 - (r >> 3) + (r >> 1), cy + r * dotY[opposite] / 2 - (r >> 3) + (r >> 1), r >> 2, r >> 2, 0, 360);
    }

    static void drawNoiseLines(int x, int y, int w, int h, int color, int altColor) {
        graphics.setColor(GameCanvas.frameCount % 2 == 0 ? color : altColor);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(x, y, w, h);
        graphics.setColor(0xFFFFFF);
        // The number of lines follows the height: h=160 gives 4 lines, and anything under 40 gives
        // none. Each line is w/16 plus up to w/16 more pixels long.
        for (int i = 0; i < (h << 2) / SCREEN_HEIGHT; ++i) {
            int lineX = x + GameCanvas.randomInt(w);
            int lineY = y + GameCanvas.randomInt(h);
            // The clip is left set to the rectangle after this returns.
            graphics.drawLine(lineX, lineY, lineX + (w >> 4) + GameCanvas.randomInt(w >> 4), lineY);
        }
    }

    static void drawCrosses(int x, int y, int w, int h, int count, int color) {
        // New crosses are drawn only on every third frame; each is 7 px across and the clip is
        // left set to the rectangle.
        if (GameCanvas.frameCount % 3 != 0) {
            return;
        }
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        for (int i = 0; i < count; ++i) {
            int crossX = x + GameCanvas.randomInt(w);
            int crossY = y + GameCanvas.randomInt(h);
            graphics.drawLine(crossX - 3, crossY, crossX + 3, crossY);
            graphics.drawLine(crossX, crossY - 3, crossX, crossY + 3);
        }
    }

    static void playMusic(int track) {
        if (volumeLevel == 0) {
            return;
        }
        GameCanvas.currentMusic = track;
        GameCanvas.stopMusic();
        try {
            // "music/<n>" has no leading '/', so it is looked up relative to the MIDlet class's
            // package. A loop count of -1 repeats forever, and any failure is ignored.
            GameCanvas.musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(new StringBuffer().append("music/").append(track).toString()), "audio/midi");
            GameCanvas.musicPlayer.realize();
            GameCanvas.musicPlayer.prefetch();
            // Kept so adjustVolume can change the level of this player.
            GameCanvas.volumeControl = (VolumeControl)((Controllable)GameCanvas.musicPlayer).getControl("VolumeControl");
            GameCanvas.musicPlayer.setLoopCount(-1);
            GameCanvas.musicPlayer.start();
        } catch (Exception e){}
    }

    static void resumeMusic() {
        if (musicPlayer != null) {
            try {
                // Starts the current player again, if there is one, looping forever.
                GameCanvas.musicPlayer.setLoopCount(-1);
                GameCanvas.musicPlayer.start();
            } catch (Exception e) {}
        }
    }

    static void stopMusic() {
        if (musicPlayer != null) {
            currentMusic = -1;
            // A closed player cannot be started again; playMusic creates a new one.
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Bars 1..5 grow 2 px taller each and share a bottom edge at y+50. Bars above the current
     * level switch to the darker color.
     */
    static void drawVolumeBars() {
        int x = 4;
        int y = 45;
        GameCanvas.drawFramedPanel(x, y, 120, 70);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(infoStrings[37], 64, y + 32, 33);
        graphics.drawString(infoStrings[38], 106, y + 56, 33);
        graphics.drawString(infoStrings[39], 22, y + 56, 33);
        graphics.setColor(0x32CCBF);
        for (int i = 1; i <= 5; ++i) {
            // The colour changes at the first bar above the level: at level 3 bars 1 to 3 are
            // bright and bars 4 and 5 are dark; at level 0 all are dark.
            if (i == volumeLevel + 1) {
                graphics.setColor(0x3355);
            }
            graphics.fillRect(x + 21 + i * 12, y + 45 - i * 2, 6, i * 2 + 5);
        }
    }

    static boolean adjustVolume() {
        // Count 6 lets the level wrap: RIGHT at 5 gives 0, and LEFT at 0 gives 5.
        volumeLevel = GameCanvas.cycleIndexHorizontally(volumeLevel, 6);
        if (musicPlayer == null) {
            // With no player yet this starts track 1, which does nothing while the level is 0.
            GameCanvas.playMusic(1);
        } else {
            GameCanvas.volumeControl.setLevel(volumeLevel * 20);
        }
        // Any confirm, fire or back key leaves the screen, and a level of 0 also stops the music.
        if (GameCanvas.isPressed(LEFT_ACTION_KEYS | FIRE_KEYS | RIGHT_ACTION_KEYS)) {
            if (volumeLevel == 0) {
                GameCanvas.stopMusic();
            }
            return true;
        }
        return false;
    }

    private static final int mapKeyCode(int keyCode) {
        // Positive 1, 2, 5 and 6 equal the MIDP game actions UP, LEFT, RIGHT and DOWN, and 48..57,
        // 42 and 35 are the standard number, star and pound key codes. Unlisted codes give 0, so
        // they set no bit.
        switch (keyCode) {
            case -1: 
            case 1: {
                return KEY_UP;
            }
            case -22: 
            case -7: 
            case 22: {
                return KEY_SOFT_RIGHT;
            }
            case -21: 
            case -6: 
            case 21: {
                return KEY_SOFT_LEFT;
            }
            case -20: 
            case -5: 
            case 20: {
                return KEY_FIRE;
            }
            case -3: 
            case 2: {
                return KEY_LEFT;
            }
            case -4: 
            case 5: {
                return KEY_RIGHT;
            }
            case -2: 
            case 6: {
                return KEY_DOWN;
            }
            case 42: {
                return KEY_STAR;
            }
            case 35: {
                return KEY_POUND;
            }
            case 48: {
                return KEY_0;
            }
            case 49: {
                return KEY_1;
            }
            case 50: {
                return KEY_2;
            }
            case 51: {
                return KEY_3;
            }
            case 52: {
                return KEY_4;
            }
            case 53: {
                return KEY_5;
            }
            case 54: {
                return KEY_6;
            }
            case 55: {
                return KEY_7;
            }
            case 56: {
                return KEY_8;
            }
            case 57: {
                return KEY_9;
            }
        }
        return 0;
    }

    public static final void captureInput() {
        // A key pressed and released between two ticks still shows as pressed for one tick. Held
        // keys carry over until the key is released.
        pressedThisFrame = pressedKeys;
        heldThisFrame = heldKeys;
        releasedThisFrame = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected static final void resetFrameInput() {
        // The accumulated events are left alone, so only this tick's view is emptied.
        pressedThisFrame = 0;
        heldThisFrame = 0;
        releasedThisFrame = 0;
    }

    static final void clearKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public void keyPressed(int keyCode) {
        // While input is blocked, any key event wipes the whole key state, so presses made during
        // a fade or load are lost.
        if (!inputReady) {
            GameCanvas.clearKeyState();
            return;
        }
        int key = GameCanvas.mapKeyCode(keyCode);
        pressedKeys |= key;
        heldKeys |= key;
    }

    public void keyReleased(int keyCode) {
        if (!inputReady) {
            GameCanvas.clearKeyState();
            return;
        }
        int key = GameCanvas.mapKeyCode(keyCode);
        releasedKeys |= key;
        heldKeys &= ~ key;
    }

    public static final boolean isPressed(int mask) {
        // True if any key in the mask was pressed; isPressed(FIRE_KEYS) is true for both the fire
        // key and 5.
        return (pressedThisFrame & mask) != 0;
    }

    public static final boolean isReleased(int mask) {
        return (releasedThisFrame & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (heldThisFrame & mask) != 0;
    }

    // Logging is disabled.
    static void logMessage(String message) {
    }

    static void doNothing() {
    }
}
