/*
 * Runs a tile-map role-playing game from one canvas class whose state number picks the update and
 * render pair used each frame: map walking, battle, party menu, scripted event, shop, travel list
 * or system menu. Map files fill the tile layers, event tables and encounter data. Stepping on or
 * facing a coded tile starts an event script, which runs one command per frame until advanceEvent
 * passes its last command. Party members, items, equipment and skill levels live in fields shared
 * by battle, menus and shop, and saveGame and loadGame move them to and from numbered records in a
 * fixed order. A second constructor makes the same class a startup splash: it decrypts a bundled
 * resource, shows an image on its own thread for a fixed time, then raises a static counter that
 * nowMillis, openResource and currentDisplay check before they return real values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The two constructors give two roles. The one taking a GameCanvas sets up play, which is driven
 * through updateState and renderState. The one taking a MIDlet sets up the splash screen, whose
 * run method ends in runGameTick.
 */
public class GameScreen extends Canvas implements Runnable {
    GameCanvas gameMain;	// 游戏画面控制器
    /**
     * Receives sub state 1 after the not-enough-money message, 8 at the map 42 to 41 gate and 9
     * when the party falls in a random battle, and runs system-menu page 0. Its static
     * savedProgress array scales encounter spacing [0], experience [2], gold and loot count [4],
     * sale price [5] and the skill level cap [6], and [8] gates the map change.
     */
    PurchaseScreen purchaseScreen;

    // 状态缓存
    int state;
    /**
     * The state field above picks the scene: 0 map, 1 battle, 2 party menu, 3 event script, 4
     * shop, 5 message pause, 6 travel list, 9 system menu. Only setState writes prevState, giving
     * it the scene being left. endBattleOrNext returns to it, so a battle started from a script
     * resumes state 3, and setBattleState(3) allows fleeing only when prevState is 0.
     */
    int prevState;

    byte animStart;
    byte animStep1;
    byte animStep2;
    byte animStep3;
    byte animStep4;
    byte animStep5;
    byte animStep6;
    byte animEnd;

    /**
     * Four command icons for the battle bar, which drawBattleBar places 30 pixels apart.
     */
    ImageBank hudImage;	// 战斗菜单图标
    /**
     * Drawn over a block tile (collision codes -1 to -32) until that tile's unlock bit in
     * unlockFlags is set.
     */
    Image blockTile;
    /**
     * Hero walking frames, picked through dirTable by direction and step frame.
     */
    ImageBank sprites;

    int encounterSpan;
    int encounterMin;
    /**
     * Party order sets the battle slot: member i stands at positions[i] and gets the i-th box in
     * the battle bar. eventJoinParty and eventLeaveParty move members between this array and
     * reserves.
     */
    Enemy[] heroes;	// 我的队伍列表
    Enemy[] reserves;	// 预备列表
    /**
     * Gold held. Shop trades, eventBuy, eventAddMoney and battle rewards change it, and saveState
     * stores it.
     */
    int money;
    /**
     * Travel destination names, loaded on demand by drawMapName and dropped by closeFlyMenu.
     */
    String[] mapNames;	// 地图名字
    /**
     * Highest travel-list index the player may pick. Only eventShowMapName raises it.
     */
    byte maxFlyMap;

    /**
     * Set by eventUnlockFly. While it is false, key 7 on the map does not open the travel list.
     */
    boolean flyUnlocked;
    /**
     * Read from fly.bin when the travel list opens. Each entry is four bytes (map, row, column and
     * facing), which are passed to changeMap.
     */
    byte[] flyData;
    /**
     * Current map number. It names the map resource and indexes unlockFlags, which has 45 entries,
     * so it must stay below 45. Map 12 has no random battles.
     */
    byte mapId;
    /**
     * Image set currently held in mapImage. loadMap rebuilds mapImage only when a map asks for a
     * different set.
     */
    byte mapVariant;
    byte mapMode;

    /**
     * Return point that changeMap uses when it gets map index 0.
     */
    byte prevMapId;
    /**
     * Despite its name, this holds a column: changeMap stores heroX / 16 here, adjusted one tile
     * against the facing direction.
     */
    int prevRow;
    /**
     * Despite its name, this holds a row: changeMap stores heroY / 16 here, adjusted one tile
     * against the facing direction.
     */
    int prevCol;

    /**
     * Tile frames of 16 by 16 pixels; a groundLayer value v draws frame v - 1.
     */
    ImageBank mapImage;
    /**
     * Indexed [row][col]. A value of 0 draws nothing and any positive value draws frame value - 1.
     */
    byte[][] groundLayer;
    /**
     * Same shape as groundLayer. Codes above 0 name eventBags entry code - 1, run when stepped on.
     * 0 is open floor. -1 to -32 are block tiles tied to unlock bit -code - 1. -33 to -64 are NPC
     * slots -code - 33. -126 is passable, and other codes below -64 block movement.
     */
    byte[][] collisionLayer;
    /**
     * One image per NPC slot 0 to 30, loaded and released by eventSetFlags to match npcFlags.
     */
    Image[] npcImages;

    /**
     * Walk cycle step 0 to 3. moveHero wraps it, and updateMap resets it to 0 when no key is held.
     */
    int frameIndex;
    /**
     * Feet position in map pixels: the collision box spans heroY - 8 to heroY - 1.
     */
    int heroY;
    /**
     * Horizontal centre in map pixels: the collision box spans heroX - 6 to heroX + 5.
     */
    int heroX;
    /**
     * 0 up, 1 down, 2 left, 3 right; multiplied by 4 to index dirTable.
     */
    int heroDir;
    /**
     * Steps taken since the last random battle, compared with encounterLimit by updateEncounter.
     */
    int encounterCounter;
    /**
     * Steps needed before the next random battle. It starts at 50 and is rerolled after each
     * encounter.
     */
    int encounterLimit;
    /**
     * Top-left of the view in map pixels for a 128 by 160 screen. It goes negative to centre a map
     * smaller than the screen.
     */
    int cameraX;
    int cameraY;
    /**
     * Map height in tiles, the first index of both layers; mapCols below is the width.
     */
    byte mapRows;
    byte mapCols;
    /**
     * Visible tile range, recomputed by drawMap each frame and inclusive at both ends.
     */
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    /**
     * Map size in pixels (tiles times 16), used to clamp both the camera and the hero.
     */
    int mapPixelWidth;
    int mapPixelHeight;
    /**
     * Scratch result of readTile. isPassable, probeTile, checkFacingEvent, checkTileEvent and
     * drawMap all read or overwrite it, so its value holds only until the next readTile call.
     */
    int tileCode;
    /**
     * Pixels per moveHero call, 5 by default. eventWalkTo raises it during a scripted walk and
     * resets it to 5 on arrival.
     */
    static int moveSpeed;
    static final byte FRAME_0 = 0;
    static final byte FRAME_1 = 1;
    static final byte FRAME_2 = 2;
    static final byte FRAME_3 = 3;
    /**
     * Sprite frame for each (direction * 4 + frameIndex), filled in the static block.
     */
    static final byte[] dirTable;
    static final int HALF_TILE = 8;
    static final int SPRITE_PAD = 6;
    static final int TILE_SIZE = 16;
    /**
     * Script being run. Each element is one command with the opcode at [0] and its arguments after
     * it, and eventStep indexes the current one.
     */
    short[][] curEvent;
    /**
     * One command per ground event index; startEvent type 1 wraps one as a single-command script.
     */
    short[][] groundEvents;
    /**
     * Full scripts by event index, started by startEvent type 0.
     */
    short[][][] eventBagsMap;
    /**
     * Event bag for each NPC slot, checked when the hero faces that NPC.
     */
    byte[][] blockEvents;
    /**
     * Lists of event indexes, ended by -1 or the array end. Entry 0 is checked on every map entry;
     * the others are checked when the hero stands on positive collision codes.
     */
    byte[][] eventBags;
    /**
     * Row 0 holds the eventFlag value each event requires, where 0 means any value. Row 1 holds
     * the eventFlag value the event sets.
     */
    byte[][] eventTable;
    /**
     * Image number for each NPC slot, appended to "/npc/n" to name its image.
     */
    byte[] npcIds;
    /**
     * Map strings; getText keeps only id % 100 as the index.
     */
    String[] mapTexts;
    /**
     * Loaded only while eventShowMood runs and dropped when that command ends.
     */
    ImageBank moodIcon;
    int idleState;
    int idleMode;
    /**
     * Bit i shows NPC slot i (0 to 30), and bit 31 lets drawMap draw the hero. loadMap resets it
     * to Integer.MIN_VALUE, which is bit 31 alone.
     */
    int npcFlags;
    /**
     * One byte per map id. Bit n marks ground event n as done, which opens and hides the matching
     * block tile; only indexes 0 to 7 fit in the byte.
     */
    byte[] unlockFlags;
    /**
     * True while the black bars grow toward bannerTarget, false while they shrink to 0.
     */
    boolean bannerOpening;
    /**
     * Bar height at which the opening animation stops. advanceEvent skips its map redraw when this
     * is 80.
     */
    int bannerTarget;
    /**
     * Current height of each of the top and bottom bars; updateBanner changes it by 4 pixels per
     * call.
     */
    int bannerHeight;
    /**
     * Story progress value. checkEventBags compares it with eventTable row 0 and may replace it
     * with row 1, and eventJumpIfFlagAbove tests it.
     */
    byte eventFlag;
    /**
     * Index of the current command in curEvent.
     */
    int eventStep;
    /**
     * nowMillis value when the current command began; timed commands measure against it.
     */
    long eventStartTime;
    /**
     * Enemies of the current battle, shrunk by removeDeadBattlers. There are at most three, since
     * they take positions[3] to positions[5].
     */
    Enemy[] battlers;
    /**
     * From the map file: [0] times 10 is gold per enemy, [1] to [3] are item codes and [4] onward
     * are equipment codes, as buildResultText reads them.
     */
    byte[] rewardTable;
    /**
     * From the map file: [0] is the first enemy type and [1] the number of types counted from it.
     * An empty array turns random battles off.
     */
    byte[] encounterInfo;
    /**
     * Frame counter shared by mood icons, effect playback, battle pauses, result pages and the
     * ending, so each user sets it back to 0 when done.
     */
    int menuTimer;
    /**
     * Row of effectSequences to play next: a skill code for hero skills, 41 for attacks and
     * attacking items, 10 for ally items, 42 for enemy attacks, and 21 upward for enemy skills.
     */
    int nextAction;
    /**
     * Name shown in the top bar during battle; null hides the bar.
     */
    String statusText;
    /**
     * Battle result pages, one string array per page, built by buildResultText.
     */
    String[][] menuLines;
    /**
     * While true the battle background is drawn as noise lines. Skills whose code % 7 is 1 set it.
     */
    boolean quickMode;
    boolean lastBattleWon;
    /**
     * Set for script battles of type 1. A loss then revives the party at a fifth of max hp instead
     * of ending the game.
     */
    boolean forceBoss;
    /**
     * Battle step, written only through setBattleState; updateBattle lists its values.
     */
    int menuState;
    static final byte ACTION_NONE = -1;
    static final byte CODE_0 = 0;
    static final byte CODE_1 = 1;
    static final byte CODE_2 = 2;
    static final byte CODE_3 = 3;
    static final byte CODE_3_ALT = 3;
    static final byte CODE_5 = 5;
    static final byte CODE_6 = 6;
    static final byte CODE_7 = 7;
    static final byte CODE_8 = 8;
    static final byte CODE_9 = 9;
    static final byte CODE_10 = 10;
    static final byte CODE_12 = 12;
    static final byte CODE_21 = 21;
    static final byte CODE_24 = 24;
    /**
     * Battle stand points (x, y): entries 0 to 2 are for party members and 3 to 5 for enemies.
     */
    int[][] positions;
    /**
     * Draw order for three combatants: slot 2 (y 60) first, then slot 0 (y 84), then slot 1 (y
     * 108), so lower figures overlap higher ones.
     */
    byte[] heroOrder;
    Image battleBackground;
    ImageBank effectBank;
    /**
     * Sprite lists for effect frames, indexed by the values in effectSequences.
     */
    short[][][] effectFrames;
    /**
     * One frame-index sequence per action code; nextAction picks the row and menuTimer the column.
     */
    short[][] effectSequences;
    /**
     * Experience given to each party member on victory, summed and scaled in loadSkillEffects.
     */
    int expReward;
    int goldReward;
    /**
     * System menu page: -1 is the list, 0 the purchase screen and 3 the volume screen. Other pages
     * act at once in setMenuState.
     */
    int infoPage;
    byte battleModeNone;
    byte battleModeIdle;
    byte battleModeSelect;
    byte battleModeTarget;
    byte battleModeItem;
    byte battleModeSkill;
    /**
     * Index of the acting party member. During the enemy phase the same field indexes battlers,
     * and the party menu uses it for the member shown.
     */
    int activeHero;
    /**
     * Equipment slot 0 to 4 in the party menu. Slot 4 never counts toward a set.
     */
    int slotIndex;
    /**
     * Shared cursor for the battle command (0 attack, 1 skill, 2 item, 3 flee), for menu rows, and
     * in shops for 0 buy or 1 sell, which shopMode adds to shopKind * 10.
     */
    int menuCursor;
    /**
     * Indexes of the chosen targets, into battlers or heroes depending on the screen.
     */
    int[] selectedIndices;
    /**
     * True when prepareTargets chose the enemy side.
     */
    boolean multiTarget;
    /**
     * Party menu page: -1 list, 10 status, 20 equipment slots, 21 candidate list, 30 items, 31
     * item target, 40 skills, 41 skill target.
     */
    int subState;
    byte subBack;
    byte subCharsA;
    byte subCharsB;
    byte subCharsC;
    byte subOrderA;
    byte subOrderB;
    byte subEquipA;
    byte subEquipB;
    /**
     * Attack [0] and defence [1] change from swapping the item in the chosen slot. It is shown
     * while browsing and added to the member on confirm.
     */
    int[] deltaBase;
    /**
     * Attack and defence change from the four-piece set bonus, worked out as a tenth of the set's
     * totals. It is negative while a complete set would be broken.
     */
    int[] deltaAdd;
    /**
     * Menu icons: frame 0 is the header arrow, 1 gold, 2 to 4 status icons, and 5 to 7 the hp, mp
     * and stamina icons.
     */
    ImageBank iconBank;
    /**
     * Set by script command 31. Kind 4 is the skill shop, and shopKind * 10 plus buy or sell gives
     * the list mode.
     */
    short shopKind;
    /**
     * Amount chosen in the quantity dialog, kept within 0 to maxQty.
     */
    int shopQty;
    int unitPrice;
    /**
     * Upper bound for shopQty, set by computePrice and capped at 99 when the quantity dialog
     * opens.
     */
    int maxQty;
    /**
     * Codes shown in the current shop list, rebuilt for each tab and after every trade.
     */
    byte[] shopItems;
    /**
     * Shop screen: -3 skill upgrade confirm, -2 quantity, -1 buy-or-sell choice; any other value
     * is the list mode from shopMode.
     */
    int shopState;
    byte shopBack;
    byte shopBuyItem;
    byte shopSellItem;
    byte shopBuyWeapon;
    byte shopSellWeapon;
    byte shopBuyArmor;
    byte shopSellArmor;
    byte shopSkill;
    byte shopSpecialA;
    byte shopSpecialASell;
    byte shopSpecialB;
    byte shopSpecialBSell;
    byte shopQuantity;
    byte shopConfirm;
    /**
     * First list row shown. updateListCursor keeps cursorIndex within scrollOffset to scrollOffset
     * + visibleRows - 1.
     */
    int scrollOffset;
    /**
     * Rows drawn at once, 23 pixels apart.
     */
    int visibleRows;
    /**
     * Total entries in the list. At 0, the OK handlers that check it ignore the key.
     */
    int listLength;
    /**
     * Absolute index of the highlighted entry, not relative to scrollOffset.
     */
    int cursorIndex;
    /**
     * Selected tab. Depending on the mode, the list builders compare it with a slot, a hero type
     * or an item tab.
     */
    byte tabIndex;
    String[] tabNames;
    int tabCount;
    int pageLimit;
    int listPageSize;
    /**
     * Text drawn by drawMessage. showMessage sets it and compares it afterward.
     */
    String message;
    short shopLimit;
    byte charLimit;
    /**
     * Skill name per skill code.
     */
    String[] skillNames;
    /**
     * Per skill: the low nibble is target type + 1 and the high nibble is target count type + 1,
     * read by getSkillTarget and prepareTargets.
     */
    byte[] skillInfo;
    /**
     * Pairs per skill (base, per level) used by skillPower.
     */
    short[] skillPowerBase;
    /**
     * Despite the name, pairs per skill (base, per level) used by skillCost.
     */
    short[] powerBase;
    String[] skillDescs;
    /**
     * Despite the name, pairs per skill (base, per level) used by requiredLevel.
     */
    byte[] skillCostBase;
    /**
     * Despite the name, pairs per skill (base, per level) used by upgradeCost.
     */
    short[] hpBase;
    /**
     * Upgrade level of each of the 21 skill codes, not of heroes; saved as record 5.
     */
    byte[] heroLevels;
    static final short SHORT_ZERO = 0;
    static final short SHORT_ONE = 1;
    short itemKindCount;
    /**
     * Name per item kind; there are 62 kinds.
     */
    String[] itemNames;
    /**
     * Per item: the low nibble is target type + 1 and the high nibble is count type + 1, the same
     * layout as skillInfo.
     */
    byte[] itemInfo;
    /**
     * Despite the name, this is each item kind's effect strength: the amount passed to applyChange
     * through itemPower, or the damage in attackEnemy.
     */
    short[] itemPrices;
    /**
     * Shop buy price per item kind. Selling gives a fifth of it times (savedProgress[5] + 1).
     */
    short[] itemValues;
    /**
     * Count held per item kind, capped at 99.
     */
    byte[] itemCounts;
    /**
     * Item kinds held, used as the item list in battle, in the party menu and in the sell shop.
     */
    byte[] itemIds;
    static final int SLOT_0 = 0;
    static final int SLOT_1 = 1;
    static final int SLOT_2 = 2;
    static final int SLOT_3 = 3;
    static final int SLOT_4 = 4;
    int slotA;
    int slotB;
    int slotC;
    /**
     * Number of equipment codes. Codes run 0 to 224 and are stored in bytes, so reads mask them
     * with 0xff.
     */
    short equipCount;
    /**
     * Base names; getEquipName maps each code category onto them.
     */
    String[] equipNames;
    /**
     * Per code: the high nibble is hero type + 1 (getEquipKind) and the low nibble is slot + 1
     * (getEquipRank).
     */
    byte[] equipTypes;
    /**
     * Required hero level per code; divided by 12 it also gives the tier.
     */
    byte[] equipLevels;
    /**
     * Per code: the top 4 bits are stat index + 1 (0 attack, 1 defence) and the low 12 bits are
     * the amount.
     */
    short[] equipStats;
    /**
     * Shop price per code, read as unsigned.
     */
    short[] equipValues;
    ImageBank equipIcons;
    /**
     * Count held per code, capped at 99.
     */
    byte[] equipCounts;
    /**
     * Equipment codes held; the equipment counterpart of itemIds.
     */
    byte[] extraItems;
    /**
     * Worn codes by hero type (0 to 2) and slot (0 to 4); -1 means the slot is empty.
     */
    byte[][] equippedIds;
    /**
     * Candidates for the chosen slot, built by filterEquipList. List row 0 is the unequip entry,
     * so row i shows listItems[i - 1].
     */
    byte[] listItems;
    /**
     * Set bonus by hero type. [0] adds 10 per point to skill and item damage dealt and subtracts
     * 10 per point from enemy damage taken; [1] is set only for upper-tier sets.
     */
    byte[][] equipBonuses;
    int partyA;
    int partyB;
    int partyC;
    int partyD;
    int partyE;
    int tabA;
    int tabB;
    int stepOffset;
    int tierBase2;
    int tierBase3;
    int tierBase4;
    int tierBase5;
    int tierBase6;
    int tierBase7;
    int tierBase8;
    byte moveDirUp;
    byte dirLeft;
    byte dirRight;
    byte dirX4;
    byte dirX5;
    byte dirX6;
    byte dirX7;
    byte dirX8;
    /**
     * Set bonus per tier, picked with getEquipTier.
     */
    byte[] gainTable;
    private static String[] bankStrings; // 解密后的校验字符串
    private static byte[] bankData; // 加密资源数据
    /**
     * Number of bankStrings entries paint has decoded, one per paint call up to 20.
     */
    private int paintCount = 0;
    /**
     * Splash frame length in milliseconds.
     */
    private int frameDelayMs;
    /**
     * Splash duration; run stops once elapsedMs reaches it, which takes 32 frames of 64 ms.
     */
    private long runLimitMs;
    /**
     * Splash time counted so far. It advances only while the canvas is shown, and the checkValid
     * methods subtract it.
     */
    private static long elapsedMs;
    /**
     * Set by the splash constructor and used for Display access, switching screens and quitting.
     */
    private static MIDlet midlet;
    /**
     * Image cut from the decrypted data and centred on screen by paint.
     */
    private Image splashImage;
    private byte dataVersion = 2; // 数据版本号
    /**
     * RC4 permutation, filled by rc4Init and stirred by crypt.
     */
    private final byte[] rc4Box = new byte[256]; // RC4盒子状态
    /**
     * RC4 stream positions, kept between crypt calls so one stream can be split across calls.
     */
    private int rc4I;
    private int rc4J;
    /**
     * Running SHA-1 chaining values, set by resetSha and updated by shaBlock.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Bits already compressed, 512 per block; shaFinish adds the buffered bytes.
     */
    private long shaLength;
    /**
     * Bytes waiting in shaBuf until a full 64-byte block is available.
     */
    private int shaBufLen;
    private byte[] shaBuf;
    private int[] shaWords;
    /**
     * Stays 0 until the splash thread calls incrementLaunch. Until then nowMillis returns 0, and
     * openResource and currentDisplay return null.
     */
    private static int unlocked;

