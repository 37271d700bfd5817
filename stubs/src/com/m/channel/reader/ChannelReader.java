package com.m.channel.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Small replacement for the channel reader: finds an id-value pair in an APK's signing block (the
 * block before the zip central directory, ending with "APK Sig Block 42").
 */
public class ChannelReader {

    private static final String MAGIC = "APK Sig Block 42";

    private final File apk;

    public ChannelReader(File apk, int key) {
        this.apk = apk;
    }

    /**
     * The value stored under the id, or null when the file has no signing block or no such pair.
     */
    public byte[] read(int id) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long cdOffset = centralDirectoryOffset(file);
            if (cdOffset < 24) {
                return null;
            }
            ByteBuffer footer = readAt(file, cdOffset - 24, 24);
            long size = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII)) || size < 24 || size > cdOffset - 8) {
                return null;
            }
            ByteBuffer pairs = readAt(file, cdOffset - size, (int) size - 24);
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return value;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long length = file.length();
        int scan = (int) Math.min(length, 0xffff + 22);
        ByteBuffer tail = readAt(file, length - scan, scan);
        for (int i = scan - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                return tail.getInt(i + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer readAt(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
