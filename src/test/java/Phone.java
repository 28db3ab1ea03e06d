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
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--device", "device/device.xml",
                    "--appclassloader", "system", "--rms", "memory", "GloftSUUP",
                    "--propertiesjad", "target/game.jad"});
            }
        }).start();
        for (int i = 0; i < 200 && GloftSUUP.controller == null; i++) {
            Thread.sleep(50);
        }
        canvas = GloftSUUP.controller;
        Display.getDisplay(GloftSUUP.instance).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Thread.sleep(300);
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

    /** Runs frames, at most one per 5 ms, until the condition holds; fails after `seconds`. */
    static void until(Condition condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameCanvas.screenState);
            }
            frame();
            Thread.sleep(5);
        }
    }

    /** A first run: English, sound off, then the title screen into the main menu. */
    static void toMainMenu() throws Exception {
        start();
        skipSplash();
        untilState(10, 10);
        press(FIRE);
        untilState(9, 10);
        press(BACK);
        press('5');
        untilState(8, 5);
    }

    /** Waits through the logo and intro, and skips the splash pages. */
    static void skipSplash() throws InterruptedException {
        until(() -> GameCanvas.screenState == 5, 20);
        press(BACK);
        press(BACK);
    }

    /**
     * The game started again on the same record store: what the save record holds is forgotten,
     * then the canvas runs from its first state, which loads the record.
     */
    static void restart() throws InterruptedException {
        GameCanvas.currentLevel = -1;
        GameCanvas.purchaseStage = 0;
        GameCanvas.unlockedLevel = 1;
        GameCanvas.collectedMask = 0;
        GameCanvas.unlockedMask = 0;
        GameCanvas.introStage = 0;
        GameCanvas.vibrateEnabled = false;
        GameCanvas.bestScores = new int[11];
        GameCanvas.texts = null;
        GameCanvas.levelStackSize = 0;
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
        until(() -> GameCanvas.screenState == 8 && GameCanvas.menuId == 10, 10);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
            frames(3);
        }
        press(FIRE);
        untilState(17, 20);
    }

    /** Ends the level's intro messages and its hint, so the objects move. */
    static void skipIntro() throws InterruptedException {
        press(BACK);
        until(() -> GameCanvas.msgTimer == -1, 5);
        press(FIRE);
        until(() -> GameCanvas.textTimer < 0, 5);
    }

    static void untilState(final int state, int seconds) throws InterruptedException {
        until(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, seconds);
    }
}
