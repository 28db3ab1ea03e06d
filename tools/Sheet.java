import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One view in the layout Font.load reads: palettes, modules, frames and anims. */
final class Sheet {

    private final int[] colours;
    /** Pixels that block() draws its pieces above their box, for sheets drawn in the world. */
    int lift;
    private final List<int[]> modules = new ArrayList<>();
    private final List<int[]> frames = new ArrayList<>();
    private final List<int[]> anims = new ArrayList<>();

    Sheet(int... colours) {
        this.colours = colours;
    }

    int module(int w, int h) {
        modules.add(new int[] {w, h});
        return modules.size() - 1;
    }

    /** A frame with its box and pieces given as (module, x, y) triples. */
    int frame(int left, int top, int right, int bottom, int... pieces) {
        int[] f = new int[4 + pieces.length];
        f[0] = left;
        f[1] = top;
        f[2] = right;
        f[3] = bottom;
        System.arraycopy(pieces, 0, f, 4, pieces.length);
        frames.add(f);
        return frames.size() - 1;
    }

    /** An anim of (frame, ticks) pairs; returns its index. */
    int anim(int... steps) {
        anims.add(steps);
        return anims.size() - 1;
    }

    /**
     * An anim of `count` frames, each one module of w x h placed at (x, y) from the origin, the
     * box being the module's rectangle.
     */
    int block(int w, int h, int x, int y, int count, int ticks) {
        int m = module(w, h);
        int[] steps = new int[count * 2];
        for (int i = 0; i < count; i++) {
            steps[i * 2] = frame(x, y, x + w, y + h, m, x, y - lift);
            steps[i * 2 + 1] = ticks;
        }
        return anim(steps);
    }

    /** A block centred on the origin. */
    int centred(int w, int h, int count, int ticks) {
        return block(w, h, -w / 2, -h / 2, count, ticks);
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(colours.length);
        for (int c : colours) {
            out.writeInt(c);
        }
        out.writeShort(modules.size());
        for (int[] m : modules) {
            out.writeShort(m[0]);
            out.writeShort(m[1]);
        }
        out.writeShort(frames.size());
        for (int[] f : frames) {
            for (int k = 0; k < 4; k++) {
                out.writeShort(f[k]);
            }
            out.writeByte((f.length - 4) / 3);
            for (int k = 4; k < f.length; k++) {
                out.writeShort(f[k]);
            }
        }
        out.writeShort(anims.size());
        for (int[] a : anims) {
            out.writeByte(a.length / 2);
            for (int k = 0; k < a.length; k += 2) {
                out.writeShort(a[k]);
                out.writeByte(a[k + 1]);
            }
        }
        return bytes.toByteArray();
    }
}
