package com.norratia.android.testing;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's MediaExtractor where Robolectric's ShadowMediaExtractor leaves it out:
 * a WAV file opened by path is read as the platform reads it, one raw PCM track (the fmt chunk's
 * channel count and sample rate, the data chunk's samples), and readSampleData leaves the buffer's
 * position at the offset and its limit after the sample, as the platform does since API 21
 * (ShadowMediaExtractor leaves the position after the sample). The rest stays ShadowMediaExtractor's.
 */
@Implements(MediaExtractor.class)
public class ShadowDeviceMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        DataSource source = DataSource.toDataSource(path);
        Map<DataSource, List<?>> tracks = ReflectionHelpers.getStaticField(ShadowMediaExtractor.class, "tracksMap");
        if (!tracks.containsKey(source)) {
            addWav(source, new File(path));
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        byteBuf.position(offset);
        int size = super.readSampleData(byteBuf, offset);
        if (size > 0) {
            byteBuf.limit(offset + size);
            byteBuf.position(offset);
        }
        return size;
    }

    /** Adds the WAV file's PCM track, if the file is a WAV. */
    private static void addWav(DataSource source, File file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !new String(bytes, 0, 4).equals("RIFF") || !new String(bytes, 8, 4).equals("WAVE")) {
            return;
        }
        int channels = 0, sampleRate = 0;
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = new String(bytes, at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                channels = wav.getShort(at + 10);
                sampleRate = wav.getInt(at + 12);
            } else if (id.equals("data") && channels > 0) {
                int end = size < 0 || at + 8 + size > bytes.length ? bytes.length : at + 8 + size;
                // The format holds only the MIME type, sample rate and channel count; the
                // platform's WAV track also carries durationUs.
                addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels),
                        Arrays.copyOfRange(bytes, at + 8, end));
                return;
            }
            at += 8 + size + (size & 1);
        }
    }
}
