// Stand-in for the file hosts behind VK's audio URLs, covers and the app's APK downloads: makes MP3 streams of silent MPEG-1 Layer III frames, solid-colour PNG covers and small zip "APK" files in memory. Written from the app's callers, not from any real service.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Generators for the stand-in's files. Everything is computed from its arguments. */
final class StandInMedia {

    private StandInMedia() {
    }

    // ---------------------------------------------------------------- MP3
    // MPEG-1 Layer III, 128 kbps, 44.1 kHz, joint stereo: header FF FB 90 64 (FF FB 92 64 with
    // the padding bit). 1152 samples a frame, so a frame lasts 1152/44100 s and holds
    // 144*128000/44100 = 417.96 bytes: frames are 417 or 418 bytes, padded so that the running
    // total stays at floor(i * 18432000 / 44100). After the header, 32 bytes of zero side info
    // (main_data_begin 0, part2_3_length 0 for every granule and channel) make a silent frame.

    private static final long BYTES_NUM = 144L * 128000L; // 18432000
    private static final long BYTES_DEN = 44100L;

    /** Number of frames for a duration in seconds (at least one). */
    static long mp3FrameCount(int durationSeconds) {
        long samples = (long) Math.max(1, durationSeconds) * 44100L;
        return (samples + 1151) / 1152;
    }

    /** Byte offset of frame i (frame count gives the total length). */
    static long mp3FrameOffset(long i) {
        return i * BYTES_NUM / BYTES_DEN;
    }

    static long mp3Length(int durationSeconds) {
        return mp3FrameOffset(mp3FrameCount(durationSeconds));
    }

    /** Writes bytes [from, to] (inclusive) of the MP3 stream of the given duration. */
    static void writeMp3Range(OutputStream out, int durationSeconds, long from, long to) throws IOException {
        long frames = mp3FrameCount(durationSeconds);
        long total = mp3FrameOffset(frames);
        if (from < 0) from = 0;
        if (to >= total) to = total - 1;
        if (from > to) return;
        // first frame whose end is past 'from'
        long f = from * BYTES_DEN / BYTES_NUM;
        while (f > 0 && mp3FrameOffset(f) > from) f--;
        while (mp3FrameOffset(f + 1) <= from) f++;
        byte[] frame417 = silentFrame(false);
        byte[] frame418 = silentFrame(true);
        byte[] buf = new byte[64 * 1024];
        int bufLen = 0;
        long pos = from;
        while (pos <= to && f < frames) {
            long start = mp3FrameOffset(f);
            long end = mp3FrameOffset(f + 1); // exclusive
            byte[] frame = (end - start) == 418 ? frame418 : frame417;
            int off = (int) (pos - start);
            int len = (int) (Math.min(end - 1, to) - pos + 1);
            if (bufLen + len > buf.length) {
                out.write(buf, 0, bufLen);
                bufLen = 0;
            }
            System.arraycopy(frame, off, buf, bufLen, len);
            bufLen += len;
            pos += len;
            f++;
        }
        if (bufLen > 0) out.write(buf, 0, bufLen);
    }

    private static byte[] silentFrame(boolean padded) {
        byte[] b = new byte[padded ? 418 : 417];
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xFB;
        b[2] = (byte) (padded ? 0x92 : 0x90);
        b[3] = (byte) 0x64;
        return b;
    }

    // ---------------------------------------------------------------- PNG

    /** Colour (0xRRGGBB) computed from a key: a hue from the key's digest, fixed saturation and value. */
    static int colourOf(String key) {
        byte[] d = sha256(key);
        float hue = ((d[0] & 0xFF) << 8 | (d[1] & 0xFF)) / 65536f;
        float sat = 0.45f + (d[2] & 0xFF) / 255f * 0.3f;
        float val = 0.55f + (d[3] & 0xFF) / 255f * 0.3f;
        return hsvToRgb(hue, sat, val);
    }

    private static int hsvToRgb(float h, float s, float v) {
        float hh = (h * 6f) % 6f;
        int sector = (int) hh;
        float f = hh - sector;
        float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    /** A solid-colour RGB PNG of size x size pixels. */
    static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, size);
            writeInt(ihdr, size);
            ihdr.write(8);  // bit depth
            ihdr.write(2);  // colour type: truecolour
            ihdr.write(0);  // compression
            ihdr.write(0);  // filter
            ihdr.write(0);  // interlace
            chunk(png, "IHDR", ihdr.toByteArray());

            byte[] raw = new byte[size * (1 + size * 3)];
            int p = 0;
            for (int y = 0; y < size; y++) {
                raw[p++] = 0; // filter: none
                for (int x = 0; x < size; x++) {
                    raw[p++] = (byte) (rgb >> 16);
                    raw[p++] = (byte) (rgb >> 8);
                    raw[p++] = (byte) rgb;
                }
            }
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                z.write(buf, 0, n);
            }
            deflater.end();
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---------------------------------------------------------------- APK (a small zip)

    /** A small zip file standing in for an APK download; its entries name the package and version. */
    static byte[] apk(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: stand-in server\r\n\r\n");
                put(zip, "AndroidManifest.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<manifest package=\"" + name.replaceAll("[^A-Za-z0-9._-]", "") + "\"/>\n");
                put(zip, "assets/about.txt", "Stand-in download \"" + name + "\"\n");
                StringBuilder filler = new StringBuilder();
                for (int i = 0; i < 256; i++) filler.append(i % 16 == 15 ? '\n' : (char) ('a' + (i * 7 + name.length()) % 26));
                put(zip, "res/raw/notes.txt", filler.toString());
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, String entry, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- hashing

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex of the digest of the parts, cut to n characters. */
    static String hex(int n, String... parts) {
        byte[] d = sha256("stand-in|" + String.join("|", parts));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
        return sb.substring(0, Math.min(n, sb.length()));
    }
}
