import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Levels 0..18: their maps (/Map<n>) and object lists (/Scene<n>), and the sheets of the objects.
 *
 * Main levels: even ones are wave levels (scene flag 1), odd ones scrolling levels (flag 2).
 * Bonus levels 11..18 add flag 4, alternating between the two kinds.
 */
final class Levels {

    static final int ROWS = 18;
    static final int FLOOR_ROW = 14;
    /** Feet rest on the last pixel of the floor row. */
    static final int GROUND_Y = FLOOR_ROW * 8 + 7;
    static final int LANE_TOP = 80;
    static final int LANES = 3;
    static final int LANE_STRIDE = 16;

    static final int V_ENEMY = 17;
    static final int V_PLAYER = 18;
    static final int V_MARK = 19;
    static final int V_TRAP = 20;
    static final int V_CARRIER = 22;
    static final int V_PICKUP = 2;

    /** Tile colours: 0 sky, 1 floor, 2 sand, 3 wave face. */
    static final int[] WAVE_TILES = {0x70c0f0, 0xe0c070, 0xc0a050, 0x2070c0};
    /** 0 sky, 1 lane line, 2 water, 3 sand. */
    static final int[] SCROLL_TILES = {0x70c0f0, 0xffffff, 0x2a80c8, 0xe0c070};
    /** Per module of the enemy sheet (view 17): the level kinds that build it; 8 adds palette 1. */
    static final byte[] KIND_MODULES = {1 | 4, 1 | 8};

    static Sheet playerSheet() {
        Sheet s = new Sheet(0xf05030, 0xffffff);
        for (int anim = 0; anim <= 66; anim++) {
            if (anim == 66) {
                s.block(12, 3, -6, -2, 1, 1);
            } else if (anim >= 18 && anim <= 20) {
                // The attack anims reach wider, which is their attack box.
                s.block(28, 20, -14, -20, 3, 2);
            } else {
                s.block(12, 20, -6, -20, 2, 3);
            }
        }
        return s;
    }

    static Sheet enemySheet() {
        Sheet s = new Sheet(0xc02020, 0xffa0a0);
        int m = s.module(16, 12);
        s.module(16, 12);
        for (int anim = 0; anim <= 16; anim++) {
            int f = s.frame(-8, -12, 8, 0, m, -8, -12);
            s.anim(f, 2, f, 2);
        }
        return s;
    }

    static Sheet markSheet() {
        Sheet s = new Sheet(0x20c020);
        for (int anim = 0; anim <= 10; anim++) {
            s.block(16, 32, -8, -32, 2, 3);
        }
        return s;
    }

    static Sheet trapSheet() {
        Sheet s = new Sheet(0x8a5a2a);
        s.block(12, 12, -6, -12, 1, 1);
        s.block(12, 6, -6, -6, 2, 2);
        s.block(32, 16, -16, -16, 1, 1);
        s.block(32, 16, -16, -16, 1, 1);
        return s;
    }

    static Sheet carrierSheet() {
        Sheet s = new Sheet(0xffff40);
        s.block(24, 4, -12, -4, 1, 1);
        s.block(20, 10, -10, -10, 2, 3);
        return s;
    }

    static final class Page {
        final int type;
        final int[] data = new int[10];
        final int[] params;

        Page(int type, int flags, int sheet, int anim, int row, int x, int y, int[] box, int... params) {
            this.type = type;
            data[0] = flags;
            data[1] = sheet;
            data[2] = anim;
            data[3] = row;
            data[4] = x;
            data[5] = y;
            System.arraycopy(box, 0, data, 6, 4);
            this.params = params;
        }
    }

    static final class Level {
        int flags;
        int width;
        byte[][] layers;
        final List<Page> pages = new ArrayList<>();

        Page add(Page page) {
            pages.add(page);
            return page;
        }

        byte[] map() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeByte(3);
            int[] ids = {(flags & 2) != 0 ? 1 : 0, 100, 101};
            for (int m = 0; m < 3; m++) {
                o.writeByte(ids[m]);
                o.writeShort(width);
                o.writeShort(ROWS);
                o.write(layers[m]);
            }
            return bytes.toByteArray();
        }

        byte[] scene() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeByte(flags);
            o.writeByte(0);
            o.writeByte(0);
            o.writeShort(0);
            o.writeShort(0);
            if ((flags & 2) != 0) {
                o.writeShort(LANE_TOP);
                o.writeShort(LANES);
                o.writeShort(LANE_STRIDE);
            } else {
                o.writeShort(0);
                o.writeShort(1);
                o.writeShort(0);
            }
            o.writeShort(pages.size());
            o.writeShort(0);
            for (Page p : pages) {
                o.writeShort(p.type);
                o.writeByte(p.params.length);
                for (int v : p.data) {
                    o.writeShort(v);
                }
                for (int v : p.params) {
                    o.writeShort(v);
                }
            }
            o.writeShort(0);
            o.writeByte(0);
            return bytes.toByteArray();
        }
    }

    static Level level(int n) {
        boolean bonus = n >= 11;
        boolean scrolling = bonus ? n % 2 == 0 : n % 2 == 1;
        Level l = new Level();
        l.flags = (scrolling ? 2 : 1) | (bonus ? 4 : 0);
        l.width = scrolling ? 160 : 100;
        l.layers = new byte[3][l.width * ROWS];
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < l.width; col++) {
                int cell = row * l.width + col;
                l.layers[1][cell] = 127;
                if (scrolling) {
                    l.layers[0][cell] = (byte) (row < 8 ? 0 : row < 15 ? ((row - 8) % 2 == 0 ? 1 : 2) : 3);
                    l.layers[2][cell] = 15;
                } else {
                    l.layers[0][cell] = (byte) (row < FLOOR_ROW ? 0 : row == FLOOR_ROW ? 1 : 2);
                    l.layers[2][cell] = (byte) (row < FLOOR_ROW ? 15 : row == FLOOR_ROW ? 4 : 0);
                }
            }
        }
        int[] playerBox = {-6, -20, 6, 0};
        if (scrolling) {
            l.add(new Page(0, 8, V_PLAYER, 42, 1, 40, 0, playerBox));
        } else {
            l.add(new Page(0, 8, V_PLAYER, 8, 0, 24, GROUND_Y, playerBox));
        }
        return l;
    }
}
