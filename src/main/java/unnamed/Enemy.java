/*
 * Holds one battle combatant: its stats, its two images and the pose that draw() renders. The
 * first constructor reads a record from /battle/enemy.bin and loads images. The stream constructor
 * and save() use one field order, so a change to either must be made in both. In battle, canAfford
 * and spend handle skill costs. applyHit and applyChange alter hp, mp or stamina and record the
 * change in lastDelta, which drawDamage then shows. setAnimState and chooseIdleState pick the
 * pose. gainExp levels the combatant through expToNext, addStat and the two static tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Enemy {

    int typeId;//类型id
    String name;//名字
    int hp;//当前体力
    int maxHp;//最大体力
    int mp;//当前法力
    int maxMp;//最大法力
    int stamina;//当前生命
    int maxStamina;//最大生命
    int attack;//攻击
    int defense;//防御
    int level;//战斗时有用等级
    int exp;//战斗时候敌人会给经验
    Image image;//目前的显示图片
    Image altImage;//另外一张图片，倒下时显示
    int offsetX;//当前显示图片的偏移量
    byte animState;//动画状态
    int x;//绘制坐标
    int y;
    int drawOffset;//额外的绘制偏移
    int lastDelta;//上次变化量
    boolean flashPending;//是否绘制选中标记，绘制一次后清除
    byte[] skills;//技能列表
    /**
     * Holds five gains per typeId, read at typeId*5+i in the addStat order maxHp, maxMp,
     * maxStamina, attack, defense. For example, typeId 1 gains 12, 20, 16, 6 and 4. Only typeIds 0
     * to 2 have rows.
     */
    static byte[] statGrowth = {//属性增益
        20, 0, 20, 10, 8,
        12, 20, 16, 6, 4,
        16, 12, 12, 8, 6,};
    /**
     * Indexed by the current skill count. With 3 skills, the fourth is learned once level reaches
     * 21.
     */
    static byte[] expThresholds = {0, 10, 15, 21, 24, 32, 36};//学会新技能所需等级表
    static final byte STATE_IDLE = 0;//静止
    static final byte STATE_HIT = 2;//被击打
    static final byte STATE_ATTACK = 3;//攻击状态
    static final byte STATE_CAST = 4;//消耗法力或生命施放技能
    static final byte STATE_DEFEATED = 5;//倒下
    static Image shadowImage = ImageBank.loadImage("/battle/shadow");
    static byte counter;

    /**
     * The file starts with a table of 2-byte offsets, indexed from typeId 1. After skipping
     * typeId*2-2 bytes and reading the entry, the stream sits at typeId*2, so each offset counts
     * from the end of its own entry. If an IOException occurs, the trace is printed and any unread
     * fields keep their defaults.
     */
    public Enemy(int typeId, int[] position) {
        this.typeId = typeId;
        int imageId = 0;
        try {
            GameCanvas.openResource("/battle/enemy.bin");
            GameCanvas.resourceStream.skip(typeId * 2 - 2);
            GameCanvas.resourceStream.skip(GameCanvas.resourceStream.readShort() & 0xffff);
            imageId = GameCanvas.resourceStream.readByte();
            name = GameCanvas.resourceStream.readUTF();
            maxHp = GameCanvas.resourceStream.readShort();
            hp = maxHp;
            attack = GameCanvas.resourceStream.readShort();
            defense = GameCanvas.resourceStream.readShort();
            exp = GameCanvas.resourceStream.readShort();
            // Only typeIds above 40 carry a skill list here; for the rest, skills is left unset by
            // this constructor.
            if (this.typeId > 40) {
                skills = GameCanvas.readByteArray();
            }
            loadImages(position, "e" + imageId);

        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reads fields in exactly the order save() writes them. The skill count is a single signed
     * byte.
     */
    public Enemy(DataInputStream dis) throws IOException {
        typeId = dis.readByte();
        name = dis.readUTF();
        hp = dis.readShort();
        maxHp = dis.readShort();
        mp = dis.readShort();
        maxMp = dis.readShort();
        stamina = dis.readShort();
        maxStamina = dis.readShort();
        attack = dis.readShort();
        defense = dis.readShort();
        level = dis.readShort();
        exp = dis.readShort();
        skills = new byte[dis.readByte()];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = dis.readByte();
        }

    }

    void save(DataOutputStream dos) throws IOException {
        dos.writeByte(typeId);
        dos.writeUTF(name);
        dos.writeShort(hp);
        dos.writeShort(maxHp);
        dos.writeShort(mp);
        dos.writeShort(maxMp);
        dos.writeShort(stamina);
        dos.writeShort(maxStamina);
        dos.writeShort(attack);
        dos.writeShort(defense);
        dos.writeShort(level);
        dos.writeShort(exp);
        dos.writeByte(skills.length);
        for (int i = 0; i < skills.length; i++) {
            dos.writeByte(skills[i]);
        }

    }

    /**
     * Resource names starting with "h" also load a "d"-prefixed image for the downed pose and use
     * offsetX -8. Other names use +8, so their attack and hit shifts run the opposite way. The
     * first constructor always passes an "e" name.
     */
    void loadImages(int[] position, String imageResource) {

        x = position[0];
        y = position[1];
        image = ImageBank.loadImage(("/battle/image/") + imageResource);
        if (imageResource.startsWith("h")) {
            if (typeId == 1) {
                drawOffset = 5;
            }
            altImage = ImageBank.loadImage(("/battle/image/d") + imageResource);
            offsetX = -8;
        } else {
            offsetX = 8;
        }
        setAnimState(STATE_IDLE);
    }

    /**
     * Anchor 33 is Graphics.BOTTOM|HCENTER, so x,y is the combatant's foot point, matching the
     * shadow ellipse centred there.
     */
    void draw() {

        ImageBank.drawImage(shadowImage, x - 11, y - 5, 0, 0);
        // The selection marker shows for one frame only, so the caller must set flashPending again
        // every frame it should stay visible. frameCount%3 makes the triangle bob by 0 to 2
        // pixels.
        if (flashPending) {
            GameCanvas.graphics.setColor(0x66FFFF);
            GameCanvas.graphics.fillArc(x - 11, y - 5, 23, 9, 0, 360);
            GameCanvas.graphics.fillTriangle(x, y + 6 - GameCanvas.frameCount % 3 - 42, x + 5, y - GameCanvas.frameCount % 3 - 42, x - 5, y - GameCanvas.frameCount % 3 - 42);
            flashPending = false;
        }
        switch (animState) {
            case STATE_IDLE:

                ImageBank.drawImage(image, x + drawOffset, y, 33, 0);
                break;
            case STATE_HIT:
                // A hit pushes the image away from the side it lunges toward when attacking.
                ImageBank.drawImage(image, x - offsetX + drawOffset, y, 33, 0);
                break;
            case STATE_ATTACK:
                ImageBank.drawImage(image, x + offsetX + drawOffset, y, 33, 0);
                break;
            case STATE_CAST:
                ImageBank.drawImage(image, x + offsetX + drawOffset, y, 33, 0);
                break;
            case STATE_DEFEATED:
                // altImage is assigned only by loadImages for "h" resources.
                ImageBank.drawImage(altImage, x, y, 33, 0);
                break;
        }

    }

    /**
     * Negative deltas (damage) are drawn in 0xCCFF00 and others in 0x00FF00. damageOffset lifts
     * the number above the usual height of 35 pixels over the feet.
     */
    void drawDamage(int damageOffset) {

        if (lastDelta < 0) {
            GameCanvas.graphics.setColor(0xCCFF00);
        } else {
            GameCanvas.graphics.setColor(0xff00);
        }
        GameCanvas.drawSignedNumber(lastDelta, x, y - 35 - damageOffset);
    }

    void setAnimState(byte newState) {

        // Entering the defeated pose forces hp to 0, so overkill from applyHit does not leave
        // negative hp behind.
        switch (newState) {
            case STATE_DEFEATED:
                hp = 0;
                break;
        }
        animState = newState;
    }

    void chooseIdleState() {

        if (hp < 1) {
            setAnimState(STATE_DEFEATED);
        } else {
            setAnimState(STATE_IDLE);
        }
    }

    // 高4位减1为0时消耗法力，否则消耗生命；低12位为数值
    boolean canAfford(short skillCost) {
        if (((skillCost >> 12) - 1) == 0) {
            if (mp >= (skillCost & 0xfff)) {
                return true;
            }
        } else if (stamina >= (skillCost & 0xfff)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same encoding as canAfford but does no check of its own, so callers test canAfford
     * first.
     */
    void spend(short skillId) {

        if (((skillId >> 12) - 1) == 0) {
            mp -= skillId & 0xfff;
        } else {
            stamina -= skillId & 0xfff;
        }
        setAnimState(STATE_CAST);
    }

    /**
     * Modes 0, 1 and 2 add to hp, mp or stamina, capping any increase at the maximum; lastDelta
     * holds the amount actually applied. A negative amount passes through unchanged. Mode 3
     * restores a percentage of maxHp and is the only mode that works on a defeated combatant. For
     * example, with maxHp 200, hp 0 and amount 50, it adds 100. The pose is not changed here.
     */
    void applyChange(int amount, int mode) {

        if (animState == STATE_DEFEATED && mode != 3) {
            return;
        }
        switch (mode) {
            case 0:
                lastDelta = amount > maxHp - hp ? maxHp - hp : amount;
                hp += lastDelta;
                break;
            case 1:
                lastDelta = amount > maxMp - mp ? maxMp - mp : amount;
                mp += lastDelta;
                break;
            case 2:
                lastDelta = amount > maxStamina - stamina ? maxStamina - stamina : amount;
                stamina += lastDelta;
                break;
            case 3:
                lastDelta = maxHp * amount / 100 > maxHp - hp ? maxHp - hp : maxHp * amount / 100;
                hp += lastDelta;
                break;
        }
    }

    /**
     * For a plain attack (skillId 0), damage is attack minus target.defense, with at least 1. With
     * attack 30 and defense 25, lastDelta is -5; with attack 20, it is -1. Otherwise skillId is
     * subtracted directly. hp can drop below zero.
     */
    void applyHit(Enemy target, int skillId) {

        if (skillId == 0) {
            target.lastDelta = target.defense - attack;
            if (target.lastDelta >= 0) {
                target.lastDelta = -1;
            }
        } else {
            target.lastDelta = -skillId;
        }
        target.hp += target.lastDelta;
    }

    /**
     * Experience is only added while level is below 60+savedProgress[8]*5, but the loop itself
     * stops at 60. Returns 0 with no level-up, 1 after levelling and 2 if a skill was also
     * learned. At most one skill is added per call.
     */
    byte gainExp(int expDelta) {

        if (level < 60 + PurchaseScreen.savedProgress[8] * 5) {
            exp += expDelta;
        }
        // At level 60 no level-up can happen, however much experience is held.
        if (level >= 60 || exp < expToNext()) {
            return 0;
        }
        while (level < 60 && exp >= expToNext()) {
            exp -= expToNext();
            level++;
            for (int i = 0; i < 5; i++) {
                // Indexes statGrowth by typeId, which limits this path to typeIds 0 to 2.
                addStat(i, statGrowth[typeId * 5 + i]);
            }
        }
        if (skills.length < 7 && level >= expThresholds[skills.length]) {
            // The new id is the skill count plus typeId*7, giving each type its own block of seven
            // ids.
            skills = GameCanvas.appendByte(skills, (byte) (skills.length + typeId * 7));
            return 2;
        }
        return 1;
    }

    /**
     * Raising a maximum also refills the matching current value. The method returns with no change
     * when GameScreen.checkValid1() is true.
     */
    void addStat(int statId, int amount) {

        if (GameScreen.checkValid1()) {
            return;
        }
        switch (statId) {
            case 0:
                maxHp += amount;
                hp = maxHp;
                break;
            case 1:
                maxMp += amount;
                mp = maxMp;
                break;
            case 2:
                maxStamina += amount;
                stamina = maxStamina;
                break;
            case 3:
                attack += amount;
                break;
            case 4:
                defense += amount;
                break;
        }
    }

    /**
     * Computes (32+2L)(L+1) for level L. Level 0 needs 32, level 1 needs 68 and level 5 needs 252.
     */
    int expToNext() {

        return (32 + 2 * level) * (level + 1);
    }
}
