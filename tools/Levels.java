import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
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
    /**
     * Pages are drawn 6 px lower than the tiles (24 below the scroll against the HUD's 18), so
     * world sheets draw their pieces 6 px above their boxes.
     */
    static final int LIFT = 6;

    static final int V_PICKUP = 2;
    static final int V_ENEMY = 17;
    static final int V_PLAYER = 18;
    static final int V_MARK = 19;
    static final int V_TRAP = 20;
    static final int V_CARRIER = 22;

    /** Tile colours: 0 sky, 1 floor, 2 sand. */
    static final int[] WAVE_TILES = {0x70c0f0, 0xe0c070, 0xc0a050};
    /** 0 sky, 1 lane line, 2 water, 3 sand. */
    static final int[] SCROLL_TILES = {0x70c0f0, 0x9fd8ff, 0x2a80c8, 0xe0c070};
    /** Per module of the enemy sheet (view 17): the level kinds that build it; 8 adds palette 1. */
    static final byte[] KIND_MODULES = {1 | 4, 1 | 8};

    static final int[] PLAYER_BOX = {-6, -20, 6, 0};
    static final int[] NO_BOX = {0, 0, 0, 0};

    static Sheet playerSheet() {
        Sheet s = new Sheet(0xf05030, 0xffffff);
        s.lift = LIFT;
        for (int anim = 0; anim <= 66; anim++) {
            if (anim == 66) {
                s.block(12, 3, -6, -2, 1, 1);
            } else if (anim >= 18 && anim <= 20) {
                // The attack anims are drawn wider. Their box, which is also the attack box, stays
                // the body's: with both feet on the floor an attack at the level's or the pit's
                // edge does not drop the surfer.
                int f = s.frame(-6, -20, 6, 0, s.module(28, 20), -14, -20 - LIFT);
                s.anim(f, 2, f, 2, f, 2);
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
            int f = s.frame(-8, -12, 8, 0, m, -8, -12 - LIFT);
            s.anim(f, 2, f, 2);
        }
        return s;
    }

    /** Finish, checkpoint, rail ends and celebration marks. */
    static Sheet markSheet() {
        Sheet s = new Sheet(0x20c020);
        s.lift = LIFT;
        for (int anim = 0; anim <= 10; anim++) {
            s.block(8 + anim, 32, -4 - anim / 2, -32, 2, 3);
        }
        return s;
    }

    /** Scrolling level traps: 0 obstacle, 1 broken, 2 and 3 ramps. */
    static Sheet trapSheet() {
        Sheet s = new Sheet(0x8a5a2a);
        s.lift = LIFT;
        s.block(12, 12, -6, -12, 1, 1);
        s.block(12, 6, -6, -6, 2, 2);
        s.block(32, 16, -16, -16, 1, 1);
        s.block(32, 16, -16, -16, 1, 1);
        return s;
    }

    /** Scrolling level type 7 pages: 0 boost pad, 1 carrier. */
    static Sheet carrierSheet() {
        Sheet s = new Sheet(0xffff40);
        s.lift = LIFT;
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

        int x() {
            return data[4];
        }
    }

    static final class Level {
        int flags;
        int width;
        byte[][] layers;
        final List<Page> pages = new ArrayList<>();
        final List<Page> pickups = new ArrayList<>();

        int add(Page page) {
            pages.add(page);
            return pages.size() - 1;
        }

        /** Pickups follow every other page, ordered by x, as Page.collectVisible needs. */
        void pickup(int anim, int row, int x, int y) {
            // params: ticks of a collectible's flight to the HUD, the page it hides behind (0 for
            // none), the difficulties it is in. The flight is reckoned in screen space without the
            // lane depth, so on scrolling levels it must arrive at once, before it leaves the view.
            int flight = (flags & 2) != 0 ? 1 : 8;
            pickups.add(new Page(1, 8, V_PICKUP, anim, row, x, y, NO_BOX, flight, 0, 7));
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
            List<Page> all = new ArrayList<>(pages);
            pickups.sort(Comparator.comparingInt(Page::x));
            all.addAll(pickups);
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
            o.writeShort(all.size());
            o.writeShort(0);
            for (Page p : all) {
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
        l.width = bonus ? 80 : scrolling ? 160 : 100;
        l.layers = new byte[3][l.width * ROWS];
        if (scrolling) {
            scrollingLevel(l, n, bonus);
        } else {
            waveLevel(l, n, bonus);
        }
        return l;
    }

    static void cell(Level l, int layer, int col, int row, int value) {
        l.layers[layer][row * l.width + col] = (byte) value;
    }

    /**
     * A beach: a one-tile floor (collision 4) over solid sand (0) under air (3, as outside the map,
     * so feet leave the floor on a jump), a ramp (a rail between two type 2 pages), an enemy with
     * the health pickup after it, a checkpoint, a pit from level 2 on, and the finish.
     */
    static void waveLevel(Level l, int n, boolean bonus) {
        int pit = !bonus && n >= 2 ? 60 : -1;
        for (int col = 0; col < l.width; col++) {
            boolean gap = pit >= 0 && col >= pit && col < pit + 8;
            for (int row = 0; row < ROWS; row++) {
                cell(l, 1, col, row, 127);
                boolean floor = row == FLOOR_ROW && !gap;
                boolean sand = row > FLOOR_ROW && !gap;
                cell(l, 0, col, row, floor ? 1 : sand ? 2 : 0);
                cell(l, 2, col, row, floor ? 4 : sand ? 0 : 3);
            }
        }
        int end = l.width * 8 - 80;
        l.add(new Page(0, 8, V_PLAYER, 8, 0, 24, GROUND_Y, PLAYER_BOX));
        int rail = l.pages.size();
        l.add(new Page(2, 0, V_MARK, 0, 0, 240, GROUND_Y + 1, NO_BOX, rail + 1));
        l.add(new Page(2, 0, V_MARK, 0, 0, 300, GROUND_Y - 31, NO_BOX, rail));
        l.add(new Page(20, 8, V_MARK, 0, 0, 200, GROUND_Y, NO_BOX, 0));
        if (!bonus) {
            l.add(new Page(14, 8 | 1, V_ENEMY, 0, 0, 360, GROUND_Y, NO_BOX, 0, 2, 2, 6, 1, 2, 2, 8, 0, 7));
        }
        l.add(new Page(3, 8, V_MARK, 3, 0, end, GROUND_Y, new int[] {-8, -40, 8, 0}));
        for (int i = -1; i <= 1; i++) {
            // In the last view, low enough to stay in it while they rise.
            l.add(new Page(46, 0, V_MARK, 0, 0, end + i * 30, GROUND_Y, NO_BOX));
        }
        int y = GROUND_Y - 10;
        for (int x = 80; x < end; x += 40) {
            if ((pit < 0 || x < pit * 8 - 16 || x > pit * 8 + 80) && x != 440 && x != 520) {
                l.pickup(0, 0, x, y);
            }
        }
        l.pickup(1, 0, 440, y);
        l.pickup(2, 0, 520, y);
        if (!bonus) {
            int[] shells = {150, 330, 460, 620};
            for (int c = 0; c < 4; c++) {
                l.pickup(3 + c * 2, 0, shells[c], y - 4);
            }
        }
    }

    /**
     * Water in three lanes: boost pad and carrier (type 7), obstacles and a ramp (type 13), a
     * checkpoint and the finish.
     */
    static void scrollingLevel(Level l, int n, boolean bonus) {
        for (int col = 0; col < l.width; col++) {
            for (int row = 0; row < ROWS; row++) {
                cell(l, 1, col, row, 127);
                boolean lane = row == LANE_TOP / 8 || row == (LANE_TOP + LANE_STRIDE) / 8
                        || row == (LANE_TOP + 2 * LANE_STRIDE) / 8;
                cell(l, 0, col, row, row < 8 ? 0 : row > 14 ? 3 : lane ? 1 : 2);
                cell(l, 2, col, row, 15);
            }
        }
        int end = l.width * 8 - 200;
        l.add(new Page(0, 8, V_PLAYER, 42, 1, 40, 0, PLAYER_BOX));
        l.add(new Page(7, 8, V_CARRIER, 0, 1, 300, depth(1), NO_BOX, 0));
        l.add(new Page(13, 8, V_TRAP, 0, 2, 420, depth(2), NO_BOX, 0, 0));
        if (!bonus) {
            l.add(new Page(7, 8, V_CARRIER, 1, 0, 560, depth(0), NO_BOX, 0));
            l.add(new Page(20, 8, V_MARK, 0, 1, 640, depth(1), NO_BOX, 0));
            l.add(new Page(13, 8, V_TRAP, 0, 0, 760, depth(0), NO_BOX, 0, 0));
        }
        l.add(new Page(13, 8, V_TRAP, 2, 1, bonus ? 400 : 880, depth(1), NO_BOX, 0, 0));
        l.add(new Page(3, 8, V_MARK, 3, 1, end, depth(1), new int[] {-8, -60, 8, 60}));
        for (int i = -1; i <= 1; i++) {
            l.add(new Page(46, 0, V_MARK, 0, i + 1, end + 40 + i * 30, depth(i + 1) - 40, NO_BOX));
        }
        for (int x = 100; x < end; x += 48) {
            int lane = x / 48 % 3;
            if (x != 196 && x != 484) {
                l.pickup(0, lane, x, depth(lane) - 10);
            }
        }
        l.pickup(1, 1, 196, depth(1) - 10);
        l.pickup(2, 0, 484, depth(0) - 10);
        if (!bonus) {
            int[] shells = {250, 500, 700, 950};
            for (int c = 0; c < 4; c++) {
                l.pickup(3 + c * 2, c % 3, shells[c], depth(c % 3) - 14);
            }
        }
    }

    static int depth(int row) {
        return LANE_TOP + row * LANE_STRIDE;
    }
}