    // 校验用常量
    private static int checkKey0 = 1424942031;
    private static long checkKey1 = -1042405006;
    /**
     * Compared in checkValid0.
     */
    private static int checkKey2 = 3172254;
    private static long checkKey3 = 389218672;
    private static int checkKey4 = -1791042773;
    private static long checkKey5 = 1424942031;
    private static int checkKey6 = 19526;
    private static long checkKey7 = 389218672;
    private static int checkKey8 = -2140767299;
    private static long checkKey9 = -1757983097;
    private static int checkKey10 = 19526;
    private static long checkKey11 = -1791042773;
    private static int checkKey12 = 735241049;
    private static long checkKey13 = 456141970;
    private static int checkKey14 = -989949539;
    /**
     * Compared in checkValid1.
     */
    private static long checkKey15 = -1892432154;
    /**
     * Compared in checkValid2.
     */
    private static int checkKey16 = 3173054;
    private static long checkKey17 = 1003187502;
    private static int checkKey18 = 19526;
    private static long checkKey19 = -989949539;

    static {
        // Twenty strings, filled by loadBankData and decoded one per frame in paint.
        bankStrings = new String[20];
        // Buffer for the bundled resource; decryptData checks all 960 bytes.
        bankData = new byte[960];
        unlocked = 0;
        // Default walking speed in pixels per step. It is static, so eventWalkTo's change applies
        // to every instance.
        moveSpeed = 5;
        // Each group of four is one direction's walk cycle. Down (indexes 4 to 7) shows frames 0,
        // 1, 0, 2, so heroDir 1 with frameIndex 3 draws frame 2.
        dirTable = new byte[] {
                3, 4, 3, 5, 0, 1, 0, 2, 6, 7,
                6, 8, 9, 10, 9, 11
        };
        Object unusedRef = null;
        byte[] unusedBuffer = new byte[960];
        try {
            // The resource is read with one read call and any error is ignored, leaving bankData
            // as filled so far. decryptData later rejects data whose version byte or SHA-1 check
            // does not match.
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            is.read(bankData);
            is.close();
        } catch (Exception e) {
        }
    }

    public GameScreen(GameCanvas gameMain) {
        // Sets the fixed menu codes and tables, then builds purchaseScreen and loads the shared
        // data files and images. After that, a new game or a load needs only the per-save data.
        animStart = 0;
        animStep1 = 1;
        animStep2 = 2;
        animStep3 = 3;
        animStep4 = 4;
        animStep5 = 5;
        animStep6 = 6;
        animEnd = 9;
        encounterSpan = 15;
        encounterMin = 10;
        // The first random battle comes after 50 steps; updateEncounter rerolls later limits.
        encounterLimit = 50;
        idleState = 0;
        idleMode = 1;
        // One unlock byte per map id, so map numbers run 0 to 44.
        unlockFlags = new byte[45];
        eventFlag = 1;
        positions = new int[][] {
                {102, 84}, {112, 108}, {92, 60}, {26, 84}, {16, 108}, {36, 60}
        };
        heroOrder = new byte[] {
                2, 0, 1
        };
        battleModeNone = -1;
        battleModeIdle = 0;
        battleModeSelect = 1;
        battleModeTarget = 2;
        battleModeItem = 3;
        battleModeSkill = 4;
        subBack = -1;
        subCharsA = 10;
        subCharsB = 20;
        subCharsC = 21;
        subOrderA = 30;
        subOrderB = 31;
        subEquipA = 40;
        subEquipB = 41;
        shopBack = -1;
        shopBuyItem = 10;
        shopSellItem = 11;
        shopBuyWeapon = 20;
        shopSellWeapon = 21;
        shopBuyArmor = 30;
        shopSellArmor = 31;
        shopSkill = 40;
        shopSpecialA = 60;
        shopSpecialASell = 61;
        shopSpecialB = 70;
        shopSpecialBSell = 71;
        shopQuantity = -2;
        shopConfirm = -3;
        tabCount = 3;
        pageLimit = 23;
        listPageSize = 10;
        shopLimit = 21;
        charLimit = 6;
        // Upgrade levels of the 21 skill codes, all 0 for a new game.
        heroLevels = new byte[21];
        itemKindCount = 62;
        itemCounts = new byte[62];
        slotA = 0;
        slotB = 1;
        slotC = 2;
        equipCount = 225;
        equipCounts = new byte[225];
        // Three hero types by five slots; initNewGame fills it with -1.
        equippedIds = new byte[3][5];
        equipBonuses = new byte[3][2];
        partyA = 0;
        partyB = 1;
        partyC = 2;
        partyD = 3;
        partyE = 4;
        tabA = 0;
        tabB = 1;
        stepOffset = 0;
        // Same boundaries as getItemCategory uses: 24, 60, 120, 180, 186, 195 and 210.
        tierBase2 = 24;
        tierBase3 = 60;
        tierBase4 = 120;
        tierBase5 = 180;
        tierBase6 = 186;
        tierBase7 = 195;
        tierBase8 = 210;
        moveDirUp = 1;
        dirLeft = 2;
        dirRight = 3;
        dirX4 = 4;
        dirX5 = 5;
        dirX6 = 6;
        dirX7 = 7;
        dirX8 = 8;
        // Tier 0 gives a bonus of 5 and tier 4 gives 25.
        gainTable = new byte[] {
                5, 10, 15, 20, 25
        };
        this.gameMain = gameMain;
        purchaseScreen = new PurchaseScreen(this);
        // Item, equipment and skill tables plus the shared images stay loaded for the life of the
        // object.
        loadCommonResources();
    }

