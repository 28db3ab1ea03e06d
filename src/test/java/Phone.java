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

    static void untilState(final int state, int seconds) throws InterruptedException {
        until(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, seconds);
    }
}
