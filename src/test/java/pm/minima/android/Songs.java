/*
 * Builds each WAV file in memory as nested RIFF chunks and then writes it to disk. wav places the
 * fmt chunk, an optional LIST chunk of tags and the tone's data chunk inside a RIFF chunk, using
 * tag and chunk for every piece. folder writes the six-song fixture and staggers the files'
 * modification times.
 */
package pm.minima.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes WAV songs for the start and the tests: a quiet 8-bit tone of the given length, and a RIFF
 * LIST/INFO chunk with the tags when a title is given.
 */
public class Songs {

    /**
     * One byte per sample, so the data chunk holds RATE × seconds bytes: a 20 s song has 160000.
     */
    private static final int RATE = 8000;

    public static File wav(File folder, String name, int seconds, String title, String artist, String album, String genre) throws IOException {
        // Creates nested folders such as "untagged" before the file is written.
        folder.mkdirs();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // A null title leaves info empty, so no LIST chunk is written.
        if (title != null) {
            info.write("INFO".getBytes(StandardCharsets.US_ASCII));
            tag(info, "INAM", title);
            tag(info, "IART", artist);
            tag(info, "IPRD", album);
            tag(info, "IGNR", genre);
        }
        int samples = RATE * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(out, "fmt ", new byte[]{1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0});
        if (info.size() > 0) {
            chunk(out, "LIST", info.toByteArray());
        }
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine centred on 128, the midpoint of unsigned 8-bit audio, with amplitude
            // 8, so each byte lies between 120 and 136.
            data[i] = (byte) (128 + 8 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        chunk(out, "data", data);
        File file = new File(folder, name);
        try (FileOutputStream f = new FileOutputStream(file)) {
            ByteArrayOutputStream riff = new ByteArrayOutputStream();
            // The RIFF length covers "WAVE" and every chunk after it.
            chunk(riff, "RIFF", out.toByteArray());
            riff.writeTo(f);
        }
        return file;
    }

    /** A folder of six songs: two albums of two artists, two genres, one file without tags, one minute apart. */
    public static File folder(File folder) throws IOException {
        File[] files = {
                wav(folder, "one.wav", 31, "Alpha", "Ann", "First", "Rock"),
                wav(folder, "two.wav", 32, "Bravo", "Ann", "First", "Rock"),
                wav(folder, "three.wav", 33, "Charlie", "Bob", "Second", "Jazz"),
                wav(folder, "four.wav", 34, "Delta", "Bob", "Second", "Jazz"),
                wav(folder, "five.wav", 35, "Echo", "Ann", "First", "Rock"),
                wav(new File(folder, "untagged"), "Foxtrot.wav", 36, null, null, null, null)};
        // One minute apart, the first file the newest
        for (int i = 0; i < files.length; i++) {
            // Each file is dated one minute before the one listed ahead of it.
            files[i].setLastModified(1700000000000L - i * 60000L);
        }
        return folder;
    }

    private static void tag(ByteArrayOutputStream out, String id, String value) throws IOException {
        // The NUL ends the text inside the tag: "Echo" becomes 5 bytes.
        byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_8);
        chunk(out, id, text);
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        int n = body.length;
        // The length is written little-endian, lowest byte first.
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.write(body);
        // An odd-length body gets a zero pad byte that is not counted in the length: "Echo\0" is 5
        // bytes plus 1.
        if (n % 2 == 1) {
            out.write(0);
        }
    }
}
