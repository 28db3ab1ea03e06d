import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Placeholder sounds: the smallest valid WAV (RIFF) file, two samples of silence. */
final class Sounds {

    static byte[] wav(int slot) throws IOException {
        int samples = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + samples));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            o.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
