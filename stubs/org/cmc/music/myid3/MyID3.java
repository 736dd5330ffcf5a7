/* Stand-in for the MyID3 tag library (not served by any registry): only the members the app calls. */
package org.cmc.music.myid3;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes an ID3v2.3 tag with TIT2, TPE1, TALB and TCON text frames in front of an MP3 file. */
public class MyID3 {
    /**
     * Returns an empty set after a readability check, while MyID3's read parses the file's tags.
     */
    public MusicMetadataSet read(File file) throws IOException {
        if (!file.canRead()) throw new IOException("Cannot read " + file);
        return new MusicMetadataSet();
    }

    public void update(File file, MusicMetadataSet set, MusicMetadata values) throws IOException, ID3WriteException {
        if (!file.canWrite()) throw new ID3WriteException("Cannot write " + file);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", values.songTitle);
        frame(frames, "TPE1", values.artist);
        frame(frames, "TALB", values.album);
        frame(frames, "TCON", values.genre);
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0});
        // the tag size is a 28-bit "synchsafe" integer: 7 bits per byte
        int size = body.length;
        tag.write(new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        tag.write(body);
        // The old bytes follow the new tag, any earlier tag included, while MyID3's update
        // replaces the existing tags.
        tag.write(Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), tag.toByteArray());
    }

    private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
        if (text == null) return;
        // encoding byte 1 = UTF-16 with byte order mark
        byte[] value = text.getBytes(StandardCharsets.UTF_16);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 1});
        out.write(value);
    }
}
