/*
 * Models the canonical 44-byte header of a PCM WAV file: one RIFF chunk holding a 16-byte fmt
 * chunk followed directly by the data chunk. create fills in a 16-bit mono PCM header, toBytes
 * serialises the fields at fixed offsets, and readFromFile parses the same offsets back after
 * checking the RIFF, WAVE and fmt tags. Every multi-byte field is little-endian, converted through
 * ByteBuffer. The public size and format fields are read and rewritten by the mixer when it
 * stitches clips.
 */
package com.norratia.android.audio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class WavHeader {
    /**
     * Always audio format 1 (PCM), one channel and 16 bits. For example, 44100 Hz gives byteRate
     * 88200 and blockAlign 2, and dataSize 1000 gives fileSize 1036. The int product sampleRate *
     * 16 overflows only above about 134 million Hz.
     */
    public static WavHeader create(int sampleRate, int dataSize) {
        WavHeader wh = new WavHeader();
        wh.audioFormat = 1;
        wh.numChannels = 1;
        wh.bitsPerSample = 16;
        wh.sampleRate = sampleRate;
        wh.byteRate = sampleRate * wh.numChannels * wh.bitsPerSample / 8;
        wh.blockAlign = (short) (wh.numChannels * wh.bitsPerSample / 8);
        wh.fileSize = dataSize + 36;
        wh.dataChunkSize = dataSize;
        return wh;
    }

    private short audioFormat;
    private short numChannels;
    public short bitsPerSample;
    private int sampleRate;
    public int byteRate;
    private short blockAlign;
    /**
     * RIFF chunk size: total file length minus 8, which for this layout is dataChunkSize + 36.
     */
    public int fileSize = 0;

    /**
     * Length in bytes of the sample data that follows the 44-byte header.
     */
    public int dataChunkSize = 0;

    /**
     * Byte offsets: 0 RIFF, 4 file size, 8 WAVE, 12 fmt, 16 fmt size fixed at 16, 20 format, 22
     * channels, 24 sample rate, 28 byte rate, 32 block align, 34 bits per sample, 36 data, 40 data
     * size.
     */
    public final byte[] toBytes() {
        byte[] buffer = new byte[44];
        System.arraycopy(riffMarker, 0, buffer, 0, 4);
        System.arraycopy(toLittleEndianInt(fileSize), 0, buffer, 4, 4);
        System.arraycopy(waveMarker, 0, buffer, 8, 4);
        System.arraycopy(fmtMarker, 0, buffer, 12, 4);
        System.arraycopy(toLittleEndianInt(16), 0, buffer, 16, 4);
        System.arraycopy(toLittleEndianShort(audioFormat), 0, buffer, 20, 2);
        System.arraycopy(toLittleEndianShort(numChannels), 0, buffer, 22, 2);
        System.arraycopy(toLittleEndianInt(sampleRate), 0, buffer, 24, 4);
        System.arraycopy(toLittleEndianInt(byteRate), 0, buffer, 28, 4);
        System.arraycopy(toLittleEndianShort(blockAlign), 0, buffer, 32, 2);
        System.arraycopy(toLittleEndianShort(bitsPerSample), 0, buffer, 34, 2);
        System.arraycopy(dataMarker, 0, buffer, 36, 4);
        System.arraycopy(toLittleEndianInt(dataChunkSize), 0, buffer, 40, 4);
        return buffer;
    }

    /**
     * Returns null when the file cannot be opened, is not tagged RIFF/WAVE/fmt, or a read throws.
     * Fields come from the fixed canonical offsets, so the data size is right only when the fmt
     * chunk is 16 bytes and the data chunk follows it directly.
     */
    public static WavHeader readFromFile(String path) {
        WavHeader wh = new WavHeader();
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(path, "r");
            byte[] dbuffer = new byte[4];
            byte[] wbuffer = new byte[4];
            byte[] fbuffer = new byte[4];
            raf.seek(0);
            raf.read(dbuffer);
            raf.seek(8);
            raf.read(wbuffer);
            raf.seek(12);
            raf.read(fbuffer);
            // All three tags must match before any field is parsed.
            if (!Arrays.equals(dbuffer, riffMarker) || !Arrays.equals(wbuffer, waveMarker)
                    || !Arrays.equals(fbuffer, fmtMarker))
                throw new IOException("File is not a .wav file.");
            byte[] buffer = new byte[4];
            byte[] sbuffer = new byte[2];
            raf.seek(4);
            raf.read(buffer);
            wh.fileSize = littleEndianToInt(buffer);
            raf.seek(20);
            raf.read(sbuffer);
            wh.audioFormat = littleEndianToShort(sbuffer);
            raf.seek(22);
            raf.read(sbuffer);
            wh.numChannels = littleEndianToShort(sbuffer);
            raf.seek(24);
            raf.read(buffer);
            wh.sampleRate = littleEndianToInt(buffer);
            raf.seek(28);
            raf.read(buffer);
            wh.byteRate = littleEndianToInt(buffer);
            raf.seek(32);
            raf.read(sbuffer);
            wh.blockAlign = littleEndianToShort(sbuffer);
            raf.seek(34);
            raf.read(sbuffer);
            wh.bitsPerSample = littleEndianToShort(sbuffer);
            raf.seek(40);
            raf.read(buffer);
            wh.dataChunkSize = littleEndianToInt(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            wh = null;
        } catch (IOException e) {
            e.printStackTrace();
            wh = null;
        } finally {
            // Close failures are ignored; the header parsed so far is still returned.
            if (raf != null)
                try {
                    raf.close();
                } catch (IOException e) {

                }
        }
        return wh;
    }

    /**
     * ASCII chunk tags, written and checked at offsets 0, 8, 12 and 36.
     */
    private static final byte[] riffMarker = {
            'R', 'I', 'F', 'F'
    };
    private static final byte[] waveMarker = {
            'W', 'A', 'V', 'E'
    };
    private static final byte[] fmtMarker = {
            'f', 'm', 't', ' '
    };
    private static final byte[] dataMarker = {
            'd', 'a', 't', 'a'
    };

    /**
     * Writes the int in little-endian order; for example, 0x01020304 becomes bytes 04 03 02 01.
     */
    private static byte[] toLittleEndianInt(int bigEndianValue) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(bigEndianValue);
        return b.array();
    }

    private static byte[] toLittleEndianShort(short bigEndianValue) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(bigEndianValue);
        return b.array();
    }

    /**
     * Inverse of toLittleEndianInt; reads the first 4 bytes of the array.
     */
    private static int littleEndianToInt(byte[] someBytes) {
        ByteBuffer b = ByteBuffer.wrap(someBytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.getInt();
    }

    /**
     * Reads the first 2 bytes as a signed little-endian short.
     */
    private static short littleEndianToShort(byte[] someBytes) {
        ByteBuffer b = ByteBuffer.wrap(someBytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.getShort();
    }

    /**
     * Lists every header field on one line, for logging.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WavHeader{");
        builder.append("audioFormat".concat(":").concat(String.valueOf(audioFormat)).concat(","));
        builder.append("numChannels".concat(":").concat(String.valueOf(numChannels)).concat(","));
        builder.append("bitsPerSample".concat(":").concat(String.valueOf(bitsPerSample))
                .concat(","));
        builder.append("sampleRate".concat(":").concat(String.valueOf(sampleRate)).concat(","));
        builder.append("byteRate".concat(":").concat(String.valueOf(byteRate)).concat(","));
        builder.append("blockAlign".concat(":").concat(String.valueOf(blockAlign)).concat(","));
        builder.append("fileSize".concat(":").concat(String.valueOf(fileSize)).concat(","));
        builder.append("dataChunkSize".concat(":").concat(String.valueOf(dataChunkSize))
                .concat("}"));
        return builder.toString();
    }
}
