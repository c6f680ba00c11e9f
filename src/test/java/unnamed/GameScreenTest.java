/*
 * Calls single GameScreen methods on a screen allocated without its constructor, so every field
 * starts at zero or null and each test first fills in the fields that method reaches. The tests
 * check counts past 127, equipment bookkeeping and item entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Walking encounters, equipment sets and item lists of GameScreen, on a screen whose constructor
 * (which loads the whole game) is not run.
 */
public class GameScreenTest {

    private GameScreen screen;

    /**
     * A new instance per test keeps fields set by one test out of the next.
     */
    @Before
    public void allocateScreen() throws Exception {
        screen = (GameScreen) Emulator.allocate(GameScreen.class);
    }

    @Test
    public void encounterStepsCountPast127() {
        screen.encounterLimit = 200;
        // All 130 steps under a limit of 200 must count, past what a signed byte holds.
        for (int i = 0; i < 130; i++) {
            screen.updateEncounter();
        }
        assertEquals(130, screen.encounterCounter);
    }

    @Test
    public void heldRightCountsTheQuantityPast127UpToTheMaximum() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        GameCanvas.inputReady = true;
        GameCanvas.clearKeyState();
        canvas.keyPressed(-4);
        // Input is captured only once, so right stays pressed and held for all 210 updates, and
        // the quantity stops at maxQty 200.
        GameCanvas.captureInput();
        screen.shopState = -2;
        screen.maxQty = 200;
        for (int i = 0; i < 210; i++) {
            screen.updateShop();
        }
        // Key state is static, so the held right is cleared for the other tests.
        GameCanvas.clearKeyState();
        assertEquals(200, screen.shopQty);
    }

    @Test
    public void upperTierSetIsRecordedForTheHerosTypeNotItsPartyIndex() throws Exception {
        Enemy hero = (Enemy) Emulator.allocate(Enemy.class);
        hero.typeId = 1;
        screen.heroes = new Enemy[] {hero};
        screen.activeHero = 0;
        screen.equippedIds = new byte[3][5];
        // Row 1 matches typeId 1, while row 0 would be the activeHero index. Ids above 127 go in
        // as negative bytes.
        screen.equippedIds[1] = new byte[] {(byte) 140, (byte) 141, (byte) 142, -1, -1};
        screen.equipBonuses = new byte[3][2];
        screen.gainTable = new byte[] {5, 10, 15, 20, 25};
        screen.equipLevels = new byte[256];
        screen.equipLevels[140] = 24;
        screen.equipCounts = new byte[256];
        screen.equipCounts[143] = 1;
        screen.extraItems = new byte[] {(byte) 143};
        screen.listItems = new byte[] {(byte) 143};
        screen.slotIndex = 3;
        screen.cursorIndex = 1;
        screen.deltaAdd = new int[2];
        screen.deltaBase = new int[2];
        screen.confirmEquip();
        // The bonus lands in row 1, and item 143 leaves extraItems.
        assertArrayEquals(new byte[] {0, 10}, screen.equipBonuses[1]);
        assertArrayEquals(new byte[0], screen.extraItems);
    }

    @Test
    public void gainingAnItemOnceMoreOrZeroTimesAddsNoEntry() {
        screen.itemIds = new byte[0];
        screen.itemCounts = new byte[62];
        // A count of 0 adds no entry. Later gains of the same item only raise its count.
        screen.addItem((byte) 4, 0);
        assertArrayEquals(new byte[0], screen.itemIds);
        screen.addItem((byte) 4, 2);
        screen.addItem((byte) 4, 1);
        assertArrayEquals(new byte[] {4}, screen.itemIds);
        assertEquals(3, screen.itemCounts[4]);
    }
}
