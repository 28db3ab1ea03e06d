import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing the levels with the keys: one test per job, each from the main menu. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Before
    public void atTheMainMenu() throws Exception {
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 4000);
        GameCanvas.menuCursor = 0;
    }

    /** Opens main level `level` from the level list, on easy. */
    static void playLevel(int level) throws Exception {
        GameCanvas.purchaseStage = 1;
        GameCanvas.unlockedLevel = (short) (level + 1);
        Phone.openMainItem(141);
        Phone.press(Phone.BACK);
        Phone.openMainItem(93);
        for (int i = 0; i < level; i++) {
            Phone.press(Phone.DOWN);
            Phone.frames(3);
        }
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 10, 2000);
        Phone.press(Phone.FIRE);
        Phone.untilState(17, 4000);
        Phone.skipIntro();
    }

    @Test
    public void aWaveLevelIsPlayedToItsResultsAndItsBonusLevel() throws Exception {
        Phone.newGame(0);
        assertTrue(GameCanvas.isWaveLevel());
        Phone.skipIntro();
        // A jump from flat ground rises and lands again.
        int ground = Page.player.posY;
        assertTrue(ground - jump(false) > 30);
        assertEquals(ground, Page.player.posY);
        // Walking into the level's left edge, 5 attacks, and the surfer stays on the floor.
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.until(() -> Page.player.hitBox[0] <= 0, 400);
        Phone.press('5');
        assertEquals(18, Page.player.animId);
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.until(() -> Page.player.animId == 8, 100);
        assertEquals(ground, Page.player.posY);
        Phone.canvas.keyPressed(Phone.RIGHT);
        // The fourth shell lights the fourth mark of the HUD, on the screen: its edge at x 119.
        Phone.until(() -> (Page.player.counters[3] & 0x10) != 0, 12000);
        Phone.frame();
        assertEquals(0x0d1e3d, MenusTest.pixel(119, 8));
        Phone.untilState(22, 12000);
        // The exit run leaves the screen; the celebration marks appear one after another and
        // rise, and are gone at the results.
        Phone.canvas.keyReleased(Phone.RIGHT);
        Page mark = null;
        for (int i = 0; i < Page.pageCount; i++) {
            if (Page.pages[i].type == 46) {
                // The last mark, in view at the finish.
                mark = Page.pages[i];
            }
        }
        int appearedY = -1;
        int highest = Integer.MAX_VALUE;
        while (GameCanvas.screenState == 22) {
            Phone.frame();
            if (mark.hasFlag(8)) {
                appearedY = appearedY < 0 ? mark.posY : appearedY;
                highest = Math.min(highest, mark.posY);
            }
        }
        assertTrue(appearedY > 0 && highest < appearedY - 20);
        assertFalse(mark.hasFlag(8));
        Phone.untilState(24, 6000);
        PlayerCharacter player = Page.player;
        assertEquals(0x1e, player.counters[3] & 0x1e);
        assertEquals(4, GameCanvas.rewardCounts[1]);
        assertTrue(GameCanvas.rewardCounts[0] > 0);
        // Easy halves rings (10 each) and big rings (50 each); a shell is 100, a fall -100.
        int score = GameCanvas.rewardCounts[0] * 5 + 400 + GameCanvas.rewardCounts[2] * 25
                - GameCanvas.rewardCounts[3] * 100;
        assertEquals(score, GameCanvas.bestScores[0]);
        // Every ring taken rates 100 percent, the largest rating mark (20 px from (95, 124)).
        assertEquals(GameCanvas.scoreMax, GameCanvas.rewardCounts[0] + GameCanvas.rewardCounts[2] * 5);
        Phone.frame();
        assertEquals(0x30c060, MenusTest.pixel(110, 138));
        assertEquals(2, GameCanvas.unlockedLevel);
        assertEquals(1, GameCanvas.unlockedMask & 1);

        // With all four shells the next level is the bonus level, and after it level 1.
        Phone.until(() -> GameCanvas.popupTimer < 0, 2000);
        Phone.press(Phone.SELECT);
        Phone.untilState(17, 4000);
        assertEquals(11, GameCanvas.levelNo);
        assertTrue(GameCanvas.isBonusLevel());
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.untilState(22, 12000);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.untilState(17, 6000);
        assertEquals(1, GameCanvas.levelNo);
        assertTrue(GameCanvas.isScrollingLevel());
        quit();
    }

    @Test
    public void aScrollingLevelRunsThroughItsLanesToTheFinish() throws Exception {
        playLevel(1);
        assertTrue(GameCanvas.isScrollingLevel());
        PlayerCharacter player = Page.player;
        int startX = player.posX;
        Phone.frames(10);
        assertTrue(player.posX > startX);
        // Down moves to the lower lane, up back.
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.until(() -> Page.player.row == 2, 1000);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.canvas.keyPressed(Phone.UP);
        Phone.until(() -> Page.player.row == 1, 1000);
        Phone.canvas.keyReleased(Phone.UP);
        // The boost pad in lane 1 gives the super form.
        Phone.until(() -> PlayerCharacter.superForm, 4000);
        // A carrier in lane 0 holds the player until 5 is pressed quickly.
        Phone.canvas.keyPressed(Phone.UP);
        Phone.until(() -> Page.player.animId == 62, 4000);
        Phone.canvas.keyReleased(Phone.UP);
        for (int i = 0; i < 8; i++) {
            Phone.press('5');
        }
        assertFalse(Page.player.animId == 62);
        // The trap in lane 0 reaches lanes 0 and 1: lane 2 passes it unharmed.
        int health = player.counters[1];
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.until(() -> Page.player.row == 2, 400);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.until(() -> Page.player.posX > 780, 4000);
        assertFalse(PlayerCharacter.superForm);
        assertEquals(health, player.counters[1]);
        // The ramp in lane 1 (a type 13 page's rail) lifts the player.
        Phone.canvas.keyPressed(Phone.UP);
        Phone.until(() -> Page.player.row == 1, 400);
        Phone.canvas.keyReleased(Phone.UP);
        int[] highest = {0};
        Phone.until(() -> {
            highest[0] = Math.min(highest[0], Page.player.posY);
            return Page.player.posX > 960;
        }, 4000);
        assertTrue(highest[0] < -20);
        Phone.untilState(22, 12000);
        Phone.untilState(24, 6000);
        assertEquals(3, GameCanvas.unlockedLevel);
        quit();
    }

    @Test
    public void aChallengeIsPlayedWithOneLifeAndReturnsToTheMenu() throws Exception {
        GameCanvas.collectedMask = 1;
        Phone.openMainItem(141);
        Phone.press(Phone.BACK);
        Phone.openMainItem(96);
        Phone.press(Phone.FIRE);
        Phone.untilState(17, 4000);
        assertEquals(11, GameCanvas.levelNo);
        assertEquals(1, Page.player.counters[0]);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.untilState(22, 12000);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // The end of a challenge returns to the challenge list.
        Phone.untilState(8, 6000);
        assertEquals(3, GameCanvas.menuId);
        Phone.press(Phone.BACK);
    }

    @Test
    public void losingALifeContinuesFromTheCheckpointUntilTheGameIsOver() throws Exception {
        playLevel(2);
        GameCanvas canvas = Phone.canvas;
        // A collision change before the checkpoint survives a continue; one after it does not.
        GameCanvas.fillCollision(new int[] {16, 8, 16, 8}, 4, true);
        int startX = Page.player.posX;
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.until(() -> GameCanvas.savedState[0] != startX, 6000);
        GameCanvas.fillCollision(new int[] {24, 8, 24, 8}, 4, true);
        int lives = Page.player.counters[0];
        // The player stops at the edge of the pit; a jump from there falls in.
        jumpIntoThePit();
        assertEquals(lives - 1, Page.player.counters[0]);
        assertEquals(1, GameCanvas.rewardCounts[3]);
        Phone.untilState(18, 4000);
        Phone.press(Phone.SELECT);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(3, Page.player.counters[1]);
        assertEquals(GameCanvas.savedState[0], Page.player.posX);
        assertEquals(4, canvas.getCollision(2, 1));
        assertEquals(3, canvas.getCollision(3, 1));

        // A running jump from the pit's edge clears it.
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.until(() -> Page.player.posX >= 460, 2000);
        int ground = Page.player.posY;
        assertTrue(ground - jump(true) > 30);
        Phone.until(() -> Page.player.posX > 560, 400);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(ground, Page.player.posY);
        Phone.canvas.keyReleased(Phone.RIGHT);

        // With no lives left the game is over.
        pauseItem(170);
        Page.player.counters[0] = 1;
        jumpIntoThePit();
        Phone.untilState(20, 8000);
        Phone.press(Phone.BACK);
        Phone.until(() -> GameCanvas.screenState == 8, 4000);
    }

    @Test
    public void pauseResumesRestartsAndQuits() throws Exception {
        playLevel(0);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(20);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // The select soft key pauses; back resumes.
        Phone.press(Phone.SELECT);
        assertEquals(21, GameCanvas.screenState);
        assertEquals(1, GameCanvas.menuId);
        int x = Page.player.posX;
        Phone.frames(5);
        assertEquals(x, Page.player.posX);
        Phone.press(Phone.BACK);
        assertEquals(17, GameCanvas.screenState);
        // The phone hiding the game pauses it too, and showing it opens the pause menu.
        assertFalse(GameCanvas.paused);
        Phone.canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        Phone.canvas.showNotify();
        Phone.frame();
        assertEquals(21, GameCanvas.screenState);
        // Restart, confirmed, puts the player back at the start.
        pauseItem(170);
        assertEquals(17, GameCanvas.screenState);
        assertEquals(GameCanvas.savedState[0], Page.player.posX);
        assertTrue(Page.player.posX < x);
        quit();
    }

    static void jumpIntoThePit() throws InterruptedException {
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(2);
        Phone.until(() -> {
            int x = Page.player.posX;
            Phone.frame();
            return Page.player.posX == x && x > 400;
        }, 6000);
        jump(true);
        Phone.untilState(19, 2000);
        Phone.canvas.keyReleased(Phone.RIGHT);
    }

    /**
     * Up, then on the run right pressed again at once (a new press replaces the held key); returns
     * the highest y over the next 30 frames.
     */
    static int jump(boolean running) {
        int highest = Page.player.posY;
        Phone.canvas.keyPressed(Phone.UP);
        Phone.canvas.keyReleased(Phone.UP);
        for (int i = 0; i < 30; i++) {
            Phone.frame();
            if (i == 0 && running) {
                Phone.canvas.keyPressed(Phone.RIGHT);
            }
            highest = Math.min(highest, Page.player.posY);
        }
        return highest;
    }

    /** Selects a pause menu item and confirms it. */
    static void pauseItem(int text) throws InterruptedException {
        if (GameCanvas.screenState != 21) {
            Phone.press(Phone.SELECT);
        }
        while (GameCanvas.menuItems[GameCanvas.menuCursor * 2] != text) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SELECT);
    }

    /** Quits the level from the pause menu (or the results) to the main menu. */
    static void quit() throws InterruptedException {
        if (GameCanvas.screenState == 24) {
            Phone.until(() -> GameCanvas.popupTimer < 0, 2000);
            Phone.press(Phone.BACK);
            Phone.press(Phone.SELECT);
        } else {
            pauseItem(171);
        }
        Phone.until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 0, 4000);
    }
}
