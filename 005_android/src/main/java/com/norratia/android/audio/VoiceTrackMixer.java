/*
 * Builds a single voice WAV file out of per-clip WAV recordings, and splits a parsed movie's
 * timeline into fixed-length chunks of sample numbers. mixClips first checks that every clip is
 * readable. It then writes a header taken from the first clip and appends each clip's sample data,
 * trimmed or zero-padded to the length its vtts entry gives, deleting each clip once copied.
 * Finally it rewrites the header in place with the real sizes. The static header helpers go
 * through WavHeader for the 44-byte layout, and an instance holds only a movie and a chunk length
 * for computeSegmentIndices.
 */
package com.norratia.android.audio;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.norratia.android.Norratia;
import com.norratia.android.core.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class VoiceTrackMixer {
    private Movie source;
    /**
     * Chunk length in whole seconds. The constructor always overwrites this default, and it must
     * be positive because the segment loop divides by it.
     */
    private int secondsPerChunk = 2;

    /**
     * Merges the audio tracks for each VTT into a single file. Each file is expected to have a wav
     * header.
     */
    public static void mixClips(Video clipSet, long[] vtts) {
        // Index of the first unreadable clip, or -1; one missing clip drops the whole voice track.
        int missingVoiceClip = -1;

        for (int i = 0; i < clipSet.clipCount; i++) {
            String p = clipSet.getClipPath(i);
            if (!new File(p).canRead()) {
                missingVoiceClip = i;
                Norratia.Logger.warn("Missing voice clip " + i + ", disabling voice track");
                break;
            }
        }

        // With any clip missing, every clip file is deleted and no output file is written.
        if (missingVoiceClip != -1) {
            for (int i = 0; i < clipSet.clipCount; i++) {
                String p = clipSet.getClipPath(i);
                new File(p).delete();
            }
        } else {
            // A single clip is moved to the output path unchanged, so its vtts entry is not
            // applied.
            if (clipSet.clipCount == 1) {
                new File(clipSet.getClipPath(0)).renameTo(new File(clipSet.getOutputPath()));
            } else {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(clipSet.getOutputPath());

                    // Start with the wav header of the first clip. We will correct the file size
                    // once we know what it should be.
                    WavHeader headerInfo = WavHeader.readFromFile(clipSet.getClipPath(0));
                    if (headerInfo == null) {
                        fos.close();
                        throw new IOException("Invalid wav header: " + clipSet.getClipPath(0));
                    }
                    // Sizes are zeroed for now; this placeholder keeps the sample data starting at
                    // byte 44 until the totals are known.
                    headerInfo.dataChunkSize = 0;
                    headerInfo.fileSize = 0;
                    writeHeaderBytes(fos, headerInfo);

                    // Stitch together the various voice clips.
                    for (int i = 0; i < clipSet.clipCount; i++) {
                        String p = clipSet.getClipPath(i);
                        WavHeader clipHeaderInfo = WavHeader.readFromFile(p);
                        // Bytes per microsecond from this clip's own header; for example, 16-bit
                        // mono at 44100 Hz has byteRate 88200, giving 0.0882. vtts must hold at
                        // least clipCount entries.
                        double byteRateInUs = clipHeaderInfo.byteRate / 1000000.0;
                        // Offset to the next VTT in bytes. VTTs are 1/1,000,000 of a second.
                        int offsetInBytes = (int) (byteRateInUs * vtts[i]);

                        // Slay some scrub bytes.
                        int numBytesInSample = (headerInfo.bitsPerSample / 8);
                        // Only a remainder of exactly 1 is removed, which rounds an odd offset
                        // down to a whole 2-byte sample; for example, a 20 µs entry at 0.0882
                        // bytes/µs gives 1 byte, trimmed to 0.
                        if (offsetInBytes % numBytesInSample == 1)
                            offsetInBytes -= offsetInBytes % numBytesInSample;

                        // Each clip contributes exactly offsetInBytes bytes, so the data size is
                        // the sum of the offsets, however long the clips really are.
                        headerInfo.dataChunkSize += offsetInBytes;

                        // Stitch the sample clip into the main voice track.
                        FileInputStream in = null;
                        in = new FileInputStream(clipSet.getClipPath(i));
                        // Skip past the clip's wav header.
                        long bytesSkipped = 0;
                        while ((bytesSkipped += in.skip(44)) < 44)
                            ;

                        byte[] data = new byte[1024 * 500];
                        long bytesIn = 0;
                        long delta = 0;
                        // Copies at most offsetInBytes bytes of samples: the rest of a longer clip
                        // is dropped, and the last buffer is cut short by the Math.min below.
                        while (((delta = in.read(data)) != -1) && bytesIn < offsetInBytes) {
                            delta = Math.min(delta, offsetInBytes - bytesIn);
                            fos.write(data, 0, (int) delta);
                            bytesIn += delta;
                        }

                        in.close();
                        // A clip shorter than its slot is padded with silence up to offsetInBytes,
                        // so each later clip starts at the sum of the earlier slots.
                        if (bytesIn < offsetInBytes) {
                            // Need to make up the difference in zeroes.
                            long bytesRemaining = (offsetInBytes - bytesIn);
                            Arrays.fill(data, (byte) 0);
                            while (bytesRemaining > 0) {
                                fos.write(data, 0, (int) Math.min(data.length, bytesRemaining));
                                bytesRemaining -= Math.min(data.length, bytesRemaining);
                            }
                        }
                        new File(clipSet.getClipPath(i)).delete();
                    }
                    // Closed before the header rewrite, which opens the same file separately.
                    fos.close();
                    // Final calculation of the file size
                    headerInfo.fileSize = headerInfo.dataChunkSize + 36;
                    writeHeaderBytesToFile(clipSet.getOutputPath(), headerInfo);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a 16-bit mono PCM header with zero sizes at the stream's current position, for a
     * recording whose length is not yet known; writeHeaderFile can patch the sizes afterwards.
     */
    public static void writeHeader(FileOutputStream fos, int sampleRate) throws IOException {
        WavHeader headerInfo = WavHeader.create(sampleRate, 0);
        writeHeaderBytes(fos, headerInfo);
    }

    private static void writeHeaderBytes(FileOutputStream fos, WavHeader wavInfo) throws IOException {
        byte[] header = wavInfo.toBytes();
        fos.write(header, 0, header.length);
    }

    /**
     * Overwrites the first 44 bytes of the file with a fresh 16-bit mono header for dataChunkSize
     * bytes, leaving the sample data after it untouched.
     */
    public static void writeHeaderFile(String path, int sampleRate, int dataChunkSize)
            throws IOException {
        WavHeader wavInfo = WavHeader.create(sampleRate, dataChunkSize);
        writeHeaderBytesToFile(path, wavInfo);
    }

    /**
     * Opened read-write and seeked to 0 so only the header bytes are replaced and the file is not
     * truncated; the file is created if it does not exist.
     */
    private static void writeHeaderBytesToFile(String path, WavHeader wavInfo) throws IOException {
        byte[] header = wavInfo.toBytes();
        RandomAccessFile fos = new RandomAccessFile(path, "rw");
        fos.seek(0);
        fos.write(header);
        fos.close();
    }

    public VoiceTrackMixer(Movie source, int secondsPerChunk) {
        this.source = source;
        this.secondsPerChunk = secondsPerChunk;
    }

    /**
     * Returns 1-based sample numbers, one per secondsPerChunk chunk of mainTrack. Entry 0 is always 1,
     * and at least one entry is always returned.
     */
    public long[] computeSegmentIndices(Track mainTrack) {

        // The span to cover is the longest track in the movie, in seconds, found by dividing each
        // duration by that track's timescale.
        double maxLength = 0;
        for (Track track : source.getTracks()) {
            double length = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            if (maxLength < length)
                maxLength = length;
        }
        // One less than the number of chunks, then capped at the main track's sample count and
        // raised to at least 1; for example, a 9 s movie with 2 s chunks gives ceil(4.5) - 1 = 4
        // entries.
        int numSegments = (int) Math.ceil(maxLength / secondsPerChunk) - 1;

        numSegments = Math.min(numSegments, mainTrack.getSamples().size());

        if (numSegments <= 0)
            numSegments = 1;
        long[] segmentIndexes = new long[numSegments];
        Arrays.fill(segmentIndexes, -1);
        segmentIndexes[0] = 1;
        int currentSample = 0;
        long cumulativeDuration = 0;
        // For k >= 1, entry k ends as the 1-based number of the last sample starting in chunk k-1,
        // which is the count of samples before chunk k. Entry 0 is never touched here, and the
        // division truncates to whole seconds first. Example: timescale 1000, 1000-tick samples, 2
        // s chunks and 4 entries. Samples 1-2 land in entry 1, 3-4 in entry 2 and 5-6 in entry 3.
        // Sample 7 maps to index 4 and stops the loop, giving [1, 2, 4, 6].
        for (long delta : mainTrack.getSampleDurations()) {
            int whichIndex = (int) (cumulativeDuration / mainTrack.getTrackMetaData().getTimescale() / secondsPerChunk) + 1;
            if (whichIndex >= segmentIndexes.length)
                break;
            segmentIndexes[whichIndex] = ++currentSample;
            cumulativeDuration += delta;
        }
        // Entries still at -1 belong to chunks without samples. Walking backwards, each takes the
        // value of the next later entry, and trailing ones take one past the last counted sample.
        long currentIndex = currentSample + 1;
        for (int i = segmentIndexes.length - 1; i >= 0; i--) {
            if (segmentIndexes[i] == -1)
                segmentIndexes[i] = currentIndex;
            currentIndex = segmentIndexes[i];
        }
        return segmentIndexes;
    }
}
