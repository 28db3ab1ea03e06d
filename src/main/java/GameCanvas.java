/*
 * Runs a whole game on one Canvas. A thread repaints about every 85 ms, and each paint reads keys,
 * advances a state machine held in screenState, and draws that state. Start-up, menus, loading,
 * play, pause, results and an offers screen are all states, and setState switches between them.
 * Level data comes from stepped loaders (resources, maps, tiles, scenes) that each do a slice of
 * work per frame while a progress bar is drawn. Play draws a scrolling tile map through a wrapped
 * back buffer and keeps collision cells and rails used by Page objects, while progress is kept in
 * a record store and music comes from players chosen by priority.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * A single instance drives the game. The constructor shows it full screen and starts a thread
 * whose run loop repaints it, and everything else happens inside paint. Nearly all state is
 * static, so Page, PlayerCharacter and other classes read and change it directly. The
 * PlayerListener side lets playerUpdate react when music ends or fails.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Owner passed to the constructor; run calls its destroyApp once the loop stops.
     */
    public static GloftSUUP midlet;
    public static Graphics screenGraphics;
    /**
     * Current state of the machine in updateState. Change it through setState, which also clears
     * key state and marks menus for redraw.
     */
    public static int screenState;
    public static int frameCount;
    /**
     * Cleared by state 25; run then leaves its loop and destroys the application.
     */
    public static boolean running = true;
    public static long now;
    public static long frameStartTime;
    /**
     * Set by hideNotify and cleared by showNotify; the checks in pauseGame and resumeGame make
     * repeated notifications harmless.
     */
    public static boolean paused = false;
    /**
     * HUD redraw bits read by drawHud: 1 the counters[0] digits, 2 the counters[1] frame, 4 and 8
     * the counters[2] digits, 8 the collectible icons, 0x10 frame 21. The value 31 sets all of
     * them and also makes drawHud paint the HUD background first; setDirty ORs bits in.
     */
    public static int dirtyFlags;
    public static Page[] sprites;
    /**
     * Five setup arguments for each of the three HUD sprites built by createHud, read as
     * spriteData[i * 5] to spriteData[i * 5 + 4].
     */
    public static int[] spriteData = {3, 26, 0, 0, 0, 3, 27, 1, 40, 0, 3, 0, 2, 97, 0};
    /**
     * Frame within the animated counters[1] frame 23; drawHud advances it modulo that frame's
     * count and resets it for any other frame or while paused.
     */
    public static int animFrame;
    /**
     * Top-left corner of the play view in map pixels. The view is 128 by 131 pixels and appears
     * from screen y 18, under the 18-pixel HUD strip.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Ring buffer of map tiles, 136 by 144 pixels, or 17 by 18 tiles of 8 pixels. The tile at map
     * column c and row r is always drawn at (c * 8 % 136, r * 8 % 144), so scrolling only adds the
     * rows and columns that come into view.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    /**
     * Tile sheet images, one slot per map layer; stepTileLoad fills only slot 0, and drawTiles
     * draws every graphic layer from it.
     */
    public static Image[] tileImages;
    /**
     * Width of each tile sheet in 8-pixel tiles, used to turn a tile number into a sheet position.
     */
    public static int[] tileCols;
    /**
     * Map layers from /Map<level>: layers 0 and 1 hold one tile byte per cell, and layer 2 is
     * collision with two 4-bit cells per byte.
     */
    public static byte[][] tileLayers;
    /**
     * Makes the next updateTiles call redraw the whole tile window; set after a level start, a
     * restart or a camera jump.
     */
    boolean fullRedraw;
    int mapCount;
    /**
     * Per-layer map sizes in cells and in pixels, indexed like tileLayers and filled by
     * stepMapLoad; releaseMapInfo drops them.
     */
    int[] mapWidths;
    int[] mapHeights;
    int[] mapPixelWidths;
    int[] mapPixelHeights;
    /**
     * Id byte of each map layer; stepTileLoad uses findMapIndex to learn which layer a tile sheet
     * belongs to.
     */
    int[] mapIds;
    /**
     * Current step of stepInit, 1 to 5; startInit sets it to 1.
     */
    static int initPhase;
    public static byte currentGroup;
    /**
     * Layout: 0 x, 1 y, 2 active, 3 counters[1], 4 counters[0], 5 counters[2], 6 counters[3], 7
     * PlayerCharacter.speedIndex, 8 rewardCounts[0], 9 rewardCounts[2], 10 rewardCounts[1].
     */
    public static int[] savedState = new int[11];
    /**
     * Start values for a new level run, in the savedState layout: 3 counters[1], 4 counters[0], 5
     * counters[2]. The difficulty and challenge menus set them, and so does state 23 when one
     * level leads to the next.
     */
    public static int[] initialState = new int[11];
    /**
     * Text shown by drawHint, or -1 for none; textTimer counts its remaining frames and goes
     * negative once it is over.
     */
    public static int textIndex = -1;
    public static int textTimer;
    /**
     * Tile window, in map cells, already present in the back buffer; updateTiles compares it with
     * the new window so that only the difference is drawn.
     */
    public static int winLeft;
    public static int winRight;
    public static int winTop;
    public static int winBottom;
    /**
     * Up to seven objects that carry rails, each matching five ints in railPoints. unloadLevel
     * sets this to null and ensureRails recreates it.
     */
    static Page[] activeSprites = new Page[7];
    int[] railPoints = new int[35];
    /**
     * Set by isOnRail for type 0 sprites: true when the tested point lies left of the rail's
     * midpoint.
     */
    boolean railLeft;
    /**
     * Frames spent in state 16 after loading reached 100; play starts when it reaches 10. Several
     * loading states reset it.
     */
    public static int stageCount = 0;
    /**
     * Frames left in the state 22 sequence; 0 marks its first frame.
     */
    public static int effectCounter = 0;
    /**
     * Black frames still to show while a cutscene is skipped in state 17.
     */
    public static int dragFrames;
    /**
     * Level being played or loaded. Main levels are 0 to 10; bonus levels are a bonusIndex value
     * plus 11, which the challenge menu maps to 11 to 18.
     */
    public static int levelNo;
    /**
     * Makes the next play frame start the level music; state 17 clears it after one use.
     */
    public static boolean startRequested;
    /**
     * Counter whose meaning depends on the state: a frame index in states 2, 12 and 22, a
     * millisecond time stamp in states 3 to 5.
     */
    long stateTimer;
    /**
     * Height in pixels of the black bars drawn by drawSlideBars, kept within 0 to 30. slideIn true
     * shrinks them by 2 per frame and false grows them.
     */
    public static int slideOffset;
    public static boolean slideIn = true;
    /**
     * View rectangle [left, top, right, bottom] in map pixels, written by updateCamera.
     */
    static int[] cameraRect = new int[4];
    /**
     * Camera centre. setCameraTarget stores a wanted centre here and updateCamera replaces it with
     * the centre actually reached, so a target must be set again on every frame it should keep
     * pulling.
     */
    int cameraX = 64;
    int cameraY = 65;
    /**
     * Screen shake offsets added to the scroll position when drawing; updateShake flips their
     * signs each frame until shakeTime runs out.
     */
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime;
    /**
     * Sprite whose velocity sets the smooth scroll speed; updateCamera falls back to the player
     * and clears it after each use.
     */
    public static Page focusSprite;
    /**
     * Scroll mode for the next updateCamera call. State 17 resets smoothScroll to true and
     * fastScroll to false after every frame; scrollSpeed is the base pixel speed added to the
     * sprite's own.
     */
    static boolean smoothScroll = true;
    static boolean fastScroll = false;
    static int scrollSpeed = 6;
    /**
     * Step counter shared by stepStartupLoad and stepTransition; startLoading and startTransition
     * set it to 1.
     */
    static int loadStep;
    /**
     * State that stepTransition enters when its load finishes; fromScreen is the state it was
     * started from.
     */
    static int nextScreen;
    static int fromScreen;
    static int configLength;
    /**
     * Raw config bytes that loadConfig reads before the resource table.
     */
    static byte[] configData;
    /**
     * Resource file names and their byte lengths, in resource-number order; loadEntry uses a
     * length to size the last entry in a file.
     */
    static String[] resourceNames;
    static int[] resourceSizes;
    /**
     * Four ints per loadable entry; the layout is given above loadResources.
     */
    static int[] entryTable;
    static int entryCount;
    /**
     * One flag byte per map entry, read from /Mi. When view 17 loads, each byte sharing a bit with
     * getLevelMask builds that entry, and bit 8 also builds a second one.
     */
    public static byte[] mapData;
    /**
     * Strings of the current language, indexed by fixed numbers throughout this class.
     */
    public static String[] texts;
    /**
     * Up to 48 image sheets, numbered in the order their type 0 entries appear in the entry table.
     */
    static Font[] views;
    /**
     * Selected text language, or -1 before one is chosen; it is saved and also picks the
     * language-specific resource parts.
     */
    public static short language = -1;
    /**
     * Set when a transition should allow the main menu tune again; cleared when that tune starts.
     */
    public static boolean refreshPending;
    /**
     * Loader cursors for loadResources and loadEntry: the open resource file, the next entry
     * position plus one (0 means a release pass comes next), the read position in the open file,
     * and the current sheet and sound slot.
     */
    static int currentResource = -1;
    static int entryPhase = 1;
    static int readOffset = 0;
    static int viewIndex = 0;
    static int soundIndex = 0;
    /**
     * Loading bar value, normally 0 to 100; drawProgressBar caps it at 100.
     */
    static int progress;
    /**
     * Step of stepLevelLoad; startLoading sets it to 1.
     */
    static int advanceStep;
    /**
     * Step of the state 11 text reload: 1 texts, 2 resources, 3 waiting for the bar.
     */
    static int textLoadStep;
    /**
     * First byte of /Scene<level>; bits 1, 2 and 4 mark wave, scrolling and bonus levels, and the
     * low four bits form getLevelMask.
     */
    static int levelFlags;
    static int mapStep;
    static int tileStep;
    /**
     * Scene tables read by stepSceneLoad: for each entry a type, a short and a count of items,
     * each item having a short, a length and length * 8 data bytes.
     */
    static int sceneCount;
    static short[] sceneShorts;
    static byte[] sceneTypes;
    static byte[] sceneCounts;
    static short[][] sceneValues;
    static byte[][] sceneBytes;
    static byte[][][] sceneData;
    static int sceneStep;
    /**
     * Key state in mapKey masks. keysDown and latchedKeys are written by the input callbacks;
     * updateKeys copies them into heldKeys and pressedKeys once per frame, and releasedKeys
     * gathers releases until then.
     */
    static int latchedKeys;
    static int pressedKeys;
    static int keysDown;
    static int heldKeys;
    static int releasedKeys;
    /**
     * The single open input stream; openStream replaces it and every read helper uses it.
     */
    static DataInputStream dataStream;
    /**
     * Index for loops spread over several calls in stepMapLoad and stepTileLoad.
     */
    static int loadIndex;
    /**
     * Entry count and start offsets read by readOffsetTable; streamOffsets has tileCount + 1
     * entries and the first is always 0.
     */
    static int tileCount;
    static int[] streamOffsets;
    public static Random random = new Random();
    /**
     * One row per menu id. Index 1 is the item count, 2 the rows shown at once, 3 the raw item
     * that gets the cursor on opening, 4 the first row's y, 5 the row pitch, 7 whether the 65536
     * key selects and 9 whether the 131072 key goes back. From index 10 each item is a text id and
     * a flag whose bit 1 makes it visible; prepareMenu edits these in place, so changes last for
     * later openings.
     */
    public static short[][] menuTable = {
        {0, 9, 5, 1, 57, 17, 3, 1, 2, 0,
            93, 1, 94, 1, 96, 1, 98, 1, 97, 1, 141, 1, 142, 1, 99, 1, 139, 1},
        {0, 6, 6, 0, 40, 17, 3, 1, 4, 1,
            169, 1, 141, 1, 142, 1, 170, 1, 171, 1, 139, 1},
        {0, 11, 5, 0, 50, 17, 3, 1, 4, 1,
            149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1, 156, 1, 157, 1, 158, 1, 159, 1},
        {0, 8, 5, 0, 50, 17, 3, 1, 4, 1,
            160, 1, 161, 1, 162, 1, 163, 1, 164, 1, 165, 1, 166, 1, 167, 1},
        {0, 1, 1, 0, 74, 25, 3, 1, 2, 1,
            -1, 1},
        {0, 4, 4, 0, 60, 17, 3, 1, 4, 1,
            172, 1, 174, 1, 105, 1, 106, 1},
        {0, 1, 1, 0, 50, 0, 3, 0, 4, 1,
            -1, 1},
        {0, 1, 1, 0, 15, 25, 3, 0, 4, 1,
            -1, 1},
        {0, 1, 1, 0, 75, 25, 3, 1, 4, 1,
            -1, 1},
        {0, 7, 5, 0, 55, 17, 3, 1, 4, 1,
            69, 1, 70, 1, 71, 1, 72, 1, 73, 1, 74, 1, 75, 1},
        {0, 3, 3, 0, 62, 17, 3, 1, 4, 1,
            117, 1, 118, 1, 119, 1},
        {0, 11, 9, 0, 37, 11, 3, 0, 4, 1,
            149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1, 156, 1, 157, 1, 158, 1, 159, 1},
        {0, 2, 2, 0, 75, 17, 3, 1, 2, 1,
            172, 1, 174, 1}
    };
    /**
     * Read from /Bin: for each main level, the bonus number it leads to, or -1.
     */
    public static int[] bonusIndex;
    /**
     * Saved menu positions for going back; pushMenu and popMenu use it as a stack of at most five
     * entries.
     */
    public static int menuStackSize;
    public static int[][] menuStack = new int[5][3];
    /**
     * Open menu, its cursor, first shown item and visible item count. menuCursor and menuTop index
     * menuItems, not the raw menuTable items.
     */
    public static int menuId;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    /**
     * Reveal animation values for state 15: revealStep counts up to 22 and revealLevel jumps from
     * 0 to 10 after the first frame.
     */
    public static int revealStep;
    public static int revealLevel;
    /**
     * Visible items of the open menu as (text id, flag) pairs, rebuilt by openMenu.
     */
    public static short[] menuItems;
    /**
     * menuDirty asks for a full menu redraw; menuFirstDraw makes drawMenu redraw fully once more
     * on the following frame.
     */
    public static boolean menuDirty = true;
    public static boolean menuFirstDraw = true;
    /**
     * Text and remaining frames of the box drawn by drawPopup; popupDismiss ends it early. While
     * popupTimer is above 0 the menu ignores moves and soft keys.
     */
    public static int popupText = -1;
    public static int popupTimer = 0;
    public static boolean popupDismiss = false;
    /**
     * Number of level-menu entries shown; completing the last shown level raises it.
     */
    public static short unlockedLevel = 1;
    /**
     * One bit per bonus number: collectedMask shows challenge-menu entries and unlockedMask picks
     * the open icon in the level menu.
     */
    public static short collectedMask = 0;
    public static short unlockedMask = 0;
    /**
     * Progress stages saved with the record; the shown code uses the values 0, 1 and 2 for each.
     */
    public static short introStage = 0;
    public static short purchaseStage = 0;
    /**
     * Best score per main level, shown in menu 11 and saved as 16-bit values.
     */
    public static int[] bestScores = new int[11];
    public static boolean creditsShown;
    public static boolean rewardPending;
    public static boolean mainLevelReached;
    /**
     * Chosen difficulty, 0 to 2; it indexes rewardMultipliers and sets the starting value of
     * counters[0].
     */
    public static int difficulty;
    /**
     * Frames taken by the cursor slide; menuScroll counts from plus or minus menuStep down to 0.
     */
    public static int menuStep = 3;
    public static int menuScroll = 0;
    public static String levelTitle;
    public static int headerColor = 3860223;
    /**
     * Cursor icon frame per row: entries 0 to 10 serve menu 2 and entries from 11 serve menu 3.
     */
    public static int[] iconFrames = {
        0, 2, 0, 2, 0, 1, 0, 0, 1, 0,
        2, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static int animTick = 0;
    /**
     * Current page and last page index of the splash or about text sequence.
     */
    public static int selIndex;
    public static int selCount;
    public static int toggleIndex = 0;
    public static int scrollIndex = 0;
    public static boolean showInfoPanel = false;
    public static boolean showPagePicker = false;
    /**
     * State to go back to when the pause menu closes, recorded by prepareMenu.
     */
    public static int returnScreen;
    public static int scoreMax = 0;
    /**
     * Per-level counts of the four reward kinds, reset by resetRewards and saved at checkpoints.
     */
    public static int[] rewardCounts = new int[4];
    /**
     * Three shorts per result row: view number, frame and y offset of the icon drawn by
     * drawResults.
     */
    public static short[] rewardDisplay = {2, 0, -8, 3, 29, -8, 2, 2, -8};
    /**
     * Points per reward kind; kind 3 subtracts.
     */
    public static int[] rewardValues = {10, 100, 50, -100};
    /**
     * Difficulty multipliers in tenths, applied to reward kinds 0 and 2: 5, 10 and 15 mean half,
     * single and one and a half.
     */
    public static final int[] rewardMultipliers = {5, 10, 15};
    /**
     * Current message text and frames left before it advances; -1 means no message is running.
     */
    public static int msgIndex = -1;
    public static int msgTimer = -1;
    /**
     * For each main level, the first and last text index of its opening messages, two shorts per
     * level.
     */
    public static short[] msgTable = {
        183, 183, 184, 184,
        185, 190, 191, 197,
        198, 204, 205, 208,
        209, 211, 212, 216,
        217, 221, 222, 229,
        230, 235
    };
    /**
     * First line shown of the current message, moving in steps of 2; -1 before the first page.
     */
    public static int msgScroll = -1;
    /**
     * Label and state of the second speech box, used when a message does not start with the "M:"
     * prefix.
     */
    public static String tagLabel = "";
    public static String tagPrefix;
    public static int tagState = -1;
    public static String msgBody;
    /**
     * Buffer used by syncSave and walked by saveOffset; saveWriteMode decides whether the sync
     * helpers write or read.
     */
    public static byte[] saveBuffer = null;
    public static int saveOffset;
    public static boolean saveWriteMode;
    /**
     * Vibration: whether it is enabled, when the last pulse began, pulses left and pulse length in
     * milliseconds.
     */
    public static boolean vibrateEnabled;
    public static long vibrateStart;
    public static int vibrateLoops;
    public static int vibrateDuration;
    /**
     * Mode toggled by entering cheatKeys in order on the main menu; cheatIndex is the position
     * reached.
     */
    public static boolean cheatMode = false;
    public static int cheatIndex = 0;
    public static final int[] cheatKeys = {32768, 1024, 2048, 8192, 1024, 2048, 8192};
    /**
     * Property name suffixes read by readUrls as "URL-" plus the key; readUrls groups links by
     * array position.
     */
    public static final String[] urlKeys = {"SUUP", "DOGZ", "STTH", "BBRK", "WH-AND1",
        "WH-LOST", "WH-RKRT", "WH", "BS-ASP3", "BS-MMN", "BS-BRBO", "BS",
        "OPERATOR", "ACTION", "RECOMMEND"};
    /**
     * Upper-case markers compared with link property values: one marks an absent link and the
     * other removes the page.
     */
    public static final String noToken = new String("no").toUpperCase();
    public static final String delToken = new String("del").toUpperCase();
    /**
     * Link values indexed like urlKeys; slots 14 and 15 hold the trimmed form of the last one.
     */
    public static String[] urls;
    /**
     * Set when the last link value starts with 1 or 2; picks other icons and texts on page 6 and
     * the sending screen.
     */
    public static boolean hasAltUrl;
    /**
     * Number of enabled offer pages, the bits set in urlFlags; the page arrows appear only when it
     * is above 1.
     */
    public static int enabledCount;
    /**
     * Set when the credits end on the results screen; the next key decides between the offers
     * screen and the main menu.
     */
    public static boolean purchaseConfirm;
    /**
     * Saved once the offers screen has been opened, which stops the main menu marker from
     * blinking.
     */
    public static short offersVisited = 0;
    /**
     * urlFlags has one bit per offer page 0 to 8; urlSlotFlags holds, per page, one bit per link
     * index shown on it.
     */
    public static short urlFlags;
    public static short[] urlSlotFlags;
    /**
     * Offer screen state: page, selected link, frame counter, first shown row, link count and
     * title text.
     */
    public static int offerKind;
    public static int offerSel;
    public static int offerFrame;
    public static int offerScroll;
    public static int offerCount;
    public static int offerTitle;
    /**
     * Selection and first shown row in the KeepAliveRunner entry list of input step 3.
     */
    public static int listSel;
    public static int listScroll;
    /**
     * Digits typed in input steps 4 and 5.
     */
    public static String nameConfirm = "";
    public static String nameInput = "";
    /**
     * Time the send of input step 6 began; after 30 seconds handleOffers gives up on it.
     */
    static long inputStart;
    /**
     * Input step on pages 6 and 7, 0 to 6; inputStack keeps earlier steps so the back key can
     * return to them, and stackDepth counts them.
     */
    public static int inputMsg;
    public static int[] inputStack = new int[5];
    public static int stackDepth;
    /**
     * Set once a number was typed in step 4, so step 5 compares against it instead of a list
     * entry.
     */
    public static boolean inputDone;
    /**
     * Text id of the hint under the input box; values 0 or below hide it and 57 is drawn without
     * highlight.
     */
    public static int inputMsgCode;
    /**
     * Text drawn blinking on the offer page, with its y position and wrap width set by
     * getOfferIcon.
     */
    public static int offerIcon;
    public static int offerTextWidth;
    public static int offerTextY;
    /**
     * Offset of the bouncing page arrows, kept between 0 and 5, and its step.
     */
    public static int arrowX;
    public static int arrowStep;
    /**
     * Frames left for the pressed look of the left and right page arrows.
     */
    public static int arrowLeftTimer;
    public static int arrowRightTimer;
    /**
     * Raw sound bytes per sound slot; createPlayer turns them into a player and drops the bytes.
     */
    public static byte[][] soundData = new byte[11][];
    /**
     * Music setting chosen in the menus.
     */
    public static boolean musicOn = false;
    /**
     * Id and loop count of the music started last; -1 means none.
     */
    private static int currentMusic = -1;
    private static int currentLoops = 0;
    /**
     * Set by playerUpdate on end of media; stopCurrentMusic reads it to decide whether the id 0
     * tune may start again.
     */
    public static boolean mediaEnded;
    /**
     * Whether music id 0 may start; starting it clears this.
     */
    public static boolean musicAllowed = true;
    /**
     * Music remembered by suspendMusic for resumeMusicState.
     */
    public static int pendingMusic = -1;
    public static int pendingLoops = 0;
    /**
     * One player per sound slot, created by createPlayer and kept for reuse.
     */
    private static Player[] players = new Player[11];
    /**
     * Music ids that suspendMusic remembers across an interruption.
     */
    public static final short[] musicIds = {10, 0, 9, 1};
    /**
     * Music to restart when the pause menu closes, or -1.
     */
    public static int resumeMusic = -1;

    /**
     * Each pass repaints and then waits in serviceRepaints, so one full paint (input, state update
     * and drawing) runs per pass. It then yields until 85 ms have passed since the pass began; the
     * second test ends the wait early if the clock goes backwards. Exceptions from a frame are
     * dropped so the loop keeps going.
     */
    public final void run() {
        while (running) {
            frameStartTime = System.currentTimeMillis();
            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }

            do {
                now = System.currentTimeMillis();
                Thread.yield();
            } while (now < frameStartTime + 85L && now >= frameStartTime);
        }

        // Reached only after state 25 clears running.
        midlet.destroyApp(true);
    }

    /**
     * Stops the music, remembering it through suspendMusic, and drops key state so a key held
     * during the interruption has no effect afterwards.
     */
    private static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        suspendMusic();
        resetKeys();
    }

    /**
     * An interruption during play (17) or the celebration (22) comes back into the pause menu.
     * openMenu runs before setState so that prepareMenu still sees the old state and stores it in
     * returnScreen.
     */
    private static void resumeGame() {
        if (!paused) {
            return;
        }
        paused = false;
        if (screenState == 17 || screenState == 22) {
            openMenu(1);
            setState(21);
        }
        // Everything is repainted, since the screen may have been overwritten while hidden.
        menuDirty = true;
        menuFirstDraw = true;
        dirtyFlags = 31;
        resumeMusicState();
        // The main pause menu, shown without a panel over it, puts its cursor back on the first
        // item.
        if (screenState == 21 && menuId == 1 && !showInfoPanel
                && !showPagePicker) {
            menuCursor = 0;
        }
        resetKeys();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * One frame: keys first so pressedKeys holds this frame's presses, then the state machine,
     * which does all drawing, then the shake and vibration timers. clearLatchedKeys runs last so a
     * press is seen in one frame only.
     */
    public final void paint(Graphics g) {
        screenGraphics = g;
        frameCount++;
        updateKeys();
        updateState();
        updateShake();
        updateVibration();
        if (cheatMode) {
            views[1].drawText(screenGraphics, "CHEAT MODE", 5, 30, 0);
        }
        clearLatchedKeys();
    }

    /**
     * The first paint after the thread starts finds state 0 and initialises the game.
     */
    public GameCanvas(GloftSUUP owner) {
        midlet = owner;
        screenState = 0;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the saved record first, so the stored language is known before any text is read.
     */
    private void initGame() {
        Page.canvas = this;
        stateTimer = 0L;
        syncSave(1);
        startLoading();
    }

    /**
     * Erases part of the 18-pixel HUD strip by redrawing HUD frame 19 clipped to columns x to x +
     * width, then restores the full-screen clip.
     */
    private static void clearHudArea(int x, int width) {
        setClip(screenGraphics, x, 0, width, 18);
        views[3].drawFrame(screenGraphics, 19, 0, 0, 0, 0, 0, 0);
        setClip(screenGraphics, 0, 0, 128, 149);
    }

    public static void setDirty(int flags) {
        dirtyFlags |= flags;
    }

    /**
     * Also sets dirtyFlags to 31, so the next drawHud paints the whole HUD.
     */
    private static void createHud() {
        dirtyFlags = 31;
        sprites = new Page[3];
        for (int i = 0; i < 3; i++) {
            sprites[i] = new Page();
            sprites[i].setup(spriteData[i * 5], spriteData[i * 5 + 1], spriteData[i * 5 + 2], spriteData[i * 5 + 3], spriteData[i * 5 + 4]);
        }
    }

    /**
     * Redraws only the HUD parts whose dirty bits are set and clears most bits once drawn. Digits
     * are frames 5 to 14 of view 3, frame 5 meaning 0.
     */
    public static void drawHud() {
        // Only the exact value 31 paints the background frames; a partial set of bits leaves them
        // as they are.
        if (dirtyFlags == 31) {
            views[3].drawFrame(screenGraphics, 19, 0, 0, 0, 0, 0, 0);
            views[3].drawFrame(screenGraphics, 28, 0, 69, 0, 0, 0, 0);
        }
        if ((dirtyFlags & 0x10) != 0) {
            views[3].drawFrame(screenGraphics, 21, 0, 0, 0, 0, 0, 0);
            dirtyFlags &= ~0x10;
        }
        // counters[0] is drawn as two digits at x 27 and 32, and negative values show as 0.
        // Example: 7 draws frames 5 and 12, and 23 draws frames 7 and 8.
        if ((dirtyFlags & 1) != 0) {
            int lives = Page.player.counters[0];
            if (lives < 0) {
                lives = 0;
            }
            clearHudArea(27, 6);
            if (lives < 10) {
                views[3].drawFrame(screenGraphics, 5, 0, 27, 0, 0, 0, 0);
                views[3].drawFrame(screenGraphics, 5 + lives, 0, 32, 0, 0, 0, 0);
            } else {
                views[3].drawFrame(screenGraphics, 5 + lives / 10, 0, 27, 0, 0, 0, 0);
                views[3].drawFrame(screenGraphics, 5 + lives % 10, 0, 32, 0, 0, 0, 0);
            }
            dirtyFlags &= ~1;
        }
        if ((dirtyFlags & 2) != 0) {
            clearHudArea(40, 30);
            // counters[1] picks frame 22 + counters[1]. Frame 23, from counters[1] 1, animates, so
            // bit 2 stays set and it is redrawn every frame; any other frame is drawn once at
            // frame 0.
            int boardFrame = 23 + Page.player.counters[1] - 1;
            if (boardFrame != 23 || screenState == 21) {
                animFrame = 0;
            }
            views[3].drawFrame(screenGraphics, boardFrame, animFrame, 40, 0, 0, 0, 0);
            animFrame = (animFrame + 1) % views[3].frameCount(boardFrame);
            if (boardFrame != 23) {
                dirtyFlags &= ~2;
            }
        }
        // Bit 4 or bit 8 redraws counters[2] as two digits at x 84 and 89; only bit 4 is cleared
        // here, bit 8 is cleared below.
        if ((dirtyFlags & 0xc) != 0) {
            clearHudArea(84, 12);
            int tens = Page.player.counters[2] / 10;
            views[3].drawFrame(screenGraphics, 5 + tens, 0, 84, 0, 0, 0, 0);
            int ones = Page.player.counters[2] % 10;
            views[3].drawFrame(screenGraphics, 5 + ones, 0, 89, 0, 0, 0, 0);
            dirtyFlags &= ~4;
        }
        if ((dirtyFlags & 8) != 0) {
            clearHudArea(97, 45);
            views[3].drawFrame(screenGraphics, 29, 0, 97, 0, 0, 0, 0);
            for (int p = 1; p < 5; p++) {
                // counters[3] bits 1..4 each light one collectible frame, 15..18.
                if ((Page.player.counters[3] & 1 << p) != 0) {
                    views[3].drawFrame(screenGraphics, 15 + p - 1, 0, 97, 0, 0, 0, 0);
                }
            }
            dirtyFlags &= ~8;
        }
        // onAnimEnd(false) is called on all three HUD sprites every frame, whatever bits were set.
        for (int k = 0; k < 3; k++) {
            sprites[k].onAnimEnd(false);
        }
    }

    // Copies the wrapped 136x144 back buffer to the play area.
    private void blitBackBuffer() {
        // The source origin is the scroll position, shake included, wrapped into the buffer. When
        // the 128 by 131 window crosses the buffer's right or bottom edge it is copied in two or
        // four pieces. Example: left 130 gives a wrapped right edge of 122, so 6 columns from 130
        // go to screen x 0 and 122 columns from 0 go to screen x 6.
        int left = scrollX + shakeX;
        int top = scrollY + shakeY;
        int left0 = left % 136;
        int top0 = top % 144;
        int right0 = (left + 128) % 136;
        // Wrapped rows continue at screen y 18 + (144 - top0), written as 162 - top0. Example:
        // top0 20 copies 124 rows from 20, then 7 rows from 0 to screen y 142.
        int bottom0 = (top + 131) % 144;
        if (right0 > left0) {
            if (bottom0 > top0) {
                blitRegion(screenGraphics, left0, top0, 128, 131, 0, 18);
            } else {
                blitRegion(screenGraphics, left0, top0, 128, 144 - top0, 0, 18);
                blitRegion(screenGraphics, left0, 0, 128, bottom0, 0, 162 - top0);
            }
        } else {
            if (bottom0 > top0) {
                blitRegion(screenGraphics, left0, top0, 136 - left0, 131, 0, 18);
                blitRegion(screenGraphics, 0, top0, right0, 131, 136 - left0, 18);
            } else {
                blitRegion(screenGraphics, left0, top0, 136 - left0, 144 - top0, 0, 18);
                blitRegion(screenGraphics, left0, 0, 136 - left0, bottom0, 0, 162 - top0);
                blitRegion(screenGraphics, 0, top0, right0, 144 - top0, 136 - left0, 18);
                blitRegion(screenGraphics, 0, 0, right0, bottom0, 136 - left0, 162 - top0);
            }
        }
    }

    /**
     * Draws the whole buffer shifted so the source point lands on the destination, with the clip
     * limiting it to width by height pixels.
     */
    private static void blitRegion(Graphics g, int srcX, int srcY, int width,
            int height, int dstX, int dstY) {
        setClip(g, dstX, dstY, width, height);
        g.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private static void startInit() {
        initPhase = 1;
    }

    /**
     * Runs one phase per call and returns true once phase 5 is reached, letting stepLevelLoad move
     * the bar between phases.
     */
    private boolean stepInit() {
        boolean done = false;
        switch (initPhase) {
            case 1:
                resetRewards();
                initPhase = 2;
                break;

            // Phase 2 places the objects and stores the level start as the first checkpoint:
            // player position and facing, counters from initialState, and zeroed collectibles and
            // rewards.
            case 2:
                Page.refreshPages(false);
                savedState[0] = Page.player.posX;
                savedState[1] = Page.player.posY;
                savedState[2] = Page.player.facingLeft ? 1 : 0;
                savedState[3] = Page.player.counters[1] = initialState[3];
                savedState[4] = Page.player.counters[0] = initialState[4];
                savedState[5] = Page.player.counters[2] = initialState[5];
                savedState[6] = savedState[10] = savedState[8] = savedState[9] = 0;
                loadIndex = 0;
                initPhase = 3;
                break;

            case 3:
                initPhase = 4;
                break;

            // Phase 4 centres the camera on the level start without smoothing and marks the tile
            // window for a full redraw.
            case 4:
                fullRedraw = true;
                setCameraTarget(64, 65);
                Page.player.updateCamera(false);
                updateCamera(false);
                initPhase = 5;
                break;

            case 5:
                done = true;
                break;
        }

        return done;
    }

    /**
     * Replaces the player with a new PlayerCharacter and rolls the level back. With fromCheckpoint
     * the collision changes made since the checkpoint are undone and the player takes savedState,
     * with counters[1] at 3. Without it every recorded change is undone, the player takes
     * initialState, and the checkpoint moves to the new start.
     */
    private void restartLevel(boolean fromCheckpoint) {
        pendingMusic = -1;
        resumeMusic = -1;
        pendingLoops = 1;
        effectCounter = 0;
        // The counters[0] value at the moment of restarting is kept as the checkpoint value before
        // the player is replaced.
        savedState[4] = Page.player.counters[0];
        slideOffset = 0;
        int index = Page.player.index;
        // The new PlayerCharacter takes the old one's slot in Page.pages, so references by index stay
        // valid.
        Page.player = new PlayerCharacter();
        Page.player.index = index;
        Page.pages[index] = Page.player;
        Page.bonusTimer = 0;
        Page.flashTimer = 0;
        byte start = 0;
        if (fromCheckpoint) {
            start = Page.checkpointChanges;
        }
        // Undo the collision changes recorded after the restart point.
        for (int j = start; j < Page.changeCount; j++) {
            // Each pair holds a cell and its old value; an even cell uses the byte's low nibble
            // and an odd one the high nibble. Example: cell 11 writes the high nibble of byte 5.
            if (Page.tileChanges[j * 2] % 2 == 0) {
                tileLayers[2][Page.tileChanges[j * 2] / 2] &= 0xf0;
                tileLayers[2][Page.tileChanges[j * 2] / 2] |= (byte) (Page.tileChanges[j * 2 + 1] & 0xf);
            } else {
                tileLayers[2][Page.tileChanges[j * 2] / 2] &= 0xf;
                tileLayers[2][Page.tileChanges[j * 2] / 2] |= (byte) ((Page.tileChanges[j * 2 + 1] & 0xf) << 4);
            }
        }
        // Changes recorded before the restart point stay in the list, so a later full restart
        // still undoes them.
        Page.changeCount = start;
        Page.refreshPages(fromCheckpoint);
        // Rail slots are emptied; addRail fills them again when it is next called.
        for (int i = 0; i < 7; i++) {
            activeSprites[i] = null;
        }
        Page.cutscene.active = false;
        if (fromCheckpoint) {
            Page.player.setPos(savedState[0], savedState[1]);
            Page.player.facingLeft = savedState[2] == 1;
            Page.player.counters[1] = 3;
            Page.player.counters[0] = savedState[4];
            Page.player.counters[2] = savedState[5];
            Page.player.counters[3] = savedState[6];
            PlayerCharacter.speedIndex = savedState[7];
            rewardCounts[0] = savedState[8];
            rewardCounts[2] = savedState[9];
            rewardCounts[1] = savedState[10];
        } else {
            savedState[0] = Page.player.posX;
            savedState[1] = Page.player.posY;
            savedState[2] = Page.player.facingLeft ? 1 : 0;
            savedState[3] = Page.player.counters[1] = initialState[3];
            savedState[4] = Page.player.counters[0] = initialState[4];
            savedState[5] = Page.player.counters[2] = initialState[5];
            Page.player.counters[3] = 0;
            savedState[6] = 0;
            savedState[8] = savedState[9] = savedState[10] = 0;
            resetRewards();
        }
        // The camera jumps to the player, and the tile window and HUD are repainted in full.
        fullRedraw = true;
        dirtyFlags = 31;
        textIndex = -1;
        setCameraTarget(Page.player.posX, Page.player.posY);
        Page.player.updateCamera(false);
        updateCamera(false);
        setFlags(false, false, false);
        Page.collectVisible();
    }

    /**
     * Order matters: the HUD and tile window are updated first, the back buffer is copied to the
     * screen, and only then are objects and the hint drawn on top, inside the play clip from y 18.
     */
    private void drawGame(Graphics g) {
        setClip(g, 0, 0, 128, 149);
        drawHud();
        updateTiles(fullRedraw);
        blitBackBuffer();
        fullRedraw = false;
        setClip(g, 0, 18, 128, 131);
        Page.renderAll(g);
        drawHint(g);
        setClip(g, 0, 0, 128, 149);
        drawSoftKeyIcons(1, -1);
    }

    /**
     * Text 182 stays for 10 frames (20 halved) and any other text for 40. State 17 keeps updating
     * objects while 182 is up but holds them while any other hint shows.
     */
    static void showHint(int text) {
        textIndex = text;
        textTimer = text == 182 ? 20 : 40;
        if (182 == text) {
            textTimer >>= 1;
        }
    }

    /**
     * Keys in mask 786944 cut the hint short. The timer is tested before being decremented, so a
     * timer of 0 still draws once; after that it keeps going negative and nothing is drawn.
     */
    private static void drawHint(Graphics g) {
        if (isKeyPressed(786944) && textTimer > 0) {
            textTimer = 0;
        }
        if (textTimer-- < 0) {
            return;
        }
        if (textIndex < 0 || textIndex >= texts.length) {
            return;
        }
        // The box height follows the wrapped text: th + 20 pixels from y 23, with a 1-pixel white
        // border and a blinking arrow 7 pixels above the bottom.
        int th = views[1].textHeight(texts[textIndex], 110);
        setClip(g, 0, 0, 128, 149);
        g.setColor(16777215);
        fillRoundRect(g, 4, 23, 120, th + 20, 5, 5);
        g.setColor(6858980);
        fillRoundRect(g, 5, 24, 118, th + 20 - 2, 5, 5);
        views[1].drawWrapped(g, texts[textIndex], 9, 33, 110, 20);
        views[3].drawFrame(screenGraphics, 31, 0, 16, 19, 0, 0, 0);
        if (textTimer % 10 < 5) {
            g.setColor(16777215);
            fillTriangle(g, 114, 23 + th + 20 - 7, 120, 23 + th + 20 - 7, 117, 23 + th + 20 - 7 + 3);
        }
    }

    // Redraws the tile rows and columns that scrolled into view.
    private void updateTiles(boolean all) {
        // Window in tile cells: 17 columns (left to left + 16) and 18 rows (top to top + 17), the
        // same size as the back buffer, so every cell in the window has its own spot in the
        // buffer.
        int left = (scrollX + shakeX) / 8;
        int top = (scrollY + shakeY) / 8;
        int right = left + 15 + 1;
        int bottom = top + 16 + 1;
        if (all) {
            drawTiles(left, top, right, bottom);
            winLeft = left;
            winTop = top;
            winRight = right;
            winBottom = bottom;
        }
        // After a horizontal move only the exposed columns are drawn, over the full row range.
        // Example: left moving from 10 to 11 draws just column 27, the new right edge.
        if (winLeft != left) {
            int from;
            int to;
            if (winLeft < left) {
                from = winRight + 1;
                to = right;
            } else {
                from = left;
                to = winLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            winLeft = left;
            winRight = right;
        }
        // The same for rows; when both change in one frame, the corner cells are drawn by both
        // passes.
        if (winTop != top || winBottom != bottom) {
            int from;
            int to;
            if (winTop < top) {
                from = winBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = winTop - 1;
            }
            drawTiles(left, from, right, to);
            winTop = top;
            winBottom = bottom;
        }
    }

    /**
     * Draws the given inclusive cell rectangle into the back buffer at wrapped positions. It
     * clamps to the map, except that loop maps keep their right edge because their columns repeat.
     * Layer 1 is drawn over layer 0 when it exists; both use tileImages[0] and both are indexed
     * with layer 0's width.
     */
    private void drawTiles(int left, int top, int right, int bottom) {
        int baseLayer = 0;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= mapWidths[0] && !Page.looping) {
            right = mapWidths[0] - 1;
        }
        if (bottom >= mapHeights[0]) {
            bottom = mapHeights[0] - 1;
        }
        int y = top * 8 % 144;
        int x = left * 8 % 136;
        setClip(backBufferGraphics, 0, 0, 136, 144);
        int lastLayer = tileLayers.length > 1 ? 1 : 0;
        for (int j = top; j <= bottom; j++) {
            int xx = x;
            for (int i = left; i <= right; i++) {
                int column = i;
                // On loop maps, columns from loopEndTile on repeat the loopTiles columns that
                // start at loopStartTile. Example: loopStartTile 100 and loopTiles 50 make column
                // 160 draw column 110.
                if (Page.looping && i >= Page.loopEndTile) {
                    column = Page.loopStartTile + (i - Page.loopStartTile) % Page.loopTiles;
                }
                int cell = mapWidths[0] * j + column;
                for (int s = 0; s <= lastLayer; s++) {
                    int tile = tileLayers[s][cell] & 0xff;
                    int transform = Sprite.TRANS_NONE;
                    // Bit 7 draws the tile mirrored. The low 7 bits index the sheet
                    // row by row, and 127 is an empty cell.
                    if ((tile & 0x80) != 0) {
                        transform = Sprite.TRANS_MIRROR;
                    }
                    tile &= 0x7f;
                    if (tile != 127) {
                        // Example: tile byte 0x85 is mirrored tile 5, which on a 16-tile-wide
                        // sheet comes from (40, 0).
                        int ty = tile / tileCols[baseLayer] * 8;
                        int tx = tile % tileCols[baseLayer] * 8;
                        backBufferGraphics.drawRegion(tileImages[baseLayer],
                                tx, ty, 8, 8, transform, xx, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                xx += 8;
                if (xx >= 136) {
                    xx -= 136;
                }
            }
            y += 8;
            if (y >= 144) {
                y -= 144;
            }
        }
    }

    // Collision layer 2 packs two 4-bit cells per byte; 15 means empty.
    final int getCollision(int col, int row) {
        // Cells outside the map report 3. Example: width 40, column 3 and row 2 is cell 83, the
        // high nibble of byte 41.
        int width = mapWidths[2];
        int height = mapHeights[2];
        if (col >= 0 && col < width && row >= 0 && row < height) {
            int cell = width * row + col;
            int tile;
            if ((cell & 1) == 0) {
                tile = tileLayers[2][cell >> 1] & 0xf;
            } else {
                tile = (byte) (tileLayers[2][cell >> 1] >> 4) & 0xf;
            }
            if (tile == 15) {
                tile = -1;
            }
            return tile;
        }
        return 3;
    }

    /**
     * Writes a 4-bit collision value; cells outside the map are ignored.
     */
    private void setCollision(int col, int row, int value, boolean record) {
        int width = mapWidths[2];
        int height = mapHeights[2];
        if (col < 0 || col >= width || row < 0 || row >= height) {
            return;
        }
        int cell = width * row + col;
        // Only the first change to a cell is recorded, together with the value it had before. This
        // lets restartLevel put back what the map held at load or at the checkpoint. Page.tileChanges
        // holds (cell, old value) pairs, with the cell stored as a short.
        if (record) {
            boolean known = false;
            for (int i = 0; i < Page.changeCount; i++) {
                if (Page.tileChanges[i * 2] == cell) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                Page.tileChanges[Page.changeCount * 2] = (short) cell;
                if (cell % 2 == 0) {
                    Page.tileChanges[Page.changeCount * 2 + 1] = (short) (tileLayers[2][cell / 2] & 0xf);
                } else {
                    Page.tileChanges[Page.changeCount * 2 + 1] = (short) (tileLayers[2][cell / 2] >> 4 & 0xf);
                }
                Page.changeCount++;
            }
        }
        if (cell % 2 == 0) {
            tileLayers[2][cell / 2] &= 0xf0;
            tileLayers[2][cell / 2] |= (byte) (value & 0xf);
        } else {
            tileLayers[2][cell / 2] &= 0xf;
            tileLayers[2][cell / 2] |= (byte) ((value & 0xf) << 4);
        }
    }

    /**
     * Pixel version of getCollision. Scrolling levels report every point as empty (-1), and points
     * outside the collision layer report 3.
     */
    public final byte getCollisionAt(int px, int py) {
        if (isScrollingLevel()) {
            return -1;
        }
        if (px < 0 || px >= mapPixelWidths[2] || py < 0
                || py >= mapPixelHeights[2]) {
            return 3;
        }
        return (byte) getCollision(px / 8, py / 8);
    }

    /**
     * Empty (-1) and the values 3 and 2 are passable; since off-map points read as 3, the map edge
     * is passable too. isSolid is the exact opposite.
     */
    public static final boolean isPassable(int tile) {
        if (tile != -1 && tile != 3 && tile != 2) {
            return false;
        }
        return true;
    }

    public static final boolean isSolid(int tile) {
        if (tile != -1 && tile != 3 && tile != 2) {
            return true;
        }
        return false;
    }

    /**
     * bounds is [left, top, right, bottom] in pixels, and every cell it touches, edges included,
     * gets value. Example: 10, 0, 17, 7 covers columns 1 and 2 of row 0.
     */
    public static final void fillCollision(int[] bounds,
            int value, boolean record) {
        int leftCell = bounds[0] / 8;
        int rightCell = bounds[2] / 8;
        int topCell = bounds[1] / 8;
        int bottomCell = bounds[3] / 8;
        for (int i = leftCell; i <= rightCell; i++) {
            for (int j = topCell; j <= bottomCell; j++) {
                GloftSUUP.controller.setCollision(i, j, value, record);
            }
        }
    }

    public static void ensureRails() {
        if (activeSprites == null) {
            activeSprites = new Page[7];
        }
    }

    public final void addRail(Page sprite) {
        // Each rail slot uses five ints in railPoints: x0, y0, x1, y1 and a state. Type 2 rails
        // run between this sprite and the object named by params[0], ordered so x0 <= x1. Type 13
        // rails run from the bottom-left to the top-right corner of bounds.
        short linked = sprite.params[0];
        int i;
        // The scan stops at the first empty slot, which is then filled. A type 2 sprite already
        // registered, or whose partner is, adds nothing; the same goes for a type 13 sprite
        // already present.
        for (i = 0; i < 7 && activeSprites[i] != null; i++) {
            if (sprite.type == 2) {
                if (sprite == activeSprites[i]
                        || Page.pages[linked] == activeSprites[i]) {
                    return;
                }
            } else {
                if (sprite.type != 13) {
                    break;
                }
                if (sprite == activeSprites[i]) {
                    return;
                }
            }
        }
        if (i < 7) {
            activeSprites[i] = sprite;
            if (sprite.type == 2) {
                Page other = Page.pages[linked];
                if (sprite.posX > other.posX) {
                    railPoints[i * 5] = other.posX;
                    railPoints[i * 5 + 1] = other.posY;
                    railPoints[i * 5 + 2] = sprite.posX;
                    railPoints[i * 5 + 3] = sprite.posY;
                } else {
                    railPoints[i * 5] = sprite.posX;
                    railPoints[i * 5 + 1] = sprite.posY;
                    railPoints[i * 5 + 2] = other.posX;
                    railPoints[i * 5 + 3] = other.posY;
                }
            } else if (sprite.type == 13) {
                railPoints[i * 5] = sprite.hitBox[0];
                railPoints[i * 5 + 1] = sprite.hitBox[3];
                railPoints[i * 5 + 2] = sprite.hitBox[2];
                railPoints[i * 5 + 3] = sprite.hitBox[1];
            }
            // The fifth int starts as the sprite's animId; attachRail can rewrite it, and getRailY
            // treats the value 4 differently.
            railPoints[i * 5 + 4] = sprite.animId;
        }
    }

    /**
     * Clears the first occupied slot holding this sprite, or for type 2 its linked partner. Types
     * other than 2 and 13 never match.
     */
    public static void removeRail(Page sprite) {
        int i;
        for (i = 0; i < 7 && (activeSprites[i] == null
                || (sprite.type == 2
                ? sprite != activeSprites[i] && Page.pages[sprite.params[0]] != activeSprites[i]
                : sprite.type != 13 || sprite != activeSprites[i])); i++) {
        }
        if (i < 7) {
            activeSprites[i] = null;
        }
    }

    /**
     * Returns the y a sprite on rail slot linkIndex should take at px, or py when it has no rail
     * or px lies outside the span. Between the ends the height is interpolated: a rail from (0,
     * 100) to (40, 80) gives 95 at px 10. At exactly an end point posX is nudged by one pixel,
     * down when y0 < y1 and up otherwise.
     */
    public final int getRailY(int px, int py, Page sprite) {
        if (sprite.linkIndex < 0) {
            return py;
        }
        boolean top = railPoints[sprite.linkIndex * 5 + 4] == 4;
        int x0 = railPoints[sprite.linkIndex * 5];
        int x1 = railPoints[sprite.linkIndex * 5 + 2];
        if (px > x1 || px < x0) {
            return py;
        }
        int y0 = railPoints[sprite.linkIndex * 5 + 1];
        int y1 = railPoints[sprite.linkIndex * 5 + 3];
        boolean up = railPoints[sprite.linkIndex * 5 + 1] < railPoints[sprite.linkIndex * 5 + 3];
        int railY;
        if (px == x1) {
            if (up) {
                sprite.posX--;
            } else {
                sprite.posX++;
            }
            railY = y1;
        } else if (px == x0) {
            if (up) {
                sprite.posX--;
            } else {
                sprite.posX++;
            }
            railY = y0;
        } else {
            railY = (y1 - y0) * (px - x0) / (x1 - x0) + y0;
        }
        // For state 4 rails, the sprite is realigned through distanceToEdge (plus 2) only when
        // hitBox[1] is above the rail line. Other rails keep py from going below the line.
        if (top) {
            int bottomEdge = sprite.hitBox[1];
            if (bottomEdge < railY) {
                return sprite.distanceToEdge(sprite.animId, sprite.frame, sprite.facing,
                        railY, true) + 2;
            }
            return py;
        }
        if (py > railY) {
            return railY;
        }
        return py;
    }

    /**
     * Returns the y of the rail end nearer to px horizontally, the second end winning a tie;
     * getRailEndX does the same for x.
     */
    public final int getRailEndY(int px, int py, int rail) {
        if (rail < 0) {
            return py;
        }
        int x0 = railPoints[rail * 5];
        int x1 = railPoints[rail * 5 + 2];
        if (abs(x0 - px) < abs(x1 - px)) {
            return railPoints[rail * 5 + 1];
        }
        return railPoints[rail * 5 + 3];
    }

    public final int getRailEndX(int px, int rail) {
        if (rail < 0) {
            return px;
        }
        int x0 = railPoints[rail * 5];
        int x1 = railPoints[rail * 5 + 2];
        if (abs(x0 - px) < abs(x1 - px)) {
            return railPoints[rail * 5];
        }
        return railPoints[rail * 5 + 2];
    }

    /**
     * True when the point lies within the rail's span and on or below its line, y growing
     * downward.
     */
    public final boolean isOnRail(int px, int py, Page sprite) {
        if (sprite.linkIndex < 0) {
            return false;
        }
        if (activeSprites[sprite.linkIndex] == null) {
            return false;
        }
        int x0 = railPoints[sprite.linkIndex * 5];
        int x1 = railPoints[sprite.linkIndex * 5 + 2];
        if (sprite.type == 0) {
            railLeft = px < (x0 + x1) >> 1;
        }
        if (px > x1 || px < x0) {
            return false;
        }
        int y0 = railPoints[sprite.linkIndex * 5 + 1];
        int y1 = railPoints[sprite.linkIndex * 5 + 3];
        if (py >= (y1 - y0) * (px - x0) / (x1 - x0) + y0) {
            return true;
        }
        return false;
    }

    public final boolean isNearCamera(int px, int py) {
        // cameraX and cameraY hold the view centre after updateCamera, so this tests for a point
        // within half a view of it.
        if (abs(cameraX - px) < 64
                && abs(cameraY - py) < 65) {
            return true;
        }
        return false;
    }

    /**
     * Walks the segment in 4-pixel steps along its longer axis, computing the other coordinate
     * from the line, and fails at the first sample whose collision is not passable. On scrolling
     * levels every sample reads empty, so it succeeds there.
     */
    public final boolean hasLineOfSight(int x0, int y0, int x1, int y1) {
        int xd = x1 - x0;
        int yd = y1 - y0;
        int x = x0;
        int y = y0;
        if (xd == 0 && yd == 0) {
            return true;
        }
        if (abs(xd) > abs(yd)) {
            while (isBetween(x, x0, x1)) {
                if (!isPassable(getCollisionAt(x, y))) {
                    return false;
                }
                x += xd > 0 ? 4 : -4;
                y = (y1 - y0) * (x - x0) / (x1 - x0) + y0;
            }
        } else if (abs(xd) <= abs(yd)) {
            while (isBetween(y, y0, y1)) {
                if (!isPassable(getCollisionAt(x, y))) {
                    return false;
                }
                y += yd > 0 ? 4 : -4;
                x = (x1 - x0) * (y - y0) / (y1 - y0) + x0;
            }
        }
        return true;
    }

    /**
     * Returns the slot whose rail spans px and lies nearest in y to py with a clear vertical line
     * to it, or -1; ties keep the lower slot. On scrolling levels a rail counts only when its
     * sprite's row is from layer - 2 to layer.
     */
    public final int findRail(int px, int py, int layer) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int j = 0; j < 7; j++) {
            int layerDelta;
            if (activeSprites[j] != null && (!isScrollingLevel()
                    || (layerDelta = layer - activeSprites[j].row) >= 0 && layerDelta <= 2)) {
                int x0 = railPoints[j * 5];
                int y0 = railPoints[j * 5 + 1];
                int x1 = railPoints[j * 5 + 2];
                int y1 = railPoints[j * 5 + 3];
                if (inRange(px, x0, x1)) {
                    int railY = (y1 - y0) * (px - x0) / (x1 - x0) + y0;
                    if (hasLineOfSight(px, py, px, railY) && abs(py - railY) < bestDistance) {
                        bestDistance = abs(py - railY);
                        best = j;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds a rail from posX, hitBox[1] and row and stores the slot in linkIndex, or -1 when none.
     * For rails not of type 2 the slot state becomes 0 when the rail sprite's animId is 2 and 1
     * otherwise.
     */
    public final boolean attachRail(Page sprite) {
        int rail = findRail(sprite.posX, sprite.hitBox[1], sprite.row);
        if (rail == -1) {
            sprite.linkIndex = -1;
            return false;
        }
        sprite.linkIndex = rail;
        Page railSprite = activeSprites[rail];
        if (railSprite.type != 2) {
            railPoints[rail * 5 + 4] = railSprite.animId == 2 ? 0 : 1;
        }
        return true;
    }

    private void releaseMapInfo() {
        mapWidths = null;
        mapHeights = null;
        mapPixelWidths = null;
        mapPixelHeights = null;
    }

    private static void updateDeathCamera() {
        // Nothing happens until isAnimDone reports true. The camera then pans toward a view that
        // frames the player, and only after it arrives does the level-specific end animation
        // start.
        if (Page.player.isAnimDone()) {
            if (Page.player.animId != 28 && Page.player.animId != 55 && Page.player.animId != 66) {
                if (Page.player.hasFlag(16384)) {
                    Page.player.setFlag(16384, false);
                }
                // The target view puts the player 64 pixels from the left edge. Each frame the
                // scroll moves at most 4 pixels along the straight line to it, with the slope in
                // 8.8 fixed point. Example: dx 40 and dy 10 give slope 64, so the step is 4 and 1.
                // The exact-equality test works because steps of 4 or less are taken whole.
                int targetX = Page.player.posX - 64;
                int targetY = Page.player.posY + Page.player.depth - 110 + 18;
                int dx = targetX - scrollX;
                int dy = targetY - scrollY;
                int w = dx >= 0 ? dx : -dx;
                int h = dy >= 0 ? dy : -dy;
                if (w > h) {
                    if (w > 4) {
                        int slope = (dy << 8) / dx;
                        dx = dx > 0 ? 4 : -4;
                        dy = dx * slope >> 8;
                    }
                } else if (h > 4) {
                    int slope = (dx << 8) / dy;
                    dy = dy > 0 ? 4 : -4;
                    dx = dy * slope >> 8;
                }
                scrollX += dx;
                scrollY += dy;
                if (scrollX == targetX && scrollY == targetY) {
                    if (isWaveLevel()) {
                        Page.player.setAction(28, 28, false);
                    } else if (isScrollingLevel()) {
                        Page.player.setAction(55, 55, false);
                    } else if (isBonusLevel()) {
                        Page.player.setAction(66, 66, false);
                    }
                    playMusic(8, 1, true);
                }
            } else {
                // Once the end animation is over, a counters[0] of 0 or less leads to state 20 and
                // anything else to state 18.
                if (Page.player.counters[0] <= 0) {
                    setState(20);
                    return;
                }
                setState(18);
            }
        }
    }

    /**
     * Draws a 48-pixel white disc around the player on the black screen, then the player over it.
     */
    private static void drawPlayerSpot() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillArc(Page.player.posX - scrollX - 24,
                Page.player.posY + Page.player.depth - scrollY - 24 + 18 - 16, 48, 48,
                0, 360);
        Page.player.render(screenGraphics);
    }

    /**
     * Shows texts 91 and 92 one after the other; selCount is the last index.
     */
    private static void startSplash() {
        selIndex = 0;
        selCount = 1;
    }

    private static void drawSplash() {
        drawSoftKeyIcons(-1, 0);
        views[1].drawWrapped(screenGraphics, texts[91 + selIndex], 64, 74, 108, 3);
    }

    /**
     * Runs and draws the current state once per frame. Many cases return right after setState, so
     * the new state's first frame is the next paint.
     */
    private void updateState() {
        switch (screenState) {
            case 0:
                initGame();
                setState(1);
                return;
            // Reads the config and resource table, loads group 0 and reads /Bin.
            case 1:
                loadConfig();
                setState(2);
                return;
            // Plays frame 0 of view 0 one animation frame per paint, with stateTimer as the frame
            // index, before loading the rest of the start-up data.
            case 2:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                if (views[0] != null) {
                    views[0].drawFrame(screenGraphics, 0, (int) stateTimer,
                            64, 74, 0, 0, 0);
                }
                if (views[0] != null
                        && stateTimer < views[0].frameCount(0) - 1) {
                    stateTimer++;
                    return;
                }

                drawProgressBar();
                if (stepStartupLoad()) {
                    startLoading();
                    stateTimer = System.currentTimeMillis();
                    setState(3);
                    return;
                }
                break;
            // Each of the two following screens stays 3 seconds.
            case 3:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                views[0].drawFrame(screenGraphics, 1, 0, 64, 74, 0, 0, 0);
                if (System.currentTimeMillis() - stateTimer > 3000L) {
                    stateTimer = System.currentTimeMillis();
                    setState(4);
                    return;
                }
                break;
            case 4:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                views[0].drawFrame(screenGraphics, 2, 0, 64, 45, 0, 0, 0);
                views[1].drawWrapped(screenGraphics, texts[16], 64, 75, 108, 17);
                views[1].drawWrapped(screenGraphics, texts[17], 64, 125, 108, 17);
                if (System.currentTimeMillis() - stateTimer > 3000L) {
                    startSplash();
                    stateTimer = System.currentTimeMillis();
                    setState(5);
                    menuDirty = true;
                    return;
                }

                break;
            // Texts 91 and 92 each stay until 3 seconds pass or the 131072 key is pressed; the
            // screen is drawn only when menuDirty asks for it.
            case 5:
                if (menuDirty) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 149);
                    drawSplash();
                    menuDirty = false;
                }
                if (System.currentTimeMillis() - stateTimer <= 3000L
                        && !isKeyPressed(131072)) {
                    break;
                }
                if (selIndex < selCount) {
                    selIndex++;
                    menuDirty = true;
                    stateTimer = System.currentTimeMillis();
                    resetKeys();
                    return;
                }
                stateTimer = 0L;
                // With no language chosen yet (language -1), the language menu comes first.
                if (language == -1) {
                    openMenu(9);
                    setState(10);
                    return;
                }
                openMenu(4);
                setState(9);
                return;
            // stepTransition enters nextScreen by itself when done; this case only resets
            // counters.
            case 6:
                drawLoadingScreen(false);
                if (stepTransition()) {
                    stageCount = 0;
                    menuDirty = true;
                    progress = 0;
                    return;
                }
                break;
            // Menus. The id 0 tune is requested every frame while the main menu is open, but
            // startMusic does nothing while it plays or is not allowed.
            case 8:
                if (menuId == 0) {
                    playMusic(0, 1, refreshPending);
                }
                handleCheats();
                handleMenuKeys();
                drawMenu(false);
                resetKeys();
                return;
            // The 65536 key turns music on and the 131072 key leaves it off; both lead to state
            // 12.
            case 9:
                drawMenu(false);
                if (isKeyPressed(65536)) {
                    setState(12);
                    musicOn = true;
                    playMusic(0, 1, true);
                } else if (isKeyPressed(131072)) {
                    setState(12);
                    musicOn = false;
                }
                resetKeys();
                return;
            case 10:
                handleMenuKeys();
                drawMenu(false);
                resetKeys();
                return;
            // Language reload: texts in the chosen language, then resource group 1, then the bar
            // fills by 5 per frame. A failed text read keeps step 1 and retries on the next frame.
            case 11:
                drawLoadingScreen(false);
                progress += 5;
                if (textLoadStep == 1) {
                    try {
                        loadTexts(language);
                        textLoadStep = 2;
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                if (textLoadStep == 2) {
                    if (loadResources(1)) {
                        textLoadStep = 3;
                        return;
                    }
                    break;
                }
                // With menus still on the stack the menu state resumes; otherwise, as on first
                // start, menu 4 opens in state 9.
                if (progress > 100) {
                    stageCount = 0;
                    progress = 0;
                    menuDirty = true;
                    syncSave(0);
                    if (menuStackSize > 0) {
                        setState(8);
                    } else {
                        menuItems = null;
                        openMenu(4);
                        setState(9);
                    }
                    levelTitle = null;
                    return;
                }
                break;
            // Confirming frees view 0 and view 16, clearing their group masks so no later
            // loadResources call loads them again, and opens the main menu.
            case 12:
                views[16].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                views[9 + language].drawFrame(screenGraphics, 0, 0,
                        64, 3, 0, 0, 0);
                if (stateTimer++ % 5L < 2L) {
                    views[1].drawWrapped(screenGraphics, texts[104], 64, 125,
                            125, 3);
                }
                if (isKeyPressed(786944) || isKeyHeld(786944)) {
                    unloadEntry(0, -1, 0, true);
                    unloadEntry(16, -1, 0, true);
                    menuDirty = true;
                    openMenu(0);
                    setState(8);
                }
                resetKeys();
                return;
            // The first frame only draws the bar and adds 15; later frames load group 21 until
            // done, then open the offers screen.
            case 13:
                if (progress != 0 && loadResources(21)) {
                    progress = 100;
                    openOffers();
                    setState(14);
                }
                drawLoadingScreen(false);
                progress += 15;
                return;
            // handleOffers returns false when it has already started the exit transition, so
            // nothing is drawn that frame.
            case 14:
                if (handleOffers()) {
                    drawOffers();
                    return;
                }
                break;
            // Menu reveal before a level. When it completes, a main level whose difficulty menu
            // has not been shown opens it; otherwise loading starts.
            case 15:
                if (drawMenu(true)) {
                    if (levelNo < 11 && menuId != 10) {
                        openMenu(10);
                        setState(8);
                        return;
                    }
                    setState(16);
                    return;
                }
                if (revealLevel < 10) {
                    revealLevel = 10;
                }
                if (revealLevel == 10 && revealStep < 22) {
                    revealStep++;
                    return;
                }
                break;
            // Once stepLevelLoad returns 100, main levels set up their opening messages with the
            // bars closed, and ten more frames pass before the HUD is built and play begins.
            case 16:
                drawLoadingScreen(true);
                if (stepLevelLoad(levelNo) == 100) {
                    if (levelNo < 11) {
                        msgTimer = 0;
                        msgIndex = msgTable[levelNo * 2];
                        slideOffset = 30;
                        slideIn = false;
                    } else {
                        slideOffset = 0;
                        slideIn = true;
                        msgTimer = -1;
                    }
                    Page.bonusTimer = 0;
                    if (++stageCount >= 10) {
                        createHud();
                        setState(17);
                        startRequested = true;
                        return;
                    }
                }

                break;
            // Objects are frozen while a message runs or a hint other than 182 shows.
            case 17: {
                if (cheatMode) {
                    handleCheats();
                }
                Page.collectVisible();
                if (msgTimer == -1
                        && (textTimer < 0
                        || textTimer >= 0 && textIndex == 182)) {
                    if (Page.cutscene.active) {
                        // The 131072 key skips a cutscene: the view jumps to the cutscene point,
                        // four black frames are shown, then the cutscene is stepped until it ends.
                        if (dragFrames == 0
                                && isKeyPressed(131072)) {
                            dragFrames = 4;
                            scrollX = Page.cutscene.x - 64;
                            scrollY = Page.cutscene.y - 65;
                            return;
                        }
                        if (dragFrames > 0) {
                            setClip(screenGraphics, 0, 0, 128, 149);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 128, 149);
                            if (--dragFrames != 0) {
                                return;
                            }
                            while (Page.cutscene.active) {
                                Page.cutscene.step();
                            }
                        } else {
                            Page.cutscene.step();
                        }
                    } else {
                        Page.updateAll();
                    }
                }
                // After an exit sequence, scrollSpeed returns to 6 once updateCamera reports it
                // has settled while PlayerCharacter.exiting is set.
                boolean moved = updateCamera(smoothScroll);
                if (moved && PlayerCharacter.exiting) {
                    PlayerCharacter.exiting = false;
                    scrollSpeed = 6;
                }
                smoothScroll = true;
                fastScroll = false;
                drawGame(screenGraphics);
                // Bars are drawn during cutscenes and messages, while slideOffset is above 0, or
                // whenever counters[0] exceeds 1.
                if (Page.cutscene.active || msgTimer > -1
                        || Page.player.counters[0] > 1
                        || slideOffset > 0) {
                    drawSlideBars();
                }
                // Page.bonusTimer counts down here, and reaching 0 ends the player's super form.
                if (Page.bonusTimer > 0) {
                    Page.bonusTimer--;
                    if (Page.bonusTimer == 0) {
                        Page.player.setSuperForm(false);
                    }
                }
                if (msgTimer > -1) {
                    updateMessage();
                    drawMessage(screenGraphics);
                }
                // The 65536 key pauses; only music ids 1, 9 and 10 are remembered for resuming.
                if (isKeyPressed(65536)) {
                    if (currentMusic != 1
                            && currentMusic != 9
                            && currentMusic != 10) {
                        resumeMusic = -1;
                    } else {
                        resumeMusic = currentMusic;
                    }
                    openMenu(1);
                    setState(21);
                }
                setClip(screenGraphics, 0, 0, 128, 149);
                // Scrolling levels loop music id 10 without end (-1); other levels play id 9 once.
                if (startRequested) {
                    if (isScrollingLevel()) {
                        playMusic(10, -1, true);
                    } else {
                        playMusic(9, 1, true);
                    }
                    startRequested = false;
                    return;
                }
                break;
            }
            // The 65536 or confirm keys restart from the checkpoint; the 131072 key frees the
            // level and returns to the main menu.
            case 18:
                setClip(screenGraphics, 0, 0, 128, 149);
                drawHud();
                setClip(screenGraphics, 0, 18, 128, 131);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                screenGraphics.setColor(16777215);
                views[1].drawWrapped(screenGraphics, texts[180], 64, 30, 125, 17);
                drawSoftKeyIcons(3, 2);
                setClip(screenGraphics, 0, 0, 128, 149);
                drawPlayerSpot();
                if (!isKeyPressed(65536) && !isKeyPressed(786944)) {
                    if (isKeyPressed(131072)) {
                        unloadLevel(true);
                        startLoading();
                        clearMenuStack();
                        menuDirty = true;
                        startTransition(18, 8);
                        setState(6);
                        return;
                    }
                    break;
                }
                restartLevel(true);
                setState(17);
                if (isScrollingLevel()) {
                    playMusic(10, -1, true);
                    return;
                }
                break;
            // The camera pans to the player, shown on black, until updateDeathCamera moves on.
            case 19:
                updateDeathCamera();
                setClip(screenGraphics, 0, 0, 128, 149);
                drawHud();
                setClip(screenGraphics, 0, 18, 128, 149);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                drawPlayerSpot();
                setClip(screenGraphics, 0, 0, 128, 149);
                drawSoftKeyIcons(-1, -1);
                return;
            // Only the 131072 key acts here, returning to the main menu.
            case 20:
                setClip(screenGraphics, 0, 0, 128, 149);
                drawHud();
                setClip(screenGraphics, 0, 18, 128, 149);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 149);
                screenGraphics.setColor(16777215);
                views[1].drawWrapped(screenGraphics, texts[168], 64, 30, 125, 17);
                drawPlayerSpot();
                drawSoftKeyIcons(-1, 4);
                if (isKeyPressed(131072)) {
                    unloadLevel(true);
                    startLoading();
                    clearMenuStack();
                    menuDirty = true;
                    startTransition(20, 8);
                    setState(6);
                    return;
                }
                break;
            // frameCount is decremented to undo paint's increment, so everything timed by
            // frameCount stays frozen while paused.
            case 21:
                frameCount--;
                if (showPagePicker) {
                    drawHelp(false);
                    handleHelpKeys();
                } else if (showInfoPanel) {
                    drawConfirm(menuItems[menuCursor * 2]);
                    handleConfirm();
                } else {
                    drawMenu(false);
                    handlePauseMenu();
                }
                resetKeys();
                return;
            case 22: {
                int index = 0;
                // The first frame walks Page.pages and numbers each type 46 sprite; later
                // frames walk Page.visible. The sequence lasts 64 frames and ends in state 23.
                for (int i = 0; i < (effectCounter == 0
                        ? Page.pageCount : Page.visibleCount); i++) {
                    Page sprite = effectCounter == 0
                            ? Page.pages[i] : Page.visible[i];
                    if (sprite.type == 46) {
                        if (effectCounter == 0) {
                            sprite.startCelebration(index++);
                        } else if (effectCounter == 1) {
                            sprite.finishCelebration();
                        } else {
                            sprite.celebrate();
                        }
                    }
                }
                Page.collectVisible();
                // The first frame sets 64 frames, starts music id 1, repaints the HUD and
                // vibrates.
                if (effectCounter == 0) {
                    effectCounter = 64;
                    playMusic(1, 1, true);
                    dirtyFlags = 31;
                    vibrate(1500);
                } else if (--effectCounter <= 0) {
                    setState(23);
                }
                drawGame(screenGraphics);
                if (stateTimer++ % 5L < 2L) {
                    views[1].drawWrapped(screenGraphics, texts[181], 64, 74,
                            125, 3);
                }
                if (isKeyPressed(65536)) {
                    if (currentMusic != 1
                            && currentMusic != 9
                            && currentMusic != 10) {
                        resumeMusic = -1;
                    } else {
                        resumeMusic = currentMusic;
                    }
                    openMenu(1);
                    setState(21);
                    return;
                }
                break;
            }
            case 23:
                // The next level starts with 3 in counters[1] and carries over lives and counters[2].
                initialState[3] = 3;
                initialState[4] = Page.player.counters[0];
                initialState[5] = Page.player.counters[2];
                // A main level keeps the higher of its stored and new score.
                if (levelNo < 11 && bestScores[levelNo] < computeScore()) {
                    bestScores[levelNo] = computeScore();
                }
                stopMusic();
                // A main level unlocks progress and goes to the results state 24 through a
                // transition that keeps the Page objects.
                if (levelNo < 11) {
                    completeLevel();
                    unloadLevel(false);
                    rewardPending = false;
                    startTransition(23, 24);
                    setState(6);
                } else if (levelNo < 19 && !mainLevelReached) {
                    int idx = -1;
                    for (int i = 0; i < bonusIndex.length; i++) {
                        // bonusIndex maps a main level to its bonus index, or -1 when it has none.
                        if (bonusIndex[i] + 11 == levelNo) {
                            idx = i;
                        }
                    }
                    if (idx < 0) {
                        System.out.println("***can't find main level!");
                    }
                    levelNo = idx + 1;
                    unloadLevel(false);
                    Page.clearPage(Page.heldPage);
                    Page.heldPage = null;
                    startLoading();
                    setState(16);
                } else {
                    // Any other case, such as a challenge started from its menu, returns to the
                    // main menu.
                    unloadLevel(true);
                    startLoading();
                    startTransition(23, 8);
                    setState(6);
                }
                // Progress is saved in every branch.
                syncSave(0);
                return;
            case 24:
                drawResults();
                handleResults();
                break;
            case 25:
                running = false;
                return;
            default:
                break;
        }
    }

    /**
     * Key state is cleared so the press that caused the change is not seen by the new state.
     * Entering the main menu while introStage is 2 shows popup 101.
     */
    public static void setState(int state) {
        if (introStage == 2 && state == 8) {
            popupText = 101;
            popupTimer = 30;
        }
        resetKeys();
        screenState = state;
        menuDirty = true;
    }

    /**
     * Draws black bars of slideOffset pixels at top and bottom and moves them 2 pixels per frame
     * toward 0 when slideIn, or toward 30 otherwise. Fully open and opening draws nothing.
     */
    private static void drawSlideBars() {
        if (slideOffset <= 0 && slideIn) {
            return;
        }
        setClip(screenGraphics, 0, 0, 128, slideOffset);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, slideOffset);
        setClip(screenGraphics, 0, 149 - slideOffset, 128, slideOffset);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 149 - slideOffset, 128, slideOffset);
        screenGraphics.setColor(16777215);
        drawSoftKeyIcons(1, 0);
        if (slideIn) {
            // While opening, the HUD is repainted each frame because the top bar has covered it.
            dirtyFlags = 31;
            slideOffset -= 2;
        } else {
            slideOffset += 2;
        }
        slideOffset = clamp(slideOffset, 0, 30);
    }

    final void setCameraTarget(int cx, int cy) {
        cameraX = cx;
        cameraY = cy;
    }

    /**
     * Example: shake(3, 0, 4) draws with x offsets 3, -3, 3 and -3 on four frames and 0 after,
     * since updateShake runs after each frame's drawing.
     */
    public static void shake(int magX, int magY, int duration) {
        shakeX = magX;
        shakeY = magY;
        shakeTime = duration;
    }

    public static void setFlags(boolean control, boolean motion, boolean smooth) {
        Page.snapX = control;
        Page.snapY = motion;
        smoothScroll = smooth;
    }

    private static void updateShake() {
        if (shakeTime == 0) {
            return;
        }
        if (--shakeTime == 0) {
            shakeX = 0;
            shakeY = 0;
            return;
        }
        shakeX *= -1;
        shakeY *= -1;
    }

    /**
     * Moves the scroll position toward the view centred on cameraX and cameraY, in steps limited
     * by the focus sprite's speed when smooth, and returns true when the horizontal centre matches
     * the target.
     */
    private boolean updateCamera(boolean smooth) {
        boolean settled = false;
        if (focusSprite == null) {
            focusSprite = Page.player;
        }
        // The target is the top-left corner that centres the view on cameraX/cameraY, clamped to
        // the map. Loop maps have no right limit.
        int targetX = clamp(cameraX - 64, 0,
                Page.looping ? 268435455 : mapPixelWidths[0] - 128);
        int targetY = clamp(cameraY - 65, 0, mapPixelHeights[0] - 131);
        if (smooth) {
            int dx = targetX - scrollX;
            int dy = targetY - scrollY;
            int w = dx >= 0 ? dx : -dx;
            int h = dy >= 0 ? dy : -dy;
            if (w > h) {
                // Speeds are 8.8 fixed point. The horizontal limit is the focus sprite's pixel
                // speed plus scrollSpeed, minus 10 with fastScroll. Example: velX 0x300 with
                // scrollSpeed 6 allows 9 pixels.
                int max = (abs(focusSprite.velX) >> 8) + scrollSpeed;
                if (fastScroll) {
                    max -= 10;
                }
                if (w > max) {
                    // The minor axis moves in proportion, using an 8.8 slope so the path stays
                    // straight.
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? max : -max;
                    dy = dx * slope >> 8;
                }
            } else {
                int max = (abs(focusSprite.velY) >> 8) + scrollSpeed;
                if (h > max) {
                    int slope = (dx << 8) / dy;
                    dy = dy > 0 ? max : -max;
                    dx = dy * slope >> 8;
                }
            }
            scrollX += dx;
            scrollY += dy;
        } else {
            scrollX = targetX;
            scrollY = targetY;
        }
        // Tested before cameraX is overwritten, so it compares the wanted centre with the one
        // reached; y is not checked.
        if (cameraX == scrollX + 64) {
            settled = true;
        }
        cameraX = scrollX + 64;
        cameraY = scrollY + 65;
        cameraRect[0] = scrollX;
        cameraRect[1] = scrollY;
        cameraRect[2] = scrollX + 128;
        cameraRect[3] = scrollY + 131;
        focusSprite = null;
        // On looping scrolling maps loopCount advances once the view's right edge reaches the
        // next loop boundary.
        if (isScrollingLevel() && Page.looping
                && cameraRect[2] >= Page.loopStartX + Page.loopCount * Page.loopWidth) {
            Page.loopCount++;
        }
        return settled;
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Inclusive range test that accepts the bounds in either order; inRange does the same.
     */
    private static boolean isBetween(int value, int a, int b) {
        if (a < b) {
            if (value >= a && value <= b) {
                return true;
            }
            return false;
        }
        if (value >= b && value <= a) {
            return true;
        }
        return false;
    }

    /**
     * Reads /Config in a fixed order: length byte and config bytes, Page.loadTables, resource
     * names and sizes, then the entry count and four ints per entry. Resource group 0 is loaded
     * before /Bin is read. Any exception stops the sequence silently, leaving the later tables
     * unset.
     */
    private void loadConfig() {
        try {
            openStream("/Config");
            // Counts here are single signed bytes, so each table holds at most 127 entries.
            configLength = readByte();
            configData = new byte[configLength];
            readBytes(configData);
            Page.loadTables();
            byte size = readByte();
            resourceNames = new String[size];
            resourceSizes = new int[size];
            for (int i = 0; i < size; i++) {
                resourceNames[i] = readUTF();
            }
            for (int i = 0; i < size; i++) {
                resourceSizes[i] = readInt();
            }
            entryCount = readByte();
            entryTable = new int[entryCount * 4];
            for (int i = 0; i < entryTable.length; i++) {
                entryTable[i] = readInt();
            }
            views = new Font[48];
            while (!loadResources(0)) {
            }
            loadBin();
        } catch (Exception ex) {
        }
    }

    /**
     * /Text starts with an offset table; the reader skips to the chosen language's block, which
     * holds a short count and that many UTF strings.
     */
    private static void loadTexts(int language) throws Exception {
        openStream("/Text");
        readOffsetTable();
        skip(streamOffsets[language]);
        if (texts != null) {
            texts = null;
        }
        short size = readShort();
        texts = new String[size];
        for (int i = 0; i < size; i++) {
            texts[i] = readUTF();
        }
    }

    /**
     * The bar sits at y 134 across the screen; its filled width is 128 * progress / 100, so 50
     * fills 64 pixels.
     */
    private static void drawProgressBar() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 134, 128, 8);
        screenGraphics.setColor(6416098);
        if (progress > 100) {
            progress = 100;
        }
        screenGraphics.fillRect(0, 135, 128 * progress / 100, 6);
        screenGraphics.setColor(291000);
        screenGraphics.fillRect(128 * progress / 100, 135,
                128 - 128 * progress / 100, 6);
    }

    /**
     * Does one load step per call and adds 5 to progress each call, so the bar keeps moving. Steps
     * run 1, 2, 4, 5, 7 and 100; 7 repeats until group 1 is loaded, and 100 waits for the bar to
     * reach 100. A failing step is retried on the next call because loadStep stays unchanged.
     */
    private boolean stepStartupLoad() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 1:
                    loadStep = 2;
                    break;
                case 2:
                    openStream("/Mi");
                    short count = readShort();
                    mapData = new byte[count];
                    readBytes(mapData);
                    loadStep = 4;
                    break;
                case 4:
                    if (language == -1) {
                        loadTexts(0);
                    } else {
                        loadTexts(language);
                    }

                    loadStep = 5;
                    break;
                case 5:
                    readUrls();
                    loadStep = 7;
                    break;
                case 7:
                    if (loadResources(1)) {
                        loadStep = 100;
                    }

                    break;
                case 100:
                    if (progress >= 100) {
                        done = true;
                        views[1].textOffset = 0;
                    }

                    break;
                default:
                    break;
            }
            progress += 5;
        } catch (Exception ex) {
        }

        return done;
    }

    private static void startTransition(int from, int to) {
        loadStep = 1;
        nextScreen = to;
        fromScreen = from;
        progress = 0;
    }

    /**
     * Loads resource group 1, then enters nextScreen and restores the menu from the stack or opens
     * the main menu. Leaving the offers screen (14) does not allow the main tune again.
     */
    private boolean stepTransition() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 1:
                    progress += 5;
                    loadStep = 7;
                    break;
                case 7:
                    if (loadResources(1)) {
                        loadStep = 100;
                        progress = 100;
                    }

                    progress += 6;
                    break;
                case 100:
                    done = true;
                    setState(nextScreen);
                    if (menuStackSize > 0) {
                        popMenu();
                    } else if (nextScreen == 8) {
                        openMenu(0);
                    }
                    if (fromScreen != 14) {
                        musicAllowed = true;
                        refreshPending = true;
                    }
                    views[1].textOffset = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }

        return done;
    }

    // Entry table rows: [type | loaded flag 0x100, group mask, resource | language mask << 16, offset].
    private boolean loadResources(int group) {
        if (entryPhase == 0) {
            viewIndex = 0;
            soundIndex = 0;
            int entry = 0;
            while (entry < entryCount) {
                int base = entry * 4;
                if ((entryTable[base] & 0xff) == 0) {
                    int needed = 0;
                    int part = entry;
                    do {
                        if (viewIndex == 17) {
                            if (views[viewIndex] != null && views[viewIndex].images != null) {
                                views[viewIndex].images[part - entry] = null;
                            }
                            entryTable[part * 4] &= 0xff;
                        } else if ((entryTable[part * 4 + 1] & 1 << group) == 0 && (entryTable[part * 4] & 0x100) != 0
                                || (entryTable[part * 4 + 2] & ~0xffff) != 0
                                && (entryTable[part * 4 + 2] & 1 << 16 + language) == 0
                                && (entryTable[part * 4] & 0x100) != 0) {
                            // A loaded part (flag 0x100) is released in two cases: it is outside
                            // the group, or its row has language bits above bit 15 and the bit for
                            // language is clear.
                            if (views[viewIndex] != null && views[viewIndex].images != null) {
                                views[viewIndex].images[part - entry] = null;
                            }
                            entryTable[part * 4] &= 0xff;
                        } else if ((entryTable[part * 4 + 1] & 1 << group) != 0) {
                            needed |= 1 << part - entry;
                        }
                        part++;
                    } while (part < entryCount && (entryTable[part * 4] & 0xff) == 1);
                    // A sheet with no part in the group is dropped entirely.
                    if (views[viewIndex] != null && needed == 0) {
                        views[viewIndex] = null;
                    }
                    entry = part;
                    viewIndex++;
                    continue;
                }
                if ((entryTable[base] & 0xff) == 2) {
                    if ((entryTable[base + 1] & 1 << group) == 0 && (entryTable[base] & 0x100) != 0) {
                        soundData[soundIndex] = null;
                        entryTable[base] &= 0xff;
                    }
                    entry++;
                    soundIndex++;
                }
            }
            collectGarbage();
            viewIndex = 0;
            soundIndex = 0;
            entryPhase++;
            // Gives other threads time after the garbage collection.
            for (int i = 0; i < 300; i++) {
                Thread.yield();
            }
            return false;
        }
        // entryPhase holds the resume position plus one; viewIndex and soundIndex keep counting
        // across calls so they still match pos.
        int pos = entryPhase - 1;
        boolean searching = pos < entryCount;
        while (searching) {
            int base = pos * 4;
            if ((entryTable[base] & 0xff) == 0) {
                int needed = 0;
                int toLoad = 0;
                int part = pos;
                do {
                    // A part is loaded only if it belongs to the group, is not yet flagged as
                    // loaded, and either has no language bits or has bit 16 + language set.
                    // The loaded flag is set here, before the read, so a part whose read fails is
                    // not tried again on the next call.
                    if ((entryTable[part * 4 + 1] & 1 << group) != 0 && (entryTable[part * 4] & 0x100) == 0
                            && ((entryTable[part * 4 + 2] & ~0xffff) == 0
                            || (entryTable[part * 4 + 2] & 1 << 16 + language) != 0)) {
                        toLoad |= 1 << part - pos;
                        entryTable[part * 4] |= 0x100;
                    }
                    if ((entryTable[part * 4 + 1] & 1 << group) != 0) {
                        // needed has one bit per part of the sheet that belongs to the group,
                        // loaded or not; loadEntry builds modules for those.
                        needed |= 1 << part - pos;
                    }
                    part++;
                } while (part < entryCount && (entryTable[part * 4] & 0xff) == 1);
                if (toLoad != 0) {
                    loadEntry(pos, needed, part);
                    searching = false;
                }
                pos = part;
                viewIndex++;
            } else if ((entryTable[base] & 0xff) == 2) {
                if ((entryTable[base + 1] & 1 << group) != 0 && (entryTable[base] & 0x100) == 0) {
                    loadEntry(pos, 0, pos + 1);
                    entryTable[base] |= 0x100;
                    searching = false;
                }
                pos++;
                soundIndex++;
            }
            if (pos >= entryCount) {
                break;
            }
        }
        if (pos < entryCount) {
            entryPhase = pos + 1;
            return false;
        }
        closeStream();
        return true;
    }

    /**
     * Reads one sheet or sound. Its size runs to the next entry's offset, or to the end of the
     * resource file when it is the last entry or the next one starts a new file at offset 0. A
     * change of file reopens the stream; within a file, entries must come in increasing offset
     * order because readChunk only skips forward.
     */
    private void loadEntry(int entry, int modules, int next) {
        boolean last = false;
        if (next == entryCount || entryTable[next * 4 + 3] == 0) {
            last = true;
        }
        int base = entry * 4;
        int size;
        if (last) {
            size = resourceSizes[entryTable[base + 2] & 0xffff] - entryTable[base + 3];
        } else {
            size = entryTable[next * 4 + 3] - entryTable[base + 3];
        }
        try {
            if ((entryTable[base + 2] & 0xffff) != currentResource) {
                currentResource = entryTable[base + 2] & 0xffff;
                openStream("/" + resourceNames[currentResource]);
                readOffset = 0;
            }
            if ((entryTable[base] & 0xff) == 0) {
                if (views[viewIndex] != null) {
                    views[viewIndex] = null;
                }
                views[viewIndex] = new Font();
                views[viewIndex].load(readChunk(entryTable[base + 3], size), 0);
                // View 17 builds a module for each map entry whose /Mi flags share a bit with the
                // level mask, plus a second for entries with bit 8. View 37 builds none. Other
                // views build index j for each bit j of modules below paletteCount.
                if (viewIndex == 17) {
                    int max = mapData.length;
                    for (int j = 0; j < max; j++) {
                        if ((mapData[j] & getLevelMask()) != 0) {
                            views[viewIndex].buildModule(0, j, j, -1);
                            if ((mapData[0 + j] & 8) != 0) {
                                views[viewIndex].buildModule(1, j, j, -1);
                            }
                        }
                    }
                } else if (viewIndex != 37) {
                    for (int j = 0; j < views[viewIndex].paletteCount; j++) {
                        if ((modules & 1 << j) != 0) {
                            views[viewIndex].buildModule(j, 0, -1, -1);
                        }
                    }
                }
                views[viewIndex].finish();
                return;
            }
            // Sounds go to prepareSound, which creates the player and drops the bytes.
            soundData[soundIndex] = readChunk(entryTable[base + 3], size);
            prepareSound(soundIndex);
        } catch (Exception ex) {
        }
    }

    /**
     * Skips forward to offset in the open file, reads size bytes, and keeps readOffset in step.
     */
    private static byte[] readChunk(int offset, int size)
            throws Exception {
        int gap = offset - readOffset;
        if (gap > 0) {
            skip(gap);
            readOffset += gap;
        }
        byte[] data = new byte[size];
        readBytes(data);
        readOffset += size;
        return data;
    }

    /**
     * Frees the index-th entry of the given type, 0 for sheets and 2 for sounds. For a sheet, part
     * picks one part or -1 for all, and the sheet is released once none of its images remain.
     * clearGroups also zeroes the group masks so later loads skip it.
     */
    private static void unloadEntry(int index, int part, int type,
            boolean clearGroups) {
        if (type != 0 && type != 2) {
            return;
        }
        int idx = 0;
        for (int j = 0; j < entryCount; j++) {
            int base = j * 4;
            if ((entryTable[base] & 0xff) == type) {
                if (idx == index) {
                    if (type == 0) {
                        int k = j;
                        boolean free = true;
                        do {
                            if (part < 0 || part == k - j) {
                                if (clearGroups) {
                                    entryTable[k * 4 + 1] = 0;
                                }
                                entryTable[k * 4] &= 0xff;
                                if (views[index].images != null) {
                                    views[index].images[k - j] = null;
                                }
                            }
                            if (views[index].images != null && views[index].images[k - j] != null) {
                                free = false;
                            }
                            k++;
                        } while (k < entryCount && (entryTable[k * 4] & 0xff) == 1);
                        if (free) {
                            views[index] = null;
                        }
                        return;
                    }
                    if (clearGroups) {
                        entryTable[base + 1] = 0;
                    }
                    entryTable[base] &= 0xff;
                    soundData[index] = null;
                    return;
                }
                idx++;
            }
        }
    }

    /**
     * Resets progress and both step counters for a fresh load.
     */
    private static void startLoading() {
        progress = 0;
        loadStep = 1;
        advanceStep = 1;
    }

    /**
     * One step per call, returning progress; state 16 waits for exactly 100. Steps run 1, 0, 3, 6
     * (map), 5 (tiles), 4 (scene), 2 (resources of group level + 2), 7 (init) and 8, which adds 5
     * per call up to 100. Exceptions are dropped and the same step runs again on the next call.
     */
    private int stepLevelLoad(int level) {
        try {
            switch (advanceStep) {
                case 0:
                    // This call starts the group's release pass; step 2 finishes the loading
                    // later.
                    loadResources(level + 2);
                    if (backBuffer == null) {
                        // The back buffer is created once and reused until unloadLevel drops it.
                        backBuffer = Image.createImage(136, 144);
                        backBufferGraphics = backBuffer.getGraphics();
                    }
                    progress++;
                    advanceStep = 3;
                    break;
                case 1:
                    progress++;
                    pendingMusic = -1;
                    resumeMusic = -1;
                    pendingLoops = 1;
                    advanceStep = 0;
                    break;
                case 2:
                    if (loadResources(level + 2)) {
                        startInit();
                        advanceStep = 7;
                        break;
                    }
                    progress++;
                    break;
                case 3:
                    startMapLoad();
                    advanceStep = 6;
                    progress++;
                    break;
                case 4:
                    if (stepSceneLoad(level)) {
                        advanceStep = 2;
                        break;
                    }
                    progress++;
                    break;
                case 5:
                    if (stepTileLoad()) {
                        advanceStep = 4;
                        startSceneLoad();
                        break;
                    }
                    progress++;
                    break;
                case 6:
                    if (stepMapLoad(level)) {
                        advanceStep = 5;
                        startTileLoad();
                        break;
                    }
                    progress++;
                    break;
                case 7:
                    if (stepInit()) {
                        advanceStep = 8;
                        break;
                    }
                    progress++;
                    break;
                case 8:
                    progress += 5;
                    if (progress > 100) {
                        progress = 100;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        collectGarbage();
        return progress;
    }

    /**
     * Drops the back buffer, map, tile and scene data, rail slots and recorded collision changes,
     * and clearObjects also releases all Page objects. activeSprites ends up null.
     */
    private void unloadLevel(boolean clearObjects) {
        backBuffer = null;
        backBufferGraphics = null;
        Page.visibleCount = 0;
        Page.checkpointChanges = 0;
        Page.changeCount = 0;
        effectCounter = 0;
        textIndex = -1;
        for (int i = 0; i < 7; i++) {
            if (activeSprites != null) {
                activeSprites[i] = null;
            }
        }
        activeSprites = null;
        releaseMapInfo();
        tileLayers = null;
        tileImages = null;
        tileCols = null;
        mapIds = null;
        sceneTypes = null;
        sceneShorts = null;
        sceneCounts = null;
        sceneValues = null;
        sceneBytes = null;
        sceneData = null;
        msgBody = "";
        msgScroll = -1;
        tagState = -1;
        tagLabel = "";
        if (clearObjects) {
            Page.releaseAll();
        }
        collectGarbage();
    }

    private static void startMapLoad() {
        mapStep = 1;
    }

    /**
     * Reads /Map<level> over several calls, one layer per call in step 4. Each layer has an id
     * byte, width and height shorts, then one byte per cell.
     */
    private boolean stepMapLoad(int level) throws Exception {
        boolean done = false;
        switch (mapStep) {
            case 1:
                openStream(new StringBuffer().append("/Map").append(level).toString());
                mapStep = 2;
                break;
            case 2:
                mapStep = 3;
                break;
            case 3:
                mapCount = readByte();
                mapWidths = new int[mapCount];
                mapHeights = new int[mapCount];
                mapPixelWidths = new int[mapCount];
                mapPixelHeights = new int[mapCount];
                tileLayers = new byte[mapCount][];
                tileCols = new int[mapCount];
                mapIds = new int[mapCount];
                mapStep = 4;
                loadIndex = 0;
                break;
            case 4: {
                int i = loadIndex;
                if (i < mapCount) {
                    mapIds[i] = readByte();
                    mapWidths[i] = readShort();
                    mapHeights[i] = readShort();
                    mapPixelWidths[i] = mapWidths[i] * 8;
                    mapPixelHeights[i] = mapHeights[i] * 8;
                    int cells = mapWidths[i] * mapHeights[i];
                    if (i == 2) {
                        // The collision layer is stored one cell per byte and packed to nibbles.
                        int packed = (cells + 1) / 2;
                        tileLayers[2] = new byte[packed];
                        // The third layer read is packed whatever its id: cells pair up as low
                        // then high nibble, and an odd last cell fills only a low nibble. Example:
                        // 5 cells give 3 bytes.
                        for (int k = 0; k < cells / 2; k++) {
                            byte low = readByte();
                            tileLayers[i][k] = (byte) (low & 0xf);
                            byte high = readByte();
                            tileLayers[i][k] |= (byte) ((high & 0xf) << 4);
                        }
                        if (cells % 2 == 1) {
                            byte low = readByte();
                            tileLayers[i][packed - 1] = (byte) (low & 0xf);
                        }
                    } else {
                        tileLayers[i] = new byte[cells];
                        readBytes(tileLayers[i]);
                    }

                    loadIndex++;
                    break;
                }
                mapStep = 5;
                break;
            }
            case 5:
                closeStream();
                done = true;
                break;
            default:
                break;
        }

        return done;
    }

    private static void startTileLoad() {
        tileStep = 1;
    }

    /**
     * Layer holding map id, or -1.
     */
    private int findMapIndex(int id) {
        int max = mapIds.length;
        for (int i = 0; i < max; i++) {
            if (mapIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads /Tile: an offset table, then one image per sheet. Only the sheet whose number is the
     * id of layer 0 is decoded; the others are skipped by their sizes.
     */
    private boolean stepTileLoad() throws Exception {
        boolean done = false;
        switch (tileStep) {
            case 1:
                openStream("/Tile");
                tileStep = 2;
                break;
            case 2:
                readOffsetTable();
                tileStep = 3;
                break;
            case 3:
                tileImages = new Image[mapCount];
                loadIndex = 0;
                tileStep = 4;
                break;
            case 4: {
                int i = loadIndex;
                if (i < tileCount) {
                    int idx = findMapIndex(i);
                    int size = streamOffsets[i + 1] - streamOffsets[i];
                    if (idx == 0) {
                        byte[] data = new byte[size];
                        readBytes(data);
                        tileImages[idx] = Image.createImage(data, 0, size);
                        tileCols[idx] = tileImages[idx].getWidth() / 8;
                    } else {
                        skip(size);
                    }

                    loadIndex++;
                    break;
                }
                tileStep = 5;
                break;
            }
            case 5:
                closeStream();
                done = true;
                break;
            default:
                break;
        }

        return done;
    }

    private static void startSceneLoad() {
        sceneStep = 1;
    }

    private static boolean stepSceneLoad(int level) throws Exception {
        boolean done = false;
        switch (sceneStep) {
            case 1:
                openStream(new StringBuffer().append("/Scene").append(level).toString());
                sceneStep = 2;
                break;
            case 2:
                sceneStep = 3;
                break;
            case 3:
                // /Scene<level> starts with a flags byte (1 wave, 2 scrolling, 4 bonus), then two
                // bytes and two shorts that are skipped, three shorts for configureLevel, and the
                // objects that Page.loadPages reads from the same stream.
                levelFlags = readByte();
                readByte();
                readByte();
                readShort();
                readShort();
                Page.setGrid(readShort(), readShort(), readShort());
                sceneStep = 4;
                break;
            case 4:
                Page.loadPages();
                sceneStep = 5;
                break;
            // Step 5 reads a short that is not kept, a count byte, then per entry a type byte, a
            // short and an item count, each item being a short, a length byte and length * 8
            // bytes.
            case 5:
                readShort();
                sceneCount = readByte();
                sceneTypes = new byte[sceneCount];
                sceneShorts = new short[sceneCount];
                sceneCounts = new byte[sceneCount];
                sceneValues = new short[sceneCount][];
                sceneBytes = new byte[sceneCount][];
                sceneData = new byte[sceneCount][][];
                for (int i = 0; i < sceneCount; i++) {
                    sceneTypes[i] = readByte();
                    sceneShorts[i] = readShort();
                    byte count = readByte();
                    sceneCounts[i] = count;
                    sceneValues[i] = new short[count];
                    sceneBytes[i] = new byte[count];
                    sceneData[i] = new byte[count][];
                    for (int j = 0; j < count; j++) {
                        sceneValues[i][j] = readShort();
                        byte length = readByte();
                        sceneBytes[i][j] = length;
                        sceneData[i][j] = new byte[length * 8];
                        readBytes(sceneData[i][j]);
                    }
                }
                sceneStep = 6;
                break;
            // Steps 2, 6 and 7 only pass a frame, spreading the load.
            case 6:
                sceneStep = 7;
                break;
            case 7:
                sceneStep = 8;
                break;
            case 8:
                closeStream();
                done = true;
                break;
            default:
                break;
        }

        return done;
    }

    // Maps device key codes to the game's key bit masks.
    private static int mapKey(int key) {
        // Digit keys map to 16 << n, from KEY_NUM0 at 16 to KEY_NUM9 at 8192. Menus test combined
        // masks: 65 (KEY_NUM2 or code -1) moves up, 4098 (KEY_NUM8 or code -6) down, 260 (KEY_NUM4
        // or code -2) left, 1032 (KEY_NUM6 or code -5) right. Unknown codes give 0.
        switch (key) {
            case -22:
                return 65536;
            case -21:
                return 131072;
            case -20:
                return 524288;
            case -6:
                return 2;
            case -5:
                return 8;
            case -2:
                return 4;
            case -1:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    static boolean isKeyHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the snapshot for this frame. Releases are applied after pressedKeys is copied, so a
     * key pressed and released between two frames is still seen once.
     */
    private static void updateKeys() {
        heldKeys = keysDown;
        pressedKeys = latchedKeys;
        if (releasedKeys != 0) {
            keysDown &= ~releasedKeys;
            latchedKeys = keysDown;
        }
        releasedKeys = 0;
    }

    /**
     * Drops the latched press once this frame has seen it.
     */
    private static void clearLatchedKeys() {
        if ((pressedKeys & latchedKeys) != 0) {
            latchedKeys = 0;
        }
    }

    /**
     * A new press replaces the previous key in both keysDown and latchedKeys, so one key is
     * tracked at a time.
     */
    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        keysDown = key;
        latchedKeys = key;
    }

    /**
     * Repeats extend keysDown only, so they count as held rather than as new presses; codes -22
     * and -21 are never repeated.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -22 && keyCode != -21) {
            keysDown |= mapKey(keyCode);
        }
    }

    /**
     * Forgets all key state, including keys still physically down.
     */
    private static void resetKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        keysDown = 0;
        latchedKeys = 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKeys |= mapKey(keyCode);
    }

    private static int getLevelMask() {
        return levelFlags & 0xf;
    }

    public static boolean isWaveLevel() {
        if ((levelFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isScrollingLevel() {
        if ((levelFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isBonusLevel() {
        if ((levelFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for 0 as well.
     */
    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    public static boolean inRange(int value, int a, int b) {
        if (value <= a && value >= b || value <= b && value >= a) {
            return true;
        }
        return false;
    }

    /**
     * Closes any open stream first. Paths are absolute resource names; a missing resource leaves a
     * stream around null, so the first read throws and the caller's catch handles it.
     */
    private static void openStream(String name) {
        try {
            if (dataStream != null) {
                streamOffsets = null;
                dataStream.close();
            }
            dataStream = new DataInputStream(
                    "".getClass().getResourceAsStream(name));
        } catch (Exception ex) {
        }
    }

    /**
     * Also resets the loadResources cursors, so its next call starts with a release pass.
     */
    private static void closeStream() {
        if (dataStream != null) {
            viewIndex = 0;
            soundIndex = 0;
            currentResource = -1;
            readOffset = 0;
            entryPhase = 0;
            streamOffsets = null;
            try {
                dataStream.close();
                dataStream = null;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Reads a short count and that many ints. Offsets are relative to the data after the table,
     * with an implied first offset of 0, and entry i spans streamOffsets[i] to streamOffsets[i +
     * 1].
     */
    private static void readOffsetTable() throws Exception {
        loadIndex = 0;
        tileCount = readShort();
        streamOffsets = new int[tileCount + 1];
        streamOffsets[0] = 0;
        for (int i = 1; i < tileCount + 1; i++) {
            streamOffsets[i] = readInt();
        }
    }

    /**
     * Reads and discards in chunks of at most 5120 bytes; readFully throws at the end of the
     * stream instead of stopping short.
     */
    private static void skip(int count) throws Exception {
        while (count > 0) {
            int chunk = count > 5120 ? 5120 : count;
            byte[] stub = new byte[chunk];
            dataStream.readFully(stub);
            count -= chunk;
        }
    }

    static byte readByte() throws Exception {
        return dataStream.readByte();
    }

    static void readBytes(byte[] buffer) throws Exception {
        dataStream.readFully(buffer);
    }

    private static String readUTF() throws Exception {
        return dataStream.readUTF();
    }

    static short readShort() throws Exception {
        return dataStream.readShort();
    }

    /**
     * Big-endian: bytes 0x01 and 0x02 give 258.
     */
    public static int getUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    private static int readInt() throws Exception {
        return dataStream.readInt();
    }

    /**
     * Inclusive on both ends: randomRange(3, 5) returns 3 + r % 3.
     */
    public static int randomRange(int min, int max) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return min + r % (max - min + 1);
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    // Integer square root: table-based first guess refined with Newton steps.
    public static int sqrt(long value) {
        if (value <= 0L) {
            return 0;
        }
        // top is shifted down 4 bits at a time until it is below 16, with bits counting the shift;
        // a packed constant indexed by top then sets how far value is shifted for the first guess.
        long top = value;
        byte bits = 0;
        while (top > 15L) {
            top >>= 4;
            bits += 4;
        }
        long guess = value >> ((byte) (int) (bits + (4919131752702878224L >> (byte) (int) (top * 4L) & 7L)) >> 1);
        // Newton steps run until two successive guesses differ by at most 1, and the later one is
        // returned.
        while (true) {
            long next = guess + value / guess >> 1;
            if (guess - next <= 1L && next - guess <= 1L) {
                return (int) next;
            }
            guess = next;
        }
    }

    public static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void fillRoundRect(Graphics g, int x, int y,
            int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private static void fillTriangle(Graphics g, int x1, int y1,
            int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void openBin(boolean open) {
        if (open) {
            openStream("/Bin");
            return;
        }
        closeStream();
    }

    /**
     * Reads count ints from the open stream, or returns null if any read fails.
     */
    private static int[] readInts(int count) {
        try {
            int[] data = new int[count];
            for (int i = 0; i < count; i++) {
                data[i] = dataStream.readInt();
            }
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void loadBin() {
        openBin(true);
        // /Bin holds 11 ints for bonusIndex, 19 ints that are skipped and 91 for PlayerCharacter.sineTable.
        // A failed read leaves null.
        bonusIndex = readInts(11);
        readInts(19);
        PlayerCharacter.sineTable = readInts(91);
        openBin(false);
    }

    private static void pushMenu() {
        // menuStack rows are [menuId, menuTop, menuCursor], five levels deep.
        menuStack[menuStackSize][0] = menuId;
        menuStack[menuStackSize][2] = menuCursor;
        menuStack[menuStackSize][1] = menuTop;
        menuStackSize++;
    }

    private static void clearMenuStack() {
        menuStackSize = 0;
    }

    private static void popMenuStack() {
        menuStackSize--;
    }

    /**
     * Adjusts menuTable and other state before menu id opens. It runs before openMenu rebuilds
     * menuItems, so menuItems and menuCursor still describe the menu being left. Music stops
     * unless the main menu opens from state 8 or anything opens from state 12.
     */
    private static void prepareMenu(int id) {
        if ((id != 0 || screenState != 8) && screenState != 12) {
            stopMusic();
        }
        switch (id) {
            case 0:
                // Main menu: item 2 shows only once something is collected, item 0 only once
                // purchaseStage is set, and item 4 (text 97) is hidden when no offer page is
                // enabled.
                setMenuItemFlag(0, 2, (short) 1, collectedMask != 0);
                setMenuItemFlag(0, 0, (short) 1, purchaseStage != 0);
                if (urlFlags == 0) {
                    setMenuItemFlag(0, 4, (short) 1, false);
                    return;
                }
                break;
            case 1:
                // Opening the pause menu from outside the pause state records where to return;
                // reopening it from its own settings submenu keeps the first value.
                if (screenState != 21) {
                    returnScreen = screenState;
                    return;
                }
                break;
            case 2:
                // Level menu: the first unlockedLevel entries are shown.
                for (int i = 0; i < menuTable[2][1]; i++) {
                    setMenuItemFlag(2, i, (short) 1, i < unlockedLevel);
                }
                if (purchaseStage == 2) {
                    popupText = 103;
                    popupTimer = 30;
                    return;
                }
                break;
            case 3:
                for (int i = 0; i < 8; i++) {
                    setMenuItemFlag(3, i, (short) 1, (1 << i & collectedMask) != 0);
                }
                break;
            // Confirm menu: its one item's text follows the item just chosen in the menu being
            // left: 94 gives 108, 106 gives 109, 139 gives 176, and no menu items gives 110.
            case 4:
                if (menuItems != null) {
                    switch (menuItems[menuCursor * 2]) {
                        case 94:
                            setMenuItemText(id, 0, (short) 108);
                            return;
                        case 106:
                            setMenuItemText(id, 0, (short) 109);
                            break;
                        case 139:
                            setMenuItemText(id, 0, (short) 176);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                setMenuItemText(id, 0, (short) 110);
                return;
            case 5:
                setMenuItemText(id, 0, musicOn ? (short) 172 : (short) 173);
                setMenuItemText(id, 1, vibrateEnabled ? (short) 174 : (short) 175);
                return;
            case 6:
                prepareAbout();
                return;
            case 7:
                toggleIndex = 0;
                return;
            case 11:
                scrollIndex = 0;
                break;
            case 12:
                setMenuItemText(id, 0, musicOn ? (short) 172 : (short) 173);
                setMenuItemText(id, 1, vibrateEnabled ? (short) 174 : (short) 175);
                return;
            default:
                break;
        }
    }

    /**
     * Counts the visible items, copies them into menuItems, and places the cursor.
     */
    private static void openMenu(int id) {
        menuDirty = true;
        prepareMenu(id);
        menuId = id;
        menuCount = 0;
        for (int i = 0; i < menuTable[menuId][1]; i++) {
            if ((menuTable[menuId][10 + i * 2 + 1] & 1) != 0) {
                menuCount++;
            }
        }
        int index = 0;
        menuCursor = 0;
        if (menuItems != null) {
            menuItems = null;
        }
        menuItems = new short[menuCount * 2];
        for (int i = 0; i < menuTable[menuId][1]; i++) {
            if ((menuTable[menuId][10 + i * 2 + 1] & 1) != 0) {
                // menuTable[id][3] names a raw item and is translated here to its position among
                // the visible items.
                if (i == menuTable[id][3]) {
                    menuCursor = index;
                }
                menuItems[index * 2] = menuTable[menuId][10 + i * 2];
                menuItems[index * 2 + 1] = menuTable[menuId][10 + i * 2 + 1];
                index++;
            }
        }
        // The main menu's cursor starts at 0 while its first item is text 93.
        if (id == 0 && menuTable[id][10] == 93) {
            menuCursor = 0;
        }
        menuTop = 0;
        animTick = 0;
    }

    /**
     * Reopens the saved menu, which reruns prepareMenu, then puts back its cursor and top row.
     */
    private static void popMenu() {
        if (menuStackSize > 0) {
            menuStackSize--;
            openMenu(menuStack[menuStackSize][0]);
            menuCursor = menuStack[menuStackSize][2];
            menuTop = menuStack[menuStackSize][1];
        }
    }

    /**
     * Keeps the cursor inside the shown rows with one row of margin, only for menus with more
     * items than rows. Example: with 11 items and 5 rows, moving down to cursor 4 from top 0 gives
     * top 1, and wrapping up to item 10 gives top 6.
     */
    private static int updateMenuTop(boolean up) {
        if (menuTable[menuId][2] < menuCount) {
            if (up) {
                if (menuCursor == menuCount - 1) {
                    menuTop = menuCount - menuTable[menuId][2];
                } else if (menuCursor < menuTop + 1) {
                    menuTop = menuCursor - 1;
                }
                if (menuTop < 0) {
                    menuTop = 0;
                }
            } else {
                if (menuCursor == 0) {
                    menuTop = 0;
                } else if (menuCursor > menuTop + menuTable[menuId][2] - 2) {
                    menuTop = menuCursor - menuTable[menuId][2] + 2;
                }
                if (menuTop > menuCount - menuTable[menuId][2]) {
                    menuTop = menuCount - menuTable[menuId][2];
                }
            }
        }

        return menuTop;
    }

    private static void setMenuItemFlag(int menu, int index, short flag, boolean set) {
        short old = menuTable[menu][10 + index * 2 + 1];
        if (set) {
            menuTable[menu][10 + index * 2 + 1] = (short) (old | flag);
            return;
        }
        menuTable[menu][10 + index * 2 + 1] = (short) (old & ~flag);
    }

    private static void setMenuItemText(int menu, int index, short text) {
        menuTable[menu][10 + index * 2] = text;
    }

    /**
     * Wraps from the first item to the last; menus with fewer than two items do not move. menuDown
     * mirrors it.
     */
    private static void menuUp() {
        if (menuCount < 2) {
            return;
        }
        menuCursor = (menuCursor + menuCount - 1) % menuCount;
        menuTop = (short) updateMenuTop(true);
    }

    private static void menuDown() {
        if (menuCount < 2) {
            return;
        }
        menuCursor = (menuCursor + 1) % menuCount;
        menuTop = (short) updateMenuTop(false);
    }

    /**
     * When the cursor moves within the shown rows without wrapping, menuScroll becomes plus or
     * minus menuStep so the cursor bar slides over the next frames. The scores menu moves
     * scrollIndex between 0 and 2 instead, and menu 4 ignores movement.
     */
    private static void moveMenu() {
        menuDirty = true;
        animTick = 0;
        switch (menuId) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 9:
            case 10: {
                if (menuCount < 2) {
                    return;
                }
                int oldTop = menuTop;
                if (isKeyPressed(65)) {
                    menuUp();
                    if (oldTop == menuTop && menuCursor != menuCount - 1) {
                        menuScroll = -menuStep;
                        return;
                    }
                    break;
                }
                menuDown();
                if (oldTop == menuTop && menuCursor != 0) {
                    menuScroll = menuStep;
                    return;
                }
                break;
            }
            case 4:
                return;
            case 11:
                if (isKeyPressed(65)) {
                    scrollIndex--;
                    if (scrollIndex < 0) {
                        scrollIndex = 0;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4098)) {
                    scrollIndex++;
                    // There are 11 scores with 9 rows shown, so stepping past the end leaves
                    // scrollIndex at 2.
                    if (scrollIndex + 9 > 11) {
                        scrollIndex = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys are ignored while the cursor slide runs. Moves and soft keys wait for a popup to end,
     * but a confirm key dismisses it; the confirm key selects except in menu 4, and left or right
     * flips help pages in menu 7.
     */
    private static void handleMenuKeys() {
        if (menuScroll == 0) {
            if (!isKeyPressed(65) && !isKeyPressed(4098)) {
                if (!isKeyPressed(65536) && !isKeyPressed(131072)) {
                    if (isKeyPressed(786944)) {
                        if (popupTimer > 0) {
                            popupDismiss = true;
                        } else if (menuId != 4) {
                            selectMenuItem();
                        }
                    } else if (menuId == 7 && (isKeyPressed(260) || isKeyPressed(1032))) {
                        toggleHelpPage();
                    }
                } else if (popupTimer <= 0) {
                    handleSoftKeys();
                }
            } else if (popupTimer <= 0) {
                moveMenu();
            }
        }
        // The slide counts one frame per call toward 0 and asks for a full redraw when it ends.
        if (menuScroll > 0) {
            menuScroll--;
            if (menuScroll == 0) {
                menuDirty = true;
                return;
            }
        } else if (menuScroll < 0) {
            menuScroll++;
            if (menuScroll == 0) {
                menuDirty = true;
            }
        }
    }

    /**
     * The 65536 key selects and the 131072 key goes back, each only where menuTable enables it.
     */
    private static void handleSoftKeys() {
        if (isKeyPressed(65536) && menuTable[menuId][7] == 1) {
            selectMenuItem();
        } else if (isKeyPressed(131072) && menuTable[menuId][9] == 1) {
            popMenu();
        }
        menuDirty = true;
    }

    /**
     * The current menu is pushed before acting, so going back returns to it. In the difficulty
     * menu the third choice is refused with popup 102 while introStage is 0.
     */
    private static void selectMenuItem() {
        switch (menuId) {
            case 0:
                pushMenu();
                selectMainItem();
                break;
            case 2:
                pushMenu();
                selectLevel();
                break;
            case 3:
                pushMenu();
                selectChallenge();
                break;
            case 4:
                pushMenu();
                selectConfirmItem();
                break;
            case 5:
                pushMenu();
                selectSettingsItem();
                break;
            case 9:
                pushMenu();
                selectLanguage();
                break;
            case 10:
                if (menuCursor == 2 && introStage == 0) {
                    popupText = 102;
                    popupTimer = 30;
                    break;
                }
                pushMenu();
                selectDifficulty();
                break;
            default:
                break;
        }
        menuDirty = true;
    }

    /**
     * Text 94 opens the difficulty menu while purchaseStage is 0, otherwise the confirm menu.
     */
    private static void selectMainItem() {
        switch (menuItems[menuCursor * 2]) {
            case 93:
                openMenu(2);
                return;
            case 94:
                if (purchaseStage == 0) {
                    openMenu(10);
                    return;
                }
                openMenu(4);
                return;
            case 96:
                openMenu(3);
                return;
            case 97:
                stopMusic();
                progress = 0;
                setState(13);
                break;
            case 98:
                openMenu(11);
                return;
            case 99:
                openMenu(6);
                return;
            case 139:
                openMenu(4);
                return;
            case 141:
                openMenu(5);
                return;
            case 142:
                openMenu(7);
                return;
            default:
                break;
        }
    }

    /**
     * For the music and vibration toggles, popMenu undoes the push just made and rebuilds the menu
     * with the old label, which is then swapped for the new one before the value flips.
     */
    private static void selectSettingsItem() {
        switch (menuItems[menuCursor * 2]) {
            case 105:
                openMenu(9);
                return;
            case 106:
                openMenu(4);
                break;
            case 172:
            case 173:
                popMenu();
                menuItems[menuCursor * 2] = musicOn ? (short) 173 : (short) 172;
                musicOn = !musicOn;
                if (musicOn) {
                    playMusic(2, 1, true);
                    musicAllowed = true;
                    return;
                }
                break;
            case 174:
            case 175:
                popMenu();
                menuItems[menuCursor * 2] = vibrateEnabled ? (short) 175 : (short) 174;
                setVibration(!vibrateEnabled);
                if (vibrateEnabled) {
                    vibrate(1500);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The cursor is used as the level number, which holds because the level menu shows its first
     * unlockedLevel entries in order.
     */
    private static void selectLevel() {
        levelNo = menuCursor;
        revealStep = 0;
        revealLevel = 0;
        setState(15);
    }

    /**
     * Challenge texts 160 to 167 map to levels 11 to 18, so text 162 gives level 13.
     * mainLevelReached makes state 23 return to the main menu afterwards.
     */
    private static void selectChallenge() {
        levelNo = menuItems[menuCursor * 2] - 160 + 11;
        revealStep = 0;
        revealLevel = 0;
        initialState[3] = 3;
        initialState[4] = 1;
        initialState[5] = 0;
        mainLevelReached = true;
        setState(15);
    }

    /**
     * The first start also sets purchaseStage 2, starts from level 0 and saves; main levels then
     * get their opening messages.
     */
    private static void selectDifficulty() {
        difficulty = menuCursor;
        // Starting lives are 5, 3 or 1 by difficulty, which also picks the score multiplier.
        if (difficulty == 0) {
            initialState[3] = 3;
            initialState[4] = 5;
        } else if (difficulty == 1) {
            initialState[3] = 3;
            initialState[4] = 3;
        } else {
            initialState[3] = 3;
            initialState[4] = 1;
        }
        initialState[5] = 0;
        if (purchaseStage == 0) {
            purchaseStage = 2;
            unlockedLevel = 1;
            levelNo = 0;
            syncSave(0);
        }
        if (levelNo < 11) {
            msgScroll = -1;
            msgTimer = 0;
            msgIndex = msgTable[levelNo * 2];
            slideOffset = 30;
            slideIn = false;
        }
        revealStep = 0;
        revealLevel = 0;
        setState(15);
    }

    private static void selectLanguage() {
        // The cursor is the text language index. popMenuStack drops the entry that
        // selectMenuItem just pushed, and the loading title is taken from the texts still loaded.
        language = (short) menuCursor;
        popMenuStack();
        progress = 0;
        textLoadStep = 1;
        setState(11);
        levelTitle = texts[140];
    }

    /**
     * Text 108 starts over: progress resets, the pushed entry is dropped, the parent's saved
     * cursor is set to 0 and the difficulty menu opens. Text 176 quits through state 25.
     */
    private static void selectConfirmItem() {
        switch (menuItems[menuCursor * 2]) {
            case 108:
                purchaseStage = 0;
                levelNo = 0;
                unlockedMask = 0;
                unlockedLevel = 1;
                syncSave(0);
                popMenuStack();
                menuStack[menuStackSize - 1][2] = 0;
                openMenu(10);
                return;
            case 109:
                if (purchaseStage != 0) {
                    // This is reached through the main menu, settings and this menu, so
                    // menuStackSize - 3 is the main menu entry. Its top and cursor move up one
                    // row for each main menu item the reset will hide: item 0 while purchaseStage
                    // is set, and item 2 while something is collected.
                    menuStack[menuStackSize - 3][1]--;
                    menuStack[menuStackSize - 3][2]--;
                }
                if (collectedMask != 0) {
                    menuStack[menuStackSize - 3][1]--;
                    menuStack[menuStackSize - 3][2]--;
                }
                // The stack bottom's top row is kept from going below 0.
                if (menuStack[0][1] < 0) {
                    menuStack[0][1] = 0;
                }
                purchaseStage = 0;
                introStage = 0;
                collectedMask = 0;
                unlockedMask = 0;
                unlockedLevel = 1;
                vibrateEnabled = false;
                for (int i = 0; i < 11; i++) {
                    bestScores[i] = 0;
                }
                syncSave(0);
                popMenuStack();
                popMenu();
                break;
            case 176:
                setState(25);
                return;
            default:
                break;
        }
    }

    /**
     * Icon 3 marks the select key and icon 4 the back key, or 2 in menu 4. No select icon shows
     * during the text reload or the help pages, and no back icon in states 10 and 11.
     */
    private static void drawSoftKeys() {
        int left = -1;
        int right = -1;
        if (menuTable[menuId][7] == 1 && !showPagePicker) {
            if (screenState == 11) {
                left = -1;
            } else {
                left = 3;
            }
        }
        if (menuTable[menuId][9] == 1) {
            if (screenState != 10 && screenState != 11) {
                if (menuId != 4) {
                    right = 4;
                } else {
                    right = 2;
                }
            } else {
                right = -1;
            }
        }
        drawSoftKeyIcons(left, right);
    }

    /**
     * The first argument's frame of view 6 is drawn at the bottom-right corner (x 128) and the
     * second's at x 10; a negative value skips that side.
     */
    private static void drawSoftKeyIcons(int left, int right) {
        for (int i = 0; i < 2; i++) {
            if (i == 0 && left >= 0) {
                views[6].drawFrame(screenGraphics, left, 0, 128, 149, 40, 0, 0);
            } else if (right >= 0) {
                views[6].drawFrame(screenGraphics, right, 0, 10, 149, 36, 0, 0);
            }
        }
    }

    private static void drawArrow(int x, int y, int frame) {
        views[4].drawFrame(screenGraphics, frame, 0, x, y, 0, 0, 0);
    }

    /**
     * Fills the screen row by row from (0, 142, 252) at the top toward (8, 7, 77) at the bottom;
     * row 74 gets (3, 75, 166).
     */
    private static void drawGradient() {
        for (int i = 0; i < 149; i++) {
            screenGraphics.setColor(0 + 8 * i / 149,
                    142 + -135 * i / 149,
                    252 + -175 * i / 149);
            screenGraphics.fillRect(0, i, 128, 1);
        }
    }

    /**
     * Draws the open menu and returns true when done, which for a reveal means revealStep has
     * reached 22. Menus 6, 7 and 11 have their own screens. Without a pending redraw only the
     * blinking item 97 row and the cursor are repainted.
     */
    private static boolean drawMenu(boolean reveal) {
        if (menuId == 6) {
            drawAbout(0);
            return true;
        }
        if (menuId == 7) {
            drawHelp(true);
            return true;
        }
        if (menuId == 11) {
            drawScores();
            return true;
        }
        if (!menuFirstDraw && !menuDirty && !reveal && menuScroll == 0) {
            // Only the blinking medal entry needs repainting.
            if (menuId == 0 && offersVisited == 0 && !reveal && menuItems[menuCursor * 2] != 97) {
                for (int item = menuTop; item < menuTop + (menuTable[menuId][2] > menuCount ? menuCount : (int) menuTable[menuId][2]); item++) {
                    if (menuItems[item * 2] == 97) {
                        int y = 57 + 17 * (item - menuTop);
                        setClip(screenGraphics, 0, y - 8, 128, 17);
                        drawGradient();
                        drawMenuItem(item, 32, y, 6);
                        setClip(screenGraphics, 0, 0, 128, 149);
                    }
                }
            }
        } else {
            // Full redraw: background, then the logo, a title bar or the HUD, scroll arrows, the
            // shown rows and the soft keys.
            drawGradient();
            if (menuId == 0) {
                views[9 + language].drawFrame(screenGraphics, 0, 0, 64, 3, 0, 0, 0);
            } else if (menuId != 1 && menuId != 12) {
                if (menuId != 4 || menuItems[menuCursor * 2] == 176) {
                    int title = 0;
                    screenGraphics.setColor(headerColor);
                    screenGraphics.fillRect(0, 0, 128, 16);
                    switch (menuId) {
                        case 2:
                            title = 93;
                            break;
                        case 3:
                            title = 96;
                            break;
                        case 4:
                            title = 139;
                            break;
                        case 5:
                            title = 141;
                            break;
                        case 9:
                            title = 105;
                            break;
                        case 10:
                            title = 116;
                            break;
                        default:
                            break;
                    }
                    setClip(screenGraphics, 0, 0, 128, 149);
                    views[8].drawWrapped(screenGraphics, texts[title], 64, 3, 125, 1);
                    views[5].drawFrame(screenGraphics, 10, 0, 0, 8, 0, 0, 0);
                }
            } else {
                dirtyFlags = 31;
                drawHud();
            }
            if (menuId != 4 && menuCount > 1 && menuCount > menuTable[menuId][2] && !reveal) {
                if (menuTop > 0) {
                    drawArrow(64, menuTable[menuId][4] - menuTable[menuId][5], 5);
                }
                if (menuTop + menuTable[menuId][2] < menuCount) {
                    drawArrow(64, menuTable[menuId][4] + menuTable[menuId][5] * menuTable[menuId][2], 6);
                }
            }
            if (menuScroll != 0 && menuId != 4) {
                drawMenuCursor(false);
            }
            for (int item = menuTop; item < menuTop + (menuTable[menuId][2] > menuCount ? menuCount : (int) menuTable[menuId][2]); item++) {
                int x = 64;
                int anchor = 3;
                if (menuId == 0) {
                    x = 32;
                    anchor = 6;
                }
                int y = menuTable[menuId][4] + menuTable[menuId][5] * (item - menuTop);
                // During a reveal rows are shifted toward the cursor row by revealLevel tenths of
                // the distance, so at revealLevel 10 every row is drawn at the cursor's y.
                if (reveal) {
                    y += (menuCursor - item) * menuTable[menuId][5] * revealLevel / 10;
                }
                drawMenuItem(item, x, y, anchor);
            }
            if (!reveal && popupTimer <= 0) {
                drawSoftKeys();
            }
            if (menuDirty) {
                menuDirty = false;
            }
            // The first draw of a menu is repeated on the next frame.
            if (menuFirstDraw) {
                menuFirstDraw = false;
                menuDirty = true;
            }
        }
        if (menuScroll == 0 && menuId != 4) {
            drawMenuCursor(reveal && revealLevel == 10);
        }
        // The cursor item is drawn again over the highlight bar.
        if (menuId != 4 || menuDirty) {
            drawMenuItem(menuCursor, menuId == 0 ? 32 : 64,
                    menuTable[menuId][4] + menuTable[menuId][5] * (menuCursor - menuTop),
                    menuId == 0 ? 6 : 3);
        }
        views[1].palette = 0;
        if (popupTimer > 0) {
            drawPopup();
            // Popups have effects when they close: on the main menu introStage becomes 1, on the
            // level menu purchaseStage becomes 1, and on the difficulty menu the cursor moves to
            // its third item.
            if (popupTimer == 0) {
                if (menuId == 0) {
                    introStage = 1;
                    syncSave(0);
                    menuCursor = 0;
                } else if (menuId == 2) {
                    purchaseStage = 1;
                    syncSave(0);
                } else if (menuId == 10) {
                    menuCursor = 2;
                }
            }
        }
        if (reveal && revealStep < 22) {
            return false;
        }
        return true;
    }

    /**
     * Item 97 always uses palette 1, and the cursor item palette 2 except in menus 1, 4 and 12;
     * the pause state draws with view 1 instead. In the level menu an icon at x 96 shows whether
     * the level's bonus is unlocked (frame 3) or not (frame 4).
     */
    private static void drawMenuItem(int index, int x, int y, int anchor) {
        if (screenState == 21) {
            views[1].drawWrapped(screenGraphics, texts[menuItems[index * 2]], x, y, 125, anchor);
        } else {
            if (menuItems[index * 2] == 97) {
                views[8].palette = 1;
            } else if (index == menuCursor && menuId != 1 && menuId != 12 && menuId != 4) {
                views[8].palette = 2;
            } else {
                views[8].palette = 0;
            }
            views[8].drawWrapped(screenGraphics, texts[menuItems[index * 2]], x, y, 125, anchor);
            views[8].palette = 0;
        }
        if (menuId == 2 && bonusIndex[index] >= 0) {
            if ((1 << bonusIndex[index] & unlockedMask) != 0) {
                views[5].drawFrame(screenGraphics, 3, 0, 96, y, 0, 0, 0);
            } else {
                views[5].drawFrame(screenGraphics, 4, 0, 96, y, 0, 0, 0);
            }
        }
        // Item 97 blinks a marker until offersVisited is set; item 119 shows one while introStage is
        // 0.
        if (menuItems[index * 2] == 97 && offersVisited == 0 && frameCount % 10 < 5) {
            views[8].measure(texts[97]);
            views[5].drawFrame(screenGraphics, 9, 0, x + Font.lastWidth + 5, y, 0, 0, 0);
        }
        if (menuItems[index * 2] == 119 && introStage == 0) {
            views[8].measure(texts[119]);
            views[5].drawFrame(screenGraphics, 11, 0, x + Font.lastWidth + 5, y, 0, 0, 0);
        }
    }

    /**
     * Repaints the gradient under the previous cursor frame, draws a 16-pixel highlight bar with a
     * 1-pixel border, then the animated icon. During a slide y is offset by menuScroll / menuStep
     * of a row: with menuStep 3 and a 17-pixel pitch, menuScroll 2 places it 11 pixels above the
     * cursor row.
     */
    private static void drawMenuCursor(boolean slideInFromLeft) {
        int[] frameRect = new int[4];
        int x = 15;
        int y = menuTable[menuId][4] + menuTable[menuId][5] * (menuCursor - menuTop)
                + menuTable[menuId][5] * -menuScroll / menuStep;
        int sheet;
        int frame;
        switch (menuId) {
            case 0:
            case 1:
            case 5:
            case 9:
            case 12:
                sheet = 4;
                frame = 0;
                break;
            case 2:
                sheet = 5;
                frame = iconFrames[menuCursor];
                break;
            case 3:
                sheet = 5;
                frame = iconFrames[menuCursor + 11];
                break;
            default:
                sheet = 5;
                frame = 0;
                break;
        }
        views[sheet].getFrameRect(frameRect, frame,
                (animTick - 1 + views[sheet].frameCount(frame)) % views[sheet].frameCount(frame), 32);
        setClip(screenGraphics, 15 + frameRect[0], y + frameRect[1],
                frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
        drawGradient();
        // In a reveal the icon slides in from the left, 8 pixels per revealStep.
        if (slideInFromLeft) {
            x = 15 + revealStep * 8;
        }
        setClip(screenGraphics, 0, 0, 128, 149);
        screenGraphics.setColor(15752312);
        screenGraphics.fillRect(0, y - 8 - 1, 128, 18);
        screenGraphics.setColor(16773120);
        screenGraphics.fillRect(0, y - 8, 128, 16);
        views[sheet].drawFrame(screenGraphics, frame, animTick, x, y, 0, 0, 0);
        animTick++;
        if (slideInFromLeft) {
            setClip(screenGraphics, x + frameRect[2], y - 8, 128 - x, 16);
        }
        if (animTick >= views[sheet].frameCount(frame)) {
            animTick = 0;
        }
    }

    /**
     * Box centred on y 100 and sized to the text. Each call counts popupTimer down, and at 0 or on
     * dismissal the popup is cleared and the menu redrawn.
     */
    private static void drawPopup() {
        int th = views[1].textHeight(texts[popupText], 115) + 20;
        screenGraphics.setColor(16777215);
        fillRoundRect(screenGraphics, 1, 100 - th / 2, 125, th, 5, 5);
        screenGraphics.setColor(6858980);
        fillRoundRect(screenGraphics, 3, 100 - th / 2 + 2, 121, th - 4, 5, 5);
        views[1].drawWrapped(screenGraphics, texts[popupText], 64, 100, 115, 3);
        if (popupTimer % 10 < 5) {
            screenGraphics.setColor(16777215);
            fillTriangle(screenGraphics, 115, 100 + th / 2 - 8, 121, 100 + th / 2 - 8, 118, 100 + th / 2 - 8 + 3);
        }
        popupTimer--;
        if (popupTimer <= 0 || popupDismiss) {
            popupText = -1;
            popupTimer = 0;
            popupDismiss = false;
            menuDirty = true;
        }
    }

    /**
     * Finishing the last shown level shows the next: unlockedLevel 3 and level 2 give 4.
     * Completing level 10 on difficulty 1 with introStage 0 sets introStage 2.
     */
    private static void completeLevel() {
        if (levelNo >= unlockedLevel - 1) {
            unlockedLevel = (short) (levelNo + 2);
        }
        // A bonus level opens when the level has one and counters[3] has all of bits 1..4 set (0x1e).
        if (bonusIndex[levelNo] != -1 && (1 << bonusIndex[levelNo] & unlockedMask) == 0
                && (Page.player.counters[3] & 0x1e) == 30) {
            unlockedMask |= 1 << bonusIndex[levelNo];
            short before = collectedMask;
            collectedMask |= 1 << bonusIndex[levelNo];
            // The popup appears only when the bonus was not collected before.
            if (before != collectedMask) {
                popupText = 100;
                popupTimer = 30;
            }
        }
        if (levelNo == 10 && difficulty == 1 && introStage == 0) {
            introStage = 2;
        }
        syncSave(0);
    }

    /**
     * The first frame, or any frame with menuDirty, draws the whole screen with the title and, for
     * levels, name text 149 + level and description 120 + level; later frames redraw only the
     * strip from y 123 with the bar and its marker.
     */
    private static void drawLoadingScreen(boolean showLevel) {
        int level = levelNo;
        if (progress == 0) {
            stopMusic();
        }
        if (progress != 0 && !menuDirty) {
            setClip(screenGraphics, 0, 123, 128, 26);
        }
        drawGradient();
        setClip(screenGraphics, 0, 0, 128, 149);
        if (progress == 0 || menuDirty) {
            if (views[1] != null) {
                views[1].drawWrapped(screenGraphics, levelTitle != null ? levelTitle : texts[140], 64, 125, 125, 33);
            }
            if (showLevel && views[8] != null && showLevel) {
                views[8].drawText(screenGraphics, texts[149 + level], 8, 23, 20);
            }
            if (showLevel && views[1] != null) {
                views[1].drawWrapped(screenGraphics, texts[120 + levelNo], 8, 40, 112, 20);
            }
        }
        drawProgressBar();
        if (views[4] != null) {
            views[4].drawFrame(screenGraphics, 4, 0, 128 * progress / 100, 134, 0, 0, 0);
        }
        if (menuDirty) {
            menuDirty = false;
        }
    }

    /**
     * Puts the MIDlet-Version property in place of the "X.X.X" marker in text 77 when the marker
     * is found after the first character. Pages 77 to 90 are then shown.
     */
    private static void prepareAbout() {
        views[1].textOffset = 0;
        selCount = 13;
        selIndex = 0;
        int index = texts[77].indexOf("X.X.X");
        if (index > 0) {
            String version = GloftSUUP.instance.getAppProperty("MIDlet-Version");
            texts[77] = new StringBuffer().append(texts[77].substring(0, index)).append(version)
                    .append(texts[77].substring(index + 5, texts[77].length())).toString();
        }
        views[1].textOffset = 0;
    }

    /**
     * Up and down step through selCount + 1 pages with wrap-around, so going up from page 0
     * reaches 13. Mode 0 adds a title bar and moves the text down 9 pixels. Drawing happens only
     * after a change or a redraw request.
     */
    private static void drawAbout(int mode) {
        boolean changed = false;
        int top = mode == 0 ? 9 : 0;
        if (isKeyPressed(4163)) {
            if (isKeyPressed(65)) {
                selIndex--;
            } else {
                selIndex++;
            }
            selIndex = (selIndex + selCount + 1) % (selCount + 1);
            if (!menuDirty) {
                changed = true;
            }
        }
        if (!menuDirty && !changed) {
            return;
        }
        menuDirty = false;
        if (changed) {
            setClip(screenGraphics, 0, 5 + top, 128, 139);
        }
        drawGradient();
        if (mode == 0) {
            screenGraphics.setColor(headerColor);
            screenGraphics.fillRect(0, 0, 128, 16);
            views[8].drawWrapped(screenGraphics, texts[99], 64, 3, 125, 1);
            views[5].drawFrame(screenGraphics, 10, 0, 0, 8, 0, 0, 0);
            drawSoftKeyIcons(-1, 4);
        } else {
            drawSoftKeyIcons(-1, 0);
        }
        views[1].textOffset = 0;
        drawArrow(64, 16 + top, 5);
        drawArrow(64, 133 + top, 6);
        views[1].drawWrapped(screenGraphics, texts[77 + selIndex], 64, 74 + top, 128, 3);
        views[1].textOffset = 0;
        setClip(screenGraphics, 0, 0, 128, 149);
    }

    /**
     * Three help pages with wrap-around; the left mask goes back one.
     */
    private static void toggleHelpPage() {
        if (isKeyPressed(260)) {
            toggleIndex = (toggleIndex + 3 - 1) % 3;
        } else {
            toggleIndex = (toggleIndex + 3 + 1) % 3;
        }
        menuDirty = true;
    }

    /**
     * Page titles are texts 143 to 145 and bodies 146 to 148; inside the pause menu the HUD
     * replaces the header.
     */
    private static void drawHelp(boolean withHeader) {
        if (menuDirty) {
            String text = texts[146 + toggleIndex];
            drawGradient();
            if (withHeader) {
                screenGraphics.setColor(headerColor);
                screenGraphics.fillRect(0, 0, 128, 16);
                views[8].drawWrapped(screenGraphics, texts[142], 64, 3, 125, 1);
                views[5].drawFrame(screenGraphics, 10, 0, 0, 8, 0, 0, 0);
            } else {
                dirtyFlags = 31;
                drawHud();
            }
            drawArrow(30, 39, 8);
            drawArrow(98, 39, 7);
            views[1].palette = 0;
            views[1].drawWrapped(screenGraphics, texts[143 + toggleIndex], 64, 35, 125, 1);
            views[1].drawWrapped(screenGraphics, text, 64, 55, 125, 17);
            drawSoftKeys();
            menuDirty = false;
        }
    }

    /**
     * Shows 9 of the 11 level names from scrollIndex with their best score, or "--" when it is 0.
     */
    private static void drawScores() {
        if (menuDirty) {
            drawGradient();
            drawSoftKeys();
            screenGraphics.setColor(headerColor);
            screenGraphics.fillRect(0, 0, 128, 16);
            views[8].drawWrapped(screenGraphics, texts[98], 64, 3, 125, 1);
            views[5].drawFrame(screenGraphics, 10, 0, 0, 8, 0, 0, 0);
            int y = menuTable[menuId][4];
            for (int row = scrollIndex; row < menuTable[menuId][2] + scrollIndex; row++) {
                views[1].palette = 1;
                views[1].drawText(screenGraphics, texts[menuTable[menuId][10 + row * 2]], 12, y, 6);
                views[1].palette = 0;
                if (bestScores[row] > 0) {
                    views[1].drawText(screenGraphics, new StringBuffer().append("").append(bestScores[row]).toString(), 115, y, 10);
                } else {
                    views[1].drawText(screenGraphics, "--", 115, y, 10);
                }
                y += menuTable[menuId][5];
            }
            if (scrollIndex > 0) {
                drawArrow(64, menuTable[menuId][4] - menuTable[menuId][5], 5);
            }
            if (scrollIndex + menuTable[menuId][2] < menuCount) {
                drawArrow(64, menuTable[menuId][4] + menuTable[menuId][5] * menuTable[menuId][2], 6);
            }
            menuDirty = false;
        }
    }

    /**
     * Confirm keys and the 65536 key act on the cursor item: 139, 170 and 171 open a confirmation,
     * 141 the settings submenu, 142 help, 169 resumes. The 131072 key leaves settings back to the
     * pause menu's second item, or resumes play. Up and down wrap.
     */
    private static void handlePauseMenu() {
        if (isKeyPressed(786944) || isKeyHeld(786944) || isKeyPressed(65536)) {
            menuDirty = true;
            switch (menuItems[menuCursor * 2]) {
                case 139:
                case 170:
                case 171:
                    showInfoPanel = true;
                    return;
                case 141:
                    openMenu(12);
                    return;
                case 142:
                    toggleIndex = 0;
                    showPagePicker = true;
                    return;
                case 169:
                    dirtyFlags = 31;
                    setState(returnScreen);
                    // Resuming restarts the remembered music, looping id 10 without end;
                    // resumeMusic -1 plays nothing because startMusic ignores negative ids.
                    playMusic(resumeMusic, resumeMusic == 10 ? -1 : 1, false);
                    resumeMusic = -1;
                    return;
                case 172:
                case 173:
                    menuItems[menuCursor * 2] = musicOn ? (short) 173 : (short) 172;
                    musicOn = !musicOn;
                    if (musicOn) {
                        playMusic(2, 1, true);
                        // On scrolling levels, turning music on marks id 10 to resume after the
                        // pause.
                        if (isScrollingLevel()) {
                            resumeMusic = 10;
                            return;
                        }
                    }
                    break;
                case 174:
                case 175:
                    menuItems[menuCursor * 2] = vibrateEnabled ? (short) 175 : (short) 174;
                    setVibration(!vibrateEnabled);
                    if (vibrateEnabled) {
                        vibrate(1500);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressed(131072)) {
            if (menuId == 12) {
                openMenu(1);
                menuCursor = 1;
                return;
            }
            dirtyFlags = 31;
            setState(returnScreen);
            playMusic(resumeMusic, resumeMusic == 10 ? -1 : 1, false);
            resumeMusic = -1;
            return;
        }
        if (isKeyPressed(4098)) {
            menuCursor = (menuCursor + 1) % menuCount;
            menuDirty = true;
            return;
        }
        if (isKeyPressed(65)) {
            menuCursor = (menuCursor - 1 + menuCount) % menuCount;
            menuDirty = true;
        }
    }

    /**
     * Question text per item: 139 gives 176, 170 gives 178 and 171 gives 179.
     */
    private static void drawConfirm(int item) {
        if (menuDirty) {
            dirtyFlags = 31;
            drawHud();
            setClip(screenGraphics, 0, 18, 128, 131);
            drawGradient();
            screenGraphics.setColor(16494655);
            setClip(screenGraphics, 0, 0, 128, 149);
            int text = 0;
            switch (item) {
                case 139:
                    text = 176;
                    break;
                case 170:
                    text = 178;
                    break;
                case 171:
                    text = 179;
                    break;
                default:
                    break;
            }
            views[1].drawWrapped(screenGraphics, texts[text], 64, 75, 125, 1);
            drawSoftKeyIcons(3, 2);
            menuDirty = false;
        }
    }

    private static void handleHelpKeys() {
        if (!isKeyPressed(260) && !isKeyPressed(1032)) {
            if (isKeyPressed(131072)) {
                showPagePicker = false;
                menuDirty = true;
            }
            return;
        }
        toggleHelpPage();
    }

    /**
     * The 65536 key confirms: 139 quits, 170 restarts the level from its start with its opening
     * messages, 171 frees the level and returns to the main menu. The 131072 key closes the panel.
     */
    private void handleConfirm() {
        if (isKeyPressed(65536)) {
            menuDirty = true;
            switch (menuItems[menuCursor * 2]) {
                case 139:
                    setState(25);
                    showInfoPanel = false;
                    return;
                case 170:
                    if (levelNo < 11) {
                        msgScroll = -1;
                        msgTimer = 0;
                        msgIndex = msgTable[levelNo * 2];
                        slideOffset = 30;
                        slideIn = false;
                    }
                    restartLevel(false);
                    setState(17);
                    startRequested = true;
                    showInfoPanel = false;
                    break;
                case 171:
                    unloadLevel(true);
                    startLoading();
                    clearMenuStack();
                    startTransition(21, 8);
                    setState(6);
                    showInfoPanel = false;
                    return;
                default:
                    break;
            }
            return;
        }
        if (isKeyPressed(131072)) {
            showInfoPanel = false;
            menuDirty = true;
        }
    }

    private static void resetRewards() {
        rewardCounts[0] = 0;
        rewardCounts[1] = 0;
        rewardCounts[2] = 0;
        rewardCounts[3] = 0;
    }

    /**
     * Sums count times points times multiplier in tenths, kinds 0 and 2 using the difficulty
     * multiplier. Example on difficulty 2 with counts 4, 1, 2 and 1: 60 + 100 + 150 - 100 = 210. A
     * negative total gives 0.
     */
    private static int computeScore() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            int multiplier = 10;
            if (i == 0 || i == 2) {
                multiplier = rewardMultipliers[difficulty];
            }
            total += rewardCounts[i] * rewardValues[i] * multiplier / 10;
        }
        if (total > 0) {
            return total;
        }
        return 0;
    }

    /**
     * popupTimer below 0 means drawResults has finished its popup. The 65536 key goes on: after
     * level 10 the credits show once, after the credits it goes to the offers screen or, with no
     * offer page, to the main menu, and otherwise the next level loads, or its bonus when
     * counters[3] has all four bits and the level has one. The 131072 key asks whether to quit, or
     * in the credits raises the offer question first.
     */
    private void handleResults() {
        if (rewardPending) {
            // In the quit question the 65536 key quits to the main menu and the 131072 key
            // cancels.
            if (isKeyPressed(65536)) {
                unloadLevel(true);
                startLoading();
                clearMenuStack();
                setState(8);
                openMenu(0);
                return;
            }
            if (isKeyPressed(131072)) {
                rewardPending = false;
                resetKeys();
            }
            return;
        }
        if (isKeyPressed(65536) && popupTimer < 0) {
            if (!creditsShown && levelNo == 10) {
                refreshPending = true;
                creditsShown = true;
                if (urlFlags == 0) {
                    purchaseConfirm = true;
                }
                prepareAbout();
                return;
            }
            if (creditsShown) {
                if (purchaseConfirm) {
                    purchaseConfirm = false;
                    creditsShown = false;
                    unloadLevel(true);
                    startLoading();
                    clearMenuStack();
                    if (urlFlags == 0) {
                        openMenu(0);
                        setState(8);
                        return;
                    }
                    progress = 0;
                    setState(13);
                }
                return;
            }
            // Level 10 and levels from 18 up do not go on from here.
            if (levelNo < 18 && levelNo != 10) {
                if ((Page.player.counters[3] & 0x1e) == 30 && bonusIndex[levelNo] != -1) {
                    levelNo = bonusIndex[levelNo] + 11;
                    mainLevelReached = false;
                } else {
                    levelNo++;
                }
                unloadLevel(true);
                startLoading();
                setState(16);
            }
            return;
        }
        if (!isKeyPressed(786944) && !isKeyHeld(786944)) {
            if (isKeyPressed(131072) && popupTimer < 0) {
                if (creditsShown) {
                    if (purchaseConfirm) {
                        purchaseConfirm = false;
                        creditsShown = false;
                        unloadLevel(true);
                        startLoading();
                        clearMenuStack();
                        openMenu(0);
                        setState(8);
                        return;
                    }
                    purchaseConfirm = true;
                    resetKeys();
                    return;
                }
                rewardPending = true;
            }
        } else if (popupTimer > 1) {
            popupDismiss = true;
        }
    }

    /**
     * Shows three reward rows with icon, count and points, a penalty row for kind 3, the total and
     * a rating icon, or the quit question, the offer question or the credits.
     */
    private static void drawResults() {
        if (rewardPending) {
            drawGradient();
            views[1].drawWrapped(screenGraphics, texts[179], 64, 74, 125, 3);
            drawSoftKeyIcons(3, 2);
            return;
        }
        if (!creditsShown) {
            int total = computeScore();
            drawGradient();
            views[8].drawWrapped(screenGraphics, texts[111], 64, 17, 125, 3);
            int y = 35;
            for (int i = 0; i < 3; i++) {
                int multiplier = 10;
                if (i == 0 || i == 2) {
                    multiplier = rewardMultipliers[difficulty];
                }
                views[rewardDisplay[i * 3]].drawFrame(screenGraphics, rewardDisplay[i * 3 + 1], 0, 15,
                        y + rewardDisplay[i * 3 + 2], 0, 0, 0);
                if (i == 1) {
                    for (int j = 1; j < 5; j++) {
                        if ((Page.player.counters[3] & 1 << j) != 0) {
                            views[3].drawFrame(screenGraphics, 15 + j - 1, 0, 15, y - 8, 0, 0, 0);
                        }
                    }
                }
                views[1].drawWrapped(screenGraphics, new StringBuffer().append("x ").append(rewardCounts[i]).toString(), 76, y, 125, 6);
                views[1].drawWrapped(screenGraphics, new StringBuffer().append("").append(rewardCounts[i] * rewardValues[i] * multiplier / 10).toString(), 116, y,
                        125, 10);
                y += 19;
            }
            views[8].drawWrapped(screenGraphics, texts[112], 15, y + 2, 125, 6);
            views[1].palette = 1;
            views[1].drawWrapped(screenGraphics, new StringBuffer().append("x ").append(rewardCounts[3]).toString(), 76, y, 125, 6);
            views[1].drawWrapped(screenGraphics, new StringBuffer().append("").append(rewardCounts[3] * -100).toString(), 116, y, 125, 10);
            views[1].palette = 0;
            y += 19;
            views[8].drawWrapped(screenGraphics, texts[113], 15, y + 2, 125, 6);
            views[1].drawWrapped(screenGraphics, new StringBuffer().append("").append(total).toString(), 116, y, 125, 10);
            y += 29;
            // The rating is (kind 0 count + 5 * kind 2 count) * 100 / scoreMax, raised to at least
            // 61; the icon is frame 8 - (rating - 61) / 10, so 85 draws frame 6 and 61 to 70 draw
            // frame 8.
            int rating = (rewardCounts[0] + rewardCounts[2] * 5) * 100 / scoreMax;
            if (rating < 61) {
                rating = 61;
            }
            int icon = 3 - (rating - 61) / 10;
            views[8].drawWrapped(screenGraphics, texts[114], 15, y - 7, 125, 6);
            views[5].drawFrame(screenGraphics, 5 + icon, 0, 95, y - 16, 0, 0, 0);
            if (popupTimer > 1) {
                drawPopup();
                return;
            }
            // Setting popupTimer to -1 tells handleResults the screen now accepts input.
            popupTimer = -1;
            drawSoftKeyIcons(0, 4);
            return;
        }
        // After the credits, with an offer page enabled, the offer question (text 65) replaces
        // them.
        if (purchaseConfirm && urlFlags != 0) {
            drawGradient();
            drawSoftKeyIcons(3, 2);
            views[1].drawWrapped(screenGraphics, texts[65], 64, 74, 85, 3);
            return;
        }
        drawAbout(1);
    }

    // Message texts start with a two-character speaker prefix such as "M:".
    private static void drawMessage(Graphics g) {
        // Draws only once updateMessage has started a page, msgScroll 0 or more. The lower box
        // always carries text 247; the upper box appears once a prefix other than "M:" sets
        // tagState, and the current speaker's box gets two lines of the body from msgScroll. An
        // unknown prefix keeps the previous label.
        if (msgIndex != -1 && msgScroll >= 0) {
            msgBody = texts[msgIndex].substring(2);
            tagPrefix = texts[msgIndex].substring(0, 2);
            boolean mainSpeaker = false;
            if (tagPrefix.compareTo("M:") == 0) {
                mainSpeaker = true;
            } else {
                tagState = 0;
                if (tagPrefix.compareTo("C:") == 0) {
                    tagLabel = texts[251];
                } else if (tagPrefix.compareTo("T:") == 0) {
                    tagLabel = texts[248];
                } else if (tagPrefix.compareTo("G:") == 0) {
                    tagLabel = texts[249];
                } else if (tagPrefix.compareTo("L:") == 0) {
                    tagLabel = texts[250];
                }
            }
            if (msgIndex >= 0 && msgIndex < texts.length) {
                int th = 2 * views[1].lineHeight();
                int lineHeight = views[1].lineHeight();
                setClip(g, 0, 0, 128, 149);
                g.setColor(16777215);
                fillRoundRect(g, 3, 103, 100, th + 10, 5, 5);
                fillRoundRect(g, 3, 103 - lineHeight - 4, 50, lineHeight + 4, 5, 5);
                g.setColor(6858980);
                g.setColor(mainSpeaker ? 6858980 : 4751520);
                fillRoundRect(g, 4, 104, 98, th + 10 - 2, 5, 5);
                fillRoundRect(g, 4, 103 - lineHeight - 4 + 1, 48, lineHeight + 4 - 2, 5, 5);
                views[1].drawWrapped(screenGraphics, texts[247], 28, 103 - lineHeight - 2 + 0, 90, 17);
                if (mainSpeaker) {
                    views[1].drawLines(screenGraphics, msgBody, 8, 108, 90, msgScroll, 2, 20);
                    if (msgTimer % 10 < 5) {
                        g.setColor(16777215);
                        fillTriangle(g, 93, 103 + th + 10 - 7, 99, 103 + th + 10 - 7, 96, 103 + th + 10 - 7 + 3);
                    }
                }
                if (tagState != -1) {
                    g.setColor(16777215);
                    fillRoundRect(g, 25, 20, 100, th + 10, 5, 5);
                    fillRoundRect(g, 59, 20 - lineHeight - 4, 66, lineHeight + 4, 5, 5);
                    g.setColor(mainSpeaker ? 4751520 : 6858980);
                    fillRoundRect(g, 26, 21, 98, th + 10 - 2, 5, 5);
                    fillRoundRect(g, 60, 20 - lineHeight - 4 + 1, 64, lineHeight + 4 - 2, 5, 5);
                    views[1].drawWrapped(screenGraphics, tagLabel, 88, 20 - lineHeight - 2 + 0, 90, 17);
                    if (!mainSpeaker) {
                        views[1].drawLines(screenGraphics, msgBody, 30, 25, 90, msgScroll, 2, 20);
                        if (msgTimer % 10 < 5) {
                            g.setColor(16777215);
                            fillTriangle(g, 115, 20 + th + 10 - 7, 121, 20 + th + 10 - 7, 118, 20 + th + 10 - 7 + 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each page stays 60 frames unless a key jumps ahead. A page shows two lines and the text
     * advances when none are left: a 5-line body shows pages at 0, 2 and 4 and moves on at 6, and
     * 2 lines or fewer take one page. Past the level's last message, or on the 131072 key, the
     * sequence ends, the bars open and hint 236 + levelNo appears.
     */
    private static void updateMessage() {
        if (isKeyPressed(131072) || isKeyPressed(786944)) {
            msgTimer = 0;
        }
        if (msgTimer == 0) {
            if (msgScroll == -1) {
                msgScroll = 0;
            } else {
                msgScroll += 2;
                int lines = views[1].lineCount(msgBody, 90);
                if (lines <= 2 || msgScroll / 2 > (lines + 2 - 1) / 2 - 1) {
                    msgScroll = 0;
                    msgIndex++;
                }
            }
            if (msgScroll >= 0) {
                msgTimer = 60;
            }
            if (msgIndex > msgTable[levelNo * 2 + 1] || isKeyPressed(131072)) {
                msgTimer = -1;
                msgIndex = -1;
                slideIn = true;
                msgScroll = -1;
                tagState = -1;
                tagLabel = "";
                dirtyFlags = 31;
                showHint(236 + levelNo);
            }
        } else {
            msgTimer--;
        }
    }

    /**
     * One byte, 1 for true.
     */
    private static boolean syncBoolean(boolean value) {
        if (saveWriteMode) {
            saveBuffer[saveOffset++] = (byte) (value ? 1 : 0);
            return value;
        }
        if (saveBuffer[saveOffset++] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Two bytes, low byte first; reading sign-extends to a short. Example: 300 is stored as 0x2C
     * then 0x01.
     */
    private static int syncShort(int value) {
        int result = value;
        if (saveWriteMode) {
            saveBuffer[saveOffset++] = (byte) (value & 0xff);
            saveBuffer[saveOffset++] = (byte) (value >> 8 & 0xff);
        } else {
            result = (short) (saveBuffer[saveOffset++] & 0xff | (saveBuffer[saveOffset++] & 0xff) << 8);
        }
        return result;
    }

    // Mode 1 loads the save record, mode 0 writes it.
    private static void syncSave(int mode) {
        // The field order below is the record layout and must match in both directions; it uses 37
        // of the 512 bytes. On load, a missing or unreadable record or one of another size leaves
        // every field unchanged: the buffer is filled from the current values and never stored.
        boolean invalid = false;
        // The saved data is record 1 of the store.
        if (mode == 1) {
            try {
                RecordStore store = RecordStore.openRecordStore("SURFSUP", true);
                if (store.getNumRecords() > 0) {
                    saveBuffer = store.getRecord(1);
                    invalid = saveBuffer.length != 512;
                } else {
                    invalid = true;
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                invalid = true;
            }
        }
        if (mode != 0 && !invalid) {
            saveWriteMode = false;
        } else {
            saveBuffer = new byte[512];
            saveWriteMode = true;
        }
        saveOffset = 0;
        language = (short) syncShort(language);
        offersVisited = (short) syncShort(offersVisited);
        purchaseStage = (short) syncShort(purchaseStage);
        unlockedLevel = (short) syncShort(unlockedLevel);
        collectedMask = (short) syncShort(collectedMask);
        introStage = (short) syncShort(introStage);
        unlockedMask = (short) syncShort(unlockedMask);
        vibrateEnabled = syncBoolean(vibrateEnabled);
        for (int i = 0; i < 11; i++) {
            bestScores[i] = (short) syncShort(bestScores[i]);
        }
        // Writing adds the record when the store is empty and otherwise replaces record 1;
        // failures are dropped.
        if (mode == 0) {
            try {
                RecordStore store = RecordStore.openRecordStore("SURFSUP", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(saveBuffer, 0, 512);
                } else {
                    store.setRecord(1, saveBuffer, 0, 512);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveBuffer = null;
        collectGarbage();
    }

    /**
     * Queues vibration when enabled and nothing is queued: a 1500 ms duration gives one pulse and
     * any other two.
     */
    static void vibrate(int duration) {
        if (vibrateEnabled && vibrateLoops == 0) {
            vibrateDuration = duration;
            vibrateLoops = vibrateDuration == 1500 ? 1 : 2;
            System.out.println(new StringBuffer().append("*** vibrate!! duration: ").append(vibrateDuration).append(", loop: ")
                    .append(vibrateLoops).toString());
        }
    }

    private static void setVibration(boolean enabled) {
        vibrateEnabled = enabled;
        syncSave(0);
    }

    /**
     * Starts a pulse once the previous one plus 100 ms has passed, so a request after a long pause
     * starts at once. Each pulse uses up one loop.
     */
    private static void updateVibration() {
        if (vibrateEnabled && vibrateLoops > 0
                && System.currentTimeMillis() - vibrateStart > vibrateDuration + 100) {
            try {
                Display.getDisplay(GloftSUUP.instance).vibrate(vibrateDuration);
                vibrateStart = System.currentTimeMillis();
                if (vibrateLoops-- == 0) {
                    vibrateStart = 0L;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * On the main menu each press matching the next mask of cheatKeys advances cheatIndex, any
     * other key restarts the sequence, and completing it toggles cheatMode. With cheatMode on,
     * KEY_STAR unlocks every level and bonus and KEY_POUND the next level on the main menu; in
     * play KEY_STAR jumps to the celebration and KEY_POUND sets counters[0] to 99.
     */
    private static void handleCheats() {
        if (screenState == 8 && menuId == 0) {
            if (isKeyPressed(cheatKeys[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex == cheatKeys.length) {
                    cheatIndex = 0;
                    cheatMode = !cheatMode;
                }
            } else if (anyKeyPressed()) {
                cheatIndex = 0;
            }
        }
        if (cheatMode) {
            if (screenState == 8 && menuId == 0) {
                if (isKeyPressed(16384)) {
                    if (purchaseStage == 0) {
                        purchaseStage = 2;
                    }
                    unlockedLevel = 11;
                    unlockedMask = 255;
                    collectedMask = 255;
                    menuDirty = true;
                    openMenu(0);
                    return;
                }
                if (isKeyPressed(32768) && unlockedLevel < 11) {
                    if (purchaseStage == 0) {
                        purchaseStage = 2;
                    }
                    unlockedMask |= 1 << bonusIndex[unlockedLevel];
                    collectedMask |= 1 << bonusIndex[unlockedLevel];
                    unlockedLevel++;
                    menuDirty = true;
                    openMenu(0);
                }
            } else if (screenState == 17) {
                if (isKeyPressed(16384)) {
                    setState(22);
                    return;
                }
                if (isKeyPressed(32768) && Page.player != null) {
                    Page.player.setCounter(0, 99);
                }
            }
        }
    }

    /**
     * Clears the lowest set bit until none remain, so 0b1011 gives 3.
     */
    private static int bitCount(int mask) {
        int count = 0;
        while (mask != 0) {
            mask &= mask - 1;
            count++;
        }
        return count;
    }

    /**
     * Index of the lowest set bit; the mask must not be 0, and callers test the key mask before
     * calling.
     */
    private static int lowestBit(int mask) {
        int bit = 0;
        while ((mask & 1) != 1) {
            mask >>= 1;
            bit++;
        }
        return bit;
    }

    // Reads the operator link properties and works out which offer pages are enabled.
    private static void readUrls() {
        // Links are grouped by urlKeys index: 0 goes to page 6's list; 1 to 3 enable pages 0 to 2
        // unless the value is the removal marker, a missing value still enabling them; 4 to 7, 8
        // to 11 and 12 to 13 fill pages 3, 4 and 5, each enabled when any of its links is set. A
        // link counts only when present and equal to neither marker.
        urlFlags = 0;
        urls = new String[16];
        urlSlotFlags = new short[9];
        for (int i = 0; i < 15; i++) {
            String key = new StringBuffer().append("URL-").append(urlKeys[i]).toString();
            urls[i] = GloftSUUP.instance.getAppProperty(key);
            if (urls[i] == null || urls[i].trim().length() == 0) {
                urls[i] = null;
            }
            if (i == 0) {
                if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0
                        && urls[i].toUpperCase().compareTo(delToken) != 0) {
                    urlSlotFlags[6] |= 1 << i;
                }
            } else if (i >= 1 && i <= 3) {
                if (urls[i] == null || urls[i].toUpperCase().compareTo(delToken) != 0) {
                    urlFlags |= 1 << i - 1;
                    if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0) {
                        urlSlotFlags[i - 1] |= 1 << i;
                    }
                }
            } else if (i >= 4 && i <= 7) {
                if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0
                        && urls[i].toUpperCase().compareTo(delToken) != 0) {
                    urlSlotFlags[3] |= 1 << i;
                }
                if (i == 7 && urlSlotFlags[3] != 0) {
                    urlFlags |= 8;
                }
            } else if (i >= 8 && i <= 11) {
                if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0
                        && urls[i].toUpperCase().compareTo(delToken) != 0) {
                    urlSlotFlags[4] |= 1 << i;
                }
                if (i == 11 && urlSlotFlags[4] != 0) {
                    urlFlags |= 0x10;
                }
            } else if (i >= 12 && i <= 13) {
                if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0
                        && urls[i].toUpperCase().compareTo(delToken) != 0) {
                    urlSlotFlags[5] |= 1 << i;
                }
                if (i == 13 && urlSlotFlags[5] != 0) {
                    urlFlags |= 0x20;
                }
            } else if (i == 14) {
                // Index 14 finishes page 6: its list collects the links of pages 0 to 4, adds bit
                // 14 when link 12 is set, and drops link indexes 7 and 11. Page 6 is enabled when
                // link 14 is set and the list is not empty, and a value starting with 2 also
                // enables page 7, whose list is link 14. urls[14] and urls[15] keep the value from
                // its first "http" onward.
                if ((urlSlotFlags[5] & 0x1000) != 0) {
                    urlSlotFlags[6] |= 0x4000;
                }
                for (int j = 0; j < 5; j++) {
                    urlSlotFlags[6] |= urlSlotFlags[j];
                }
                urlSlotFlags[6] &= ~0x80;
                urlSlotFlags[6] &= ~0x800;
                if (urls[i] != null && urls[i].toUpperCase().compareTo(noToken) != 0
                        && urls[i].toUpperCase().compareTo(delToken) != 0) {
                    if (urlSlotFlags[6] != 0) {
                        urlFlags |= 0x40;
                    }
                    if (urls[i].startsWith("1") || urls[i].startsWith("2")) {
                        hasAltUrl = true;
                        if (urls[i].startsWith("2")) {
                            urlFlags |= 0x80;
                        }
                    }
                    urlSlotFlags[7] |= 1 << i;
                    urls[14] = urls[15] = urls[i]
                            .substring(urls[i].toLowerCase().indexOf("http") > 0
                            ? urls[i].toLowerCase().indexOf("http") : 0);
                }
            }
        }
        // A further property equal to 1 keeps only pages 0 to 2 and, when link 12 is set, enables
        // page 8 with that link.
        String property = GloftSUUP.instance.getAppProperty("URL-ORANGE");
        String orange;
        if (property == null) {
            orange = null;
        } else {
            orange = property.trim().toUpperCase();
        }
        if (orange != null && orange.compareTo("1") == 0) {
            urlFlags &= 7;
            if (urls[12] != null && urls[12].toUpperCase().compareTo(noToken) != 0
                    && urls[12].toUpperCase().compareTo(delToken) != 0) {
                urlSlotFlags[8] |= 0x1000;
                urlFlags |= 0x100;
            }
        }
        enabledCount = bitCount(urlFlags);
    }

    /**
     * Opens on the first enabled page; urlFlags must have a bit set, which the main menu and the
     * results screen check before coming here. A KeepAliveRunner is created.
     */
    private static void openOffers() {
        offerFrame = 0;
        offerScroll = 0;
        offerSel = 0;
        offerKind = 0;
        arrowX = 5;
        arrowStep = -1;
        stackDepth = 0;
        inputMsg = 0;
        while ((urlFlags & 1 << offerKind) == 0) {
            offerKind++;
        }
        offerCount = bitCount(urlSlotFlags[offerKind]);
        offerTitle = getOfferTitle(offerKind);
        offerIcon = getOfferIcon(offerKind);
        new KeepAliveRunner();
        // The first visit is saved in offersVisited, which stops item 97 from blinking.
        if (offersVisited == 0) {
            offersVisited = 1;
            syncSave(0);
        }
        views[1].textOffset = 0;
    }

    /**
     * Pages 6 and 7 take their title from the current input step.
     */
    private static int getOfferTitle(int kind) {
        int title = -1;
        if (kind == 3) {
            title = 42;
        } else if (kind == 4) {
            title = 43;
        } else if (kind == 5) {
            title = 34;
        } else if (kind == 6 || kind == 7) {
            if (inputMsg == 0) {
                title = 44;
            } else if (inputMsg == 1) {
                title = 45;
            } else if (inputMsg == 2) {
                title = 46;
            } else if (inputMsg == 3) {
                title = 47;
            } else if (inputMsg == 4) {
                title = 54;
            } else if (inputMsg == 5) {
                title = 55;
            }
        }
        return title;
    }

    /**
     * Also sets where the blinking text is drawn and its wrap width.
     */
    private static int getOfferIcon(int kind) {
        int icon = -1;
        if (kind >= 0 && kind <= 2) {
            icon = 37;
            offerTextY = 74;
            offerTextWidth = 85;
        } else if (kind == 5) {
            icon = 38;
            offerTextY = 131;
            offerTextWidth = 95;
        } else if (kind == 6) {
            if (hasAltUrl) {
                icon = 40;
            } else {
                icon = 39;
            }
            offerTextY = 131;
            offerTextWidth = 95;
        } else if (kind == 7) {
            icon = 41;
            offerTextY = 131;
            offerTextWidth = 95;
        } else if (kind == 8) {
            icon = 38;
            offerTextY = 130;
            offerTextWidth = 95;
        }
        return icon;
    }

    /**
     * Returns the link index of the offerSel-th set bit in the page's list: with bits 1 and 3,
     * offerSel 1 gives 3. Returns -1 when there is no such bit.
     */
    public static int getOfferUrlIndex() {
        int idx = -1;
        int k = 0;
        for (int i = 0; i < 16; i++) {
            if ((urlSlotFlags[offerKind] & 1 << i) != 0) {
                if (k == offerSel) {
                    idx = i;
                }
                k++;
            }
        }
        return idx;
    }

    /**
     * Handles one frame of offer screen input and returns false only when leaving. While
     * KeepAliveRunner.status is 1 nothing else is handled, and after 30 seconds of sending it is
     * set to 3. A chosen link is opened with platformRequest.
     */
    private static boolean handleOffers() {
        String url = null;
        offerFrame++;
        if (KeepAliveRunner.status == 1) {
            if (inputMsg == 6 && System.currentTimeMillis() - inputStart > 30000L) {
                KeepAliveRunner.status = 3;
            }
            return true;
        }
        if (KeepAliveRunner.status == 3 && inputMsg == 3) {
            nameInput = "";
            inputMsgCode = -1;
            inputMsg = 4;
            offerTitle = getOfferTitle(offerKind);
        }
        // The 131072 key leaves, except on pages 6 and 7 past their first step, where it goes back
        // a step.
        if ((offerKind != 6 && offerKind != 7 || inputMsg == 0 || inputMsg == 1) && isKeyPressed(131072)) {
            KeepAliveRunner.clearEntries();
            clearMenuStack();
            startTransition(14, 8);
            setState(6);
            views[1].textOffset = 0;
            return false;
        }
        if (enabledCount > 1) {
            arrowX += arrowStep;
            if (arrowX < 0 || arrowX > 5) {
                if (arrowX < 0) {
                    arrowX = 0;
                }
                if (arrowX > 5) {
                    arrowX = 5;
                }
                arrowStep = -arrowStep;
            }
            if (arrowLeftTimer > 0) {
                arrowLeftTimer--;
            }
            if (arrowRightTimer > 0) {
                arrowRightTimer--;
            }
            // Left and right step cyclically through the enabled pages over the 9 page bits,
            // resetting the page's selection and input step.
            if ((inputMsg == 0 || inputMsg == 1) && (isKeyPressed(260) || isKeyPressed(1032))) {
                if (isKeyPressed(260)) {
                    do {
                        offerKind--;
                        if (offerKind < 0) {
                            offerKind = 8;
                        }
                    } while ((urlFlags & 1 << offerKind) == 0);
                    arrowLeftTimer = 3;
                } else {
                    do {
                        offerKind++;
                        if (offerKind >= 9) {
                            offerKind = 0;
                        }
                    } while ((urlFlags & 1 << offerKind) == 0);
                    arrowRightTimer = 3;
                }
                if (offerKind == 6) {
                    inputMsg = 0;
                } else if (offerKind == 7) {
                    inputMsg = 1;
                }
                stackDepth = 0;
                offerSel = 0;
                offerScroll = 0;
                offerCount = bitCount(urlSlotFlags[offerKind]);
                offerTitle = getOfferTitle(offerKind);
                offerIcon = getOfferIcon(offerKind);
            }
        }
        // Link lists show two rows, and the selection scrolls them one row at a time.
        if ((offerKind == 3 || offerKind == 4 || offerKind == 5 || offerKind == 6 && inputMsg == 2) && offerCount > 1) {
            if (isKeyPressed(65) && offerSel > 0) {
                offerSel--;
                if (offerSel < offerScroll) {
                    offerScroll--;
                }
            } else if (isKeyPressed(4098) && offerSel < offerCount - 1) {
                offerSel++;
                if (offerSel - 2 + 1 > offerScroll) {
                    offerScroll++;
                }
            }
        }
        // Digit keys append the pressed digit to the phone number being typed.
        if (inputMsg == 4) {
            if (isKeyPressed(16368)) {
                if (inputMsgCode >= 0) {
                    inputMsgCode = -1;
                }
                if (nameInput.length() < 19) {
                    // lowestBit of the digit mask minus 4 gives the digit: KEY_NUM7's 2048 is bit
                    // 11, so 7 is appended. Numbers are kept to 19 digits, and mask 4 deletes the
                    // last one.
                    nameInput = new StringBuffer().append(nameInput).append(lowestBit(pressedKeys & 0x3ff0) - lowestBit(16)).toString();
                }
                return true;
            }
            if (isKeyPressed(4)) {
                if (nameInput.length() > 0) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                }
                return true;
            }
        } else if (inputMsg == 5) {
            if (isKeyPressed(16368)) {
                if (inputMsgCode >= 0) {
                    inputMsgCode = 57;
                }
                if (nameConfirm.length() < 19) {
                    nameConfirm = new StringBuffer().append(nameConfirm).append(lowestBit(pressedKeys & 0x3ff0) - lowestBit(16)).toString();
                }
                return true;
            }
            if (isKeyPressed(4)) {
                if (nameConfirm.length() > 0) {
                    nameConfirm = nameConfirm.substring(0, nameConfirm.length() - 1);
                }
                return true;
            }
        }
        // Each forward move pushes the old step on inputStack so the 131072 key can pop it. In
        // step 5 an empty number gives hint 61, a number equal to the first gives 62, and anything
        // else starts sending in step 6.
        if (offerKind == 6) {
            if (!isKeyPressed(65536) && !isKeyPressed(786944)) {
                if (isKeyPressed(131072)) {
                    if (inputMsg != 2 && inputMsg != 3 && inputMsg != 4 && inputMsg != 5) {
                        if (inputMsg == 6) {
                            stackDepth = 0;
                            inputMsgCode = -1;
                            inputMsg = 0;
                            offerTitle = getOfferTitle(offerKind);
                        }
                    } else {
                        inputMsgCode = -1;
                        inputMsg = inputStack[--stackDepth];
                        offerTitle = getOfferTitle(offerKind);
                    }
                } else if ((isKeyPressed(65) || isKeyPressed(4098)) && inputMsg == 3) {
                    if (isKeyPressed(65) && listSel > 0) {
                        listSel--;
                        if (listSel < listScroll) {
                            listScroll--;
                        }
                    } else if (isKeyPressed(4098) && listSel < KeepAliveRunner.count - 1) {
                        listSel++;
                        if (listSel - 10 + 1 > listScroll) {
                            listScroll++;
                        }
                    }
                }
            } else if (inputMsg == 0) {
                inputStack[stackDepth++] = inputMsg;
                inputMsg = 2;
                offerTitle = getOfferTitle(offerKind);
            } else if (inputMsg == 2) {
                inputStack[stackDepth++] = inputMsg;
                inputDone = false;
                nameInput = "";
                inputMsg = 4;
                offerTitle = getOfferTitle(offerKind);
            } else if (inputMsg == 3) {
                if (listSel == 0) {
                    inputStack[stackDepth++] = inputMsg;
                    nameInput = "";
                    inputMsgCode = -1;
                    inputMsg = 4;
                    offerTitle = getOfferTitle(offerKind);
                } else {
                    inputStack[stackDepth++] = inputMsg;
                    nameConfirm = "";
                    inputDone = false;
                    inputMsgCode = 57;
                    inputMsg = 5;
                    offerTitle = getOfferTitle(offerKind);
                }
            } else if (inputMsg == 4) {
                if (isKeyPressed(65536)) {
                    if (nameInput.length() == 0) {
                        inputMsgCode = 61;
                    } else {
                        inputStack[stackDepth++] = inputMsg;
                        nameConfirm = "";
                        inputDone = true;
                        inputMsgCode = 57;
                        inputMsg = 5;
                        offerTitle = getOfferTitle(offerKind);
                    }
                }
            } else if (inputMsg == 5 && isKeyPressed(65536)) {
                if (!inputDone) {
                    nameInput = KeepAliveRunner.entries[listSel][1];
                }
                if (nameConfirm.length() == 0) {
                    inputMsgCode = 61;
                } else if (nameConfirm.compareTo(nameInput) == 0) {
                    inputMsgCode = 62;
                } else {
                    KeepAliveRunner.status = 1;
                    KeepAliveRunner.sending = true;
                    inputStart = System.currentTimeMillis();
                    inputMsg = 6;
                    offerTitle = getOfferTitle(offerKind);
                }
            }
        } else if (offerKind == 7) {
            // Page 7 builds a request link from urls[15] with the typed number, or the chosen list
            // entry, converted by KeepAliveRunner.digitsToLetters.
            if (!isKeyPressed(65536) && !isKeyPressed(786944)) {
                if (isKeyPressed(131072)) {
                    if (inputMsg == 3 || inputMsg == 4) {
                        inputMsgCode = -1;
                        inputMsg = inputStack[--stackDepth];
                        offerTitle = getOfferTitle(offerKind);
                    }
                } else if ((isKeyPressed(65) || isKeyPressed(4098)) && inputMsg == 3) {
                    if (isKeyPressed(65) && listSel > 0) {
                        listSel--;
                        if (listSel < listScroll) {
                            listScroll--;
                        }
                    } else if (isKeyPressed(4098) && listSel < KeepAliveRunner.count - 1) {
                        listSel++;
                        if (listSel - 10 + 1 > listScroll) {
                            listScroll++;
                        }
                    }
                }
            } else if (inputMsg == 1) {
                inputStack[stackDepth++] = inputMsg;
                inputDone = false;
                nameInput = "";
                inputMsg = 4;
                offerTitle = getOfferTitle(offerKind);
            } else if (inputMsg == 3) {
                if (listSel == 0) {
                    inputStack[stackDepth++] = inputMsg;
                    nameInput = "";
                    inputMsgCode = -1;
                    inputMsg = 4;
                    offerTitle = getOfferTitle(offerKind);
                } else {
                    url = new StringBuffer().append(urls[15]).append("&GIFT=yes&SMSF=").append(KeepAliveRunner.digitsToLetters(KeepAliveRunner.entries[listSel][1]))
                            .toString();
                }
            } else if (inputMsg == 4) {
                if (nameInput.length() == 0) {
                    inputMsgCode = 61;
                } else {
                    inputDone = true;
                    url = new StringBuffer().append(urls[15]).append("&GIFT=yes&SMSF=").append(KeepAliveRunner.digitsToLetters(nameInput)).toString();
                }
            }
        } else if (offerKind != 3 && offerKind != 4 && offerKind != 5) {
            // Other pages open the selected link, provided the page has any.
            if ((isKeyPressed(65536) || isKeyPressed(786944)) && urlSlotFlags[offerKind] != 0) {
                url = urls[getOfferUrlIndex()];
            }
        } else if (isKeyPressed(65536) || isKeyPressed(786944)) {
            url = urls[getOfferUrlIndex()];
        }
        // A null or empty link is never requested, and a failing request is dropped.
        if (url != null && !url.equals("") && url.length() > 0) {
            try {
                GloftSUUP.instance.platformRequest(url);
            } catch (Exception ex) {
            }
        }
        return true;
    }

    // Vertical gradient from one color to the other, restarting at the middle row.
    private static void drawSplitGradient(int from, int to) {
        // The top half runs from one color toward the other, row 74 starts at the second color,
        // and the bottom half runs back to the first by the last row. Example: from 0 to 250 gives
        // blue 246 at row 73, 250 at row 74 and 0 at row 148.
        int r0 = from >> 16;
        int g0 = from >> 8 & 0xff;
        int b0 = from & 0xff;
        int r1 = to >> 16;
        int g1 = to >> 8 & 0xff;
        int b1 = to & 0xff;
        int rd = r1 - r0;
        int gd = g1 - g0;
        int bd = b1 - b0;
        int r = r0;
        int g = g0;
        int b = b0;
        for (int i = 0; i < 149; i++) {
            int step;
            if (i < 74) {
                step = i;
            } else if (i == 74) {
                r = r1;
                g = g1;
                b = b1;
                step = 0;
            } else {
                step = 74 - i;
            }
            screenGraphics.setColor(r + rd * step / 74, g + gd * step / 74, b + bd * step / 74);
            screenGraphics.drawLine(0, i, 128, i);
        }
    }

    /**
     * Blinking text shows during 5 of every 10 offer frames; highlight puts a red box behind it.
     */
    private static void drawBlinkText(int text, int y, int width, boolean highlight, boolean blink) {
        if (!blink || offerFrame % 10 < 5) {
            if (highlight) {
                int th = views[1].textHeight(texts[text], width);
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(64 - width / 2, y - th / 2, width, th);
            }
            views[1].drawWrapped(screenGraphics, texts[text], 64, y, width, 3);
        }
    }

    /**
     * Draws the background by page, then the page picture, title, link list, input box, sending
     * status, blinking text, page arrows and soft keys.
     */
    private static void drawOffers() {
        if (offerKind >= 0 && offerKind <= 5) {
            drawSplitGradient(0, 250);
        } else if (offerKind == 8) {
            drawSplitGradient(0, 0);
        } else {
            drawSplitGradient(8388736, 16711808);
        }
        if (offerKind <= 2) {
            views[44 + offerKind - 0].drawFrame(screenGraphics, 0, 0, 64, 55, 0, 0, 0);
            views[1].drawWrapped(screenGraphics, texts[19 + offerKind - 0], 64, 110, 100, 17);
        }
        if (offerKind > 2 && offerKind != 8) {
            views[42].drawFrame(screenGraphics, 0, 0, 64, 11, 0, 0, 0);
        }
        if (offerTitle >= 0 && KeepAliveRunner.status != 1) {
            views[1].drawWrapped(screenGraphics, texts[offerTitle], 64, 25, 120, 17);
        }
        if (offerKind == 3 || offerKind == 4 || offerKind == 5 || offerKind == 6 && inputMsg == 2) {
            int iconX = offerKind == 5 ? 32 : 33;
            int rowY = offerKind == 5 ? 66 : 75;
            int textWidth = offerKind == 5 ? 65 : 63;
            // Rows are 32 pixels apart, and the double frame marks the selected row.
            int boxY = rowY - 16 + (offerSel - offerScroll) * 32;
            int index = 0;
            int shown = 0;
            for (int i = 0; i < 16; i++) {
                if ((urlSlotFlags[offerKind] & 1 << i) != 0) {
                    if (index >= offerScroll) {
                        views[43].drawFrame(screenGraphics, 0 + i, 0, iconX, rowY + (index - offerScroll) * 32, 0, 0, 0);
                        views[1].drawWrapped(screenGraphics, texts[22 + i], 45, rowY + (index - offerScroll) * 32, textWidth, 6);
                        shown++;
                    }
                    index++;
                }
                if (shown >= 2) {
                    break;
                }
            }
            screenGraphics.setColor(offerKind == 6 ? 16777215 : 16711680);
            screenGraphics.drawRect(21, boxY, 87, 32);
            screenGraphics.drawRect(22, boxY + 1, 85, 30);
            if (offerCount > 2) {
                if (offerSel > 0) {
                    views[42].drawFrame(screenGraphics, 7, 0, 64, 55, 0, 0, 0);
                }
                if (offerSel < offerCount - 1) {
                    views[42].drawFrame(screenGraphics, 8, 0, 64, 135, 0, 0, 0);
                }
            }
        }
        if (offerKind == 6 && inputMsg == 0) {
            if (hasAltUrl) {
                views[1].drawWrapped(screenGraphics, texts[48], 64, 74, 85, 33);
                views[1].drawWrapped(screenGraphics, texts[49], 64, 74, 85, 17);
            } else {
                views[1].drawWrapped(screenGraphics, texts[48], 64, 74, 85, 3);
            }
        }
        if (offerKind == 7 && inputMsg == 1) {
            views[1].drawWrapped(screenGraphics, texts[50], 64, 65, 85, 33);
            views[1].drawWrapped(screenGraphics, texts[51], 64, 65, 85, 17);
        }
        if (inputMsg == 3) {
            if (KeepAliveRunner.status != 1 && KeepAliveRunner.entries != null) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(5, 30, 118, 150);
                for (int i = listScroll; i < (KeepAliveRunner.count < listScroll + 10 ? KeepAliveRunner.count : listScroll + 10); i++) {
                    views[1].drawWrapped(screenGraphics, KeepAliveRunner.entries[i][0], 64, 50 + (i - listScroll) * 15, 85, 17);
                    if (i == listSel) {
                        // The markers sit just outside the label drawn a moment before, using
                        // Font.lastWidth.
                        int leftX = 64 - Font.lastWidth / 2 - 1;
                        int rightX = 64 + Font.lastWidth / 2 + 1;
                        int markY = 50 + (i - listScroll) * 15 + 7;
                        views[42].drawFrame(screenGraphics, 5, 0, leftX, markY, 0, 0, 0);
                        views[42].drawFrame(screenGraphics, 6, 0, rightX, markY, 0, 0, 0);
                    }
                }
            } else {
                views[1].drawWrapped(screenGraphics, texts[60], 64, 74, 85, 3);
            }
        }
        if (inputMsg == 4 || inputMsg == 5) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(10, 60, 108, 21);
            views[1].drawWrapped(screenGraphics, inputMsg == 4 ? nameInput : nameConfirm, 64, 70, 108, 3);
            if (offerFrame % 10 < 5) {
                int caretX = 64 + Font.lastWidth / 2 + 2;
                screenGraphics.drawLine(caretX, 60, caretX, 80);
            }
            if (inputMsgCode > 0) {
                drawBlinkText(inputMsgCode, 115, 80, inputMsgCode != 57, false);
            }
        }
        if (inputMsg == 6) {
            Font font;
            int text;
            if (KeepAliveRunner.status == 1) {
                font = views[1];
                text = 52;
            } else if (KeepAliveRunner.status == 3) {
                font = views[1];
                text = 59;
            } else {
                font = views[1];
                text = hasAltUrl ? 58 : 67;
            }
            font.drawWrapped(screenGraphics, texts[text], 64, 74, 85, 3);
        }
        if (offerKind == 8) {
            views[47].drawFrame(screenGraphics, 0, 0, 64, 50, 0, 0, 0);
            views[47].drawFrame(screenGraphics, 1, 0, 90, 90, 0, 0, 0);
        }
        if (offerIcon >= 0 && (inputMsg == 0 || inputMsg == 1) && urlSlotFlags[offerKind] != 0) {
            drawBlinkText(offerIcon, offerTextY, offerTextWidth, true, true);
        }
        if (enabledCount > 1 && (inputMsg == 0 || inputMsg == 1)) {
            views[42].drawFrame(screenGraphics, arrowLeftTimer > 0 ? 3 : 1, 0, arrowX, 74, 0, 0, 0);
            views[42].drawFrame(screenGraphics, arrowRightTimer > 0 ? 4 : 2, 0, 128 - arrowX, 74, 0, 0, 0);
        }
        if (KeepAliveRunner.status != 1) {
            if (inputMsg == 6 || urlSlotFlags[offerKind] == 0) {
                drawSoftKeyIcons(-1, 4);
                return;
            }
            drawSoftKeyIcons(3, 4);
        }
    }

    private static void prepareSound(int index) {
        createPlayer(index);
        collectGarbage();
    }

    // Picks the content type from the sound file's magic bytes.
    private static void createPlayer(int index) {
        // Nothing happens when the slot already has a player. The first four bytes select MIDI,
        // WAV or SMAF, and anything else is handed over as AMR. The player is realized and
        // prefetched and the raw bytes dropped; exceptions are ignored.
        if (soundData == null
                || soundData[index] == null || players[index] != null) {
            return;
        }
        try {
            if (soundData[index][0] == 77 && soundData[index][1] == 84 && soundData[index][2] == 104 && soundData[index][3] == 100) {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/midi");
            } else if (soundData[index][0] == 82 && soundData[index][1] == 73 && soundData[index][2] == 70 && soundData[index][3] == 70) {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/x-wav");
            } else if (soundData[index][0] == 77 && soundData[index][1] == 77 && soundData[index][2] == 77 && soundData[index][3] == 68) {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/x-smaf");
            } else {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/amr");
            }
            players[index].realize();
            players[index].prefetch();
            soundData[index] = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Remembers the playing id, when it is one of musicIds, together with its loop count, and
     * stops it. resumeMusic is also set for ids other than 0.
     */
    private static void suspendMusic() {
        if (currentMusic != -1) {
            boolean saved = false;
            for (int i = 0; i < musicIds.length; i++) {
                if (currentMusic == musicIds[i]) {
                    pendingMusic = currentMusic;
                    if (currentMusic != 0) {
                        resumeMusic = currentMusic;
                    }
                    pendingLoops = currentLoops;
                    saved = true;
                    break;
                }
            }
            stopMusic();
            if (saved) {
                return;
            }
        } else {
            resumeMusic = -1;
        }
        pendingMusic = -1;
    }

    /**
     * On the main menu or the title screen the remembered tune restarts as id 0; elsewhere only
     * currentMusic is set back, without starting a player, so priority checks treat it as playing.
     */
    private static void resumeMusicState() {
        if (pendingMusic != -1) {
            if (screenState == 8 && menuId == 0 || screenState == 12) {
                playMusic(0, pendingLoops, false);
            } else {
                currentMusic = pendingMusic;
            }
        }
        pendingMusic = -1;
    }

    /**
     * startMusic refuses an id ranked below currentMusic: id 0 ranks 4, ids 1, 8, 9 and 10 rank 2,
     * ids 2 to 6 rank 1, and none ranks 0. Example: while 9 plays, id 2 is refused until 9 stops.
     */
    private static int musicPriority(int id) {
        switch (id) {
            case -1:
                return 0;
            case 0:
                return 4;
            case 1:
            case 8:
            case 9:
            case 10:
                return 2;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    public static void playMusic(int id, int loops, boolean prime) {
        startMusic(id, loops);
    }

    public static void playMusic(int id, int loops) {
        playMusic(id, loops, true);
    }

    /**
     * Plays musicId when music is on and its player exists. A different current tune is stopped
     * first, and a request for the tune already playing does nothing. loops 0 leaves the player's
     * loop count unchanged and -1 loops without end. Starting id 0 clears musicAllowed and
     * refreshPending, so the main tune starts once until something allows it again.
     */
    private static void startMusic(int musicId, int loops) {
        if (musicId >= 0 && musicId < 11 && musicOn && players[musicId] != null) {
            if (musicPriority(musicId) < musicPriority(currentMusic)) {
                return;
            }
            if (musicId == 0 && !musicAllowed) {
                return;
            }
            try {
                if (playingMusic() == musicId) {
                    return;
                }
                if (musicId != currentMusic) {
                    stopCurrentMusic();
                }
                players[musicId].addPlayerListener(GloftSUUP.controller);
                if (loops != 0) {
                    players[musicId].setLoopCount(loops);
                }
                players[musicId].start();
                currentMusic = musicId;
                currentLoops = loops;
                if (musicId == 0) {
                    musicAllowed = false;
                    refreshPending = false;
                }
            } catch (Exception ex) {
                stopCurrentMusic();
            }
        }
    }

    static void stopMusic() {
        stopCurrentMusic();
    }

    /**
     * Id 0 may play again only when it was stopped before reaching its end.
     */
    private static void stopCurrentMusic() {
        if (currentMusic >= 0 && players[currentMusic] != null) {
            try {
                players[currentMusic].removePlayerListener(GloftSUUP.controller);
                // The player is stopped and released back to REALIZED, yielding once if the change
                // is not yet visible.
                if (players[currentMusic].getState() == Player.STARTED) {
                    players[currentMusic].stop();
                    if (players[currentMusic].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
                if (players[currentMusic].getState() == Player.PREFETCHED) {
                    players[currentMusic].deallocate();
                    if (players[currentMusic].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }
                if (currentMusic == 0) {
                    musicAllowed = !mediaEnded;
                }
                currentMusic = -1;
                currentLoops = 0;
                mediaEnded = false;
            } catch (Exception ex) {
                currentMusic = -1;
                currentLoops = 0;
            }
        }
    }

    private static int playingMusic() {
        if (currentMusic >= 0 && players[currentMusic] != null && players[currentMusic].getState() == Player.STARTED) {
            return currentMusic;
        }
        return -1;
    }

    /**
     * Reacts only to end of media and errors. Counts above 1 are decremented and the player goes
     * on, and -1 means endless. At 0 or 1 the music is stopped, with end of media recorded in
     * mediaEnded first.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (!event.equals(PlayerListener.END_OF_MEDIA) && !event.equals(PlayerListener.ERROR)) {
                return;
            }
            if (currentLoops != 0 && currentLoops != 1) {
                if (currentLoops > 1) {
                    currentLoops--;
                }
                return;
            }
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                mediaEnded = true;
            }
            stopMusic();
        } catch (Exception ex) {
        }
    }
}
