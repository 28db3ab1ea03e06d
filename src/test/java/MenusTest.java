/*
 * Runs the menu tests in name order against one MIDlet that start() launches once, so each test
 * inherits the state the earlier ones leave. a_ saves German as the language, b_ turns vibration
 * on, d_ records level 0's progress, and g_ clears it. Most checks read GameCanvas's static
 * fields, or the bytes of record 1 in the SURFSUP store, which survives Phone.restart. Tests
 * return to the main menu because the next one opens its items from there, and i_ ends the MIDlet,
 * so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, each from the main menu, and what the save record keeps across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        // The first run goes to the main menu once for the whole class, in English with sound off.
        Phone.toMainMenu();
    }

    static int currentMusic() throws Exception {
        // The field is private, so reflection reads it. b_ finds -1 once the music is switched off
        // and 0 while the menu track plays.
        Field field = GameCanvas.class.getDeclaredField("currentMusic");
        field.setAccessible(true);
        return field.getInt(null);
    }

    static void toMainMenu() throws InterruptedException {
        // At most five BACK presses: this unwinds a menu stack up to five deep and stops early
        // once the main menu is reached.
        for (int i = 0; i < 5 && GameCanvas.menuStackSize > 0; i++) {
            Phone.press(Phone.BACK);
        }
        Phone.frames(3);
        // The next openMainItem then starts its search from the first item.
        GameCanvas.menuCursor = 0;
    }

    @Test
    public void a_languageReloadsTheTextsAndIsKeptAcrossARestart() throws Exception {
        Phone.openMainItem(141);
        // Settings: sound, vibration, language, reset.
        GameCanvas.menuCursor = 2;
        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.menuId);
        // Two DOWN presses from the first language select the third, which the test then expects
        // as language 2.
        Phone.press(Phone.DOWN);
        Phone.frames(3);
        Phone.press(Phone.DOWN);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        // State 11 lasts while the texts reload. The test waits for state 8 before it reads the
        // new texts.
        assertEquals(11, GameCanvas.screenState);
        Phone.untilState(8, 2000);
        assertEquals(2, GameCanvas.language);
        assertEquals("Neues Spiel", GameCanvas.texts[94]);
        toMainMenu();

        Phone.restart();
        // The saved language is used: no language menu, straight to the sound question.
        Phone.untilState(9, 2000);
        assertEquals(2, GameCanvas.language);
        assertEquals("Ton einschalten?", GameCanvas.texts[110]);
        // Byte 0 of record 1 holds the language.
        assertEquals(2, RecordStore.openRecordStore("SURFSUP", false).getRecord(1)[0]);
        // SELECT answers yes to the sound question, so music is on when b_ starts.
        Phone.press(Phone.SELECT);
        Phone.press('5');
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void b_soundAndVibrationSwitch() throws Exception {
        // Sound was switched on at the sound question: the menu track plays.
        assertTrue(GameCanvas.musicOn);
        assertEquals(0, currentMusic());
        Phone.openMainItem(141);
        // The cursor is 0 here, so FIRE switches the sound: the track stops and item 0's label
        // changes to text 173.
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.musicOn);
        assertEquals(-1, currentMusic());
        assertEquals(173, GameCanvas.menuItems[0]);
        // Vibration is saved at once.
        GameCanvas.menuCursor = 1;
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.vibrateEnabled);
        // Byte 14 of record 1 holds the vibration switch, written as soon as it changes.
        assertEquals(1, RecordStore.openRecordStore("SURFSUP", false).getRecord(1)[14]);
        GameCanvas.menuCursor = 0;
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.musicOn);
        toMainMenu();
    }

    @Test
    public void c_newGameLocksHardAndAsksBeforeOverwriting() throws Exception {
        Phone.openMainItem(94);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 10, 2000);
        // Hard stays locked until normal is finished: a popup, then the cursor waits on it.
        GameCanvas.menuCursor = 2;
        Phone.press(Phone.FIRE);
        // Text 102 is the popup shown for the locked entry. FIRE then closes it, and the
        // difficulty menu (id 10) stays open.
        assertEquals(102, GameCanvas.popupText);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(10, GameCanvas.menuId);
        GameCanvas.menuCursor = 1;
        Phone.press(Phone.FIRE);
        Phone.untilState(17, 4000);
        Phone.frame();
        // Level 0 starts with its intro message, then its hint; the level track plays.
        assertEquals(0, GameCanvas.levelNo);
        // counters[0] starts at 3. In h_ the '#' cheat raises it to 99.
        assertEquals(3, Page.player.counters[0]);
        assertEquals(183, GameCanvas.msgIndex);
        assertEquals(9, currentMusic());
        Phone.skipIntro();
        assertEquals(236, GameCanvas.textIndex);
        PlayTest.quit();

        // A game exists now: new game asks first.
        GameCanvas.menuCursor = 0;
        Phone.openMainItem(94);
        // Menu 4 is the confirmation menu. Its first item depends on the question: 108 here, 109
        // for reset in g_, and 176 for exit in i_.
        assertEquals(4, GameCanvas.menuId);
        assertEquals(108, GameCanvas.menuItems[0]);
        Phone.press(Phone.BACK);
        assertEquals(0, GameCanvas.menuId);
    }

    @Test
    public void d_progressOfAFinishedLevelIsKeptAcrossARestart() throws Exception {
        // Level 0 played to its results with all four shells; vibration is on since b_.
        Phone.newGame(0);
        Phone.skipIntro();
        // RIGHT stays held until state 22, and state 24 follows it.
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.untilState(22, 12000);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.untilState(24, 6000);
        int score = GameCanvas.bestScores[0];
        assertTrue(score > 0);
        PlayTest.quit();

        Phone.restart();
        Phone.untilState(9, 2000);
        // Finishing level 0 unlocks the next level (2) and sets bit 0 of the mask. Both values,
        // and the score, are read back from the record after restart.
        assertEquals(2, GameCanvas.unlockedLevel);
        assertEquals(1, GameCanvas.unlockedMask);
        assertEquals(score, GameCanvas.bestScores[0]);
        assertTrue(GameCanvas.vibrateEnabled);
        Phone.press(Phone.SELECT);
        Phone.press('5');
        toMainMenu();
    }

    @Test
    public void e_levelListShowsUnlockedLevelsWithBonusMarks() throws Exception {
        // The test sets these directly so that the list shows three levels and only level 0 has
        // its mask bit set.
        GameCanvas.unlockedLevel = 3;
        GameCanvas.unlockedMask = 1;
        Phone.openMainItem(93);
        assertEquals(2, GameCanvas.menuId);
        assertEquals(3, GameCanvas.menuCount);
        // The first visit after a new game shows a notice once.
        assertEquals(103, GameCanvas.popupText);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // Dismissing the notice moves purchaseStage to 1. g_ sees reset put it back to 0.
        assertEquals(1, GameCanvas.purchaseStage);
        // Level 0 has won its bonus level (a large mark), level 1 not yet (a small one).
        int y = GameCanvas.menuTable[2][4];
        assertEquals(0x30c060, pixel(104, y + 3));
        assertFalse(pixel(104, y + GameCanvas.menuTable[2][5] + 3) == 0x30c060);
        Phone.press(Phone.DOWN);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.menuId == 10, 2000);
        // FIRE on the second row opens the difficulty menu for level 1.
        assertEquals(1, GameCanvas.levelNo);
        toMainMenu();
    }

    static int pixel(int x, int y) {
        // The pixel is read from the offscreen frame, and its alpha byte is dropped so that it
        // matches a plain RGB value.
        int[] rgb = new int[1];
        Phone.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void f_scoresHelpAndAboutPages() throws Exception {
        Phone.openMainItem(98);
        assertEquals(11, GameCanvas.menuId);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        // Four DOWN presses stop at scroll position 2, so the index is clamped at its last page.
        assertEquals(2, GameCanvas.scrollIndex);
        Phone.press(Phone.BACK);

        Phone.openMainItem(142);
        assertEquals(7, GameCanvas.menuId);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // toggleIndex runs through 0..2 and wraps in both directions: right from 2 gives 0, and
        // left from 0 gives 2.
        assertEquals(2, GameCanvas.toggleIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.toggleIndex);
        Phone.press(Phone.LEFT);
        assertEquals(2, GameCanvas.toggleIndex);
        Phone.press(Phone.BACK);

        Phone.openMainItem(99);
        assertEquals(6, GameCanvas.menuId);
        assertTrue(GameCanvas.texts[77].endsWith("1.0.0"));
        Phone.press(Phone.UP);
        // selIndex also wraps: UP from 0 goes to the last entry, 13.
        assertEquals(13, GameCanvas.selIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selIndex);
        Phone.press(Phone.BACK);
        assertEquals(0, GameCanvas.menuId);
    }

    @Test
    public void g_resetProgressClearsTheSaveRecord() throws Exception {
        // The save record holds level 0's score and the unlocked levels since d_.
        toMainMenu();
        Phone.openMainItem(141);
        // Cursor 3 is the reset entry, as a_ describes.
        GameCanvas.menuCursor = 3;
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.menuId);
        assertEquals(109, GameCanvas.menuItems[0]);
        Phone.press(Phone.SELECT);
        assertEquals(5, GameCanvas.menuId);
        // The reset applies to the statics at once. The restart then shows that the record was
        // cleared too, while the language (2, from a_) is kept.
        assertEquals(1, GameCanvas.unlockedLevel);
        assertEquals(0, GameCanvas.purchaseStage);
        Phone.restart();
        Phone.untilState(9, 2000);
        assertEquals(1, GameCanvas.unlockedLevel);
        assertEquals(0, GameCanvas.unlockedMask);
        assertEquals(0, GameCanvas.bestScores[0]);
        assertEquals(2, GameCanvas.language);
        // BACK at the sound question answers no, as on the first run.
        Phone.press(Phone.BACK);
        Phone.press('5');

        // A store whose record 1 cannot be read: the game starts as a first run.
        RecordStore store = RecordStore.openRecordStore("SURFSUP", false);
        // A new record is added before record 1 is deleted, so the store still opens but has no
        // record 1. RMS does not reuse record ids.
        store.addRecord(new byte[512], 0, 512);
        store.deleteRecord(1);
        store.closeRecordStore();
        Phone.restart();
        // State 10 appears as it does on a first run, and FIRE accepts it before the sound
        // question.
        Phone.untilState(10, 2000);
        Phone.press(Phone.FIRE);
        Phone.untilState(9, 2000);
        Phone.press(Phone.BACK);
        Phone.press('5');
    }

    @Test
    public void h_cheatKeysUnlockAddLivesAndFinish() throws Exception {
        // The sequence is typed at the main menu, which turns cheat mode on.
        int[] sequence = {'#', '6', '7', '9', '6', '7', '9'};
        for (int key : sequence) {
            Phone.press(key);
        }
        assertTrue(GameCanvas.cheatMode);
        // In cheat mode '*' unlocks eleven levels and sets all eight mask bits.
        Phone.press('*');
        assertEquals(11, GameCanvas.unlockedLevel);
        assertEquals(255, GameCanvas.unlockedMask);
        Phone.newGame(0);
        Phone.skipIntro();
        Phone.press('#');
        assertEquals(99, Page.player.counters[0]);
        // During play '*' jumps straight to state 22, as reaching the finish in d_ does.
        Phone.press('*');
        assertEquals(22, GameCanvas.screenState);
        Phone.untilState(24, 6000);
        PlayTest.quit();
    }

    @Test
    public void i_exitAsksThenEndsTheMidlet() throws Exception {
        toMainMenu();
        Phone.openMainItem(139);
        assertEquals(4, GameCanvas.menuId);
        assertEquals(176, GameCanvas.menuItems[0]);
        // SELECT confirms the exit. The next frame clears running.
        Phone.press(Phone.SELECT);
        Phone.frame();
        assertFalse(GameCanvas.running);
        // The game's thread ends the MIDlet.
        Phone.until(() -> GloftSUUP.instance == null, 200);
    }
}
