import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Placeholder sounds: the smallest valid MIDI file, a header and one track holding only its end.
 * MicroEmulator makes a player of it even where no audio device exists.
 */
final class Sounds {

    static byte[] midi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(4);
        o.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        return bytes.toByteArray();
    }
}
