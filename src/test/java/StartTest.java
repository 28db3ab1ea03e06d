import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: a first run from startApp to the main menu, through the real MIDlet. */
public class StartTest {

    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Phone.start();
        // Logo, loading, the intro texts and the splash pages lead to the language menu.
        Phone.until(() -> GameCanvas.screenState == 5, 4000);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.untilState(10, 2000);
        assertEquals(9, GameCanvas.menuId);
        assertEquals(7, GameCanvas.menuCount);

        Phone.press(Phone.DOWN);
        // The cursor bar slides for a few frames, ignoring keys.
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.language);
        Phone.untilState(9, 2000);
        assertEquals("Nouvelle partie", GameCanvas.texts[94]);
        assertEquals(110, GameCanvas.menuItems[0]);

        Phone.press(Phone.SELECT);
        assertEquals(12, GameCanvas.screenState);
        assertTrue(GameCanvas.musicOn);

        Phone.press('5');
        assertEquals(8, GameCanvas.screenState);
        assertEquals(0, GameCanvas.menuId);
        // A fresh game shows new game, high scores, the offers, settings, help, about and exit.
        short[] items = {94, 98, 97, 141, 142, 99, 139};
        assertEquals(items.length, GameCanvas.menuCount);
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameCanvas.menuItems[i * 2]);
        }
    }
}