    // 初始化新游戏数据
    void initNewGame() {
        // Starts on map 15 with the hero at pixel (80, 80), no items or equipment and every slot
        // empty. loadHeroes reads the starting party from hero.bin, then loadMap builds the map
        // before the entry bag runs.
        gameMain.setState(GameCanvas.STATE_LOADING);
        heroY = 80;
        heroX = 80;
        mapId = 15;
        itemIds = new byte[0];
        extraItems = new byte[0];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                equippedIds[row][col] = -1;
            }
        }
        loadHeroes();
        loadMap();
        // Lets the first one-shot event command draw on its first frame.
        GameCanvas.visible = true;
        // Runs the map's entry bag, so an opening script can start right away.
        checkEventBags(eventBags[0]);
    }

    // 从存档读取游戏数据
    void loadGame() {
        // Reads records in an order where loadState sets mapId and the hero position before
        // loadMap uses them.
        gameMain.setState(GameCanvas.STATE_LOADING);
        loadHeroRecord();
        loadState();
        loadSkillLevels();
        loadItems();
        loadEquips();
        loadMap();
        // The entry bag runs as after any map change. An event it starts leaves state at 3, which
        // setMenuState checks.
        checkEventBags(eventBags[0]);
    }

    // 保存游戏数据到存档
    void saveGame() {
        // Creates the record store on the first save. Record numbers are 1 items, 2 equipment, 3
        // party, 4 world state and 5 skill levels, and loadGame reads the same ones.
        if (!GameCanvas.hasRecordStore()) {
            gameMain.createRecordStore();
        }
        saveHeroes();
        saveState();
        saveSkillLevels();
        saveItems();
        saveEquips();
        purchaseScreen.saveProgress();
    }

    // 更新场景状态
    void updateState() {
        // state 5 has no case because showMessage holds it only during its own blocking pause.
        switch (state) {
            case 0:
                updateMap();
                // Fire opens the party menu, cancel opens the system menu, and key 128 opens the
                // travel list once flyUnlocked is true. updateMap has already moved the hero this
                // frame.
                if (GameCanvas.isPressed(GameCanvas.KEY_FIRE)) {
                    setState(2);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL)) {
                    setState(9);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_7) && flyUnlocked) {
                    setState(6);
                }
                break;
            case 1:
                updateBattle();
                break;
            case 2:
                updateEquipMenu();
                break;
            case 3:
                // Event commands both update and draw inside runEventCommand.
                runEventCommand();
                break;
            case 4:
                updateShop();
                break;
            case 6:
                updateFlyMenu();
                break;
            case 9:
                updateSystemMenu();
                break;
            default:
                break;
        }
    }

    // 渲染场景画面
    void renderState() {
        // Event scripts draw inside runEventCommand, so state 3 draws nothing here.
        switch (state) {
            case 0:
                drawMap();
                break;
            case 1:
                renderBattle();
                break;
            case 2:
                renderEquipMenu();
                break;
            case 4:
                renderShop();
                break;
            case 6:
                renderFlyMenu();
                break;
            case 9:
                renderSystemMenu();
                break;
            default:
                break;
        }
    }

    // 设置场景状态，包含初始化及资源切换
    void setState(int state) {
        // The new scene's entry work runs first, then the scene being left is kept in prevState,
        // which the battle exit returns to.
        switch (state) {
            case 1:
                gameMain.setState(GameCanvas.STATE_LOADING);
                // The map image is released during battle; endBattleOrNext reloads it from
                // mapVariant.
                mapImage = null;
                // Music 3 keeps playing through battles; otherwise the battle track starts.
                if (GameCanvas.currentMusic != 3) {
                    GameCanvas.playMusic(2);
                }
                loadSkillEffects();
                // The first party member acts first.
                activeHero = 0;
                break;
            case 2:
                beginSubState(-1);
                break;
            case 4:
                // Kind 4 skips the buy-or-sell choice and opens the skill upgrade list.
                if (shopKind == 4) {
                    setShopState(40);
                    break;
                }
                setShopState(-1);
                break;
            case 6:
                try {
                    // A read failure leaves flyData null.
                    GameCanvas.openResource("/fly.bin");
                    flyData = GameCanvas.readByteArray();
                    GameCanvas.closeResource();
                } catch (IOException ex) {
                }
                // Thirteen destinations with three rows shown at once.
                setListSize(3, 13);
                break;
            case 9:
                setMenuState(-1);
                break;
            default:
                break;
        }
        prevState = this.state;
        this.state = state;
    }

    // 读取公共图像及数据
    void loadCommonResources() {
        // Loads the item, equipment and skill tables, then the battle icons, block tile and hero
        // sprites from common2.img, then the menu icons.
        GameCanvas.playMusic(1);
        loadItemData();
        loadEquipData();
        loadSkillData();
        GameCanvas.openResource("/common2.img");
        hudImage = new ImageBank(26, 12);
        blockTile = ImageBank.readImage();
        sprites = new ImageBank(19, 34);
        loadManageUI();
    }

    // 读取初始队伍数据
    void loadHeroes() {
        try {
            // hero.bin has the same layout as record 3: party count, reserve count, then one Enemy
            // record each. A read error leaves heroes unchanged.
            GameCanvas.openResource("/hero.bin");
            readHeroes(GameCanvas.resourceStream);
            GameCanvas.closeResource();
        } catch (IOException ex) {
        }
    }

    // 将我的队伍数据保存到存档
    void saveHeroes() {
        try {
            // Layout: party count byte, reserve count byte, each party member, then each reserve.
            // readHeroes reads it back in the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(heroes.length);
            dos.writeByte(reserves.length);
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].save(dos);
            }
            for (int i = 0; i < reserves.length; i++) {
                reserves[i].save(dos);
            }
            GameCanvas.saveRecord(3, baos.toByteArray());
            baos.close();
            dos.close();
            System.gc();
            return;
        } catch (IOException ex) {
        }
    }

    // 从存档读取我的队伍数据
    void loadHeroRecord() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.loadRecord(3));
            DataInputStream dis = new DataInputStream(bais);
            readHeroes(dis);
            bais.close();
            dis.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    // 从 DataInputStream 读取我的队伍、预备角色数据
    void readHeroes(DataInputStream in) throws IOException {
        // The counts come first so both arrays can be sized before any member is read.
        heroes = new Enemy[in.readByte()];
        reserves = new Enemy[in.readByte()];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Enemy(in);
        }
        for (int i = 0; i < reserves.length; i++) {
            reserves[i] = new Enemy(in);
        }
    }

    // 按种类查找我的队伍
    Enemy findHero(int id) {
        // Looks up by typeId in the party first, then in reserves, and returns null when no one
        // has that type. eventRaiseStat, eventAddExp, drawEquipDetail and the skill upgrade check
        // use the result without a null check, so the ids they pass must exist.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].typeId == id) {
                return heroes[i];
            }
        }
        for (int i = 0; i < reserves.length; i++) {
            if (reserves[i].typeId == id) {
                return reserves[i];
            }
        }
        return null;
    }

    // 传送地图选择
    void updateFlyMenu() {
        updateListCursor();
        if (GameCanvas.isPressed(GameCanvas.KEY_FIRE | GameCanvas.KEY_OK)) {
            // Entries past maxFlyMap are refused. maxFlyMap grows through eventShowMapName.
            if (cursorIndex > maxFlyMap) {
                showMessage(GameCanvas.infoStrings[34]);
            } else {
                // placeHero, reached through changeMap, calls advanceEvent, which reads
                // curEvent.length. This one-command placeholder lets that step finish through
                // endEvent.
                curEvent = new short[1][0];
                // The menu closes first, so an event that the arrival starts keeps its state 3.
                byte[] destinations = flyData;
                closeFlyMenu();
                // Entry n uses bytes 4n to 4n + 3 as map, row, column and facing, so entry 2 uses
                // bytes 8 to 11.
                changeMap(destinations[cursorIndex * 4 + 0], destinations[cursorIndex * 4 + 1], destinations[cursorIndex * 4 + 2],
                        destinations[cursorIndex * 4 + 3]);
            }
        } else if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL)) {
            closeFlyMenu();
        }
    }

    // 传送地图列表画面
    void renderFlyMenu() {
        // Rows are drawn 23 pixels apart from y 40, starting at scrollOffset, with a help line at
        // the bottom.
        drawListBox(12, 20, 92);
        drawListFrame(12, 20, 92);
        GameCanvas.graphics.setColor(0);
        for (int i = 0; i < visibleRows; i++) {
            drawMapName(i + scrollOffset, 54, 40 + i * 23);
        }
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawScrollingText(12, 96, GameCanvas.infoStrings[35]);
    }

    // 将地图列表中指定行的地图名画出
    void drawMapName(int row, int x, int y) {
        if (mapNames == null) {
            mapNames = GameCanvas.loadStringArray("map");
        }
        // Anchor 33 is HCENTER | BOTTOM, so (x, y) is the bottom centre of the text.
        GameCanvas.graphics.drawString(mapNames[row], x, y, 33);
    }

    // 结束传送画面，释放资源
    void closeFlyMenu() {
        mapNames = null;
        flyData = null;
        // Writes state directly, so prevState keeps its earlier value.
        state = 0;
    }

    // 读取地图图片和数据
    void loadMap() {
        npcImages = new Image[31];
        // Only bit 31 is set: the hero is drawn and every NPC slot stays hidden until a script
        // calls eventSetFlags.
        npcFlags = Integer.MIN_VALUE;
        try {
            // File layout: row and column counts, then each row's ground and collision bytes, then
            // the event tables, the image set number, encounter data, reward table and texts.
            GameCanvas.openResource("/map/" + mapId);
            // The first byte is the row count (first array index), the second the column count.
            mapRows = GameCanvas.resourceStream.readByte();
            mapCols = GameCanvas.resourceStream.readByte();
            groundLayer = new byte[mapRows][mapCols];
            collisionLayer = new byte[mapRows][mapCols];
            for (byte i = 0; i < mapRows; i++) {
                // Rows alternate: row i's ground bytes, then its collision bytes.
                GameCanvas.resourceStream.read(groundLayer[i], 0, mapCols);
                GameCanvas.resourceStream.read(collisionLayer[i], 0, mapCols);
            }
            gameMain.flushScreen();
            readEvents();
            gameMain.flushScreen();
            byte image = GameCanvas.resourceStream.readByte();
            encounterInfo = GameCanvas.readByteArray();
            rewardTable = GameCanvas.readByteArray();
            mapTexts = GameCanvas.readStringArray();
            gameMain.flushScreen();
            // Keeps the current tile images when the new map uses the same set.
            if (mapVariant != image) {
                mapVariant = image;
                mapImage = new ImageBank("/map/" + mapVariant, 16, 16);
            }
            GameCanvas.closeResource();
        } catch (Exception e) {
            // On error the map keeps whatever was read up to that point.
            GameCanvas.logMessage("readSceneData error");
            e.printStackTrace();
        }
        // Shifting by 4 multiplies by the 16-pixel tile size, so 20 columns give 320 pixels.
        mapPixelWidth = mapCols << 4;
        mapPixelHeight = mapRows << 4;
        // Centres the view on the hero; drawMap clamps it to the map edges.
        resetCamera();
    }

    // 地图数据释放
    void unloadMap() {
        mapImage = null;
        groundLayer = null;
        collisionLayer = null;
        unloadMapTables();
    }

    // 从存档读取存档数据
    void loadState() {
        // Record 4. Its field order must stay identical to saveState's.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.loadRecord(4));
            DataInputStream dis = new DataInputStream(bais);
            flyUnlocked = dis.readBoolean();
            mapId = dis.readByte();
            maxFlyMap = dis.readByte();
            heroX = dis.readInt();
            heroY = dis.readInt();
            prevMapId = dis.readByte();
            prevRow = dis.readInt();
            prevCol = dis.readInt();
            eventFlag = dis.readByte();
            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = dis.readByte();
            }
            money = dis.readInt();
            bais.close();
            dis.close();
            System.gc();
            return;
        } catch (IOException ex) {
        }
    }

    // 保存存档数据到记录
    void saveState() {
        try {
            // Record 4 layout: travel flag, map, travel limit, hero x and y, return map and point,
            // eventFlag, the 45 unlock bytes, then gold.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(flyUnlocked);
            dos.writeByte(mapId);
            dos.writeByte(maxFlyMap);
            dos.writeInt(heroX);
            dos.writeInt(heroY);
            dos.writeByte(prevMapId);
            dos.writeInt(prevRow);
            dos.writeInt(prevCol);
            dos.writeByte(eventFlag);
            for (int i = 0; i < unlockFlags.length; i++) {
                dos.writeByte(unlockFlags[i]);
            }
            dos.writeInt(money);
            GameCanvas.saveRecord(4, baos.toByteArray());
            baos.close();
            dos.close();
            System.gc();
            return;
        } catch (IOException ex) {
        }
    }

    // 场景画面游戏更新
    void updateMap() {
        // Keys are tested in the order up, down, left, right, then OK, so only one action runs per
        // frame. With no key, frameIndex returns to 0 for the standing pose.
        if (GameCanvas.isHeld(GameCanvas.KEY_UP)) {
            moveHero(0);
        } else if (GameCanvas.isHeld(GameCanvas.KEY_DOWN)) {
            moveHero(1);
        } else if (GameCanvas.isHeld(GameCanvas.KEY_LEFT)) {
            moveHero(2);
        } else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT)) {
            moveHero(3);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
            checkFacingEvent();
        } else {
            frameIndex = 0;
        }
    }

    // 场景画面绘制
    void drawMap() {
        // row and col are declared outside the try so the catch can log where drawing failed.
        int row = 0;
        int col = 0;
        try {
            // Keeps a 128 by 160 view inside the map.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > mapPixelWidth - 128) {
                cameraX = mapPixelWidth - 128;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapPixelHeight - 160) {
                cameraY = mapPixelHeight - 160;
            }
            // A map shorter than the screen is centred: 96 pixels high gives cameraY (96 - 160) >>
            // 1 = -32, so the map starts 32 pixels down.
            if (mapPixelHeight < 160) {
                cameraY = mapPixelHeight - 160 >> 1;
                firstRow = 0;
            } else {
                firstRow = cameraY >> 4;
            }
            if (mapPixelWidth < 128) {
                cameraX = mapPixelWidth - 128 >> 1;
                firstCol = 0;
            } else {
                firstCol = cameraX >> 4;
            }
            // Adds one row more than fits because the loops include lastRow: cameraY 40 gives
            // firstRow 2 and lastRow 12, then lastRow is cut to the last map row.
            lastRow = firstRow + (160 < mapPixelHeight ? 10 : mapRows);
            lastCol = firstCol + (128 < mapPixelWidth ? 8 : mapCols);
            if (lastRow >= mapRows) {
                lastRow = mapRows - 1;
            }
            if (lastCol >= mapCols) {
                lastCol = mapCols - 1;
            }
            // The black fill covers the screen area a small map leaves bare.
            GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
            for (row = firstRow; row <= lastRow; row++) {
                for (col = firstCol; col <= lastCol; col++) {
                    if (groundLayer[row][col] > 0) {
                        mapImage.drawFrame(groundLayer[row][col] - 1, (col << 4) - cameraX, (row << 4) - cameraY, 0, 0);
                    }
                }
                // The hero is drawn after the ground of the row holding his feet and before that
                // row's NPCs and blocks. Anything on the same row therefore covers him, and rows
                // further down are drawn over him.
                if (isNpcFlagSet(31) && heroY >> 4 == row) {
                    sprites.drawFrame(dirTable[heroDir * 4 + frameIndex], heroX - cameraX, heroY - cameraY, 33, 0);
                }
                for (col = firstCol; col <= lastCol; col++) {
                    tileCode = collisionLayer[row][col];
                    // A tile whose upper neighbour has code -126 gets an animated spinner at its
                    // centre.
                    if (row > 0 && collisionLayer[row - 1][col] == -126) {
                        GameCanvas.drawSpinner((col << 4) - cameraX + 8, (row << 4) - cameraY + 8, 8);
                    }
                    // NPC images are anchored at the bottom left of the tile (anchor 36), so tall
                    // figures reach upward into the row above.
                    if (tileCode < -32) {
                        if (isNpcFlagSet(-tileCode - 32 - 1)) {
                            ImageBank.drawImage(npcImages[-tileCode - 32 - 1], (col << 4) - cameraX, (row + 1 << 4) - cameraY, 36, 0);
                        }
                    } else if (tileCode < 0 && !hasFlag(-tileCode - 1)) {
                        // A block tile is drawn only while its unlock bit is clear.
                        ImageBank.drawImage(blockTile, (col << 4) - cameraX, (row << 4) - cameraY, 0, 0);
                    }
                }
            }
            return;
        } catch (RuntimeException ex) {
            GameCanvas.logMessage("地图绘制出错");
            ex.printStackTrace();
            GameCanvas.logMessage("nRow: " + row);
            GameCanvas.logMessage("nCol: " + col);
            GameCanvas.logMessage("groundLayer[nRow][nCol]: " + groundLayer[row][col]);
        }
    }

    // 限制角色位置在地图内
    void clampCamera() {
        // Despite its name, this clamps the hero, not the camera: heroY stays between 32 and
        // mapPixelHeight - 5, and heroX between 12 and mapPixelWidth - 12.
        if (heroY - 32 < 0) {
            heroY = 32;
        } else if (heroY > mapPixelHeight - 5) {
            heroY = mapPixelHeight - 5;
        }
        if (heroX < 12) {
            heroX = 12;
        } else if (heroX + 12 > mapPixelWidth) {
            heroX = mapPixelWidth - 12;
        }
    }

    // 以角色为中心重置镜头位置
    void resetCamera() {
        // Puts the hero at screen point (64, 80), the centre of a 128 by 160 view; drawMap clamps
        // the camera later.
        cameraX = heroX - 64;
        cameraY = heroY - 80;
    }

    // 角色移动
    void moveHero(int dir) {
        // Each case moves first, then tests the two corners of the box's leading edge, and snaps
        // back to the tile edge if either is blocked.
        switch (dir) {
            case 0:
                heroY -= moveSpeed;
                // A tile that is not passable means the hero hit
                // something. Example: heroY 40 moves to 35, putting the box top at 27 in row 1; if
                // row 1 is solid, heroY becomes 32 + 8 = 40 again.
                if (!isPassable(heroY - 8 >> 4, heroX - 6 >> 4) || !isPassable(heroY - 8 >> 4, (heroX + 6) - 1 >> 4))
                    heroY = (heroY & 0xfffffff0) + 8;
                break;
            case 1:
                // Moving down tests the row holding heroY. Example: heroY 44 moves to 49, in row
                // 3; if row 3 is blocked, heroY becomes 48, so the box ends at pixel 47, just
                // above row 3.
                heroY += moveSpeed;
                if (!isPassable(heroY >> 4, heroX - 6 >> 4) || !isPassable(heroY >> 4, (heroX + 6) - 1 >> 4))
                    heroY &= 0xfffffff0;
                break;
            case 2:
                // Moving left tests column heroX - 6 at the box's bottom and top rows. Example:
                // heroX 38 moves to 33, probing column 1; if blocked, heroX becomes 32 + 6 = 38,
                // so the box starts at pixel 32, the left edge of column 2.
                heroX -= moveSpeed;
                if (!isPassable(heroY - 1 >> 4, heroX - 6 >> 4) || !isPassable(heroY - 8 >> 4, heroX - 6 >> 4))
                    heroX = (heroX & 0xfffffff0) + 6;
                break;
            case 3:
                // Moving right tests column heroX + 6. Example: heroX 40 moves to 45, probing x 51
                // in column 3; if blocked, heroX becomes 32 - 6 + 16 = 42, so the box ends at
                // pixel 47, just left of column 3.
                heroX += moveSpeed;
                if (!isPassable(heroY - 1 >> 4, heroX + 6 >> 4) || !isPassable(heroY - 8 >> 4, heroX + 6 >> 4))
                    heroX = ((heroX & 0xfffffff0) - 6) + 16;
                break;
            default:
                break;
        }
        // Facing changes even when the step was blocked.
        heroDir = dir;
        // frameIndex counts 0, 1, 2, 3 and wraps, giving four walk frames per direction.
        if (++frameIndex > 3)
            frameIndex = 0;
        resetCamera();
        clampCamera();
        // Runs after the clamp, for the tile under the leading edge, on every step rather than
        // only when a new tile is entered.
        checkTileEvent();
        // No random battles on map 12 or on maps with an empty encounter table. Steps taken
        // through eventWalkTo count too.
        if (encounterInfo.length != 0 && mapId != 12)
            updateEncounter();
    }

    // 判断指定块是否可以通行（可通行时返回 true）
    boolean isPassable(int row, int col) {
        // True means the hero may enter. That covers -126, any code of 0 or
        // above, NPC slots whose NPC is hidden, and block tiles already unlocked.
        readTile(row, col);
        // readTile clamps rows and columns past the far edge to the last row or column before the
        // code is read.
        if (tileCode < -64) {
            if (tileCode == -126)
                return true;
        } else if (tileCode < -32) {
            if (!isNpcFlagSet(-tileCode - 32 - 1))
                return true;
        } else {
            if (tileCode >= 0)
                return true;
            if (hasFlag(-tileCode - 1))
                return true;
        }
        return false;
    }

    // 获取角色朝向上相对位置对应块
    void probeTile(int forward, int side) {
        // forward counts tiles ahead of the leading edge and side counts tiles across it. Example:
        // facing up, (1, 1) reads one row above the box's top row and one column right of its left
        // column.
        switch (heroDir) {
            case 0:
                readTile((heroY - 8 >> 4) - forward, (heroX - 6 >> 4) + side);
                break;
            case 1:
                readTile((heroY >> 4) + forward, (heroX - 6 >> 4) + side);
                break;
            case 2:
                readTile((heroY - 8 >> 4) - side, (heroX - 6 >> 4) - forward);
                break;
            case 3:
                readTile((heroY - 8 >> 4) - side, (heroX + 6 >> 4) + forward);
                break;
            default:
                break;
        }
    }

    // 读取指定行、列对应块事件
    void readTile(int row, int col) {
        // Only the upper bound is clamped.
        if (row >= mapRows)
            row = mapRows - 1;
        if (col >= mapCols)
            col = mapCols - 1;
        tileCode = collisionLayer[row][col];
    }

    // 检查角色前方的 NPC 及可调查事件
    void checkFacingEvent() {
        // Tests the (forward, side) pairs (0,0), (0,1), (1,0) and (1,1): the two tiles at the
        // leading edge, then the two beyond them. Only the first hit acts.
        for (int i = 0; i < 4; i++) {
            probeTile(i / 2, i % 2);
            if (tileCode >= -64) {
                if (tileCode < -32) {
                    if (isNpcFlagSet(-tileCode - 32 - 1)) {
                        // A visible NPC runs its own bag.
                        checkEventBags(blockEvents[-tileCode - 32 - 1]);
                        return;
                    }
                } else if (tileCode < 0 && !hasFlag(-tileCode - 1)) {
                    // A locked block runs its ground event as a one-command script, and startEvent
                    // marks it unlocked.
                    startEvent(1, -tileCode - 1);
                    return;
                }
            }
        }
    }

    // 检查角色所在位置事件
    void checkTileEvent() {
        // Reads the tile under the leading edge; a positive code names an event bag, so code 1
        // runs eventBags[0].
        probeTile(0, 0);
        if (tileCode > 0)
            checkEventBags(eventBags[tileCode - 1]);
    }

    // 更新遇敌计数，到达上限时进入战斗
    void updateEncounter() {
        if (++encounterCounter > encounterLimit) {
            encounterCounter = 0;
            // The limit is 40 + randomInt(30): a roll of 12 gives 52 steps, doubled to 104 when
            // savedProgress[0] is 1.
            encounterLimit = 40 + GameCanvas.randomInt(30);
            encounterLimit *= PurchaseScreen.savedProgress[0] + 1;
            // One to three enemies, each of type encounterInfo[0] + randomInt(encounterInfo[1]),
            // placed at positions 3 onward.
            battlers = new Enemy[1 + GameCanvas.randomInt(3)];
            for (int i = 0; i < battlers.length; i++)
                battlers[i] = new Enemy(encounterInfo[0] + GameCanvas.randomInt(encounterInfo[1]), positions[3 + i]);
            // setState records state 0 as prevState, so the battle returns to the map.
            setState(1);
            return;
        }
    }

    // 读取地图事件数据
    void readEvents() throws IOException {
        // Table order must match the map file: ground events, scripts, bags, NPC bags, the flag
        // table, then NPC image numbers.
        groundEvents = GameCanvas.readShortMatrix();
        eventBagsMap = GameCanvas.readShortTensor();
        gameMain.flushScreen();
        eventBags = GameCanvas.readByteMatrix();
        blockEvents = GameCanvas.readByteMatrix();
        gameMain.flushScreen();
        eventTable = GameCanvas.readByteMatrix();
        gameMain.flushScreen();
        npcIds = GameCanvas.readByteArray();
    }

    // 事件触发数据释放
    void unloadMapTables() {
        groundEvents = null;
        eventBagsMap = null;
        eventBags = null;
        blockEvents = null;
        eventTable = null;
        npcIds = null;
        mapTexts = null;
    }

    // 检查并执行事件包事件
    void checkEventBags(byte[] events) {
        GameCanvas.logMessage("checkEventBags");
        // Scans the bag in order and starts the first event that qualifies. An event qualifies if
        // its required flag (row 0) equals eventFlag, which also sets eventFlag to its row 1
        // value, or if its requirement is 0, which leaves eventFlag alone. Reaching -1 or the
        // array end starts nothing.
        int i = 0;
        try {
            do {
                if (i >= events.length)
                    return;
                if (events[i] == -1)
                    return;
                // Example: with eventFlag 3, bag {5, 7, -1} and requirements 2 and 3, event 5 is
                // skipped and event 7 starts, setting eventFlag to eventTable[1][7].
                if (eventTable[0][events[i]] == eventFlag) {
                    eventFlag = eventTable[1][events[i]];
                    break;
                }
                if (eventTable[0][events[i]] == 0)
                    break;
                i++;
            } while (true);
            startEvent(0, events[i]);
            return;
        } catch (RuntimeException e) {
            GameCanvas.logMessage("checkEventBags error");
            e.printStackTrace();
        }
    }

    // 开始执行事件
    void startEvent(int type, int event) {
        GameCanvas.resetFrameInput();
        // Type 0 runs a whole script from eventBagsMap. Type 1 runs one ground command and marks
        // it done.
        switch (type) {
            case 0:
                curEvent = eventBagsMap[event];
                break;
            case 1:
                curEvent = new short[1][];
                curEvent[0] = groundEvents[event];
                // Event 3 sets bit 8 of this map's byte, which hasFlag(3) then reports, opening
                // and hiding the block tile.
                unlockFlags[mapId] |= 1 << event;
                break;
            default:
                break;
        }
        eventStartTime = nowMillis();
        eventStep = 0;
        // State is set directly, so prevState still names the scene the event interrupted.
        state = 3;
        GameCanvas.visible = true;
        // Runs the first command at once rather than waiting a frame.
        runEventCommand();
    }

    // 结束事件
    void endEvent() {
        curEvent = null;
        state = 0;
    }

    // 事件前进到下一段
    void advanceEvent() {
        // visible is set again so the next one-shot command draws on its first frame.
        GameCanvas.visible = true;
        // Stepping past the last command ends the script and returns to the map.
        if (++eventStep >= curEvent.length) {
            endEvent();
        } else {
            // After a command with opcode below 30 (display and reward commands), the map is
            // redrawn, with the bars if they are opening, unless bannerTarget is 80.
            if (bannerTarget != 80 && curEvent[eventStep - 1][0] < 30)
                hideMapForEvent();
            // Timed commands measure from here.
            eventStartTime = nowMillis();
        }
    }

    // 重绘地图画面及电影黑边
    void hideMapForEvent() {
        // Despite its name, this draws the map and, while bars are opening, the bars as well.
        drawMap();
        if (bannerOpening)
            updateBanner();
    }

    // 执行事件命令
    void runEventCommand() {
        // Runs the command at eventStep. Each handler decides when to call advanceEvent, and until
        // it does, the same command runs again the next frame.
        short[] args = curEvent[eventStep];
        GameCanvas.logMessage("runEvent：");
        // Nothing runs while GameCanvas.loadingProgress is not 0.
        if (GameCanvas.loadingProgress != 0)
            return;
        GameCanvas.logMessage("cmdId：" + curEvent[eventStep][0]);
        // Opcodes 0 to 13 draw text and screen effects, 20 to 28 give rewards and change the
        // party, 30 to 36 change maps, open shops, start battles and jump, 40 to 43 set NPC flags
        // and move the camera and hero, and 54 and 55 unlock travel and show the ending.
        switch (args[0]) {
            case 0:
                eventShowText(args[1], args[2]);
                break;
            case 1:
                eventShowDialog(args[1]);
                break;
            case 2:
                eventWaitText(args[1], args[2]);
                break;
            case 3:
                eventShowMood(args[1], args[2], args[3]);
                break;
            case 4:
                eventFadeText(args[1]);
                break;
            case 5:
                eventShowCenter(args[1]);
                break;
            case 6:
                eventShowBox(args[1]);
                break;
            case 7:
                eventShowMapName(args[1]);
                break;
            case 8:
                eventShowTitle(args[1], args[2]);
                break;
            case 9:
                eventFlash(args[1]);
                break;
            case 10:
                eventBlink();
                break;
            case 11:
                eventShake(args[1], args[2]);
                break;
            case 12:
                eventBannerOpen(args[1]);
                break;
            case 13:
                eventBannerClose(args[1]);
                break;
            case 20:
                eventRaiseStat(args[1], args[2], args[3]);
                break;
            case 21:
                eventGetItem(args[1]);
                break;
            case 22:
                eventGetEquip(args[1]);
                break;
            case 23:
                eventAddExp(args[1], args[2]);
                break;
            case 24:
                eventAddMoney(args[1]);
                break;
            case 25:
                eventStartBattle();
                break;
            case 27:
                eventJoinParty(args[1]);
                break;
            case 28:
                eventLeaveParty(args[1]);
                break;
            case 30:
                changeMap(args[1], args[2], args[3], args[4]);
                break;
            case 31:
                eventOpenShop(args[1]);
                break;
            case 32:
                // Command layout: enemy count, three enemy ids, battle type.
                eventStartBattleGroup(args[1], new short[] {
                        args[2], args[3], args[4]
                }, args[5]);
                break;
            case 33:
                eventJump(args[1]);
                break;
            case 34:
                eventJumpIfWon(args[1], args[2]);
                break;
            case 35:
                eventBuy(args[1], args[2], args[3]);
                break;
            case 36:
                eventJumpIfFlagAbove(args[1], args[2], args[3]);
                break;
            case 40:
                eventSetFlags(args[1], args[2]);
                break;
            case 41:
                eventMoveCamera(args[1], args[2]);
                break;
            case 42:
                eventWalkTo(args[1], args[2], args[3]);
                break;
            case 43:
                placeHero(args[1], args[2], args[3]);
                break;
            case 54:
                eventUnlockFly();
                break;
            case 55:
                eventEnding();
                break;
            default:
                break;
        }
    }

    // 更新电影黑边
    boolean updateBanner() {
        // Draws both bars at the current height. It returns true once the height has reached its
        // goal; otherwise it moves 4 pixels toward it. Opening from 0 to 24 takes six moves and
        // returns true on the seventh call.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, bannerHeight);
        GameCanvas.graphics.fillRect(0, 160 - bannerHeight, 128, bannerHeight);
        if (bannerOpening) {
            if (bannerHeight >= bannerTarget)
                return true;
        } else if (bannerHeight <= 0)
            return true;
        bannerHeight += bannerOpening ? 4 : -4;
        return false;
    }

    // 检查地图解锁标志
    boolean hasFlag(int segment) {
        // Reads bit segment of the current map's unlock byte.
        return (unlockFlags[mapId] & 1 << segment) != 0;
    }

    // 检查npc是否存在
    boolean isNpcFlagSet(int idx) {
        // idx 31 is the hero's bit.
        return (npcFlags & 1 << idx) != 0;
    }

    // 获取文本内容
    String getText(int id) {
        // Keeps the last two decimal digits, so 4111 reads mapTexts[11].
        return mapTexts[id % 100];
    }

    // 显示文本框
    void eventShowText(short textId, short unused) {
        // Waits for advanceScrollText, redraws the map with a text box on the bottom 40 pixels,
        // and steps on once drawWrappedText returns false.
        if (GameCanvas.advanceScrollText()) {
            hideMapForEvent();
            GameCanvas.drawTiledBackground(0, 120, 128, 40);
            drawBorder(4, 120, 120, 38);
            GameCanvas.graphics.setColor(0xffffff);
            if (!GameCanvas.drawWrappedText(getText(textId), 7, 122, 2, 17))
                advanceEvent();
        }
    }

    // 显示对话框
    void eventShowDialog(short textId) {
        // Same text box without the map redraw or border.
        if (GameCanvas.advanceScrollText()) {
            GameCanvas.fillRectWithColor(0, 120, 128, 40, 0);
            GameCanvas.graphics.setColor(0xffffff);
            if (!GameCanvas.drawWrappedText(getText(textId), 7, 122, 2, 17))
                advanceEvent();
        }
    }

    // 显示提示文字并等待一段时间
    void eventWaitText(short textId, short colorId) {
        // visible acts as a draw-once latch: the first frame draws and clears it, and later frames
        // only wait out 1600 ms.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(getText(textId), GameCanvas.colorPair[colorId]);
        }
        if (nowMillis() - eventStartTime > 1600L)
            advanceEvent();
    }

    // 展示表情
    void eventShowMood(short moodId, short row, short col) {
        // The icon is centred over tile (row, col). frameCount % 4 / 3 * 2 is 2 on every fourth
        // frame, lifting it two pixels.
        hideMapForEvent();
        if (moodIcon == null)
            moodIcon = new ImageBank("/mood", 14, 14);
        moodIcon.drawFrame(moodId, (col << 4) + 8 - cameraX, (row << 4) - cameraY - GameCanvas.frameCount % 4 / 3 * 2, 33, 0);
        // After 11 frames the icon is dropped and the script moves on.
        if (++menuTimer > 10) {
            menuTimer = 0;
            advanceEvent();
            moodIcon = null;
        }
    }

    // 黑底显示全屏文本
    void eventFadeText(short textId) {
        // Full-screen white text on black.
        if (GameCanvas.advanceScrollText()) {
            GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
            GameCanvas.graphics.setColor(0xffffff);
            if (!GameCanvas.drawWrappedText(getText(textId), 12, 12, 7, 20))
                advanceEvent();
        }
    }

    // 显示文本（居中）
    void eventShowCenter(short textId) {
        // One centred line on black for 2 seconds.
        GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString(getText(textId), 64, 80, 33);
        if (nowMillis() - eventStartTime > 2000L)
            advanceEvent();
    }

    // 黑底逐字显示文本
    void eventShowBox(short textId) {
        // Typewriter text on black, advancing once drawTypewriterText returns false.
        GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
        GameCanvas.graphics.setColor(0xffffff);
        if (!GameCanvas.drawTypewriterText(getText(textId), 10, 20, 17, 1, true))
            advanceEvent();
    }

    // 显示地图名，并记录可传送的最远地图
    void eventShowMapName(short mapIndex) {
        // The name is drawn once over the map, then stays for 1800 ms.
        if (GameCanvas.visible) {
            // maxFlyMap only grows; it opens travel-list entries up to this index.
            if (maxFlyMap < mapIndex)
                maxFlyMap = (byte) mapIndex;
            GameCanvas.visible = false;
            drawMap();
            GameCanvas.drawTiledBackground(24, 50, 80, 36);
            GameCanvas.graphics.setColor(0xffffff);
            drawMapName(mapIndex, 64, 80);
        }
        if (nowMillis() - eventStartTime > 1800L)
            advanceEvent();
    }

    // 显示带阴影的标题文字
    void eventShowTitle(short textId, short unused) {
        // Draws the text twice, white at (7, 40) and coloured one pixel right and down. Only the
        // second call's result ends the command, followed by a 1200 ms pause.
        GameCanvas.sleepMillis(20);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawTypewriterText(getText(textId), 7, 40, 16, -2, false);
        GameCanvas.graphics.setColor(10027263);
        if (!GameCanvas.drawTypewriterText(getText(textId), 8, 41, 16, -2, true)) {
            GameCanvas.sleepMillis(1200);
            advanceEvent();
        }
    }

    // 白底显示全屏文本
    void eventFlash(short textId) {
        // White fill, then the tiled background under white text.
        if (GameCanvas.advanceScrollText()) {
            GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0xffffff);
            GameCanvas.drawTiledBackground(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            GameCanvas.graphics.setColor(0xffffff);
            if (!GameCanvas.drawWrappedText(getText(textId), 12, 12, 7, 20))
                advanceEvent();
        }
    }

    // 闪烁
    void eventBlink() {
        // Fills the screen white on even frames for 320 ms.
        if (GameCanvas.frameCount % 2 == 0)
            GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0xffffff);
        if (nowMillis() - eventStartTime > 320L)
            advanceEvent();
    }

    // 震动
    void eventShake(short strength, short duration) {
        // Shifts the camera by randomInt(2 * strength) - strength on each axis; strength 3 gives
        // randomInt(6) - 3.
        cameraX += GameCanvas.randomInt(strength << 1) - strength;
        cameraY += GameCanvas.randomInt(strength << 1) - strength;
        clampCamera();
        drawMap();
        // resetCamera after drawing keeps the offsets from adding up across frames. Duration is
        // counted in tenths of a second.
        resetCamera();
        if (nowMillis() - eventStartTime > duration * 100) {
            clampCamera();
            advanceEvent();
        }
    }

    // 打开电影黑边
    void eventBannerOpen(short targetHeight) {
        // Runs each frame until updateBanner reports the target height.
        bannerTarget = targetHeight;
        bannerOpening = true;
        if (updateBanner())
            advanceEvent();
    }

    // 关闭电影黑边
    void eventBannerClose(short animated) {
        bannerOpening = false;
        bannerTarget = 0;
        // Value 1 shrinks the bars over several frames with the map redrawn under them; any other
        // value removes them at once.
        if (animated == 1) {
            drawMap();
            if (updateBanner())
                advanceEvent();
        } else {
            bannerHeight = 0;
            advanceEvent();
        }
    }

    // 提升角色属性
    void eventRaiseStat(short heroId, short paramType, short delta) {
        // infoStrings[3 + paramType] names the stat. The change is applied once, under the visible
        // latch, and the text stays for 1400 ms.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(findHero(heroId).name + GameCanvas.infoStrings[3 + paramType] + "+" + delta, GameCanvas.COLOR_CYAN_BLUE);
            findHero(heroId).addStat(paramType, delta);
        }
        if (nowMillis() - eventStartTime > 1400L)
            advanceEvent();
    }

    // 获得道具
    void eventGetItem(short itemId) {
        // The item is added once, under the visible latch, and the text stays for 1400 ms.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(GameCanvas.infoStrings[31] + itemNames[itemId], GameCanvas.COLOR_CYAN_BLUE);
            addItem((byte) itemId, 1);
        }
        if (nowMillis() - eventStartTime > 1400L)
            advanceEvent();
    }

    // 获得装备
    void eventGetEquip(short equipId) {
        // The equipment is added once, and its category's name form comes from getEquipName.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(GameCanvas.infoStrings[31] + getEquipName(equipId), GameCanvas.COLOR_CYAN_BLUE);
            addEquip((byte) equipId, 1);
        }
        if (nowMillis() - eventStartTime > 1400L)
            advanceEvent();
    }

    // 增加经验
    void eventAddExp(short heroId, short exp) {
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(GameCanvas.infoStrings[31] + exp + GameCanvas.infoStrings[0], GameCanvas.COLOR_CYAN_BLUE);
            // heroId -1 gives the experience to every party member; other ids go through findHero.
            if (heroId == -1) {
                for (int i = 0; i < heroes.length; i++)
                    heroes[i].gainExp(exp);
            } else {
                findHero(heroId).gainExp(exp);
            }
        }
        if (nowMillis() - eventStartTime > 1400L)
            advanceEvent();
    }

    // 增加金钱
    void eventAddMoney(short amount) {
        // The gold is added once, under the visible latch.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            hideMapForEvent();
            drawColoredText(GameCanvas.infoStrings[31] + GameCanvas.infoStrings[23] + amount, GameCanvas.COLOR_CYAN_BLUE);
            money += amount;
        }
        if (nowMillis() - eventStartTime > 1400L)
            advanceEvent();
    }

    // 战斗开始
    void eventStartBattle() {
        // The script steps past this command first, so after the battle, which returns to state 3,
        // the next command runs.
        advanceEvent();
        battlers = new Enemy[1 + GameCanvas.randomInt(3)];
        for (int i = 0; i < battlers.length; i++)
            battlers[i] = new Enemy(encounterInfo[0] + GameCanvas.randomInt(encounterInfo[1]), positions[3 + i]);
        setState(1);
    }

    // 预备队员加入队伍
    void eventJoinParty(short heroId) {
        // heroId is an index into reserves, not a typeId. Example: with reserves {A, B, C} and
        // heroId 1, B joins the end of the party and reserves become {A, C}.
        Enemy[] members = new Enemy[heroes.length + 1];
        System.arraycopy(heroes, 0, members, 0, heroes.length);
        members[heroes.length] = reserves[heroId];
        heroes = members;
        members = new Enemy[reserves.length - 1];
        System.arraycopy(reserves, 0, members, 0, heroId);
        System.arraycopy(reserves, heroId + 1, members, heroId, members.length - heroId);
        reserves = members;
        members = null;
        advanceEvent();
    }

    // 队员离队转入预备
    void eventLeaveParty(short heroId) {
        // heroId indexes heroes; the member is appended to reserves and the party closes the gap.
        Enemy[] members = new Enemy[reserves.length + 1];
        System.arraycopy(reserves, 0, members, 0, reserves.length);
        members[reserves.length] = heroes[heroId];
        reserves = members;
        members = new Enemy[heroes.length - 1];
        System.arraycopy(heroes, 0, members, 0, heroId);
        System.arraycopy(heroes, heroId + 1, members, heroId, members.length - heroId);
        heroes = members;
        members = null;
        advanceEvent();
    }

    // 换地图
    void changeMap(int idx, int row, int col, int dir) {
        System.out.println("_mapId=" + idx + "SMS.bonusCounter[8]=" + PurchaseScreen.savedProgress[8] + "mapId=" + mapId);
        // Leaving map 42 for 41 while savedProgress[8] is 0 ends the script, parks the hero at
        // (48, 160) and hands over to purchaseScreen sub state 8 instead of loading the map.
        if (mapId == 42 && idx == 41 && PurchaseScreen.savedProgress[8] == 0) {
            endEvent();
            heroX = 48;
            heroY = 160;
            purchaseScreen.beginSubState(8);
            return;
        }
        // Index 0 goes back to the saved return point, with col = prevRow - 1 and row = prevCol -
        // 1.
        if (idx == 0) {
            mapId = prevMapId;
            col = prevRow - 1;
            row = prevCol - 1;
        } else if (idx < 0) {
            prevMapId = mapId;
            mapId = (byte) -idx;
            prevCol = heroY >> 4;
            prevRow = heroX >> 4;
            switch (heroDir) {
                case 0:
                case 1:
                    prevCol = (heroY >> 4) + 1 - (heroDir << 1);
                    break;
                default:
                    prevRow = (heroX >> 4) + 1 + 4 - (heroDir << 1);
                    break;
            }
        } else {
            mapId = (byte) idx;
        }
        // placeHero also calls advanceEvent, so curEvent must hold a script or a placeholder.
        placeHero(row, col, dir);
        gameMain.setState(GameCanvas.STATE_LOADING);
        loadMap();
        // Inside a script state is 3, so the script goes on instead of the entry bag.
        if (state != 3)
            checkEventBags(eventBags[0]);
    }

    // 打开商店
    void eventOpenShop(short kind) {
        // Steps the script, then opens the buy-or-sell choice with the cursor on the first row.
        advanceEvent();
        shopKind = kind;
        menuCursor = 0;
        setState(4);
    }

    // 开始战斗-指定敌人
    void eventStartBattleGroup(short count, short[] ids, short type) {
        // count can be at most 3, matching the three enemy ids and enemy positions. Type 1 sets
        // forceBoss.
        advanceEvent();
        battlers = new Enemy[count];
        for (int i = 0; i < count; i++)
            battlers[i] = new Enemy(ids[i], positions[3 + i]);
        forceBoss = type == 1;
        setState(1);
    }

    // 跳转
    void eventJump(short idx) {
        // advanceEvent runs first and may end the script. startEvent then resets eventStep and
        // state for the target event.
        advanceEvent();
        if (idx == -1) {
            endEvent();
        } else {
            // The target's row 1 flag is adopted only when it is positive.
            if (eventTable[1][idx] > 0)
                eventFlag = eventTable[1][idx];
            startEvent(0, idx);
        }
    }

    // 按上一场战斗胜负跳转
    void eventJumpIfWon(short ifOn, short ifOff) {
        // lastBattleWon is true after a won battle (state 12) and false after a loss (state 24).
        if (lastBattleWon)
            eventJump(ifOn);
        else
            eventJump(ifOff);
    }

    // 付费选项
    void eventBuy(short price, short ifOn, short ifOff) {
        // The dialog is drawn every frame, and the command stays until OK with enough gold or
        // cancel. Too little gold shows infoStrings[20], which makes showMessage open
        // purchaseScreen sub state 1.
        drawPayDialog(price);
        if (GameCanvas.isPressed(GameCanvas.KEY_FIRE | GameCanvas.KEY_OK)) {
            if (money >= price) {
                money -= price;
                eventJump(ifOn);
            } else {
                drawMap();
                showMessage(GameCanvas.infoStrings[20]);
            }
        } else if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL)) {
            eventJump(ifOff);
        }
    }

    // 按事件标志跳转
    void eventJumpIfFlagAbove(short value, short ifOn, short ifOff) {
        // Jumps to ifOn only when value is positive and eventFlag is strictly greater than it.
        if (value > 0 && eventFlag > value)
            eventJump(ifOn);
        else
            eventJump(ifOff);
    }

    // 设置Npc显示flag
    void eventSetFlags(short high, short low) {
        // Two 16-bit halves form npcFlags; bit 31 (the top bit of high) controls the hero.
        npcFlags = high << 16 | low;
        // Loads images for slots now shown and frees those now hidden.
        for (int i = 0; i < npcImages.length; i++) {
            if (isNpcFlagSet(i)) {
                if (npcImages[i] == null)
                    npcImages[i] = ImageBank.loadImage("/npc/n" + npcIds[i]);
            } else {
                npcImages[i] = null;
            }
        }
        hideMapForEvent();
        advanceEvent();
    }

    // 镜头瞬移
    void eventMoveCamera(short row, short col) {
        // The camera's top-left moves to that tile.
        cameraX = col << 4;
        // drawMap clamps this position to the map edges when it draws.
        cameraY = row << 4;
        hideMapForEvent();
        advanceEvent();
    }

    // 角色走路
    void eventWalkTo(short dstRow, short dstCol, short speed) {
        // One step per frame, rows first using heroY / 16, then columns using (heroX - 8) / 16.
        // Speed 2 gives 7-pixel steps.
        hideMapForEvent();
        moveSpeed = speed + 5;
        if (heroY >> 4 > dstRow)
            moveHero(0);
        else if (heroY >> 4 < dstRow)
            moveHero(1);
        else if (heroX - 8 >> 4 < dstCol)
            moveHero(3);
        else if (heroX - 8 >> 4 > dstCol)
            moveHero(2);
        else {
            // On arrival the hero snaps to the tile centre and the speed returns to 5.
            moveSpeed = 5;
            heroX = (dstCol << 4) + 8;
            heroY = (dstRow << 4) + 10;
            frameIndex = 0;
            advanceEvent();
        }
    }

    // 角色瞬移
    void placeHero(int row, int col, int dir) {
        // Column c gives centre x 16c + 8, and row r gives feet y 16r + 10.
        heroX = (col << 4) + 8;
        heroY = (row << 4) + 10;
        heroDir = dir;
        advanceEvent();
    }

    // 设置通关标志
    void eventUnlockFly() {
        // flyUnlocked enables the travel list on key 7.
        flyUnlocked = true;
        // From now on key 7 on the map opens the travel list.
        advanceEvent();
    }

    // 结尾画面，按键后退出
    void eventEnding() {
        // The first frame shows the current screen and pauses 2 seconds.
        if (GameCanvas.visible) {
            GameCanvas.visible = false;
            gameMain.flushScreen();
            GameCanvas.sleepMillis(2000);
        }
        GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
        GameCanvas.graphics.setColor(0xffffff);
        // While menuTimer is 0, text 4111 types out; once it finishes, menuTimer becomes 1 and
        // text 4112 waits for OK, which quits to the main menu through setMenuState(4).
        if (menuTimer < 1 && !GameCanvas.drawTypewriterText(getText(4111), 44, 20, 20, -3, true)) {
            menuTimer++;
        } else if (menuTimer > 0) {
            GameCanvas.graphics.drawString(getText(4112), 64, 80, 33);
            if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                setMenuState(4);
        }
    }

    // 加载战斗动画相关资源
    void loadSkillEffects() {
        try {
            // Loads the effect data, each member's battle images at its slot, and the background.
            gameMain.flushScreen();
            GameCanvas.openResource("/skillEffect.bin");
            effectFrames = GameCanvas.readQuadShortTensor();
            effectSequences = GameCanvas.readShortMatrix();
            effectBank = new ImageBank();
            gameMain.flushScreen();
            GameCanvas.closeResource();
        } catch (IOException e) {
        }
        for (int i = 0; i < heroes.length; i++)
            heroes[i].loadImages(positions[i], "h" + heroes[i].typeId);
        battleBackground = ImageBank.loadImage("/map/b1");
        gameMain.flushScreen();
        expReward = 0;
        // Example: enemies worth 12 and 8 experience with savedProgress[2] at 1 give 40.
        for (int i = 0; i < battlers.length; i++)
            expReward += battlers[i].exp;
        if (rewardTable.length != 0)
            goldReward = rewardTable[0] * battlers.length * 10;
        expReward *= PurchaseScreen.savedProgress[2] + 1;
        goldReward *= PurchaseScreen.savedProgress[4] + 1;
        setBattleState(-1);
    }

    // 释放战斗动画相关资源
    void unloadSkillEffects() {
        // Drops battle data; the map image comes back in endBattleOrNext.
        battleBackground = null;
        effectBank = null;
        effectFrames = null;
        effectSequences = null;
        battlers = null;
    }

    // 更新战斗
    void updateBattle() {
        // menuState values: -1 command bar, 1 skill list, 2 item list, 5 enemy target, 6 ally
        // target, 7 and 8 hero effect playing, 9 pause after an enemy action, 10 pause after a
        // hero attack, 12 result pages, 21 enemy effect playing, 24 game over.
        switch (menuState) {
            case -1:
                // Four commands; on OK the cursor goes to setBattleState: 0 attack, 1 skill list,
                // 2 item list, 3 flee.
                menuCursor = GameCanvas.cycleIndexHorizontally(menuCursor, 4);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                    setBattleState(menuCursor);
                break;
            case 1:
                updateListCursor();
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    // Cost is checked first; the skill's info byte then decides which target
                    // screen opens.
                    if (heroes[activeHero].canAfford(skillCost(heroes[activeHero].skills[cursorIndex]))) {
                        useSkillOnEnemy(skillInfo[heroes[activeHero].skills[cursorIndex]]);
                        break;
                    }
                    showMessage(GameCanvas.infoStrings[28] + GameCanvas.infoStrings[26]);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    menuState = -1;
                break;
            case 2:
                updateListCursor();
                // An empty item list ignores OK.
                if (GameCanvas.isPressed(GameCanvas.KEY_OK) && listLength > 0) {
                    useSkillOnEnemy(itemInfo[itemIds[cursorIndex]]);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    menuState = -1;
                break;
            case 5:
                // Each selected index moves on its own with up and down, and every chosen target
                // flashes.
                for (int i = 0; i < selectedIndices.length; i++) {
                    selectedIndices[i] = GameCanvas.cycleIndexVertically(selectedIndices[i], battlers.length);
                    battlers[selectedIndices[i]].flashPending = true;
                }
                statusText = battlers[selectedIndices[0]].name;
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    attackEnemy();
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL)) {
                    // Cancel returns to the command bar after a plain attack, or to the list it
                    // came from.
                    if (menuCursor == 0) {
                        setBattleState(-1);
                        break;
                    }
                    setBattleState(menuCursor);
                }
                break;
            case 6:
                for (int i = 0; i < selectedIndices.length; i++) {
                    selectedIndices[i] = GameCanvas.cycleIndexVertically(selectedIndices[i], heroes.length);
                    heroes[selectedIndices[i]].flashPending = true;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    castSkill();
                    break;
                }
                // Returns straight to the list, with the cursor still in place.
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    menuState = menuCursor;
                break;
            case 7:
                // When the effect ends, the acting member idles, the targets play their hit
                // animation, and pause state 10 follows.
                if (!advanceEffectFrame()) {
                    quickMode = false;
                    heroes[activeHero].chooseIdleState();
                    for (int i = 0; i < selectedIndices.length; i++)
                        battlers[selectedIndices[i]].setAnimState(Enemy.STATE_HIT);
                    setBattleState(10);
                }
                break;
            case 8:
                if (!advanceEffectFrame()) {
                    quickMode = false;
                    for (int i = 0; i < heroes.length; i++)
                        heroes[i].chooseIdleState();
                    advanceActiveHero();
                }
                break;
            case 9:
                // After five frames, if every member is down (animState 5), the fifth frame of a
                // non-script battle hands over to purchaseScreen sub state 9 without resetting
                // menuTimer. If the party is still down on a later frame, state 24 follows;
                // otherwise the next enemy acts.
                if (++menuTimer > 4) {
                    int dead = 0;
                    for (int k = 0; k < heroes.length; k++) {
                        heroes[k].chooseIdleState();
                        if (heroes[k].animState == 5)
                            dead++;
                    }
                    if (dead == heroes.length) {
                        if (menuTimer == 5 && !forceBoss) {
                            purchaseScreen.beginSubState(9);
                            break;
                        }
                        menuTimer = 0;
                        setBattleState(24);
                    } else {
                        menuTimer = 0;
                        nextEnemy();
                    }
                }
                break;
            case 10:
                // Four frames of damage numbers, then defeated enemies are removed; when none are
                // left, the battle is won.
                if (++menuTimer > 3) {
                    menuTimer = 0;
                    removeDeadBattlers();
                    if (battlers.length == 0) {
                        setBattleState(12);
                        break;
                    }
                    advanceActiveHero();
                }
                break;
            case 12:
                // Each press shows the next page; after the last page the battle ends.
                if (GameCanvas.isPressed(GameCanvas.KEY_FIRE | GameCanvas.KEY_OK) && ++menuTimer >= menuLines.length) {
                    menuTimer = 0;
                    endBattleOrNext();
                }
                break;
            case 21:
                if (!advanceEffectFrame()) {
                    // activeHero indexes battlers during the enemy phase.
                    battlers[activeHero].chooseIdleState();
                    for (int i = 0; i < selectedIndices.length; i++)
                        heroes[selectedIndices[i]].setAnimState(Enemy.STATE_HIT);
                    setBattleState(9);
                }
                break;
            case 24:
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    gameMain.gameWorld = null;
                    gameMain.setState(GameCanvas.STATE_MENU);
                }
                break;
            default:
                break;
        }
    }

    // 战斗画面绘制
    void renderBattle() {
        if (menuState != 24) {
            if (!quickMode) {
                // The background image is 32 pixels wide, so it is drawn four times to cover 128.
                for (int i = 0; i < 4; i++)
                    ImageBank.drawImage(battleBackground, i * 32, 0, 0, 0);
            } else {
                GameCanvas.drawNoiseLines(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 3368550, 26316);
            }
            for (int i = 0; i < battlers.length; i++)
                battlers[battlers.length > 2 ? heroOrder[i] : i].draw();
            for (int i = 0; i < heroes.length; i++)
                heroes[heroes.length > 2 ? heroOrder[i] : i].draw();
        }
        switch (menuState) {
            case -1:
                drawBattleBar();
                break;
            case 1:
                drawBattleBackdrop();
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    byte code = heroes[activeHero].skills[scrollOffset + i];
                    drawSkillRow(code, 43, 48 + 23 * i - 4, false);
                    drawSkillCost(code, 88, 48 + 23 * i - 38);
                }
                if (listLength > 0)
                    drawSkillDetail(heroes[activeHero].skills[cursorIndex], 4, 74, false);
                break;
            case 2:
                drawBattleBackdrop();
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    byte code = itemIds[i + scrollOffset];
                    drawItemRow(code, 40, 48 + 23 * i - 32);
                    GameCanvas.drawNumber(itemCounts[code], 88, 48 + 23 * i - 35);
                }
                if (listLength > 0)
                    drawItemPriceCursor(itemIds[cursorIndex], 4, 70);
                break;
            case 7:
                for (int i = 0; i < selectedIndices.length; i++)
                    drawEffectFrame(battlers[selectedIndices[i]].x, battlers[selectedIndices[i]].y);
                break;
            case 8:
                for (int i = 0; i < selectedIndices.length; i++) {
                    drawEffectFrame(heroes[selectedIndices[i]].x, heroes[selectedIndices[i]].y);
                    heroes[selectedIndices[i]].drawDamage(menuTimer);
                }
                break;
            case 9:
                for (int i = 0; i < selectedIndices.length; i++)
                    heroes[selectedIndices[i]].drawDamage(menuTimer);
                break;
            case 10:
                for (int i = 0; i < selectedIndices.length; i++)
                    battlers[selectedIndices[i]].drawDamage(menuTimer);
                break;
            case 12: {
                // Panel height is lines * 21 + 28, so four lines give 112. The width fits six wide
                // characters and is centred.
                int h = menuLines[menuTimer].length * 21 + 28;
                int x = 128 - GameCanvas.wideCharWidth * 6 - 28 >> 1;
                GameCanvas.drawFramedPanel(x, 160 - h >> 1, 128 - (x << 1), h);
                GameCanvas.graphics.setColor(0xffff00);
                for (int i = 0; i < menuLines[menuTimer].length; i++)
                    GameCanvas.graphics.drawString(menuLines[menuTimer][i], x + 14, (160 - h >> 1) + 36 + i * 21, 36);
                break;
            }
            case 21:
                for (int i = 0; i < selectedIndices.length; i++)
                    drawEffectFrame(heroes[selectedIndices[i]].x, heroes[selectedIndices[i]].y);
                break;
            case 24:
                // Game over: visible switches between the first and second text.
                ImageBank.drawImage(battleBackground, 64, 80, 17, 0);
                GameCanvas.graphics.setColor(0xffffff);
                if (GameCanvas.visible) {
                    if (!GameCanvas.drawTypewriterText(GameCanvas.infoStrings[42], 21, 21, 0, -2, true))
                        GameCanvas.visible = false;
                    break;
                }
                if (!GameCanvas.drawTypewriterText(GameCanvas.infoStrings[43], 107, 21, 0, -2, true)) {
                    GameCanvas.visible = true;
                    GameCanvas.sleepMillis(800);
                    gameMain.gameWorld = null;
                    gameMain.setState(GameCanvas.STATE_MENU);
                }
                break;
            default:
                break;
        }
        if (statusText != null) {
            GameCanvas.fillAlphaRect(0, 0, 128, 23, 0, 102);
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.drawString(statusText, 64, 21, 33);
        }
    }

    // 设置战斗状态
    void setBattleState(int state) {
        // menuState is set before the entry work, so a nested call such as case 0 going to 5
        // leaves the later state in place.
        menuState = state;
        switch (state) {
            case -1:
                menuCursor = 0;
                statusText = heroes[activeHero].name;
                break;
            case 0:
                // A plain attack has one target, starting on enemy 0.
                selectedIndices = new int[] {
                        0
                };
                setBattleState(5);
                break;
            case 1:
                statusText = heroes[activeHero].name;
                setListSize(3, heroes[activeHero].skills.length);
                break;
            case 2:
                statusText = heroes[activeHero].name;
                setListSize(3, itemIds.length);
                break;
            case 3:
                // Fleeing works when randomInt(10) is above 3 and the battle came from walking
                // (prevState 0). A script battle cannot be fled, and a failed try uses up the
                // member's turn.
                if (GameCanvas.randomInt(10) > 3 && prevState == 0) {
                    endBattleOrNext();
                    break;
                }
                showMessage(GameCanvas.infoStrings[46]);
                advanceActiveHero();
                break;
            case 6:
                statusText = heroes[activeHero].name;
                break;
            case 12:
                statusText = null;
                // On victory, lastBattleWon records the win for eventJumpIfWon, and fallen members
                // come back with at least 1 hp.
                lastBattleWon = true;
                // buildResultText hands out loot and experience now, before any page is shown.
                buildResultText();
                for (int i = 0; i < heroes.length; i++) {
                    // Fallen members come back with their hp, or 1 if it is 0 or less.
                    if (heroes[i].animState == 5)
                        heroes[i].hp = heroes[i].hp > 0 ? heroes[i].hp : 1;
                    heroes[i].chooseIdleState();
                }
                break;
            case 21:
                // Names the acting enemy and chooses its action at once.
                statusText = battlers[activeHero].name;
                enemyAct();
                break;
            case 24:
                lastBattleWon = false;
                if (forceBoss) {
                    for (int i = 0; i < heroes.length; i++) {
                        // Script battle loss: each member gets maxHp / 5 (24 of 123, for example),
                        // and the battle ends with lastBattleWon false for eventJumpIfWon.
                        heroes[i].hp = heroes[i].maxHp / 5;
                        heroes[i].chooseIdleState();
                    }
                    endBattleOrNext();
                    break;
                }
                GameCanvas.visible = true;
                // Game over reuses battleBackground to hold the over image.
                battleBackground = ImageBank.loadImage("/over");
                GameCanvas.fillRectWithColor(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 0);
                break;
            default:
                break;
        }
    }

    // 战斗结束流程
    void endBattleOrNext() {
        // Returns to prevState, which is 0 after a random battle and 3 after a script battle. The
        // map image released in setState(1) is reloaded, and map music returns unless music 3 is
        // playing.
        state = prevState;
        gameMain.setState(GameCanvas.STATE_LOADING);
        unloadSkillEffects();
        if (GameCanvas.currentMusic != 3)
            GameCanvas.playMusic(1);
        mapImage = new ImageBank("/map/" + mapVariant, 16, 16);
        forceBoss = false;
    }

    // 绘制战斗条
    void drawBattleBar() {
        GameCanvas.drawTiledBackground(0, 112, 128, 48);
        GameCanvas.graphics.setColor(12826711);
        GameCanvas.graphics.drawRect(0, 112, 127, 16);
        GameCanvas.graphics.drawRect(0, 128, 127, 32);
        // Highlight under the chosen command, 30 pixels per command.
        GameCanvas.fillRectWithColor(3 + menuCursor * 30, 114, 30, 13, 11126998);
        for (int i = 0; i < 4; i++)
            hudImage.drawFrame(i, 5 + i * 30, 114, 0, 0);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        int x = 9;
        int y = 132;
        int w = 32;
        int h = 7;
        int boxWidth = 42;
        int barSpacing = 9;
        // Highlight behind the active member's 42-pixel box.
        GameCanvas.fillRectWithColor(2 + activeHero * boxWidth, y - 1, w + 8, 27, 11126998);
        for (int i = 0; i < heroes.length; i++) {
            for (int k = 0; k < 3; k++) {
                GameCanvas.fillRoundRect(x + i * boxWidth, y + k * barSpacing, w, h, 4, 0);
                iconBank.drawFrame(5 + k, 3 + i * boxWidth, y + k * barSpacing, 0, 0);
            }
            // Bar width is 32 * current / max, so 30 of 120 hp gives 8 pixels.
            GameCanvas.fillRoundRect(x + i * boxWidth, y + 0 * barSpacing, w * heroes[i].hp / heroes[i].maxHp, h, 4, 15597568);
            // Member 0 gets no mp bar fill, only its number.
            if (i != 0)
                GameCanvas.fillRoundRect(x + i * boxWidth, y + 1 * barSpacing, w * heroes[i].mp / heroes[i].maxMp, h, 4, 204);
            GameCanvas.fillRoundRect(x + i * boxWidth, y + 2 * barSpacing, w * heroes[i].stamina / heroes[i].maxStamina, h, 4, 34816);
            GameCanvas.drawDigits(Integer.toString(heroes[i].hp), x + 2 + i * boxWidth, y + 0 * barSpacing);
            GameCanvas.drawDigits(Integer.toString(heroes[i].mp), x + 2 + i * boxWidth, y + 1 * barSpacing);
            GameCanvas.drawDigits(Integer.toString(heroes[i].stamina), x + 2 + i * boxWidth, y + 2 * barSpacing);
        }
    }

    // 绘制技能特效当前帧
    void drawEffectFrame(int x, int y) {
        // The frame drawn is effectSequences[nextAction][menuTimer], looked up in effectFrames.
        GameCanvas.drawSpriteList(effectBank, effectFrames[effectSequences[nextAction][menuTimer]], x, y);
    }

    // 推进特效帧，播放完毕时返回 false
    boolean advanceEffectFrame() {
        // For a six-frame sequence it returns true for menuTimer 1 to 5, then resets to 0 and
        // returns false.
        if (++menuTimer < effectSequences[nextAction].length)
            return true;
        menuTimer = 0;
        return false;
    }

    void drawBattleBackdrop() {
        // Skill and item list frame, with black text.
        drawListBox(4, 26, 102);
        drawListFrame(4, 26, 102);
        GameCanvas.graphics.setColor(0);
    }

    void advanceActiveHero() {
        // Steps to the next member able to act. After the last one it sets activeHero to -1, and
        // nextEnemy raises it to 0 so the enemies take their turns; nextEnemy does the reverse, so
        // the two sides alternate.
        activeHero++;
        if (activeHero == heroes.length) {
            activeHero = -1;
            nextEnemy();
        } else if (heroes[activeHero].animState == 5) {
            advanceActiveHero();
        } else {
            setBattleState(-1);
        }
    }

    void nextEnemy() {
        // After the last enemy, the party's turn starts again from member 0.
        activeHero++;
        if (activeHero == battlers.length) {
            activeHero = -1;
            advanceActiveHero();
        } else {
            setBattleState(21);
        }
    }

    final void removeDeadBattlers() {
        // i-- makes the loop test the enemy that moved into slot i.
        for (int i = 0; i < battlers.length; i++) {
            battlers[i].chooseIdleState();
            if (battlers[i].animState == 5) {
                Enemy[] temp = new Enemy[battlers.length - 1];
                System.arraycopy(battlers, 0, temp, 0, i);
                System.arraycopy(battlers, i + 1, temp, i, temp.length - i);
                battlers = temp;
                i--;
            }
        }
    }

    void useSkillOnEnemy(byte info) {
        // Despite the name, this picks the target screen from the info byte: enemies (5) or allies
        // (6).
        prepareTargets(info);
        if (multiTarget)
            setBattleState(5);
        else
            setBattleState(6);
    }

    final void attackEnemy() {
        // Damage passed to applyHit is 0 for a plain attack. A skill gives its power plus 10 per
        // equipBonuses[..][0] point (power 40 with bonus 2 gives 60); an item gives its strength
        // plus the same bonus.
        int damage = 0;
        statusText = null;
        if (menuCursor == 0) {
            heroes[activeHero].setAnimState(Enemy.STATE_ATTACK);
            nextAction = 41;
        } else if (menuCursor == 1) {
            byte code = heroes[activeHero].skills[cursorIndex];
            statusText = skillNames[code];
            damage = skillPower(code, false) + equipBonuses[heroes[activeHero].typeId][0] * 10;
            // The cost is paid before the effect plays.
            heroes[activeHero].spend(skillCost(code));
            nextAction = heroes[activeHero].skills[cursorIndex];
            // Skill codes 1, 8 and 15 (code % 7 == 1) turn on quickMode for their effect.
            if (code % 7 == 1)
                quickMode = true;
        } else {
            byte code = itemIds[cursorIndex];
            damage = itemPrices[code] + equipBonuses[heroes[activeHero].typeId][0] * 10;
            removeItem(code, 1);
            heroes[activeHero].setAnimState(Enemy.STATE_CAST);
            nextAction = 41;
        }
        for (int i = 0; i < selectedIndices.length; i++)
            heroes[activeHero].applyHit(battlers[selectedIndices[i]], damage);
        setBattleState(7);
    }

    final void castSkill() {
        // Ally-side skill or item: power and target type go to applyChange for each chosen member.
        int power;
        int target;
        if (menuCursor == 1) {
            byte code = heroes[activeHero].skills[cursorIndex];
            power = skillPower(code, false);
            // getSkillTarget gives the target type passed to applyChange.
            target = getSkillTarget(code);
            heroes[activeHero].spend(skillCost(code));
            nextAction = heroes[activeHero].skills[cursorIndex];
            if (code % 7 == 1)
                quickMode = true;
        } else {
            byte code = itemIds[cursorIndex];
            power = itemPower(code);
            target = itemTarget(code);
            removeItem(code, 1);
            heroes[activeHero].setAnimState(Enemy.STATE_CAST);
            // Ally items play effect row 10.
            nextAction = 10;
        }
        for (int i = 0; i < selectedIndices.length; i++)
            heroes[selectedIndices[i]].applyChange(power, target);
        setBattleState(8);
    }

    // 敌人行动：随机使用技能或普通攻击
    final void enemyAct() {
        // An enemy with skills uses the second skill on a roll below 20 and the first on 20 to 49;
        // a roll of 50 or more attacks. skills holds pairs of (info byte, damage / 10).
        int roll = GameCanvas.randomInt(100);
        int damage;
        if (battlers[activeHero].skills != null && roll < 50) {
            int pick = roll >= 20 ? 0 : 1;
            // Effect row per enemy type and skill: typeId 43 with pick 1 gives 21 + 4 + 1 = 26.
            nextAction = 21 + (battlers[activeHero].typeId - 41) * 2 + pick;
            battlers[activeHero].setAnimState(Enemy.STATE_CAST);
            // prepareTargets sizes the target list from the skill's info, then selectTargets fills
            // it with living members.
            prepareTargets(battlers[activeHero].skills[pick * 2]);
            selectTargets(selectedIndices.length);
            // A table value of 7 gives 70 damage.
            damage = battlers[activeHero].skills[pick * 2 + 1] * 10;
        } else {
            nextAction = 42;
            battlers[activeHero].setAnimState(Enemy.STATE_ATTACK);
            selectTargets(1);
            damage = 0;
        }
        // Each target's equipBonuses[..][0] lowers the damage by 10 per point.
        for (int i = 0; i < selectedIndices.length; i++)
            battlers[activeHero].applyHit(heroes[selectedIndices[i]], damage - equipBonuses[heroes[selectedIndices[i]].typeId][0] * 10);
    }

    void selectTargets(int count) {
        // Collects living members, at most three. A single target is picked at random among them;
        // more targets are taken in party order.
        int[] temp = new int[3];
        int alive = 0;
        for (int k = 0; k < heroes.length; k++)
            if (heroes[k].animState != 5)
                temp[alive++] = k;
        selectedIndices = new int[count];
        if (count != 1) {
            for (int k = 0; k < alive; k++)
                selectedIndices[k] = temp[k];
            return;
        }
        selectedIndices[0] = temp[GameCanvas.randomInt(alive)];
    }

    // 生成战斗结算文本并发放奖励
    final void buildResultText() {
        // Loot roll: 80 to 99 gives equipment from rewardTable[4 + (roll - 80) / 10 * 3 +
        // rollBonus()], so a roll of 93 reads entries 7 to 9. 40 to 79 gives an item from entries
        // 1 to 3, 10 to 39 gives goldReward, and below 10 gives nothing.
        String[] gains = new String[4];
        int gainCount = 0;
        if (rewardTable.length != 0) {
            int roll = GameCanvas.randomInt(100);
            if (roll >= 80) {
                if (rewardTable.length > 4) {
                    byte code = rewardTable[4 + (roll - 80) / 10 * 3 + rollBonus()];
                    // The count scales with savedProgress[4] + 1.
                    addEquip(code, PurchaseScreen.savedProgress[4] + 1);
                    gains[gainCount++] = GameCanvas.infoStrings[31] + getEquipName(code & 0xff);
                }
            } else if (roll >= 40) {
                byte code = rewardTable[1 + rollBonus()];
                addItem(code, PurchaseScreen.savedProgress[4] + 1);
                gains[gainCount++] = GameCanvas.infoStrings[31] + getItemName(code);
            } else if (roll >= 10) {
                gains[gainCount++] = GameCanvas.infoStrings[31] + GameCanvas.infoStrings[23] + goldReward;
                money += goldReward;
            }
        }
        // Page 0 holds the loot line when there is one, followed by one page per member.
        menuLines = new String[heroes.length + gainCount][];
        if (gainCount > 0)
            menuLines[0] = new String[] {
                    gains[0]
            };
        for (int i = 0; i < heroes.length; i++) {
            int c = 0;
            gains[c++] = heroes[i].name + "：";
            gains[c++] = GameCanvas.infoStrings[0] + "+" + expReward;
            // A gainExp result of 1 or more adds a level line; 2 also names the newest skill, the
            // last in the member's list.
            byte result = heroes[i].gainExp(expReward);
            if (result >= 1)
                gains[c++] = GameCanvas.infoStrings[33] + heroes[i].level + GameCanvas.infoStrings[1];
            if (result == 2)
                gains[c++] = GameCanvas.infoStrings[32] + skillNames[heroes[i].skills[heroes[i].skills.length - 1]];
            menuLines[gainCount] = new String[c];
            System.arraycopy(gains, 0, menuLines[gainCount++], 0, c);
        }
    }

    int rollBonus() {
        // randomInt(10) below 2 gives 2, 2 to 4 gives 1, and anything else gives 0.
        int r = GameCanvas.randomInt(10);
        if (r < 2)
            return 2;
        if (r < 5)
            return 1;
        return 0;
    }

    // 系统菜单更新
    void updateSystemMenu() {
        switch (infoPage) {
            case -1:
                // Five rows. Pages 1, 2 and 4 do their work inside setMenuState and leave.
                menuCursor = GameCanvas.cycleIndexVertically(menuCursor, 5);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    setMenuState(menuCursor);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    state = 0;
                break;
            case 0:
                purchaseScreen.update();
                break;
            case 3:
                // Returns to the list once adjustVolume reports it is done.
                if (GameCanvas.adjustVolume())
                    setMenuState(-1);
                break;
            default:
                break;
        }
    }

    // 系统菜单绘制
    void renderSystemMenu() {
        switch (infoPage) {
            case -1:
                drawTextBox(GameCanvas.uiStrings[2]);
                break;
            case 0:
                purchaseScreen.render();
                break;
            case 3:
                GameCanvas.drawVolumeBars();
                break;
            default:
                break;
        }
    }

    void setMenuState(int page) {
        infoPage = page;
        switch (infoPage) {
            case -1:
            case 3:
                // Redraws the map under the menu.
                drawMap();
                menuCursor = 0;
                break;
            case 0:
                purchaseScreen.setState(0);
                GameCanvas.resetFrameInput();
                break;
            case 1:
                // The message is drawn and shown before saving, so it stays up while the save
                // runs.
                message = GameCanvas.infoStrings[44];
                drawMessage();
                gameMain.flushScreen();
                message = null;
                saveGame();
                state = 0;
                break;
            case 2:
                if (GameCanvas.hasRecordStore()) {
                    // state may already be 3 if the entry bag started an event.
                    loadGame();
                    if (state != 3)
                        state = 0;
                    break;
                }
                // With no saved game, the list stays open.
                infoPage = -1;
                break;
            case 4:
                // Dropping gameWorld and going to the menu ends this game.
                gameMain.gameWorld = null;
                gameMain.setState(GameCanvas.STATE_MENU);
                break;
            default:
                break;
        }
    }

    void loadManageUI() {
        try {
            GameCanvas.openResource("/manageUI.bin");
            iconBank = new ImageBank();
            GameCanvas.closeResource();
        } catch (IOException e) {
        }
    }

    void unloadManageUI() {
        iconBank = null;
    }

    void updateEquipMenu() {
        switch (subState) {
            case -1:
                menuCursor = GameCanvas.cycleIndexVertically(menuCursor, 4);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK | GameCanvas.KEY_FIRE)) {
                    // Rows 0 to 3 open pages 10, 20, 30 and 40.
                    beginSubState((menuCursor + 1) * 10);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    state = 0;
                break;
            case 10:
                activeHero = GameCanvas.cycleIndexHorizontally(activeHero, heroes.length);
                // backTo handles cancel for each page and redraws the map when leaving to the
                // list.
                backTo((byte) -1);
                break;
            case 20:
                activeHero = GameCanvas.cycleIndexHorizontally(activeHero, heroes.length);
                slotIndex = GameCanvas.cycleIndexVertically(slotIndex, 5);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                    beginSubState(21);
                backTo((byte) -1);
                break;
            case 21:
                updateListCursor();
                // The preview is recomputed every frame for the highlighted candidate.
                previewEquip();
                if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                    confirmEquip();
                backTo((byte) 20);
                break;
            case 30:
                updateListCursor();
                if (GameCanvas.isPressed(GameCanvas.KEY_OK) && itemIds.length != 0) {
                    // Items with target type 4 are refused here and work only in battle.
                    if (itemTarget(itemIds[cursorIndex]) == 4)
                        showMessage(GameCanvas.infoStrings[27] + GameCanvas.infoStrings[26]);
                    else
                        beginSubState(31);
                }
                backTo((byte) -1);
                break;
            case 31:
                for (int i = 0; i < selectedIndices.length; i++)
                    selectedIndices[i] = GameCanvas.cycleIndexVertically(selectedIndices[i], heroes.length);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                    confirmItem();
                backTo((byte) 30);
                break;
            case 40:
                updateListCursor();
                activeHero = GameCanvas.cycleIndexHorizontally(activeHero, heroes.length);
                if (GameCanvas.isPressed(GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT)) {
                    setListSize(3, heroes[activeHero].skills.length);
                } else if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    byte code = heroes[activeHero].skills[cursorIndex];
                    // Skills aimed at the enemy side (type 4 or more) are refused outside battle;
                    // others still need the cost.
                    if (getSkillTarget(code) < 4) {
                        if (heroes[activeHero].canAfford(skillCost(code)))
                            beginSubState(41);
                        else
                            showMessage(GameCanvas.infoStrings[28] + GameCanvas.infoStrings[26]);
                    } else {
                        showMessage(GameCanvas.infoStrings[29] + GameCanvas.infoStrings[26]);
                    }
                }
                backTo((byte) -1);
                break;
            case 41:
                for (int i = 0; i < selectedIndices.length; i++)
                    selectedIndices[i] = GameCanvas.cycleIndexVertically(selectedIndices[i], heroes.length);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK))
                    confirmSkill();
                backTo((byte) 40);
                break;
            default:
                break;
        }
    }

    void renderEquipMenu() {
        // Every page except the list fills the screen; the list sits over the map.
        if (subState != -1)
            GameCanvas.drawTiledBackground(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        switch (subState) {
            case -1:
                drawTextBox(GameCanvas.uiStrings[0]);
                break;
            case 10: {
                drawHeader(3);
                int top = 28;
                int left = 6;
                int step = 20;
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[0], left + 88, top + 4 * step, 0);
                GameCanvas.graphics.drawString(heroes[activeHero].level + " " + GameCanvas.infoStrings[1], left + 88,
                        top + 5 * step, 0);
                for (int i = 0; i < 3; i++)
                    iconBank.drawFrame(2 + i, left + 32, top + 5 + (i + 1) * step, 0, 0);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[3], left, top + 1 * step, 0);
                GameCanvas.graphics.drawString(heroes[activeHero].hp + "/" + heroes[activeHero].maxHp, left + 48,
                        top + 1 * step, 0);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[4], left, top + 2 * step, 0);
                GameCanvas.graphics.drawString(heroes[activeHero].mp + "/" + heroes[activeHero].maxMp, left + 48,
                        top + 2 * step, 0);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[5], left, top + 3 * step, 0);
                GameCanvas.graphics.drawString(heroes[activeHero].stamina + "/" + heroes[activeHero].maxStamina,
                        left + 48, top + 3 * step, 0);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[6] + " " + heroes[activeHero].attack, left,
                        top + 4 * step, 0);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[7] + " " + heroes[activeHero].defense, left,
                        top + 5 * step, 0);
                break;
            }
            case 20: {
                drawHeader(3);
                int step = 20;
                int size = 20;
                int x = 2;
                int y = 47;
                for (int i = 0; i < 5; i++) {
                    GameCanvas.fillRectWithColor(x, y + step * i, size, size, 8556463);
                    equipIcons.drawFrame(i, x, y + step * i, 0, 0);
                    if (i == slotIndex)
                        GameCanvas.graphics.setColor(9221551);
                    else
                        GameCanvas.graphics.setColor(10066778);
                    GameCanvas.graphics.fillRect(x + 24, y + step * i, 98, size);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawRect(x, y + step * i, size, size);
                    GameCanvas.graphics.drawRect(x + 24, y + step * i, 98, size);
                    // Names are centred at x + 96.
                    drawEquipName(equippedIds[heroes[activeHero].typeId][i], x + 42 + 54, y + size + step * i);
                }
                break;
            }
            case 21: {
                int sw = 92;
                int x = 10;
                int y = 37;
                int h = 21;
                drawListFrame(x, y, sw);
                GameCanvas.graphics.setColor(0);
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    // Row 0 is the unequip entry.
                    if (i + scrollOffset == 0)
                        GameCanvas.graphics.drawString(GameCanvas.infoStrings[30], x + sw / 2, y + h, 33);
                    else
                        drawEquipName(listItems[i + scrollOffset - 1], x + sw / 2, y + h + 23 * i);
                }
                // Details appear only for real candidates.
                if (cursorIndex > 0)
                    drawEquipDetail(listItems[cursorIndex - 1], x, 67);
                int tx = 6;
                int ty = 133;
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[6] + " " + heroes[activeHero].attack, tx, ty, 36);
                GameCanvas.graphics.drawString(GameCanvas.infoStrings[7] + " " + heroes[activeHero].defense, tx, ty + 20, 36);
                GameCanvas.graphics.setColor(65535);
                // The preview sums are shown with a sign.
                GameCanvas.drawSignedNumber(deltaBase[0] + deltaAdd[0], tx + 74, ty);
                GameCanvas.drawSignedNumber(deltaBase[1] + deltaAdd[1], tx + 74, ty + 20);
                break;
            }
            case 30: {
                int x = 4;
                int y = 53;
                drawListFrame(x, y - 20, 102);
                GameCanvas.graphics.setColor(0);
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    drawItemRow(itemIds[i + scrollOffset], x + 36, y + 23 * i - 28);
                    GameCanvas.drawNumber(itemCounts[itemIds[i + scrollOffset]], x + 84, y + 23 * i - 32);
                }
                System.out.println("listLength:" + listLength);
                if (listLength > 0)
                    drawItemPriceCursor(itemIds[cursorIndex], x, 80);
                drawGold();
                break;
            }
            case 31:
            case 41: {
                int x = 12;
                int y = 10;
                int offsetY = 11;
                int h = 38;
                GameCanvas.graphics.setColor(5670803);
                // A rounded highlight sits behind each chosen member, 38 pixels per row.
                for (int k = 0; k < selectedIndices.length; k++)
                    GameCanvas.graphics.fillRoundRect(x - 7, y + selectedIndices[k] * h - 4, 118, h, 8, 8);
                GameCanvas.graphics.setColor(0xffffff);
                for (int k = 0; k < heroes.length; k++) {
                    GameCanvas.graphics.drawString(heroes[k].name, x, y + 7 + k * h, 0);
                    for (int i = 0; i < 3; i++)
                        iconBank.drawFrame(5 + i, x + 55, y - 1 + i * offsetY + k * h, 0, 0);
                    GameCanvas.drawDigits(heroes[k].hp + "/" + heroes[k].maxHp, x + 66, y + 0 * offsetY + k * h);
                    GameCanvas.drawDigits(heroes[k].mp + "/" + heroes[k].maxMp, x + 66, y + 1 * offsetY + k * h);
                    GameCanvas.drawDigits(heroes[k].stamina + "/" + heroes[k].maxStamina, x + 66, y + 2 * offsetY + k * h);
                }
                GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                break;
            }
            case 40: {
                drawHeader(3);
                int x = 4;
                int y = 76;
                drawListFrame(x, y - 23, 102);
                GameCanvas.graphics.setColor(0);
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    byte code = heroes[activeHero].skills[scrollOffset + i];
                    drawSkillRow(code, x + 39, y + 23 * i - 4, false);
                    drawSkillCost(code, x + 84, y + 23 * i - 38);
                }
                if (listLength > 0)
                    drawSkillDetail(heroes[activeHero].skills[cursorIndex], x, 104, false);
                break;
            }
            default:
                break;
        }
    }

    void beginSubState(int state) {
        switch (state) {
            case -1:
                menuCursor = 0;
                break;
            case 10:
                activeHero = 0;
                break;
            case 20:
                activeHero = 0;
                slotIndex = 0;
                break;
            case 21:
                // Builds the candidate list for the chosen slot.
                filterEquipList();
                deltaBase = new int[2];
                deltaAdd = new int[2];
                // A complete set's bonus is taken off in advance as a negative tenth, because
                // swapping any of slots 0 to 3 breaks it. isEquipSetComplete is false while slot 4
                // is chosen.
                if (isEquipSetComplete(heroes[activeHero].typeId))
                    applyEquipBonus(-1, 10);
                // One extra row for the unequip entry.
                setListSize(2, listItems.length + 1);
                break;
            case 30:
                setListSize(3, itemIds.length);
                break;
            case 31:
                // The item's info byte sets target side and count.
                prepareTargets(itemInfo[itemIds[cursorIndex]]);
                break;
            case 40:
                activeHero = 0;
                setListSize(3, heroes[activeHero].skills.length);
                break;
            case 41:
                // The skill's info byte sets target side and count.
                prepareTargets(skillInfo[heroes[activeHero].skills[cursorIndex]]);
                break;
            default:
                break;
        }
        // subState is set after the entry work.
        subState = state;
    }

    // 按返回键时回到上一级子菜单
    void backTo(byte lastState) {
        // Cancel returns to lastState; on the list page the map is redrawn under the menu.
        if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
            subState = lastState;
        if (subState == -1)
            drawMap();
    }

    void drawTextBox(String[] lines) {
        GameCanvas.drawFramedPanel(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Highlight row at y 20 + 24 * menuCursor.
        GameCanvas.fillRectWithColor(18, 20 + menuCursor * 24, 96, 24, 9221551);
        GameCanvas.graphics.setColor(0xffff00);
        for (int i = 0; i < lines.length; i++)
            GameCanvas.graphics.drawString(lines[i], 64, 23 + i * 24, 17);
    }

    void drawHeader(int y) {
        drawPanelTop(8, y + 15, 88, y + 15);
        GameCanvas.graphics.setColor(0xffffff);
        // Member name centred between the two header arrows.
        GameCanvas.graphics.drawString(heroes[activeHero].name, 64, y + 15, 17);
    }

    void drawPanelTop(int leftX, int leftY, int rightX, int rightY) {
        // frameCount % 5 / 3 is 0 or 1, moving the two arrows one pixel in opposite directions.
        iconBank.drawFrame(0, leftX, leftY - GameCanvas.frameCount % 5 / 3, 0, 2);
        iconBank.drawFrame(0, rightX, rightY + GameCanvas.frameCount % 5 / 3, 0, 0);
    }

    void drawGold() {
        iconBank.drawFrame(1, 48, 156, 33, 0);
        GameCanvas.graphics.setColor(0xffff00);
        GameCanvas.graphics.drawString(Integer.toString(money), 64, 158, 36);
    }

    // 筛选当前角色当前部位可换的装备
    void filterEquipList() {
        // Keeps codes that are not the one already worn in this slot, belong to the member's type,
        // fit the slot and need no more than the member's level. temp is as large as the held
        // list.
        byte[] temp = new byte[extraItems.length];
        int count = 0;
        for (int k = 0; k < extraItems.length; k++) {
            int code = extraItems[k] & 0xff;
            if (extraItems[k] != equippedIds[heroes[activeHero].typeId][slotIndex]
                    && getEquipKind(code) == heroes[activeHero].typeId && getEquipRank(code) == slotIndex
                    && getEquipLevel(code) <= heroes[activeHero].level)
                temp[count++] = extraItems[k];
        }
        listItems = new byte[count];
        System.arraycopy(temp, 0, listItems, 0, count);
    }

    // 计算换装后的属性变化
    void previewEquip() {
        // A positive deltaAdd from the last frame's candidate is cleared. A negative one from
        // beginSubState, where a set would be broken, is kept.
        if ((deltaAdd[0] > 0 | deltaAdd[1] > 0)) {
            deltaAdd[1] = 0;
            deltaAdd[0] = 0;
        }
        deltaBase[1] = 0;
        deltaBase[0] = 0;
        // deltaBase becomes the candidate's stats minus the worn item's. A worn +20 attack and a
        // candidate +30 give 10, and the unequip row gives -20.
        deltaBase = addEquipBonus(equippedIds[heroes[activeHero].typeId][slotIndex], deltaBase, -1);
        if (cursorIndex != 0) {
            deltaBase = addEquipBonus(listItems[cursorIndex - 1], deltaBase, 1);
            // With no set bonus pending, the candidate sits in the slot only long enough to test
            // whether it completes a set, adding a tenth of the set's stats; then the old code
            // goes back.
            if (deltaAdd[0] == 0 && deltaAdd[1] == 0) {
                byte old = equippedIds[heroes[activeHero].typeId][slotIndex];
                equippedIds[heroes[activeHero].typeId][slotIndex] = listItems[cursorIndex - 1];
                if (isEquipSetComplete(heroes[activeHero].typeId))
                    applyEquipBonus(1, 10);
                equippedIds[heroes[activeHero].typeId][slotIndex] = old;
            }
        }
    }

    void confirmEquip() {
        // A set that was complete loses its stored bonus before the swap.
        if (isEquipSetComplete(heroes[activeHero].typeId)) {
            equipBonuses[heroes[activeHero].typeId][1] = 0;
            equipBonuses[heroes[activeHero].typeId][0] = 0;
        }
        // The old item goes back to the held list; addEquip ignores -1, so an empty slot adds
        // nothing.
        addEquip(equippedIds[heroes[activeHero].typeId][slotIndex], 1);
        equippedIds[heroes[activeHero].typeId][slotIndex] = -1;
        // Row 0 leaves the slot empty.
        if (cursorIndex > 0) {
            equippedIds[heroes[activeHero].typeId][slotIndex] = listItems[cursorIndex - 1];
            removeEquip(listItems[cursorIndex - 1], 1);
            // A newly completed set stores gainTable[getEquipTier(slot 0's code)]; a slot 0 level
            // of 36 gives tier 2 and a bonus of 15.
            if (isEquipSetComplete(heroes[activeHero].typeId)) {
                // Codes above 127 are negative as bytes; 120..179 are the upper-tier sets.
                if ((equippedIds[heroes[activeHero].typeId][0] & 0xff) >= 120)
                    equipBonuses[heroes[activeHero].typeId][1] = gainTable[getEquipTier(equippedIds[heroes[activeHero].typeId][0] & 0xff)];
                else if (equippedIds[heroes[activeHero].typeId][0] >= 60)
                    equipBonuses[heroes[activeHero].typeId][0] = gainTable[getEquipTier(equippedIds[heroes[activeHero].typeId][0])];
            }
        }
        // The previewed deltas become real stat changes.
        heroes[activeHero].attack += deltaAdd[0] + deltaBase[0];
        heroes[activeHero].defense += deltaAdd[1] + deltaBase[1];
        deltaAdd = null;
        deltaBase = null;
        // Goes straight back to the slot page without beginSubState, so activeHero and slotIndex
        // stay.
        subState = 20;
    }

    void confirmItem() {
        // Applies to every chosen member and uses one item. At zero the kind is removed and the
        // list shifts back; the result then shows for 1200 ms.
        byte code = itemIds[cursorIndex];
        for (int i = 0; i < selectedIndices.length; i++)
            heroes[selectedIndices[i]].applyChange(itemPower(code), itemTarget(code));
        if (--itemCounts[code] == 0) {
            itemIds = GameCanvas.removeByteAt(itemIds, cursorIndex);
            clampListCursor();
        }
        gameMain.flushScreen();
        GameCanvas.sleepMillis(1200);
        subState = 30;
    }

    void confirmSkill() {
        // Pays the cost once and applies the skill to each chosen member, then shows the result
        // for 1200 ms.
        byte code = heroes[activeHero].skills[cursorIndex];
        heroes[activeHero].spend(skillCost(code));
        for (int i = 0; i < selectedIndices.length; i++)
            heroes[selectedIndices[i]].applyChange(skillPower(code, false), getSkillTarget(code));
        gameMain.flushScreen();
        GameCanvas.sleepMillis(1200);
        subState = 40;
    }

    // 商店更新
    void updateShop() {
        switch (shopState) {
            case -3:
            case -2:
                // Holding left or right moves the amount by one per frame, kept within 0 to
                // maxQty.
                if (GameCanvas.isHeld(GameCanvas.KEY_LEFT)) {
                    if (--shopQty < 0)
                        shopQty++;
                    break;
                }
                if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT)) {
                    if (++shopQty > maxQty)
                        shopQty--;
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_OK | GameCanvas.KEY_FIRE)) {
                    confirmPurchase();
                    break;
                }
                // Cancel returns to the list mode.
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    shopState = shopMode();
                break;
            case -1:
                menuCursor = GameCanvas.cycleIndexVertically(menuCursor, 3);
                if (GameCanvas.isPressed(GameCanvas.KEY_OK | GameCanvas.KEY_FIRE)) {
                    // Row 2 leaves the shop; rows 0 and 1 open the buy or sell list for this
                    // shopKind.
                    if (menuCursor == 2) {
                        state = 0;
                        break;
                    }
                    setShopState(shopKind * 10 + menuCursor);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    state = 0;
                break;
            case 40:
                updateListCursor();
                if (GameCanvas.isPressed(GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT)) {
                    buildShopList();
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_OK)) {
                    // Upgrade checks run in order: gold for upgradeCost, the owner's level against
                    // requiredLevel, then the level 5 limit.
                    byte code = shopItems[cursorIndex];
                    if (upgradeCost(code) > money) {
                        showMessage(GameCanvas.infoStrings[20]);
                        break;
                    }
                    // code / 7 is the owning hero type: codes 0 to 6 belong to type 0 and codes 7
                    // to 13 to type 1.
                    if (findHero(code / 7).level < requiredLevel(code)) {
                        showMessage(GameCanvas.infoStrings[18]);
                        break;
                    }
                    if (heroLevels[code] >= 5) {
                        showMessage(GameCanvas.infoStrings[19]);
                        break;
                    }
                    setShopState(-3);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    state = 0;
                break;
            default:
                updateListCursor();
                if (GameCanvas.isPressed(GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT)) {
                    buildShopList();
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_OK) && listLength != 0) {
                    // Buying needs gold for at least one; selling has no check here.
                    computePrice();
                    if (menuCursor == 0 && money < unitPrice) {
                        showMessage(GameCanvas.infoStrings[20]);
                        break;
                    }
                    setShopState(-2);
                    break;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_CANCEL))
                    setShopState(-1);
                break;
        }
    }

    // 商店绘制
    void renderShop() {
        switch (shopState) {
            case -3:
                GameCanvas.graphics.setColor(0xffffff);
                drawPayDialog(unitPrice);
                break;
            case -2:
                drawQuantity(36);
                break;
            case -1:
                GameCanvas.drawFramedPanel(8, 24, 108, 108);
                GameCanvas.fillRectWithColor(22, 45 + menuCursor * 24, 80, 24, 9221551);
                GameCanvas.graphics.setColor(0xffff00);
                for (int i = 0; i < 3; i++)
                    GameCanvas.graphics.drawString(GameCanvas.uiStrings[1][i], 64, 48 + i * 24, 17);
                break;
            case 10:
            case 11:
                drawShopFrame();
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    drawItemRow(shopItems[i + scrollOffset], 40, 54 + 23 * i);
                    drawPrice(itemValues[shopItems[i + scrollOffset]], 96, 54 + 23 * i);
                }
                if (listLength > 0)
                    drawItemPriceCursor(shopItems[cursorIndex], 4, 109);
                break;
            case 40:
                drawShopFrame();
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    drawSkillRow(shopItems[scrollOffset + i], 40, 54 + 23 * i, true);
                    drawPrice(upgradeCost(shopItems[i + scrollOffset]), 92, 54 + 23 * i);
                }
                if (listLength > 0)
                    drawSkillDetail(shopItems[cursorIndex], 4, 109, true);
                break;
            default:
                drawShopFrame();
                for (int i = 0; i < visibleRows && i < listLength; i++) {
                    drawEquipName(shopItems[i + scrollOffset], 40, 54 + 23 * i);
                    drawPrice(getEquipValue(shopItems[i + scrollOffset] & 0xff), 92, 54 + 23 * i);
                }
                if (listLength > 0)
                    drawEquipDetail(shopItems[cursorIndex], 4, 109);
                break;
        }
    }

    void setShopState(int state) {
        // Tab names are slices of the "tab" string array: modes 10 and 11 use entries 2 to 5, 20
        // and 21 use 6 to 9, 30 and 31 use 11 to 13, 40 uses 14 to 16, and the rest use 6 to 10.
        shopState = state;
        switch (state) {
            case -3:
                // For the skill shop the price is the upgrade cost and no quantity is asked.
                unitPrice = upgradeCost(shopItems[cursorIndex]);
                break;
            case -2:
                // The amount starts at 0; confirming 0 leaves the inventory unchanged, since
                // addItem and addEquip ignore a count of 0.
                shopQty = 0;
                if (maxQty > 99)
                    maxQty = 99;
                break;
            case -1:
                menuCursor = 0;
                // The list is dropped on return to the buy-or-sell choice.
                shopItems = null;
                drawMap();
                break;
            case 10:
            case 11:
                loadTabs(2, 4);
                buildShopList();
                break;
            case 20:
            case 21:
                loadTabs(6, 4);
                buildShopList();
                break;
            case 30:
            case 31:
                loadTabs(11, 3);
                buildShopList();
                break;
            case 40:
                loadTabs(14, 3);
                buildShopList();
                break;
            default:
                loadTabs(6, 5);
                buildShopList();
                break;
        }
    }

    // 当前商店模式（种类*10 + 买卖）
    int shopMode() {
        // shopKind 2 with the sell row (1) gives 21.
        return shopKind * 10 + menuCursor;
    }

    void drawShopFrame() {
        GameCanvas.drawTiledBackground(0, 0, 128, 128);
        drawTabs(4, 4, 114);
        GameCanvas.drawTiledBackground(116, 30, 12, 76);
        drawScrollBar(120, 44, 44, 5);
        drawBorder(117, 31, 10, 72);
        GameCanvas.graphics.setColor(0);
    }

    // 绘制数量选择框
    void drawQuantity(int y) {
        // The arrows move outward by frameCount % 3 pixels.
        drawConfirmDialog(12, y);
        GameCanvas.graphics.setColor(0xffffff);
        int arrowY = y + 8;
        GameCanvas.graphics.fillTriangle(68 - GameCanvas.frameCount % 3, arrowY, 68 - GameCanvas.frameCount % 3, arrowY + 12,
                60 - GameCanvas.frameCount % 3, arrowY + 6);
        GameCanvas.graphics.fillTriangle(92 + GameCanvas.frameCount % 3, arrowY, 92 + GameCanvas.frameCount % 3, arrowY + 12,
                100 + GameCanvas.frameCount % 3, arrowY + 6);
        y += 25;
        GameCanvas.graphics.drawString(GameCanvas.infoStrings[21], 34, y, 33);
        GameCanvas.drawNumber(shopQty, 80, y);
        GameCanvas.graphics.drawString(GameCanvas.infoStrings[22], 34, y + 24, 33);
        drawPrice(shopQty * unitPrice, 80, y + 24);
    }

    // 绘制价格，卖出时按五分之一显示
    void drawPrice(int price, int x, int y) {
        // Sell lists show a fifth of the price, so 250 shows as 50. The quantity dialog (state -2)
        // shows the unitPrice that computePrice already reduced.
        GameCanvas.graphics.setColor(0xffff00);
        if (menuCursor != 0 && shopState != -2)
            GameCanvas.drawNumber(price / 5, x, y);
        else
            GameCanvas.drawNumber(price, x, y);
    }

    // 生成商店列表
    void buildShopList() {
        // temp holds up to 45 codes.
        byte[] temp = new byte[45];
        int count = 0;
        switch (shopMode()) {
            case 10:
                // All 62 item kinds whose tab matches.
                for (byte b = 0; b < 62; b++) {
                    if (itemTab(b) == tabIndex)
                        temp[count++] = b;
                }
                break;
            case 11:
                for (byte b = 0; b < itemIds.length; b++) {
                    if (itemTab(itemIds[b]) == tabIndex)
                        temp[count++] = itemIds[b];
                }
                break;
            case 20:
                // Codes 0 to 179 whose slot equals the tab.
                for (int i = 0; i < 180; i++) {
                    if (getEquipRank(i) == tabIndex)
                        temp[count++] = (byte) i;
                }
                break;
            case 30:
                // Codes 180 to 224 in slot 4, with the tab picking the hero type.
                for (int i = 180; i < 225; i++) {
                    if (getEquipRank(i) == 4 && getEquipKind(i) == tabIndex)
                        temp[count++] = (byte) i;
                }
                break;
            case 31:
                for (int i = 0; i < extraItems.length; i++) {
                    if (getEquipRank(extraItems[i] & 0xff) == 4 && getEquipKind(extraItems[i] & 0xff) == tabIndex)
                        temp[count++] = extraItems[i];
                }
                break;
            case 40:
                // Skill codes of the hero whose type equals the tab; the list is empty if no
                // member has that type.
                if (findHero(tabIndex) != null) {
                    byte[] skills = findHero(tabIndex).skills;
                    for (int i = 0; i < skills.length; i++)
                        temp[count++] = skills[i];
                }
                break;
            case 60:
            case 70:
                // shopKind 6 starts at code 60 and keeps categories 3 and 7 (category % 4 == 3);
                // kind 7 starts at 120 and keeps categories 4 and 8 (% 4 == 0).
                for (int i = shopKind == 6 ? 60 : 120; i < 225; i++) {
                    if (getItemCategory(i) % 4 == (shopKind == 6 ? 3 : 4) % 4 && getEquipRank(i) == tabIndex)
                        temp[count++] = (byte) i;
                }
                break;
            default:
                // Other sell modes list held codes whose slot matches the tab.
                for (int i = 0; i < extraItems.length; i++) {
                    if (getEquipRank(extraItems[i] & 0xff) == tabIndex)
                        temp[count++] = extraItems[i];
                }
                break;
        }
        shopItems = new byte[count];
        System.arraycopy(temp, 0, shopItems, 0, count);
        setListSize(3, shopItems.length);
    }

    // 计算单价及最大可交易数量
    void computePrice() {
        // Buying uses the full price and allows as many as the gold covers: 730 gold at 100 gives
        // 7. Selling pays value / 5 * (savedProgress[5] + 1), so 250 gives 50 or 100, up to the
        // count held.
        int code = shopItems[cursorIndex] & 0xff;
        switch (shopMode()) {
            case 10:
                unitPrice = itemValues[code];
                maxQty = money / unitPrice;
                break;
            case 11:
                unitPrice = itemValues[code] / 5 * (PurchaseScreen.savedProgress[5] + 1);
                maxQty = itemCounts[code];
                break;
            case 20:
            case 30:
            case 60:
            case 70:
                unitPrice = getEquipValue(code);
                maxQty = money / unitPrice;
                break;
            default:
                unitPrice = getEquipValue(code) / 5 * (PurchaseScreen.savedProgress[5] + 1);
                maxQty = equipCounts[code];
                break;
        }
    }

    // 完成交易
    void confirmPurchase() {
        // The list mode is restored first so buildShopList rebuilds the same list.
        byte code = shopItems[cursorIndex];
        shopState = shopMode();
        switch (shopState) {
            case 10:
                addItem(code, shopQty);
                money -= unitPrice * shopQty;
                break;
            case 11:
                removeItem(code, shopQty);
                money += unitPrice * shopQty;
                break;
            case 20:
            case 30:
            case 60:
            case 70:
                addEquip(code, shopQty);
                money -= unitPrice * shopQty;
                break;
            case 40: {
                // Reaching level 5 turns the level into savedProgress[6] + 5, which is 5 with
                // progress 0 and 6 with progress 1; skillPower still caps the level at 5.
                byte newLevel = ++heroLevels[shopItems[cursorIndex]];
                if (newLevel == 5) {
                    newLevel = (byte) (PurchaseScreen.savedProgress[6] + 6 - 1);
                    heroLevels[shopItems[cursorIndex]] = newLevel;
                }
                // unitPrice here is the upgrade cost set by setShopState(-3).
                money -= unitPrice;
                showMessage(skillNames[code] + GameCanvas.infoStrings[33] + GameCanvas.DIGIT_CHARS[newLevel] + GameCanvas.infoStrings[1]);
                break;
            }
            default:
                removeEquip(code, shopQty);
                money += unitPrice * shopQty;
                break;
        }
        buildShopList();
    }

    void setListSize(int rows, int length) {
        // Resets scrolling and the cursor to the top.
        visibleRows = rows;
        listLength = length;
        scrollOffset = 0;
        cursorIndex = 0;
    }

    void loadTabs(int start, int count) {
        // Reloads the whole "tab" array and keeps count entries from start.
        String[] all = GameCanvas.loadStringArray("tab");
        tabNames = new String[count];
        System.arraycopy(all, start, tabNames, 0, count);
        tabIndex = 0;
    }

    // 列表光标及分页标签的按键处理
    void updateListCursor() {
        // Example: visibleRows 3, scrollOffset 0, cursor 2; down makes the cursor 3, and since 3 -
        // 0 equals visibleRows, scrollOffset becomes 1.
        if (GameCanvas.isHeld(GameCanvas.KEY_UP)) {
            if (--cursorIndex <= -1)
                cursorIndex++;
            else if (cursorIndex - scrollOffset == -1)
                scrollOffset--;
        } else if (GameCanvas.isHeld(GameCanvas.KEY_DOWN)) {
            if (++cursorIndex >= listLength)
                cursorIndex--;
            else if (cursorIndex - scrollOffset == visibleRows)
                scrollOffset++;
        }
        // A direction key press restarts frameCount.
        if (GameCanvas.isPressed(GameCanvas.DIRECTION_KEYS))
            GameCanvas.frameCount = 0;
        // Tab switching applies only when tab names are loaded.
        if (tabNames == null)
            return;
        if (GameCanvas.isPressed(GameCanvas.KEY_LEFT)) {
            if (--tabIndex <= -1)
                tabIndex++;
        } else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT) && ++tabIndex >= tabNames.length)
            tabIndex--;
    }

    void drawListFrameAt(int x, int y, int w) {
        drawListBox(x, y + 30, w);
    }

    void drawTabs(int x, int y, int w) {
        // Each tab is as wide as its name in wide characters plus 4.
        int dx = 0;
        for (int k = 0; k < tabNames.length; k++) {
            int tabWidth = tabNames[k].length() * GameCanvas.wideCharWidth + 4;
            if (k == tabIndex)
                GameCanvas.fillRectWithColor(x - 3 + dx, y, tabWidth, 20, 10066778);
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.drawString(tabNames[k], x - 3 + 2 + dx, y + 20, 36);
            drawBorder(x - 3 + dx, y, tabWidth - 2, 20);
            dx += tabWidth;
        }
        drawListFrame(x, y + 30, w);
    }

    void drawListBox(int x, int y, int w) {
        GameCanvas.drawTiledBackground(x - 3, y - 3, w + 10 + 16, 23 * (visibleRows + 1) + 6);
    }

    void drawListFrame(int x, int y, int w) {
        // Draws three frames: the list rows, the scroll bar column at the right, and a footer line
        // below.
        int fx = x - 3;
        int fy = y - 3;
        int fh = 23 * visibleRows + 3;
        drawBorder(fx, fy, w, fh);
        drawBorder((fx + w + 3) + 2, fy, 17, fh);
        drawBorder(fx, (fy + fh + 7), (w + 10) + 3 + 10, 20);
        for (int k = 0; k < visibleRows; k++) {
            // The highlighted row is cursorIndex - scrollOffset on screen.
            if (k == cursorIndex - scrollOffset)
                GameCanvas.graphics.setColor(9221551);
            else
                GameCanvas.graphics.setColor(10066778);
            GameCanvas.graphics.fillRect(fx + 3, fy + 3 + 23 * k, w - 6, 20);
        }
        drawScrollBar(fx + w + 6 + 3, fy + 11 + 3, (visibleRows * 23 + 3) - 28, 10);
    }

    final void drawScrollBar(int x, int y, int h, int w) {
        // Thumb offset is h * scrollOffset / listLength and thumb length h * visibleRows /
        // listLength. Example: h 41, 10 entries, 3 rows and offset 4 give offset 16 and length 12.
        GameCanvas.fillRectWithColor(x - 1, y - 1, w + 2, h + 2, 2899783);
        GameCanvas.graphics.fillTriangle(x - 2, y - 3, (x + 2) + w, y - 3, x + (w / 2), y - 13);
        GameCanvas.graphics.fillTriangle(x - 2, (y + h) + 3, (x + 2) + w, (y + h) + 3, x + (w / 2), (y + h) + 13);
        GameCanvas.fillRectWithColor(x, y + (listLength == 0 ? 0 : h * scrollOffset / listLength), w,
                listLength > visibleRows ? h * visibleRows / listLength : h, 11115839);
        GameCanvas.graphics.fillTriangle(x, y - 4, x + w, y - 4, x + (w / 2), y - 11);
        GameCanvas.graphics.fillTriangle(x, (y + h) + 4, x + w, (y + h) + 4, x + (w / 2), (y + h) + 11);
    }

    void drawBorder(int x, int y, int w, int h) {
        // Two nested outlines in different colours.
        GameCanvas.graphics.setColor(12826711);
        GameCanvas.graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        GameCanvas.graphics.setColor(11115839);
        GameCanvas.graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
    }

    void clampListCursor() {
        // After one entry is removed, the list shortens and the cursor and scroll step back.
        if (listLength > 0)
            listLength--;
        if (cursorIndex > 0)
            cursorIndex--;
        if (scrollOffset > 0)
            scrollOffset--;
    }

    // 显示提示消息并停留片刻
    void showMessage(String text) {
        // Blocks: draws, shows, sleeps 1500 ms, then restores state. state is 5 while drawing.
        message = text;
        GameCanvas.resetFrameInput();
        int savedState = state;
        state = 5;
        drawMessage();
        gameMain.flushScreen();
        GameCanvas.sleepMillis(1500);
        state = savedState;
        // The not-enough-money text then opens purchaseScreen sub state 1.
        if (message.equals(GameCanvas.infoStrings[20])) {
            message = null;
            purchaseScreen.beginSubState(1);
        }
    }

    private void drawMessage() {
        GameCanvas.drawTiledBackground(12, 36, 104, 48);
        drawBorder(12, 36, 104, 48);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawWrappedText(message, 18, 40, 2, 21);
    }

    // 带确认、取消按钮的对话框
    void drawConfirmDialog(int x, int y) {
        // Buttons at bottom left and bottom right show infoStrings[8] and [9].
        GameCanvas.drawTiledBackground(x, y, 96, 80);
        drawBorder(x, y, 96, 80);
        GameCanvas.graphics.fillRect(x + 2, y + 80 - 22, 36, 20);
        GameCanvas.graphics.fillRect(x + 57, y + 80 - 22, 36, 20);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawRect(x - 3, y - 3, 101, 85);
        GameCanvas.graphics.drawString(GameCanvas.infoStrings[8], x + 21, y + 80 - 2, 33);
        GameCanvas.graphics.drawString(GameCanvas.infoStrings[9], x + 76, y + 80 - 2, 33);
    }

    // 付费确认对话框
    void drawPayDialog(int price) {
        // The price text wraps inside the dialog.
        drawConfirmDialog(16, 36);
        GameCanvas.drawWrappedText(GameCanvas.infoStrings[24] + price + GameCanvas.infoStrings[23] + GameCanvas.infoStrings[25], 20, 44, 2, 24);
    }

    void drawColoredText(String text, int color) {
        GameCanvas.drawBox(4, 55, 120, 30, 15587757);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 64, 80, 33);
    }

    // 技能作用对象类型
    int getSkillTarget(byte code) {
        // Info 0x25 gives target 4 (enemy side) and type 1.
        return (skillInfo[code] & 0xf) - 1;
    }

    int getSkillType(byte code) {
        return (skillInfo[code] >> 4) - 1;
    }

    int skillPower(byte code, boolean preview) {
        // Base 20, step 8 and level 2 give 36. preview adds one level for upgrade views, and the
        // level is capped at 5.
        int level = heroLevels[code] + (preview ? 1 : 0);
        if (level >= 6)
            level = 5;
        return skillPowerBase[code * 2] + skillPowerBase[code * 2 + 1] * level;
    }

    int upgradeCost(byte code) {
        // Base plus step times the current level.
        return hpBase[code * 2] + hpBase[code * 2 + 1] * heroLevels[code];
    }

    byte requiredLevel(byte code) {
        // Level the owner needs for the next upgrade (current + 1).
        return (byte) (skillCostBase[code * 2] + skillCostBase[code * 2 + 1] * (heroLevels[code] + 1));
    }

    short skillCost(byte code) {
        // Packs the cost type in the top 4 bits and the amount in the low 12.
        return (short) (powerBase[code * 2] + powerBase[code * 2 + 1] * heroLevels[code]);
    }

    int costType(byte code) {
        // 0x1014 gives type 0 and, through costValue, amount 20.
        return ((skillCost(code) & 0xf000) >> 12) - 1;
    }

    int costValue(byte code) {
        return skillCost(code) & 0xfff;
    }

    void drawSkillRow(int code, int x, int y, boolean preview) {
        GameCanvas.graphics.setColor(0);
        if (heroLevels[code] + (preview ? 1 : 0) >= 6) {
            int level = 5;
        }
        GameCanvas.graphics.drawString(skillNames[code], x, y, 33);
    }

    void drawSkillCost(byte code, int x, int y) {
        // The previous colour is restored so the caller's list colour stays.
        int color = GameCanvas.graphics.getColor();
        if (costType(code) == 0)
            GameCanvas.graphics.setColor(255);
        else
            GameCanvas.graphics.setColor(65280);
        GameCanvas.drawNumber(costValue(code), x - 3, y);
        GameCanvas.graphics.setColor(color);
    }

    void drawSkillDetail(byte code, int x, int y, boolean preview) {
        // Builds level digit, type and target names, power, then the description.
        StringBuffer sb = new StringBuffer();
        sb.append(GameCanvas.DIGIT_CHARS[heroLevels[code] + (preview ? 1 : 0)] + "级");
        sb.append(GameCanvas.infoStrings[getSkillType(code) + 15]);
        sb.append(GameCanvas.infoStrings[getSkillTarget(code) + 10]);
        sb.append(skillPower(code, preview));
        sb.append("，");
        sb.append(skillDescs[code]);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawScrollingText(x + 4, y + 28, sb.toString());
    }

    void loadSkillData() {
        try {
            // Read order must match skill.bin.
            GameCanvas.openResource("/skill.bin");
            skillNames = GameCanvas.readStringArray();
            skillDescs = GameCanvas.readStringArray();
            skillInfo = GameCanvas.readByteArray();
            skillCostBase = GameCanvas.readByteArray();
            hpBase = GameCanvas.readShortArray();
            skillPowerBase = GameCanvas.readShortArray();
            powerBase = GameCanvas.readShortArray();
            GameCanvas.closeResource();
        } catch (IOException e) {
        }
    }

    void unloadSkillData() {
        skillNames = null;
        skillDescs = null;
        skillInfo = null;
        skillPowerBase = null;
        hpBase = null;
    }

    void saveSkillLevels() {
        GameCanvas.saveRecord(5, heroLevels);
    }

    void loadSkillLevels() {
        // The array from the record replaces the 21-entry one.
        heroLevels = GameCanvas.loadRecord(5);
    }

    void addItem(byte id, int count) {
        // A count of 0, such as a purchase of quantity 0, adds no entry.
        if (id == -1 || count == 0)
            return;
        // Appends the kind to itemIds before raising its count.
        itemIds = GameCanvas.appendByte(itemIds, id);
        // Capped at 99: 95 plus 10 gives 99.
        if (itemCounts[id] + count > 99)
            itemCounts[id] = 99;
        else
            itemCounts[id] += count;
    }

    void removeItem(int id, int count) {
        // At 0 or below the count is cleared and the kind leaves itemIds.
        itemCounts[id] -= count;
        if (itemCounts[id] <= 0) {
            itemCounts[id] = 0;
            itemIds = GameCanvas.removeByte(itemIds, (byte) id);
        }
    }

    String getItemName(byte code) {
        return itemNames[code];
    }

    // 根据技能或道具信息确定目标方及目标数量
    void prepareTargets(byte info) {
        // A low nibble minus 1 of 4 or more means the enemy side. The high nibble minus 1 sets the
        // count: 0 one target, 1 two (fewer if the side is smaller), 2 all; other values keep the
        // old selectedIndices.
        int count;
        if ((info & 0xf) - 1 >= 4) {
            count = battlers.length;
            multiTarget = true;
        } else {
            count = heroes.length;
            multiTarget = false;
        }
        switch ((info >> 4) - 1) {
            case 0:
                selectedIndices = new int[1];
                break;
            case 1:
                selectedIndices = new int[count < 2 ? count : 2];
                break;
            case 2:
                selectedIndices = new int[count];
                break;
            default:
                break;
        }
        // Targets start at indexes 0, 1, 2.
        for (byte k = 0; k < selectedIndices.length; k++)
            selectedIndices[k] = k;
    }

    int itemPower(byte code) {
        return itemPrices[code];
    }

    int itemTarget(byte code) {
        return (itemInfo[code] & 0xf) - 1;
    }

    int itemTab(byte code) {
        // Target type 1 goes to tab 1, 2 to tab 2, 4 to tab 3, and anything else to tab 0.
        switch (itemTarget(code)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    int itemType(byte code) {
        return (itemInfo[code] >> 4) - 1;
    }

    void drawItemRow(byte code, int x, int y) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString(itemNames[code], x, y + 28, 33);
    }

    void drawItemPriceCursor(byte code, int x, int y) {
        // Shows type and target names and the item's strength.
        StringBuffer sb = new StringBuffer();
        sb.append(GameCanvas.infoStrings[itemType(code) + 15]);
        sb.append(GameCanvas.infoStrings[itemTarget(code) + 10]);
        sb.append(itemPrices[code]);
        sb.append("，");
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawScrollingText(x, y + 32, sb.toString());
    }

    void loadItemData() {
        try {
            // Read order must match item.bin.
            GameCanvas.openResource("/item.bin");
            itemNames = GameCanvas.readStringArray();
            itemInfo = GameCanvas.readByteArray();
            itemPrices = GameCanvas.readShortArray();
            itemValues = GameCanvas.readShortArray();
            GameCanvas.closeResource();
        } catch (IOException e) {
        }
    }

    void unloadItemData() {
        itemNames = null;
        itemInfo = null;
        itemPrices = null;
        itemValues = null;
    }

    void saveItems() {
        // Record 1 holds the 62 counts, then the held kinds.
        byte[] temp = new byte[62 + itemIds.length];
        System.arraycopy(itemCounts, 0, temp, 0, 62);
        System.arraycopy(itemIds, 0, temp, 62, itemIds.length);
        GameCanvas.saveRecord(1, temp);
    }

    void loadItems() {
        // Everything after the 62 counts is the held list.
        byte[] temp = GameCanvas.loadRecord(1);
        itemIds = new byte[temp.length - 62];
        System.arraycopy(temp, 0, itemCounts, 0, 62);
        System.arraycopy(temp, 62, itemIds, 0, itemIds.length);
    }

    void addEquip(byte code, int count) {
        if (code == -1 || count == 0)
            return;
        // Masked with 0xff because codes above 127 are stored as negative bytes; code 200 is
        // stored as -56.
        extraItems = GameCanvas.appendByte(extraItems, code);
        int c = code & 0xff;
        if (equipCounts[c] + count > 99)
            equipCounts[c] = 99;
        else
            equipCounts[c] += count;
    }

    void removeEquip(byte code, int count) {
        // At 0 or below the count is cleared and the code leaves extraItems.
        int c = code & 0xff;
        equipCounts[c] -= count;
        if (equipCounts[c] <= 0) {
            equipCounts[c] = 0;
            extraItems = GameCanvas.removeByte(extraItems, code);
        }
    }

    int getEquipValue(int code) {
        // Read as unsigned, so prices run up to 65535.
        return equipValues[code] & 0xffff;
    }

    int getEquipLevel(int code) {
        return equipLevels[code];
    }

    int getEquipTier(int code) {
        // Levels 12 to 23 give tier 0, and 36 gives tier 2.
        return equipLevels[code] / 12 - 1;
    }

    // 装备名称
    String getEquipName(int code) {
        StringBuffer sb = new StringBuffer();
        switch (getItemCategory(code)) {
            case 1:
            case 2:
                sb.append(equipNames[code]);
                break;
            case 3:
            case 4:
                // Code 85 gives (25 / 20) * 4 + 25 % 4 + 60 = 65, followed by its tier digit.
                sb.append(equipNames[(code - 60) / 20 * 4 + (code - 60) % 4 + 60]);
                sb.append(GameCanvas.DIGIT_CHARS[getEquipTier(code)]);
                break;
            case 5:
            case 6:
                // Codes 180 to 194 use names 84 to 98.
                sb.append(equipNames[code - 180 + 84]);
                break;
            case 7:
            case 8:
                // Codes 195 to 224 share one name per five codes, starting at 99, followed by the
                // tier digit.
                sb.append(equipNames[(code - 195) / 5 + 99]);
                sb.append(GameCanvas.DIGIT_CHARS[getEquipTier(code)]);
                break;
            default:
                break;
        }
        return sb.toString();
    }

    byte getItemCategory(int code) {
        // Categories: 1 is codes 0 to 23, 2 is 24 to 59, 3 is 60 to 119, 4 is 120 to 179, 5 is 180
        // to 185, 6 is 186 to 194, 7 is 195 to 209, and 8 is 210 and above.
        if (code >= 210)
            return 8;
        if (code >= 195)
            return 7;
        if (code >= 186)
            return 6;
        if (code >= 180)
            return 5;
        if (code >= 120)
            return 4;
        if (code >= 60)
            return 3;
        if (code >= 24)
            return 2;
        return 1;
    }

    int getEquipRank(int code) {
        // Slot 0 to 4 from the low nibble.
        return (equipTypes[code] & 0xf) - 1;
    }

    int getEquipKind(int code) {
        // Owning hero type from the high nibble.
        return (equipTypes[code] >> 4) - 1;
    }

    int getEquipStatIndex(byte code) {
        // 0 attack, 1 defence.
        return ((equipStats[code & 0xff] & 0xf000) >> 12) - 1;
    }

    int getEquipStatValue(byte code) {
        return equipStats[code & 0xff] & 0xfff;
    }

    void drawEquipIcon(byte code, int x, int y) {
        // An empty slot draws nothing.
        if (code == -1)
            return;
        equipIcons.drawFrame(getEquipRank(code & 0xff), x + 2, y + 2, 36, 0);
    }

    void drawEquipName(byte code, int x, int y) {
        // Categories 3, 4, 7 and 8 first draw the name in black one pixel left and down as a
        // shadow, then in their own colour.
        if (code == -1)
            return;
        int id = code & 0xff;
        GameCanvas.graphics.setColor(0);
        switch (getItemCategory(id)) {
            case 2:
            case 6:
                GameCanvas.graphics.setColor(60928);
                break;
            case 3:
            case 7:
                GameCanvas.graphics.drawString(getEquipName(id), x - 1, y + 1, 33);
                GameCanvas.graphics.setColor(0xff0000);
                break;
            case 4:
            case 8:
                GameCanvas.graphics.drawString(getEquipName(id), x - 1, y + 1, 33);
                GameCanvas.graphics.setColor(10027263);
                break;
            default:
                break;
        }
        GameCanvas.graphics.drawString(getEquipName(id), x, y, 33);
    }

    void drawEquipDetail(byte code, int x, int y) {
        // Builds the stat name, the amount, the owner's name and the level figure.
        if (code == -1)
            return;
        StringBuffer sb = new StringBuffer();
        switch (getEquipStatIndex(code)) {
            case 0:
                sb.append(GameCanvas.infoStrings[6]);
                break;
            case 1:
                sb.append(GameCanvas.infoStrings[7]);
                break;
            default:
                break;
        }
        sb.append("+");
        sb.append(getEquipStatValue(code));
        sb.append("，");
        int id = code & 0xff;
        sb.append(findHero(getEquipKind(id)).name);
        sb.append(getEquipLevel(id) - 1);
        sb.append(GameCanvas.infoStrings[47]);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.drawScrollingText(x, y + 32, sb.toString());
    }

    // 判断是否凑齐成套装备
    boolean isEquipSetComplete(int id) {
        // True when slots 0 to 3 hold four consecutive codes such as 60, 61, 62, 63; always false
        // while slot 4 is chosen.
        if (slotIndex != 4 && equippedIds[id][0] == equippedIds[id][1] - 1 && equippedIds[id][1] - 1 == equippedIds[id][2] - 2
                && equippedIds[id][2] - 2 == equippedIds[id][3] - 3) {
            return true;
        }
        return false;
    }

    void applyEquipBonus(int mode, int percent) {
        // Example: attack totals of 80 at percent 10 give 8.
        for (int k = 0; k < 4; k++)
            deltaAdd = addEquipBonus(equippedIds[heroes[activeHero].typeId][k], deltaAdd, mode);
        deltaAdd[0] = deltaAdd[0] * percent / 100;
        deltaAdd[1] = deltaAdd[1] * percent / 100;
    }

    int[] addEquipBonus(byte code, int[] bonus, int mode) {
        // An empty slot adds nothing; mode is +1 or -1.
        if (code == -1)
            return bonus;
        switch (getEquipStatIndex(code)) {
            case 0:
                bonus[0] += getEquipStatValue(code) * mode;
                break;
            case 1:
                bonus[1] += getEquipStatValue(code) * mode;
                break;
            default:
                break;
        }
        return bonus;
    }

    void loadEquipData() {
        try {
            // Read order must match equip.bin.
            GameCanvas.openResource("/equip.bin");
            equipNames = GameCanvas.readStringArray();
            equipTypes = GameCanvas.readByteArray();
            equipLevels = GameCanvas.readByteArray();
            equipStats = GameCanvas.readShortArray();
            equipValues = GameCanvas.readShortArray();
            equipIcons = new ImageBank(21, 21);
            GameCanvas.closeResource();
        } catch (IOException e) {
        }
    }

    void unloadEquipData() {
        equipNames = null;
        equipTypes = null;
        equipLevels = null;
        equipStats = null;
        equipValues = null;
        equipIcons = null;
    }

    void saveEquips() {
        // Record 2: for each of three types, 5 slots and 2 bonus bytes at k * 7 (21 bytes), then
        // the counts at 21 to 245, then the held codes from 246.
        byte[] temp = new byte[246 + extraItems.length];
        for (int k = 0; k < 3; k++) {
            System.arraycopy(equippedIds[k], 0, temp, k * 7, 5);
            System.arraycopy(equipBonuses[k], 0, temp, k * 7 + 5, 2);
        }
        System.arraycopy(equipCounts, 0, temp, 21, 225);
        System.arraycopy(extraItems, 0, temp, 246, extraItems.length);
        GameCanvas.saveRecord(2, temp);
    }

    void loadEquips() {
        // 225 + 15 + 6 = 246 bytes come before the held list.
        byte[] temp = GameCanvas.loadRecord(2);
        extraItems = new byte[temp.length - 225 - 15 - 6];
        for (int k = 0; k < 3; k++) {
            System.arraycopy(temp, k * 7, equippedIds[k], 0, 5);
            System.arraycopy(temp, k * 7 + 5, equipBonuses[k], 0, 2);
        }
        System.arraycopy(temp, 21, equipCounts, 0, 225);
        System.arraycopy(temp, 246, extraItems, 0, extraItems.length);
    }

    /**
     * RC4 密钥调度
     */
    private void rc4Init(byte[] key) {
        // RC4 key schedule, with the key bytes repeating every key.length; masking with 0xFF keeps
        // j within 0 to 255 even though the bytes are signed.
        for (int i = 0; i < 256; i++) rc4Box[i] = (byte) i;
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + rc4Box[i] + key[i % key.length]) & 0xFF;
            byte t = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = t;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /** 简单字符串哈希，用于校验 */
    private static final int hashString(String s) {
        // Starts at 147 and runs from the last byte to the first, with h = h * 147 XOR byte. A
        // one-byte string gives 21609 XOR that byte.
        byte[] b = s.getBytes();
        int h = 147;
        try {
            int n = b.length;
            while (n > 0)
                h = (h * 147) ^ b[--n];
        } catch (Exception e) {
        }
        return h;
    }

    /** 校验通过后返回当前时间，否则返回 0 */
    public static long nowMillis() {
        // Before the splash ends this is always 0, so timed event commands cannot pass their wait.
        return unlocked >= 1 ? System.currentTimeMillis() : 0L;
    }

    /** 校验通过后打开资源流，否则返回 null */
    public static InputStream openResource(Class cls, String s) {
        // Relative names get a leading slash when loaded through the String class.
        if (unlocked >= 1)
            return cls != null ? cls.getResourceAsStream(s) : s.startsWith("/") ? "".getClass().getResourceAsStream(s) : "".getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).toString());
        else
            return null;
    }

    /** 解码混淆字符串 */
    private String decodeString(String s) {
        // Each char at index i becomes (char - 1) XOR i.
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        int k = 0;
        for (int i = 0; i < c.length; i++)
            c[i] = (char) ((c[i] - 1) ^ k++);
        return new String(c);
    }

    /** RC4 加解密 */
    private void crypt(byte[] in, int off, byte[] out, int offO, int len) {
        // RC4 output: each byte is XORed with the next key stream byte, and the positions are
        // saved for the next call.
        int i = rc4I, j = rc4J;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4Box[i]) & 0xFF;
            byte t = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = t;
            int z = rc4Box[(rc4Box[i] + rc4Box[j]) & 0xFF];
            out[offO + k] = (byte) (in[off + k] ^ z);
        }
        rc4I = i;
        rc4J = j;
    }

    /** 重置 SHA-1 状态 */
    private final void resetSha() {
        // SHA-1 initial values. The buffers are reallocated because shaFinish releases them.
        shaH0 = 0x67452301;
        shaH1 = 0xEFCDAB89;
        shaH2 = 0x98BADCFE;
        shaH3 = 0x10325476;
        shaH4 = 0;
        shaLength = 0L;
        shaBufLen = 0;
        shaH4 = 0xC3D2E1F0;
        shaBuf = new byte[64];
        shaWords = new int[80];
    }

    private static void writeInt(byte[] b, int off, int val) {
        // Big-endian write.
        b[off] = (byte) (val >>> 24);
        b[off + 1] = (byte) (val >>> 16);
        b[off + 2] = (byte) (val >>> 8);
        b[off + 3] = (byte) val;
    }

    /** SHA-1 单块处理 */
    private void shaBlock(byte[] block, int off) {
        int[] w = shaWords;
        // Big-endian 32-bit words from the block.
        for (int t = 0, o = off; t < 16; t++, o += 4)
            w[t] = (block[o] << 24) | ((block[o + 1] & 0xFF) << 16) | ((block[o + 2] & 0xFF) << 8) | (block[o + 3] & 0xFF);
        // Message schedule, rotated left by one.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (x << 1) | (x >>> 31);
        }
        int a = shaH0, b = shaH1, c = shaH2, d = shaH3, e = shaH4;
        int t, f, k;
        for (t = 0; t < 20; t++) {
            f = (b & c) | (~b & d);
            k = 0x5A827999;
            int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; t < 40; t++) {
            f = b ^ c ^ d;
            k = 0x6ED9EBA1;
            int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; t < 60; t++) {
            f = (b & c) | (b & d) | (c & d);
            k = 0x8F1BBCDC;
            int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; t < 80; t++) {
            f = b ^ c ^ d;
            k = 0xCA62C1D6;
            int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        // Counts 512 bits per compressed block.
        shaLength += 512;
    }

    /** SHA-1 补位并输出摘要 */
    private final void shaFinish(byte[] out, int off) {
        // Padding is 0x80, zeros up to byte 56, then the 64-bit bit length. With more than 55
        // bytes buffered it spills into an extra block. Example: 10 bytes after one block give 512
        // + 80 = 592 bits.
        byte[] buf = shaBuf;
        if (buf != null) {
            int pos = shaBufLen;
            long total = shaLength + (pos << 3);
            buf[pos++] = (byte) 0x80;
            if (pos > 56) {
                while (pos < 64) buf[pos++] = 0;
                shaBlock(buf, 0);
                pos = 0;
            }
            while (pos < 56) buf[pos++] = 0;
            writeInt(buf, 56, (int) (total >> 32));
            writeInt(buf, 60, (int) total);
            shaBlock(buf, 0);
            // The buffers are released, so a second call only rewrites the same digest.
            shaBuf = null;
            shaWords = null;
        }
        writeInt(out, off, shaH0);
        writeInt(out, off + 4, shaH1);
        writeInt(out, off + 8, shaH2);
        writeInt(out, off + 12, shaH3);
        writeInt(out, off + 16, shaH4);
    }

    private final byte[] digestSha() {
        byte[] out = new byte[20];
        shaFinish(out, 0);
        return out;
    }

    /** SHA-1 累积输入 */
    private final void shaUpdate(byte[] in, int off, int len) {
        // Tops up a partial buffer, compresses whole blocks straight from the input, and buffers
        // the rest. Example: shaBufLen 50 and len 100 take 14 bytes to finish the block, one more
        // 64-byte block, and leave 22 bytes buffered.
        if (shaBufLen > 0) {
            int need = 64 - shaBufLen;
            if (len >= need) {
                System.arraycopy(in, off, shaBuf, shaBufLen, need);
                shaBlock(shaBuf, 0);
                shaBufLen = 0;
                off += need;
                len -= need;
            }
        }
        while (len >= 64) {
            shaBlock(in, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(in, off, shaBuf, shaBufLen, len);
        shaBufLen += len;
    }

    /** 获取当前的 display，未校验时返回 null */
    public static Displayable currentDisplay() {
        // Returns null until the splash has finished.
        return Display.getDisplay(midlet).getCurrent() == null ? null : unlocked < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** 启动画面结束后计数自增，作为关键逻辑门限 */
    private void incrementLaunch() {
        // Raises the count that nowMillis, openResource and currentDisplay check.
        unlocked++;
    }

    private static int readInt(byte[] b, int off) {
        // Big-endian read.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /**
     * 数据校验并解密
     * 数据格式： version + 7 字节盐 + RC4(lengthOrig + lengthCheck + body + sha1)
     */
    private byte[] decryptData(byte[] c, byte[] b) {
        int n = b.length;
        // At least 36 bytes: 8 header bytes, 8 length bytes and a 20-byte digest. b[0] must equal
        // dataVersion.
        if (n < 36 || b[0] != dataVersion)
            throw new IllegalArgumentException();
        // The RC4 key is the SHA-1 of salt bytes 1 to 7 followed by c.
        resetSha();
        shaUpdate(b, 1, 7);
        shaUpdate(c, 0, c.length);
        rc4Init(digestSha());
        // Everything from byte 8 is decrypted.
        byte[] work = new byte[n - 8];
        crypt(b, 8, work, 0, n - 8);
        // The check digest covers the 8 header bytes plus the decrypted body without its last 20
        // bytes, which must match it.
        resetSha();
        shaUpdate(b, 0, 8);
        shaUpdate(work, 0, n - 28);
        byte[] check = digestSha();
        for (int i = 0; i < 20; i++)
            if (check[i] != work[n - 28 + i])
                throw new IllegalArgumentException();
        // Decrypted bytes 0 to 3 give the output length, and bytes 4 to 7 must be -1. The data
        // copied is n - 36 bytes, so 960 input bytes give 924.
        int lenOut = readInt(work, 0);
        int lenCheck = readInt(work, 4);
        byte[] out = new byte[lenOut];
        if (lenCheck == -1) {
            System.arraycopy(work, 8, out, 0, n - 36);
            return out;
        } else
            throw new IllegalArgumentException();
    }

    /** 读取并解密资源数据 */
    private byte[] readEncryptedData() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key joins the first 8 bytes of two decodeString results. Any failure
            // returns null.
            System.arraycopy(decodeString("9h336527").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("18a1gea6").getBytes(), 0, key, 8, 8);
            return decryptData(key, bankData);
        } catch (Exception e) {
            return null;
        }
    }

    /** 解密数据，取出校验字符串和启动图片，失败时退出程序 */
    private void loadBankData() {
        try {
            bankData = readEncryptedData();
            int off = 0;
            // The first 80 bytes are 20 big-endian ints kept as decimal strings, which paint
            // decodes later.
            for (int i = 0; i < bankStrings.length; i++) {
                bankStrings[i] = "" + readInt(bankData, off);
                off += 4;
            }
            // The rest of the data is the splash image. A null from readEncryptedData makes
            // readInt throw, and the catch closes the MIDlet.
            splashImage = Image.createImage(bankData, 80, bankData.length - 80);
            bankData = null;
            if (splashImage == null)
                midlet.notifyDestroyed();
        } catch (Exception e) {
            bankData = null;
            midlet.notifyDestroyed();
        }
    }

    /** 绘制黑色描边的白字 */
    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        // Black copies at four one-pixel offsets form an outline under the white text.
        g.setColor(0x0);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 启动画面结束后切换到游戏画面 */
    public void runGameTick() throws Exception {
        ((GameMIDlet) midlet).reinitCanvas();
        ((GameMIDlet) midlet).resumeCanvas();
    }

    /**
     * Called each splash frame before repaint; it does nothing.
     */
    private void idleTick() {
    }

    /** 启动画面构造函数 */
    public GameScreen(MIDlet app, int idleFlag) {
        // 64 ms frames for 2048 ms give 32 counted frames.
        frameDelayMs = 64;
        runLimitMs = 2048L;
        elapsedMs = 0L;
        midlet = app;
        // A decryption or image failure ends the MIDlet before the screen is shown.
        loadBankData();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /** 启动画面线程：显示一段时间后进入游戏 */
    public void run() {
        // elapsedMs grows only while the canvas is shown.
        while (elapsedMs < runLimitMs) {
            if (isShown()) {
                long t0 = System.currentTimeMillis();
                idleTick();
                repaint();
                serviceRepaints();
                int cost = (int) (System.currentTimeMillis() - t0);
                if (cost < frameDelayMs) {
                    try {
                        Thread.sleep(frameDelayMs - cost);
                    } catch (Exception e) {
                    }
                    // A frame that took longer than 64 ms still adds 64.
                    elapsedMs += frameDelayMs;
                } else
                    elapsedMs += frameDelayMs;
            }
        }
        // Raises the count, then switches to the game through runGameTick.
        incrementLaunch();
        try {
            runGameTick();
        } catch (Exception e) {
        }
    }

    /** 开启新线程 */
    public void startThread() {
        new Thread(this).start();
    }

    /** 绘制启动画面，并逐帧解码校验字符串 */
    public void paint(Graphics g) {
        if (unlocked < 1) {
            if (paintCount < 20) {
                // Decodes one string per call until all 20 are done.
                bankStrings[paintCount] = decodeString(bankStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (splashImage != null)
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // After the splash ends, paint draws nothing.
            return;
        }
    }

    /** 校验 */
    public static boolean checkValid0() {
        // After the splash elapsedMs is 2048 (32 steps of 64), and it is subtracted from the hash.
        // Returns true when the result differs from checkKey2.
        return checkKey2 != hashString(bankStrings[2]) - elapsedMs;
    }

    public static boolean checkValid1() {
        // Same test with string 15 and checkKey15.
        return checkKey15 != hashString(bankStrings[15]) - elapsedMs;
    }

    public static boolean checkValid2() {
        // Same test with string 16 and checkKey16.
        return checkKey16 != hashString(bankStrings[16]) - elapsedMs;
    }
}
