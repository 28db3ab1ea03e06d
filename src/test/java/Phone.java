import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test harness: MicroEmulator starts the real MIDlet headless with the project's phone, then the
 * test takes over its frames. Another screen is made current so the emulator stops painting the
 * game, and each frame() is one paint of the game's canvas into an offscreen image.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;
    static final int BACK = -21;
    static final int SELECT = -22;

    static GameCanvas canvas;
    static Image screen;

    static void start() throws Exception {
        // The MIDlet is started on this thread: startApp has built the canvas when this returns.
        org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml",
            "--appclassloader", "system", "--rms", "memory", "GloftSUUP",
            "--propertiesjad", "target/game.jad"});
        canvas = GloftSUUP.controller;
        final Display display = Display.getDisplay(GloftSUUP.instance);
        final CountDownLatch released = new CountDownLatch(1);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }

            // Runs on the emulator's event thread once this screen is current, after the game's
            // last paint there and after its hide was queued: the call queued here runs after both.
            protected void showNotify() {
                display.callSerially(released::countDown);
            }
        });
        released.await();
        // The phone shows the game, as it does outside the tests.
        canvas.showNotify();
        screen = Image.createImage(128, 149);
    }

    static void frame() {
        canvas.paint(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key pressed and released within one frame, then one more frame. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
        frame();
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Runs frames until the condition holds; fails after `frames` frames. Each frame is followed by
     * a 5 ms pause, so the phone's own threads and the logo's clock move on too.
     */
    static void until(Condition condition, int frames) throws InterruptedException {
        for (int i = 0; !condition.holds(); i++) {
            if (i == frames) {
                throw new AssertionError("no change in " + frames + " frames, in state " + GameCanvas.screenState);
            }
            frame();
            Thread.sleep(5);
        }
    }

    /** A first run: English, sound off, then the title screen into the main menu. */
    static void toMainMenu() throws Exception {
        start();
        skipSplash();
        untilState(10, 2000);
        press(FIRE);
        untilState(9, 2000);
        press(BACK);
        press('5');
        untilState(8, 1000);
    }

    /** Waits through the logo and intro, and skips the splash pages. */
    static void skipSplash() throws InterruptedException {
        until(() -> GameCanvas.screenState == 5, 4000);
        press(BACK);
        press(BACK);
    }

    /**
     * The game started again on the same record store: what the save record holds is forgotten,
     * then the canvas runs from its first state, which loads the record.
     */
    static void restart() throws InterruptedException {
        GameCanvas.language = -1;
        GameCanvas.purchaseStage = 0;
        GameCanvas.unlockedLevel = 1;
        GameCanvas.collectedMask = 0;
        GameCanvas.unlockedMask = 0;
        GameCanvas.introStage = 0;
        GameCanvas.vibrateEnabled = false;
        GameCanvas.bestScores = new int[11];
        GameCanvas.texts = null;
        GameCanvas.menuStackSize = 0;
        GameCanvas.screenState = 0;
        skipSplash();
    }

    /** Opens the main menu item with this text, from the main menu. */
    static void openMainItem(int text) throws InterruptedException {
        int guard = 0;
        while (GameCanvas.menuItems[GameCanvas.menuCursor * 2] != text && guard++ < 20) {
            press(DOWN);
            frames(3);
        }
        press(FIRE);
    }

    /** From the main menu's new game to play in level 0 on this difficulty. */
    static void newGame(int difficulty) throws InterruptedException {
        openMainItem(94);
        if (GameCanvas.menuId == 4) {
            // A game exists: confirm the new one.
            press(SELECT);
        }
        until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 10, 2000);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
            frames(3);
        }
        press(FIRE);
        untilState(17, 4000);
    }

    /** Ends the level's intro messages and its hint, so the objects move. */
    static void skipIntro() throws InterruptedException {
        press(BACK);
        until(() -> GameCanvas.msgTimer == -1, 1000);
        press(FIRE);
        until(() -> GameCanvas.textTimer < 0, 1000);
    }

    static void untilState(final int state, int frames) throws InterruptedException {
        until(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, frames);
    }
}
