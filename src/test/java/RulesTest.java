import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: key mapping and latching, the menu cursor, reading data chunks, the
 * packed collision layer and rails. One game runs for the whole class.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void keysMapToMasksAndAPressCountsOnce() throws Exception {
        GameCanvas.menuCursor = 0;
        // A key held over many frames moves the cursor once.
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.frames(8);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.frames(4);
        assertEquals(1, GameCanvas.menuCursor);
        // Digits 8 and 2 are down and up too, and a press released within the frame still counts.
        Phone.press('8');
        Phone.frames(3);
        assertEquals(2, GameCanvas.menuCursor);
        Phone.press('2');
        Phone.frames(3);
        Phone.press(Phone.UP);
        Phone.frames(3);
        assertEquals(0, GameCanvas.menuCursor);
        // Up from the first item wraps to the last.
        Phone.press(Phone.UP);
        Phone.frames(3);
        assertEquals(GameCanvas.menuCount - 1, GameCanvas.menuCursor);
        // A key of no meaning maps to nothing.
        Phone.press('0');
        Phone.frames(3);
        assertEquals(GameCanvas.menuCount - 1, GameCanvas.menuCursor);
        Phone.press(Phone.DOWN);
        Phone.frames(3);
        assertEquals(0, GameCanvas.menuCursor);
    }

    @Test
    public void backRestoresTheMenuCursor() throws Exception {
        Phone.openMainItem(141);
        assertEquals(5, GameCanvas.menuId);
        Phone.press(Phone.BACK);
        assertEquals(0, GameCanvas.menuId);
        assertEquals(141, GameCanvas.menuItems[GameCanvas.menuCursor * 2]);
    }

    @Test
    public void aDataChunkIsReadWholeWhenTheStreamHandsOutLess() throws Exception {
        // A resource in a jar may give fewer bytes a read than asked: the skip to a chunk and the
        // chunk itself still take every byte.
        byte[] file = new byte[12000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i / 7);
        }
        GameCanvas.dataStream = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(file)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        });
        Method readChunk = GameCanvas.class.getDeclaredMethod("readChunk", int.class, int.class);
        readChunk.setAccessible(true);
        assertArrayEquals(Arrays.copyOfRange(file, 6000, 9000), (byte[]) readChunk.invoke(null, 6000, 3000));
        GameCanvas.dataStream = null;
        GameCanvas.readOffset = 0;
    }

    @Test
    public void collisionCellsPackTwoToAByteAndRailsCarryTheirLine() throws Exception {
        GameCanvas.menuCursor = 0;
        Phone.newGame(0);
        GameCanvas canvas = Phone.canvas;
        // Level 0: the floor row 14 is code 4, sand below is 0, and the air reads 3 as anything
        // outside the map does.
        assertEquals(4, canvas.getCollision(5, 14));
        assertEquals(4, canvas.getCollision(6, 14));
        assertEquals(0, canvas.getCollision(5, 15));
        assertEquals(3, canvas.getCollision(5, 13));
        assertEquals(3, canvas.getCollision(-1, 14));
        assertEquals(3, canvas.getCollisionAt(5, 1000));
        // Writing one cell leaves its neighbour in the same byte alone.
        GameCanvas.fillCollision(new int[] {40, 112, 40, 112}, 2, false);
        assertEquals(2, canvas.getCollision(5, 14));
        assertEquals(4, canvas.getCollision(4, 14));
        assertEquals(4, canvas.getCollision(6, 14));
        assertTrue(GameCanvas.isPassable(canvas.getCollisionAt(44, 115)));
        GameCanvas.fillCollision(new int[] {40, 112, 40, 112}, 4, false);

        // The ramp of level 0 runs between two type 2 pages, snapped to (240, 119) and (295, 87).
        Page low = Page.pages[1];
        assertEquals(2, low.type);
        GameCanvas.ensureRails();
        canvas.addRail(low);
        canvas.addRail(Page.pages[2]);
        PlayerCharacter player = Page.player;
        assertEquals(0, canvas.findRail(270, 60, 0));
        assertEquals(-1, canvas.findRail(200, 60, 0));
        player.linkIndex = 0;
        assertEquals(102, canvas.getRailY(270, 119, player));
        assertEquals(90, canvas.getRailY(270, 90, player));
        assertEquals(119, canvas.getRailY(320, 119, player));
        assertTrue(canvas.isOnRail(270, 110, player));
        assertFalse(canvas.isOnRail(270, 100, player));
        assertFalse(canvas.isOnRail(320, 119, player));
        GameCanvas.removeRail(Page.pages[2]);
        assertEquals(-1, canvas.findRail(270, 60, 0));
        player.linkIndex = -1;
    }
}
