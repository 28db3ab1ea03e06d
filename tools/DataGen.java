import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads, in the layouts of its loaders, into the folder given as
 * the first argument (src/main/resources). The art is blank placeholders: plain filled shapes.
 *
 * Run: javac -d target/tools tools/*.java && java -cp target/tools DataGen src/main/resources
 */
public final class DataGen {

    static final int G_START = 1;
    static final int G_MENUS = 1 << 1;
    static final int G_OFFERS = 1 << 21;
    static final int G_LEVELS = ((1 << 19) - 1) << 2;
    static final int G_ALL = G_START | G_MENUS | G_OFFERS | G_LEVELS;

    /** View slots: 48, each with its group mask and language (-1 for all). */
    static final Sheet[] views = new Sheet[48];
    static final int[] viewGroups = new int[48];
    static final int[] viewLanguage = new int[48];
    /** Views whose palette 1 gets a part row of its own. */
    static final boolean[] viewPart = new boolean[48];

    /** Main level index -> bonus index (played as level index + 11), -1 for none. */
    static final int[] BONUS_OF = {0, 1, 2, 3, -1, 4, 5, 6, 7, -1, -1};

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        java.util.Arrays.fill(viewLanguage, -1);
        buildViews();
        byte[] viewFile = writeConfig();
        write("V", viewFile);
        write("Bin", bin());
        write("Mi", mi());
        write("Text", text());
        write("Tile", tile());
        for (int level = 0; level < 19; level++) {
            Levels.Level l = Levels.level(level);
            write("Map" + level, l.map());
            write("Scene" + level, l.scene());
        }
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    static void view(int index, int groups, Sheet sheet) {
        views[index] = sheet;
        viewGroups[index] = groups;
    }

    static void buildViews() {
        Sheet logo = new Sheet(0x3a7bd5);
        logo.centred(80, 40, 6, 1);
        logo.centred(90, 50, 1, 1);
        logo.centred(70, 40, 1, 1);
        view(0, G_START | G_MENUS, logo);

        Sheet text = new Sheet(0xffffff, 0xffe000);
        text.centred(1, 1, 1, 1);
        view(1, G_ALL, text);

        // Pickups: 0 ring, 1 health, 2 big ring, 3..10 the four collectibles and their pop anims,
        // 11 vanish, 15 flying to the HUD.
        Sheet pickups = new Sheet(0xf0d020);
        pickups.lift = Levels.LIFT;
        pickups.centred(8, 8, 2, 3);
        pickups.centred(10, 10, 2, 3);
        pickups.centred(12, 12, 2, 3);
        for (int c = 0; c < 4; c++) {
            pickups.centred(10, 10, 2, 3);
            pickups.centred(12, 12, 1, 1);
        }
        pickups.centred(6, 6, 2, 2);
        pickups.centred(4, 4, 1, 1);
        pickups.centred(4, 4, 1, 1);
        pickups.centred(4, 4, 1, 1);
        pickups.centred(8, 8, 1, 1);
        view(2, G_MENUS | G_LEVELS, pickups);

        view(3, G_MENUS | G_LEVELS, hud());

        Sheet ui = new Sheet(0xff6020);
        ui.centred(10, 10, 4, 2);
        ui.centred(4, 4, 1, 1);
        ui.centred(4, 4, 1, 1);
        ui.centred(4, 4, 1, 1);
        ui.block(6, 8, -3, 0, 1, 1);
        ui.centred(12, 6, 1, 1);
        ui.centred(12, 6, 1, 1);
        ui.centred(6, 12, 1, 1);
        ui.centred(6, 12, 1, 1);
        view(4, G_ALL, ui);

        Sheet icons = new Sheet(0x30c060);
        for (int i = 0; i < 3; i++) {
            icons.centred(14, 14, 4, 2);
        }
        icons.block(10, 10, 0, -5, 1, 1);
        icons.block(6, 6, 2, -3, 1, 1);
        for (int rating = 0; rating < 4; rating++) {
            icons.block(20 - rating * 4, 20 - rating * 4, 0, 0, 1, 1);
        }
        icons.block(6, 6, 0, -3, 1, 1);
        icons.block(16, 16, 0, -8, 1, 1);
        icons.block(6, 6, 0, -3, 1, 1);
        view(5, G_MENUS | G_LEVELS, icons);

        view(6, G_ALL, softKeys());

        Sheet font = new Sheet(0xffffff, 0xffe000, 0x000060);
        font.centred(1, 1, 1, 1);
        view(8, G_ALL, font);

        int[] titleColours = {0xd03030, 0x3050d0, 0x303030, 0xd0a020, 0x30a050, 0x208080, 0x20a020};
        for (int language = 0; language < 7; language++) {
            Sheet title = new Sheet(titleColours[language]);
            title.block(100, 30, -50, 0, 1, 1);
            view(9 + language, G_MENUS, title);
            viewLanguage[9 + language] = language;
        }

        Sheet titleBack = new Sheet(0x60b0f0);
        titleBack.block(128, 149, 0, 0, 1, 1);
        view(16, G_MENUS, titleBack);

        view(Levels.V_ENEMY, G_LEVELS, Levels.enemySheet());
        view(Levels.V_PLAYER, G_LEVELS, Levels.playerSheet());
        viewPart[Levels.V_PLAYER] = true;
        view(Levels.V_MARK, G_LEVELS, Levels.markSheet());
        view(Levels.V_TRAP, G_LEVELS, Levels.trapSheet());
        view(Levels.V_CARRIER, G_LEVELS, Levels.carrierSheet());

        Sheet flash = new Sheet(0xffffff);
        for (int i = 0; i < 22; i++) {
            flash.centred(40, 20, 1, 1);
        }
        view(21, G_LEVELS, flash);

        view(42, G_OFFERS, offerArrows());
        Sheet links = new Sheet(0x40a0e0);
        for (int i = 0; i < 16; i++) {
            links.centred(20, 20, 1, 1);
        }
        view(43, G_OFFERS, links);
        int[] pageColours = {0xe05050, 0x50e050, 0x5050e0};
        for (int page = 0; page < 3; page++) {
            Sheet art = new Sheet(pageColours[page]);
            art.centred(60, 50, 1, 1);
            view(44 + page, G_OFFERS, art);
        }
        Sheet operator = new Sheet(0xff8000);
        operator.centred(80, 40, 1, 1);
        operator.centred(30, 30, 1, 1);
        view(47, G_OFFERS, operator);
    }

