import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One view: a sprite sheet read from a resource chunk, and the text drawn in its colours.
 *
 * Chunk layout, big-endian: a palette count byte and one RGB int per palette; a module count short
 * and per module its width and height shorts; a frame count short and per frame its box (left,
 * top, right, bottom shorts), a piece count byte and per piece a module, x and y short; an anim
 * count short and per anim a step count byte and per step a frame short and a tick count byte.
 *
 * No art exists, so every module image is a plain filled rectangle in its palette's colour. Text
 * uses the device's own font in the colour of the current palette.
 */
public final class Font {

    /** Width of the widest line last drawn or measured. */
    static int lastWidth;

    /** Module images per palette; a null row is a palette not built. */
    Image[][] images;
    /** The palettes whose module images can be built: loadEntry builds one per needed part. */
    int paletteCount;
    int palette;
    /** First wrapped line that drawWrapped shows. */
    int textOffset;

    int[] colours;
    int[] moduleSizes;
    short[][] frames;
    int[] frameRects;
    short[][] anims;
    int[] clip;

    private static final javax.microedition.lcdui.Font deviceFont = javax.microedition.lcdui.Font
            .getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
                    javax.microedition.lcdui.Font.SIZE_SMALL);

    void load(byte[] data, int offset) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        colours = new int[in.readByte()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = in.readInt();
        }
        images = new Image[colours.length][];
        paletteCount = colours.length;
        moduleSizes = new int[in.readShort() * 2];
        for (int i = 0; i < moduleSizes.length; i++) {
            moduleSizes[i] = in.readShort();
        }
        // A frame row is its box, then (module, x, y) per piece.
        frames = new short[in.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            short[] box = new short[4];
            for (int k = 0; k < 4; k++) {
                box[k] = in.readShort();
            }
            short[] frame = new short[4 + in.readByte() * 3];
            System.arraycopy(box, 0, frame, 0, 4);
            for (int k = 4; k < frame.length; k++) {
                frame[k] = in.readShort();
            }
            frames[i] = frame;
        }
        // An anim row is (frame, ticks) per step.
        anims = new short[in.readShort()][];
        for (int i = 0; i < anims.length; i++) {
            short[] anim = new short[in.readByte() * 2];
            for (int k = 0; k < anim.length; k += 2) {
                anim[k] = in.readShort();
                anim[k + 1] = in.readByte();
            }
            anims[i] = anim;
        }
    }

    /**
     * Makes the images of modules first..last (last -1 for all) in palette pal, filled with the
     * palette's colour. The fourth argument, -1 at every call, is not used.
     */
    void buildModule(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = moduleSizes.length / 2 - 1;
        }
        if (images[pal] == null) {
            images[pal] = new Image[moduleSizes.length / 2];
        }
        int fill = 0xff000000 | colours[pal];
        int edge = 0xff000000 | (fill >> 1 & 0x7f7f7f);
        for (int m = first; m <= last; m++) {
            int w = moduleSizes[m * 2];
            int h = moduleSizes[m * 2 + 1];
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                int x = i % w;
                int y = i / w;
                argb[i] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill;
            }
            images[pal][m] = Image.createRGBImage(argb, w, h, true);
        }
    }

    /** Works out each frame's drawn rectangle from the sizes and places of its pieces. */
    void finish() {
        frameRects = new int[frames.length * 4];
        for (int i = 0; i < frames.length; i++) {
            short[] frame = frames[i];
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int k = 4; k < frame.length; k += 3) {
                int x = frame[k + 1];
                int y = frame[k + 2];
                int r = x + moduleSizes[frame[k] * 2];
                int b = y + moduleSizes[frame[k] * 2 + 1];
                if (k == 4 || x < left) {
                    left = x;
                }
                if (k == 4 || y < top) {
                    top = y;
                }
                if (k == 4 || r > right) {
                    right = r;
                }
                if (k == 4 || b > bottom) {
                    bottom = b;
                }
            }
            frameRects[i * 4] = left;
            frameRects[i * 4 + 1] = top;
            frameRects[i * 4 + 2] = right;
            frameRects[i * 4 + 3] = bottom;
        }
    }

    int frameCount(int anim) {
        return anims[anim].length / 2;
    }

    int frameTicks(int anim, int frame) {
        return anims[anim][frame * 2 + 1];
    }

    /** The frame's box, mirrored when flip bit 1 is set. */
    void frameBox(int[] box, int anim, int frame, int flip) {
        short[] data = frames[anims[anim][frame * 2]];
        box[1] = data[1];
        box[3] = data[3];
        if ((flip & 1) != 0) {
            box[0] = -data[2];
            box[2] = -data[0];
        } else {
            box[0] = data[0];
            box[2] = data[2];
        }
    }

    /** The rectangle the anim's frame covers when drawn at (0, 0) with these flags. */
    void getFrameRect(int[] rect, int anim, int frame, int flags) {
        rawFrameRect(rect, anims[anim][frame * 2], flags);
    }

    private void rawFrameRect(int[] rect, int frame, int flags) {
        int left = frameRects[frame * 4];
        int top = frameRects[frame * 4 + 1];
        int right = frameRects[frame * 4 + 2];
        int bottom = frameRects[frame * 4 + 3];
        if ((flags & 1) != 0) {
            int old = left;
            left = -right;
            right = -old;
        }
        if ((flags & 2) != 0) {
            int old = top;
            top = -bottom;
            bottom = -old;
        }
        // Anchor bits place the rectangle's edge on the point: 4 left, 8 right, 16 top, 32 bottom.
        int dx = (flags & 4) != 0 ? -left : (flags & 8) != 0 ? -right : 0;
        int dy = (flags & 16) != 0 ? -top : (flags & 32) != 0 ? -bottom : 0;
        rect[0] = left + dx;
        rect[1] = top + dy;
        rect[2] = right + dx;
        rect[3] = bottom + dy;
    }

    /** Limits the next frame drawn to this screen rectangle. */
    void setBounds(int left, int top, int right, int bottom) {
        clip = new int[] {left, top, right - left, bottom - top};
    }

    /** Draws step frame of anim at (x, y); flags hold the flip and anchor bits. */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        draw(g, anims[anim][frame * 2], x + dx, y + dy, flags, 0, 0);
    }

    /** Draws the anim's first frame. */
    void draw(Graphics g, int anim, int x, int y, int flip) {
        drawFrame(g, anim, 0, x, y, flip, 0, 0);
    }

    /** Draws raw frame `frame`. */
    void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        Image[] set = images[palette];
        if (set == null) {
            return;
        }
        // The anchor moves the frame by the gap between its anchored and its plain rectangle.
        int[] anchored = new int[4];
        int[] plain = new int[4];
        rawFrameRect(anchored, frame, flags);
        rawFrameRect(plain, frame, flags & 3);
        x += dx + anchored[0] - plain[0];
        y += dy + anchored[1] - plain[1];
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2], clip[3]);
            clip = null;
        }
        short[] data = frames[frame];
        for (int k = 4; k < data.length; k += 3) {
            Image image = set[data[k]];
            if (image == null) {
                continue;
            }
            int px = data[k + 1];
            int py = data[k + 2];
            if ((flags & 1) != 0) {
                px = -px - image.getWidth();
            }
            if ((flags & 2) != 0) {
                py = -py - image.getHeight();
            }
            g.drawImage(image, x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    int lineHeight() {
        return deviceFont.getHeight();
    }

    int measure(String text) {
        lastWidth = deviceFont.stringWidth(text);
        return lastWidth;
    }

    /** Splits text into lines no wider than width, at spaces and line breaks. */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word <= end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space)
                        : new StringBuffer().append(line).append(" ").append(text.substring(word, space)).toString();
                if (line.length() > 0 && deviceFont.stringWidth(next) > width) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    int lineCount(String text, int width) {
        return wrap(text, width).length;
    }

    int textHeight(String text, int width) {
        return lineCount(text, width) * lineHeight();
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, new String[] {text}, 0, 1, x, y, anchor);
    }

    void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
        String[] lines = wrap(text, width);
        drawLines(g, lines, textOffset, lines.length - textOffset, x, y, anchor);
    }

    void drawLines(Graphics g, String text, int x, int y, int width, int first, int count, int anchor) {
        String[] lines = wrap(text, width);
        drawLines(g, lines, first, Math.min(count, lines.length - first), x, y, anchor);
    }

    /**
     * Anchor bits as in Graphics: 1 centre, 8 right, otherwise left; 2 centres the block
     * vertically, 32 puts its bottom on y, otherwise its top.
     */
    private void drawLines(Graphics g, String[] lines, int first, int count, int x, int y, int anchor) {
        int height = deviceFont.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * height;
        }
        g.setFont(deviceFont);
        g.setColor(colours[palette]);
        lastWidth = 0;
        for (int i = first; i < first + count; i++) {
            int w = deviceFont.stringWidth(lines[i]);
            lastWidth = Math.max(lastWidth, w);
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            g.drawString(lines[i], lx, y, Graphics.TOP | Graphics.LEFT);
            y += height;
        }
    }
}
