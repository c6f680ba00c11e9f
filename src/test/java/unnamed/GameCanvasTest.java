/*
 * Drives GameCanvas's static key state through its key callbacks. keyPressed and keyReleased latch
 * codes, captureInput turns the latch into the current update's pressed, held and released masks,
 * and the list cursors read those masks. The canvas is allocated without its constructor, so the
 * game never loads. The remaining tests check the byte-set helpers and the six-record save store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Input, list cursors, byte sets and the save store of GameCanvas.
 */
public class GameCanvasTest {

    /**
     * Every bit is set, so this mask overlaps every key mask.
     */
    private static final int ALL_KEYS = -1;
    private static final int ARROWS = GameCanvas.KEY_UP | GameCanvas.KEY_DOWN | GameCanvas.KEY_LEFT
            | GameCanvas.KEY_RIGHT;

    private static GameCanvas canvas;

    @BeforeClass
    public static void startEmulator() throws Exception {
        canvas = Emulator.canvas();
    }

    /**
     * Key state is static and shared by all tests, so each test starts unlocked, cleared and
     * captured once, with no edge left from the test before.
     */
    @Before
    public void clearInput() {
        GameCanvas.inputReady = true;
        GameCanvas.clearKeyState();
        GameCanvas.captureInput();
    }

    /** One key press followed by one update. */
    private static void press(int keyCode) {
        // A press shows in the masks only after the next capture.
        canvas.keyPressed(keyCode);
        GameCanvas.captureInput();
    }

    @Test
    public void softKeysAndFireConfirmOrGoBack() {
        // Codes -6 and -5 both count as OK; -7 alone counts as cancel.
        press(-6);
        assertTrue(GameCanvas.isPressed(GameCanvas.KEY_OK));
        assertFalse(GameCanvas.isPressed(GameCanvas.KEY_CANCEL));
        press(-7);
        assertTrue(GameCanvas.isPressed(GameCanvas.KEY_CANCEL));
        assertFalse(GameCanvas.isPressed(GameCanvas.KEY_OK));
        press(-5);
        assertTrue(GameCanvas.isPressed(GameCanvas.KEY_OK));
        assertFalse(GameCanvas.isPressed(GameCanvas.KEY_CANCEL));
    }

    @Test
    public void arrowsGiveTheirOwnDirection() {
        int[] codes = {-1, -2, -3, -4};
        int[] directions = {GameCanvas.KEY_UP, GameCanvas.KEY_DOWN, GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT};
        for (int i = 0; i < codes.length; i++) {
            // Earlier arrows are never released here. They still pass because pressed lasts one
            // capture, so an arrow that is still held is not pressed again.
            press(codes[i]);
            assertTrue("key code " + codes[i], GameCanvas.isPressed(directions[i]));
            assertFalse("key code " + codes[i], GameCanvas.isPressed(ARROWS & ~directions[i]));
        }
    }

    @Test
    public void keypadDigitCountsForItsMaskOnly() {
        // Digit 2 sets UP_KEYS, a mask apart from the arrow, OK and cancel bits.
        press('2');
        assertTrue(GameCanvas.isPressed(GameCanvas.UP_KEYS));
        assertFalse(GameCanvas.isPressed(ARROWS | GameCanvas.KEY_OK | GameCanvas.KEY_CANCEL));
    }

    @Test
    public void unknownKeyCodeSetsNothing() {
        press(999);
        assertFalse(GameCanvas.isPressed(ALL_KEYS));
        assertFalse(GameCanvas.isHeld(ALL_KEYS));
    }

    @Test
    public void keyIsHeldUntilReleased() {
        press(-1);
        // A second capture with no new press ends the pressed edge but keeps the key held.
        GameCanvas.captureInput();
        assertFalse(GameCanvas.isPressed(GameCanvas.KEY_UP));
        assertTrue(GameCanvas.isHeld(GameCanvas.KEY_UP));
        canvas.keyReleased(-1);
        GameCanvas.captureInput();
        assertTrue(GameCanvas.isReleased(GameCanvas.KEY_UP));
        assertFalse(GameCanvas.isHeld(GameCanvas.KEY_UP));
    }

    @Test
    public void lockedInputWipesWhatWasLatched() {
        // This press is latched first. The press arriving while input is locked must wipe it as
        // well, so nothing shows after unlocking.
        canvas.keyPressed(-6);
        GameCanvas.inputReady = false;
        canvas.keyPressed(-7);
        GameCanvas.inputReady = true;
        GameCanvas.captureInput();
        assertFalse(GameCanvas.isPressed(ALL_KEYS));
        assertFalse(GameCanvas.isHeld(ALL_KEYS));
    }

    @Test
    public void upAndDownCycleAListWrappingAtBothEnds() {
        // Up steps back from 0 to 4 in a list of 5, and down steps from 4 back to 0.
        press(-1);
        assertEquals(4, GameCanvas.cycleIndexVertically(0, 5));
        press(-2);
        assertEquals(0, GameCanvas.cycleIndexVertically(4, 5));
    }

    @Test
    public void leftAndRightCycleAListWrappingAtBothEnds() {
        press(-3);
        assertEquals(6, GameCanvas.cycleIndexHorizontally(0, 7));
        press(-4);
        assertEquals(0, GameCanvas.cycleIndexHorizontally(6, 7));
    }

    @Test
    public void appendByteKeepsASet() {
        byte[] set = {1, 2};
        // A byte already present returns the same array. A new byte gives a longer array with it
        // placed last.
        assertSame(set, GameCanvas.appendByte(set, (byte) 2));
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.appendByte(set, (byte) 3));
    }

    @Test
    public void removeByteAndRemoveByteAtDropOneEntry() {
        byte[] bytes = {1, 2, 3};
        assertArrayEquals(new byte[] {2, 3}, GameCanvas.removeByteAt(bytes, 0));
        // The first call left bytes as {1, 2, 3}, so this call still sees all three.
        assertArrayEquals(new byte[] {1, 2}, GameCanvas.removeByte(bytes, (byte) 3));
    }

    @Test
    public void saveStoreHoldsSixRecords() throws Exception {
        try {
            // Record stores stay in memory for the whole JVM, so a store from an earlier test is
            // deleted first. A missing store throws, and that is ignored.
            RecordStore.deleteRecordStore("nSS_DATA");
        } catch (Exception noStoreYet) {
        }
        assertFalse(GameCanvas.hasRecordStore());
        assertNull(GameCanvas.loadRecord(1));

        canvas.createRecordStore();
        assertTrue(GameCanvas.hasRecordStore());
        for (int record = 1; record <= 6; record++) {
            /**
             * A fresh store holds records 1 to 6, each the single byte -1; record 7 is absent.
             */
            assertArrayEquals(new byte[] {-1}, GameCanvas.loadRecord(record));
        }
        assertNull(GameCanvas.loadRecord(7));
        GameCanvas.saveRecord(3, new byte[] {4, 5, 6});
        assertArrayEquals(new byte[] {4, 5, 6}, GameCanvas.loadRecord(3));
    }
}
