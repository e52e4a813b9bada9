/*
 * Part of the stand-in for the tracking server that the app's CarOnlineApi calls (see TrackingServer):
 * the advert images it serves, PNG files of one solid colour.
 */
package com.calsalin.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Writes a PNG file of one solid colour, for the advert images that the server hands out. */
final class Png {

    private Png() {
    }

    /** A size x size RGB image filled with rgb (0xRRGGBB). */
    static byte[] solid(int size, int rgb) {
        if (size < 1 || size > 2048) {
            throw new IllegalArgumentException("size " + size);
        }
        byte[] raw = new byte[size * (1 + 3 * size)];
        int at = 0;
        for (int y = 0; y < size; y++) {
            raw[at++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            zipped.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        putInt(header, 0, size);
        putInt(header, 4, size);
        header[8] = 8; // bits per sample
        header[9] = 2; // colour type: RGB
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** Parses "#RRGGBB" or "RRGGBB". */
    static int color(String text) {
        String hex = text == null ? "" : text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() != 6) {
            throw new IllegalArgumentException("colour " + text);
        }
        return Integer.parseInt(hex, 16);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] length = new byte[4];
        putInt(length, 0, body.length);
        out.write(length, 0, 4);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void putInt(byte[] to, int at, int value) {
        to[at] = (byte) (value >>> 24);
        to[at + 1] = (byte) (value >>> 16);
        to[at + 2] = (byte) (value >>> 8);
        to[at + 3] = (byte) value;
    }
}
