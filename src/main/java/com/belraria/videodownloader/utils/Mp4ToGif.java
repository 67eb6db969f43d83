package com.belraria.videodownloader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Video to looping animated GIF: frames read with MediaMetadataRetriever, colours mapped onto a
 * fixed 6x7x6 RGB palette, each frame LZW-compressed as GIF89a requires.
 */
public class Mp4ToGif {
    private static final int MAX_SIDE = 320;
    private static final int MAX_FRAMES = 100;

    /**
     * Blocking. Frames are taken every max(100 ms, duration / MAX_FRAMES) from 0 ms on, scaled to
     * at most MAX_SIDE pixels. False when no frame could be read or the file not written.
     */
    public static boolean createGifByVideo(Context ctx, String videoPath, String gifPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            long duration = Utility.getSafeLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long step = Math.max(100, duration / MAX_FRAMES);
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null) {
                return false;
            }
            float scale = Math.min(1f, MAX_SIDE * 1f / Math.max(frame.getWidth(), frame.getHeight()));
            int w = Math.max(1, Math.round(frame.getWidth() * scale));
            int h = Math.max(1, Math.round(frame.getHeight() * scale));
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gifPath))) {
                out.write("GIF89a".getBytes());
                writeShort(out, w);
                writeShort(out, h);
                // global table of 256 colours, background 0, no aspect ratio
                out.write(new byte[]{(byte) 0xF7, 0, 0});
                for (int i = 0; i < 256; i++) {
                    out.write(Math.min(i / 42, 5) * 51);
                    out.write(i / 6 % 7 * 255 / 6);
                    out.write(i % 6 * 51);
                }
                // NETSCAPE2.0 extension: loop forever
                out.write(new byte[]{0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0});
                for (long t = step; frame != null; t += step) {
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
                    writeFrame(out, scaled, (int) (step / 10));
                    frame = t < duration ? retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST) : null;
                }
                out.write(0x3B);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    /**
     * Graphic control (delay in 1/100 s), image descriptor and LZW data in blocks of 255 bytes.
     */
    private static void writeFrame(OutputStream out, Bitmap bitmap, int delay) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] indexes = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            indexes[i] = (byte) (((c >> 16 & 0xFF) * 5 + 127) / 255 * 42 + ((c >> 8 & 0xFF) * 6 + 127) / 255 * 6 + ((c & 0xFF) * 5 + 127) / 255);
        }
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0, 0x2C, 0, 0, 0, 0});
        writeShort(out, w);
        writeShort(out, h);
        out.write(0);
        out.write(8);
        byte[] data = lzw(indexes);
        for (int off = 0; off < data.length; off += 255) {
            int n = Math.min(255, data.length - off);
            out.write(n);
            out.write(data, off, n);
        }
        out.write(0);
    }

    /**
     * Variable-length LZW of 8-bit indexes (codes of 9 to 12 bits, least significant bit first),
     * starting with a clear code and sending another whenever all 4096 codes are taken.
     */
    private static byte[] lzw(byte[] pixels) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int[] bits = new int[2];
        HashMap<Integer, Integer> dict = new HashMap<>();
        int next = 258, codeSize = 9;
        put(buf, bits, 256, codeSize);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            Integer known = dict.get(prefix << 8 | c);
            if (known != null) {
                prefix = known;
                continue;
            }
            put(buf, bits, prefix, codeSize);
            if (next < 4096) {
                dict.put(prefix << 8 | c, next++);
                // the decoder adds its entry one code later, so it widens at next == 2^size + 1
                if (next > 1 << codeSize) {
                    codeSize++;
                }
            } else {
                put(buf, bits, 256, codeSize);
                dict.clear();
                next = 258;
                codeSize = 9;
            }
            prefix = c;
        }
        put(buf, bits, prefix, codeSize);
        // after the last code the decoder has caught up and widens at next == 2^size
        if (next == 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
        put(buf, bits, 257, codeSize);
        if (bits[1] > 0) {
            buf.write(bits[0]);
        }
        return buf.toByteArray();
    }

    /**
     * Appends a code to the pending bits (bits[0], bits[1] of them) and moves whole bytes to buf.
     */
    private static void put(ByteArrayOutputStream buf, int[] bits, int code, int size) {
        bits[0] |= code << bits[1];
        bits[1] += size;
        while (bits[1] >= 8) {
            buf.write(bits[0] & 0xFF);
            bits[0] >>>= 8;
            bits[1] -= 8;
        }
    }
}
