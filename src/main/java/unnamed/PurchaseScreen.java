/*
 * Drives the paid-item menu through three modes: a list (MODE_BUY), a confirm page (MODE_CONFIRM)
 * and a status page (MODE_DONE). Each confirm sends one payment request. The onResult callback
 * counts successes in progress[slot], and once that count reaches thresholds[slot], applyReward
 * grants the item and increments savedProgress[slot]. Both arrays are stored together as record 6.
 * savedProgress is static because Enemy.gainExp reads index 8 for its level cap. beginSubState and
 * restoreMode let another engine state open the confirm page directly and then return to it.
 */
package unnamed;

import billing.sms.sdk.core.PaymentClient;
import billing.sms.sdk.core.PaymentListener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * Handles the in-game purchase flow: item browsing, request dispatch, and progress tracking.
 */
public class PurchaseScreen implements PaymentListener {

    GameScreen engine;

    /**
     * Index of the chosen item into progress, thresholds, limits and savedProgress.
     */
    int slot;

    static final byte SLOT_COUNT = 10;

    static final byte ITEM_LIMIT = 8;

    /**
     * Item names start at strings[11], descriptions at +10 and reward messages at +20.
     */
    static final byte STRING_OFFSET = 11;

    /**
     * Successful sends toward the current purchase, per slot. It is reset only when the done page
     * is left after completion, so partial counts carry over to the next attempt.
     */
    byte[] progress;

    byte[] thresholds;

    /**
     * Times each item has been bought.
     */
    static byte[] savedProgress = new byte[10];

    /**
     * Maximum number of purchases per slot.
     */
    byte[] limits;

    String[] strings;

    int state;

    static final byte MODE_BUY = 0;

    static final byte MODE_CONFIRM = 1;

    static final byte MODE_DONE = 2;

    String message;

    String title;

    String description;

    /**
     * 0 means submitting, 1 success and 2 failure. render shows strings[subState+1].
     */
    int subState;

    boolean pending;

    int[] pendingArgs;

    int savedMode;

    PaymentClient connection;

