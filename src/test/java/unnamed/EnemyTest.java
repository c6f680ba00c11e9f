/*
 * Checks Enemy's battle arithmetic on units read back from hand-written save bytes. saved builds a
 * record, unit feeds it to Enemy's stream constructor, and each test drives one rule (hits, capped
 * changes, defeat, costs, experience or idle state), then checks the fields it leaves behind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules of Enemy, on units read from saved bytes.
 */
public class EnemyTest {

    @BeforeClass
    public static void startEmulator() {
        // device starts the headless emulator once with in-memory record stores and gives
        // GameCanvas a GameMIDlet before any unit is built.
        Emulator.device();
    }

    /** Saved bytes of a unit with the given hp, mp, stamina (each of 200 at most), attack and defense. */
    private static byte[] saved(int hp, int mp, int stamina, int attack, int defense) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("unit");
        // Each of hp, mp and stamina is followed by its maximum of 200, which the capping test
        // relies on.
        int[] stats = {hp, 200, mp, 200, stamina, 200, attack, defense, 3, 17};
        for (int i = 0; i < stats.length; i++) {
            out.writeShort(stats[i]);
        }
        // The byte 2 comes before skill ids 7 and 8, which are read back as a two-entry skills
        // array.
        out.writeByte(2);
        out.writeByte(7);
        out.writeByte(8);
        return bytes.toByteArray();
    }

    private static Enemy unit(int hp, int mp, int stamina, int attack, int defense) throws Exception {
        return new Enemy(new DataInputStream(new ByteArrayInputStream(saved(hp, mp, stamina, attack, defense))));
    }

    @Test
    public void saveIsReadBackFieldForField() throws Exception {
        byte[] bytes = saved(150, 60, 90, 30, 12);
        Enemy unit = new Enemy(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals("unit", unit.name);
        assertEquals(12, unit.defense);
        assertArrayEquals(new byte[] {7, 8}, unit.skills);
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        unit.save(new DataOutputStream(again));
        // Re-saving must give the input back byte for byte, so reading and saving keep the same
        // field order.
        assertArrayEquals(bytes, again.toByteArray());
    }

    @Test
    public void hitDealsDefenseMinusAttackAtLeastOneOrTheSkillDamage() throws Exception {
        Enemy target = unit(150, 0, 0, 0, 12);
        // Attack 30 against defense 12 deals 18, so hp 150 becomes 132 with a delta of -18.
        unit(1, 0, 0, 30, 0).applyHit(target, 0);
        assertEquals(-18, target.lastDelta);
        assertEquals(132, target.hp);
        // Attack 5 is below defense 12, yet one point still lands: 132 becomes 131.
        unit(1, 0, 0, 5, 0).applyHit(target, 0);
        assertEquals(131, target.hp);
        // A nonzero skill damage of 40 replaces attack minus defense: 131 becomes 91.
        unit(1, 0, 0, 5, 0).applyHit(target, 40);
        assertEquals(91, target.hp);
    }

    @Test
    public void changesAreCappedAtTheMissingAmount() throws Exception {
        Enemy unit = unit(190, 150, 195, 0, 0);
        // Type 0 is hp. 190 plus 50 stops at the 200 maximum, so only 10 is recorded as the delta.
        unit.applyChange(50, 0);
        assertEquals(200, unit.hp);
        assertEquals(10, unit.lastDelta);
        unit.applyChange(30, 1);
        assertEquals(180, unit.mp);
        unit.applyChange(30, 2);
        assertEquals(200, unit.stamina);
        unit.hp = 150;
        unit.applyChange(50, 3);
        assertEquals(200, unit.hp);
        assertEquals(50, unit.lastDelta);
    }

    @Test
    public void defeatedUnitIsChangedOnlyByRevival() throws Exception {
        Enemy unit = unit(100, 0, 0, 0, 0);
        // After defeat, hp reads 0 although the unit was read with 100, and types 0 to 2 below
        // leave all three values at 0.
        unit.setAnimState(Enemy.STATE_DEFEATED);
        unit.applyChange(50, 0);
        unit.applyChange(50, 1);
        unit.applyChange(50, 2);
        assertEquals(0, unit.hp);
        assertEquals(0, unit.mp);
        assertEquals(0, unit.stamina);
        // Only type 3 acts on a defeated unit: 25 brings hp back to 50.
        unit.applyChange(25, 3);
        assertEquals(50, unit.hp);
    }

    @Test
    public void costTypeInTheTopBitsPicksManaOrStamina() throws Exception {
        Enemy unit = unit(100, 20, 19, 0, 0);
        // 0x1014 costs 0x14 = 20 mana, which mp 20 covers. 0x2014 costs 20 stamina, one more than
        // the 19 held.
        assertTrue(unit.canAfford((short) 0x1014));
        assertFalse(unit.canAfford((short) 0x2014));
        unit.spend((short) 0x1014);
        assertEquals(0, unit.mp);
        assertEquals(19, unit.stamina);
        unit.spend((short) 0x2013);
        assertEquals(0, unit.stamina);
        assertEquals(Enemy.STATE_CAST, unit.animState);
    }

    @Test
    public void experienceToNextLevelGrowsWithLevel() throws Exception {
        Enemy unit = unit(100, 0, 0, 0, 0);
        unit.level = 0;
        assertEquals(32, unit.expToNext());
        unit.level = 1;
        assertEquals(68, unit.expToNext());
    }

    @Test
    public void levelSixtyReportsNoLevelUpUnderARaisedCap() throws Exception {
        Enemy unit = unit(100, 0, 0, 0, 0);
        unit.level = 60;
        // savedProgress is static and shared, so flag 8 is cleared in finally even when the
        // assertion fails.
        PurchaseScreen.savedProgress[8] = 1;
        try {
            assertEquals(0, unit.gainExp(100000));
        } finally {
            PurchaseScreen.savedProgress[8] = 0;
        }
        assertEquals(60, unit.level);
    }

    @Test
    public void idleStateIsDefeatedBelowOneHp() throws Exception {
        Enemy unit = unit(1, 0, 0, 0, 0);
        unit.chooseIdleState();
        assertEquals(Enemy.STATE_IDLE, unit.animState);
        // At hp 0 the same call picks the defeated state instead of idle.
        unit.hp = 0;
        unit.chooseIdleState();
        assertEquals(Enemy.STATE_DEFEATED, unit.animState);
    }
}