    static Sheet hud() {
        // The HUD strip is 18 px high and drawn from the top left.
        Sheet hud = new Sheet(0x1a3d7a);
        for (int c = 0; c < 4; c++) {
            hud.block(16, 14, 2, 2, 3, 2);
        }
        hud.block(4, 4, 0, 0, 1, 1);
        for (int digit = 0; digit < 10; digit++) {
            // Digit d is a bar of height 1 + d, so the numbers can be told apart without glyphs.
            hud.block(4, 1 + digit, 0, 14 - digit, 1, 1);
        }
        for (int c = 0; c < 4; c++) {
            // The four marks and their slots (frame 29) fit the 31 px right of x 97.
            hud.block(6, 10, 1 + c * 7, 4, 1, 1);
        }
        hud.block(128, 18, 0, 0, 1, 1);
        hud.block(4, 4, 0, 0, 1, 1);
        hud.block(20, 14, 2, 2, 1, 1);
        for (int health = 0; health < 4; health++) {
            hud.block(4 + health * 8, 10, 0, 4, health == 1 ? 4 : 1, 2);
        }
        hud.block(12, 12, 2, 3, 2, 4);
        hud.block(16, 12, 4, 3, 1, 1);
        hud.block(59, 18, 0, 0, 1, 1);
        hud.block(30, 14, 0, 2, 1, 1);
        hud.block(4, 4, 0, 0, 1, 1);
        hud.block(12, 12, 0, 0, 1, 1);
        return hud;
    }

    static Sheet softKeys() {
        // Shapes instead of labels: 0 menu bars, 1 pause, 2 no, 3 yes, 4 back.
        Sheet keys = new Sheet(0xffffff);
        int bar = keys.module(14, 2);
        int square = keys.module(10, 10);
        int tall = keys.module(3, 10);
        int wide = keys.module(16, 4);
        int small = keys.module(6, 6);
        keys.anim(keys.frame(0, 0, 14, 10, bar, 0, 0, bar, 0, 4, bar, 0, 8), 1);
        keys.anim(keys.frame(0, 0, 9, 10, tall, 0, 0, tall, 6, 0), 1);
        keys.anim(keys.frame(0, 0, 6, 6, small, 0, 0), 1);
        keys.anim(keys.frame(0, 0, 10, 10, square, 0, 0), 1);
        keys.anim(keys.frame(0, 0, 16, 10, wide, 0, 3, small, 0, 0), 1);
        return keys;
    }

    static Sheet offerArrows() {
        Sheet arrows = new Sheet(0xffffff);
        arrows.centred(100, 20, 1, 1);
        arrows.centred(6, 12, 1, 1);
        arrows.centred(6, 12, 1, 1);
        arrows.centred(8, 14, 1, 1);
        arrows.centred(8, 14, 1, 1);
        arrows.centred(4, 4, 1, 1);
        arrows.centred(4, 4, 1, 1);
        arrows.centred(12, 6, 1, 1);
        arrows.centred(12, 6, 1, 1);
        return arrows;
    }