    /*
     * Loads the purchase texts, creates the payment client and restores the saved progress.
     *
     * @param engine the owning game screen
     */
    public PurchaseScreen(GameScreen engine) {
        progress = new byte[10];
        this.engine = engine;
        loadText();
        try {
            // If creating or initialising the client throws, the trace is printed and loading
            // continues.
            connection = new PaymentClient(this);
            connection.init(strings[0]);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        loadProgress();
    }

    /**
     * The record is 20 bytes: savedProgress in bytes 0 to 9, then progress in 10 to 19, the same
     * layout loadProgress reads. With no record store, engine.saveGame() runs before record 6 is
     * written.
     */
    void saveProgress() {

        if (!GameCanvas.hasRecordStore()) {
            engine.saveGame();
        }
        byte[] recordData = new byte[20];
        System.arraycopy(PurchaseScreen.savedProgress, 0, recordData, 0, 10);
        System.arraycopy(progress, 0, recordData, 10, 10);
        GameCanvas.saveRecord(6, recordData);
        recordData = null;
    }

    void loadProgress() {

        // With no record store, both arrays keep their zero start.
        if (!GameCanvas.hasRecordStore()) {
            return;
        }
        byte[] recordData = GameCanvas.loadRecord(6);
        System.arraycopy(recordData, 0, PurchaseScreen.savedProgress, 0, 10);
        System.arraycopy(recordData, 10, progress, 0, 10);
        recordData = null;
    }

    /**
     * Layout of /sdata.bin: thresholds, limits, a short string count with the strings, the title,
     * the description, and then a property name, present only when the description contains the
     * tag. Nothing is read when GameScreen.checkValid0() is true.
     */
    void loadText() {

        if (GameScreen.checkValid0()) {
            return;
        }
        try {

            GameCanvas.openResource("/sdata.bin");
            thresholds = GameCanvas.readByteArray();
            limits = GameCanvas.readByteArray();
            strings = new String[GameCanvas.resourceStream.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = GameCanvas.resourceStream.readUTF();
            }
            title = GameCanvas.resourceStream.readUTF();
            description = GameCanvas.resourceStream.readUTF();
            // "GETAPPPRO" 标记处替换为 JAD 中对应属性的值
            int appPropTagIdx = description.indexOf("GETAPPPRO");
            if (appPropTagIdx != -1) {
                String propName = GameCanvas.resourceStream.readUTF();

                String p1 = description.substring(0, appPropTagIdx);
                String p2 = ((MIDlet) GameCanvas.midlet).getAppProperty(propName);
                // 9 is the length of "GETAPPPRO".
                String p3 = description.substring(appPropTagIdx + 9);
                description = p1 + p2 + p3;
            }

            GameCanvas.closeResource();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    void setState(int newState) {

        switch (newState) {
            case MODE_BUY:
                // Arguments follow the order beginSubState saves them in, visible rows then list
                // length: one row over eight entries.
                engine.setListSize(1, 8);
                engine.drawMap();
                break;
            case MODE_CONFIRM:

                break;
            case MODE_DONE:

                break;
        }
        state = newState;
    }

    void update() {


        switch (state) {
            case MODE_BUY:
                engine.updateListCursor();
                slot = engine.cursorIndex;
                if (GameCanvas.isPressed(GameCanvas.LEFT_ACTION_KEYS | GameCanvas.FIRE_KEYS)) {
                    // A purchase opens only while the item is below its limit; otherwise
                    // strings[10] is shown.
                    if (savedProgress[slot] < limits[slot]) {
                        setState(MODE_CONFIRM);
                    } else {
                        engine.showMessage(strings[10]);
                    }
                } else if (GameCanvas.isPressed(GameCanvas.RIGHT_ACTION_KEYS)) {
                    engine.setMenuState(-1);
                }
                break;
            case MODE_CONFIRM:
                if (GameCanvas.isPressed(GameCanvas.LEFT_ACTION_KEYS | GameCanvas.FIRE_KEYS)) {
                    sendRequest();
                    setState(MODE_DONE);
                } else if (GameCanvas.isPressed(GameCanvas.RIGHT_ACTION_KEYS)) {
                    restoreMode();
                }
                break;
            case MODE_DONE:
                // While incomplete, confirm sends another request. Backing out after completion
                // clears this slot's count and saves it.
                if (!isComplete() && GameCanvas.isPressed(GameCanvas.LEFT_ACTION_KEYS | GameCanvas.FIRE_KEYS)) {
                    sendRequest();
                } else if (GameCanvas.isPressed(GameCanvas.RIGHT_ACTION_KEYS)) {
                    if (isComplete()) {
                        progress[slot] = 0;
                        saveProgress();
                    }
                    restoreMode();
                }
                break;
        }
    }

    void render() {

        switch (state) {
            case MODE_BUY:
                GameCanvas.drawFramedPanel(0, 0, 128, 160);
                engine.drawListBox(20, 40, 68);
                engine.drawListFrame((20), (40), (68));
                GameCanvas.graphics.setColor(0xffffff);
                for (int i = 0; i < engine.visibleRows && i < engine.listLength; i++) {
                    // Row i shows the name at strings[scrollOffset+i+11], and the text below
                    // describes the current slot.
                    GameCanvas.graphics.drawString(strings[engine.scrollOffset + i + STRING_OFFSET], 64 - 10, 42 + i * 23 + 18 - 1, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameCanvas.drawScrollingText(20, (70), strings[slot + STRING_OFFSET + 10]);
                break;
            case MODE_CONFIRM:
                GameCanvas.drawFramedPanel(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.scrollIndex = GameCanvas.cycleIndexVertically(GameCanvas.scrollIndex, 3);
                GameCanvas.graphics.fillTriangle((64 - 6), (142 + GameCanvas.frameCount % 3), (64 + 6), (142 + GameCanvas.frameCount % 3), 64, (148 + GameCanvas.frameCount % 3));

                GameCanvas.drawWrappedText("    " + strings[slot + STRING_OFFSET + 10], 14, 18, 6, 18 - 1);

                drawSoftKeyLeft();
                drawSoftKeyRight();
                break;
            case MODE_DONE:
                GameCanvas.drawFramedPanel(0, 0, 128, 160);
                GameCanvas.graphics.setColor(0xffffff);
                if (!isComplete()) {
                    System.out.println("isBuySuccess()   =" + isComplete());
                    GameCanvas.graphics.drawString(strings[subState + 1], 64 + 4, 28 + 4, Graphics.BOTTOM | Graphics.HCENTER);
                    // Shows sends counted and sends remaining; with threshold 3 and progress 1,
                    // these are 1 and 2.
                    GameCanvas.graphics.drawString(formatText(strings[4], progress[slot]), 64, 56, Graphics.BOTTOM | Graphics.HCENTER);
                    GameCanvas.graphics.drawString(formatText(strings[5], thresholds[slot] - progress[slot]), 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSoftKeyLeft();
                } else {
                    GameCanvas.drawWrappedText("    " + message, 24, 40, 4, 17 + 1);
                }
                drawSoftKeyRight();
                break;
        }
    }

    void restoreMode() {

        if (pending) {
            engine.state = savedMode;
            engine.setListSize(pendingArgs[0], pendingArgs[1]);
            pending = false;
        } else {
            setState(MODE_BUY);
        }
    }

    /**
     * newMode becomes the slot. The engine's rows, list length and state are saved for
     * restoreMode, and the engine is switched to state 9 on the confirm page.
     */
    void beginSubState(int newMode) {

        pendingArgs = new int[]{engine.visibleRows, engine.listLength};
        savedMode = engine.state;
        engine.state = 9;
        engine.infoPage = 0;
        state = MODE_CONFIRM;
        slot = newMode;
        pending = true;
    }

    void applyReward() {


        // The count is raised first, so amounts below use the new value. For slot 1, the first
        // purchase gives 10000+1*1000 = 11000. Slots 0 and 8 only get the count and message.
        ++savedProgress[slot];
        message = strings[slot + STRING_OFFSET + 20];
        switch (slot) {
            case 1:
                int moneyBase = 10000;
                int amount = moneyBase + savedProgress[slot] * 1000;
                engine.money += amount;
                message = formatText(message, amount);
                break;
            case 2:
                message = formatText(message, savedProgress[slot] + 1);
                break;
            case 3:
                int equipMoney = 1 + GameCanvas.randomInt(10000);
                byte equipId = (byte) (GameCanvas.randomInt(225) / (GameCanvas.randomInt(3) + 1));
                engine.addEquip(equipId, 1);
                byte itemId = (byte) GameCanvas.randomInt(62);
                engine.addItem(itemId, 1);
                message += equipMoney
                        + GameCanvas.infoStrings[23] + "，"
                        + engine.getItemName(itemId) + "，"
                        + engine.getEquipName(equipId & 0xff);
                break;
            case 4:
                message = formatText(message, savedProgress[slot] + 1);
            case 5:
                message = formatText(message, 20 * (savedProgress[slot] + 1));
                break;
            case 6:
                final int heroLvStartId = 6;
                for (int i = 0; i < 21; i++) {
                    // Heroes at level 5 or above are set to savedProgress[6]+5.
                    if (engine.heroLevels[i] >= heroLvStartId - 1) {
                        engine.heroLevels[i] = (byte) ((savedProgress[6]) + heroLvStartId - 1);
                    }
                }
                message = formatText(message, savedProgress[slot] + heroLvStartId);
                break;
            case 7:
                message = formatText(message, 60 + savedProgress[slot] * 5);
                break;
            // Refills every hero and puts each back in the idle pose.
            case 9:
                for (int i = 0; i < engine.heroes.length; i++) {
                    engine.heroes[i].hp = engine.heroes[i].maxHp;
                    engine.heroes[i].mp = engine.heroes[i].maxMp;
                    engine.heroes[i].stamina = engine.heroes[i].maxStamina;
                    engine.heroes[i].setAnimState(Enemy.STATE_IDLE);
                }
                break;
        }
    }

    /**
     * Replaces the first full-width question mark with the value, so "得到？金" with 11000 becomes
     * "得到11000金". The template must contain the mark; otherwise substring is given -1 and throws.
     */
    String formatText(String template, int value) {

        // 65311 是全角问号，作为数值的占位符
        int placeholderIdx = template.indexOf(65311);
        int valueStartIdx = placeholderIdx;

        String p1 = template.substring(0, valueStartIdx);
        String p2 = String.valueOf(value);
        int placeholderEndIdx = placeholderIdx + 1;
        String p3 = template.substring(placeholderEndIdx);
        String formattedText = p1 + p2 + p3;
        return formattedText;
    }

    /**
     * Does nothing when GameScreen.checkValid1() is true. The outcome arrives in onResult, the
     * listener registered in the constructor.
     */
    void sendRequest() {

        if (GameScreen.checkValid1()) {
            return;
        }
        subState = 0;//提交中

        connection.send(title, description, null);

    }

    /**
     * Each success is saved right away, so partial progress survives a restart. The reward is
     * applied whenever a success leaves progress at or above the threshold.
     */
    public void onResult(String title, String description, String errorMsg, boolean success) {

        if (success) {
            progress[slot]++;
            subState = 1;//提交成功
            if (isComplete()) {
                applyReward();
            }
            saveProgress();
        } else {
            subState = 2;//提交失败
        }
    }

    boolean isComplete() {

        return progress[slot] >= thresholds[slot];
    }

    /**
     * Draws strings[8] at the left (x 20) when LEFT_ACTION_KEYS contains bit 0x10000, and
     * right-aligned at 108 otherwise.
     */
    void drawSoftKeyLeft() {

        if ((GameCanvas.LEFT_ACTION_KEYS & 0x10000) != 0) {
            GameCanvas.graphics.drawString(strings[8], 20, 144, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            GameCanvas.graphics.drawString(strings[8], 108, 144, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Mirrors drawSoftKeyLeft for strings[9], testing bit 0x20000 of RIGHT_ACTION_KEYS.
     */
    void drawSoftKeyRight() {

        if ((GameCanvas.RIGHT_ACTION_KEYS & 0x20000) != 0) {
            GameCanvas.graphics.drawString(strings[9], 108, 144, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            GameCanvas.graphics.drawString(strings[9], 20, 144, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