    /**
     * /Config: the config bytes, Page's tables, the resource files and the entry table. View rows
     * (type 0, with type 1 rows for extra palettes) come first, in view order, from file V; then
     * the 11 sounds, each a file of its own.
     */
    static byte[] writeConfig() throws IOException {
        ByteArrayOutputStream viewBytes = new ByteArrayOutputStream();
        List<int[]> rows = new ArrayList<>();
        for (int v = 0; v < 48; v++) {
            int offset = viewBytes.size();
            int groups = views[v] == null ? 0 : viewGroups[v];
            int resource = 0 | (viewLanguage[v] >= 0 ? 1 << 16 + viewLanguage[v] : 0);
            if (views[v] != null) {
                viewBytes.write(views[v].bytes());
            }
            rows.add(new int[] {0, groups, resource, offset});
            if (viewPart[v]) {
                rows.add(new int[] {1, groups, resource, viewBytes.size()});
            }
        }
        List<String> names = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        names.add("V");
        sizes.add(viewBytes.size());
        for (int s = 0; s < 11; s++) {
            byte[] sound = Sounds.midi();
            names.add("S" + s);
            sizes.add(sound.length);
            write("S" + s, sound);
            rows.add(new int[] {2, G_ALL, names.size() - 1, 0});
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream cfg = new DataOutputStream(bytes);
        cfg.writeByte(0);
        // Page tables A, C, B by page type; C is the draw order outside scrolling levels.
        int types = 47;
        cfg.writeByte(types);
        for (int i = 0; i < types; i++) {
            cfg.writeByte(0);
        }
        for (int i = 0; i < types; i++) {
            cfg.writeByte(i == 0 ? 5 : i == 1 ? 6 : i == 14 ? 4 : 1);
        }
        for (int i = 0; i < types; i++) {
            cfg.writeByte(0);
        }
        cfg.writeByte(names.size());
        for (String n : names) {
            cfg.writeUTF(n);
        }
        for (int size : sizes) {
            cfg.writeInt(size);
        }
        cfg.writeByte(rows.size());
        for (int[] row : rows) {
            for (int value : row) {
                cfg.writeInt(value);
            }
        }
        write("Config", bytes.toByteArray());
        return viewBytes.toByteArray();
    }

    /** /Bin: bonusIndex, 19 ints nobody reads, and 256 * sin of 0..90 degrees. */
    static byte[] bin() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (int b : BONUS_OF) {
            o.writeInt(b);
        }
        for (int i = 0; i < 19; i++) {
            o.writeInt(0);
        }
        for (int degree = 0; degree <= 90; degree++) {
            o.writeInt((int) Math.round(256 * Math.sin(Math.toRadians(degree))));
        }
        return bytes.toByteArray();
    }

    /** /Mi: per module of view 17, the level kinds (1 wave, 2 scrolling, 4 bonus) using it. */
    static byte[] mi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        byte[] kinds = Levels.KIND_MODULES;
        o.writeShort(kinds.length);
        o.write(kinds);
        return bytes.toByteArray();
    }

    /** /Text: an offset table, then per language a count and that many UTF strings. */
    static byte[] text() throws IOException {
        String[][] table = Texts.table();
        List<byte[]> blocks = new ArrayList<>();
        for (int language = 0; language < Texts.LANGUAGES; language++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(block);
            o.writeShort(Texts.COUNT);
            for (int i = 0; i < Texts.COUNT; i++) {
                o.writeUTF(table[i][language]);
            }
            blocks.add(block.toByteArray());
        }
        return withOffsets(blocks);
    }

    /** /Tile: an offset table and the PNG tile sheets, 8 x 8 tiles of plain colours. */
    static byte[] tile() throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        for (int[] colours : new int[][] {Levels.WAVE_TILES, Levels.SCROLL_TILES}) {
            BufferedImage image = new BufferedImage(64, 8 * ((colours.length + 7) / 8), BufferedImage.TYPE_INT_RGB);
            for (int t = 0; t < colours.length; t++) {
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        image.setRGB(t % 8 * 8 + x, t / 8 * 8 + y, colours[t]);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            blocks.add(png.toByteArray());
        }
        return withOffsets(blocks);
    }

    /** The layout GameCanvas.readOffsetTable reads: a count short, each block's end, the blocks. */
    static byte[] withOffsets(List<byte[]> blocks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(blocks.size());
        int end = 0;
        for (byte[] block : blocks) {
            end += block.length;
            o.writeInt(end);
        }
        for (byte[] block : blocks) {
            o.write(block);
        }
        return bytes.toByteArray();
    }
}
