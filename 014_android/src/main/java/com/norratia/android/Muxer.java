/*
 * Sets up H.264 video and AAC audio MediaCodec encoders, runs the recording lifecycle, and passes
 * encoded output to a Video recorder's muxer. initialize picks and configures the codecs, and
 * attachVideo supplies the recorder. startRecording then starts the codecs, a CodecMuxerThread and
 * the inputs. writeFrame and writeAudio feed the encoders, while drainVideoCodec pulls encoded
 * samples and starts the muxer once output formats are known. stopRecording and finishRecording
 * close the session. The videoCodec object doubles as the lock for the video input and the audio
 * sink, and the running and paused flags are volatile for readers on other threads.
 */
package com.norratia.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;
import com.norratia.android.core.CodecPair;
import com.norratia.android.device.DeviceSettings;

final class Muxer 
{
  private Video videoRecorder;
  /**
   * Set true only at the very end of startRecording and cleared first in stopRecording; frames and
   * audio are accepted only while it is true.
   */
  private volatile boolean running;
  private volatile boolean paused;
  /**
   * Null when no video encoder could be configured; otherwise also used as the monitor guarding
   * videoInput and the audio sink.
   */
  MediaCodec videoCodec;

  MediaCodec audioCodec;
  EncoderTimer videoInput;
  CustomAudioSource audioSink;
  AudioSampleSource audioSource;
  private CodecMuxerThread outputThread;
  /**
   * Reset to 0 on start and incremented for each frame handed to encodeFrame in writeFrame.
   */
  long frameCount;
  private MediaFormat videoFormat;

  private MediaFormat audioFormat;
  /**
   * Set only by startMuxer; the drain loops write samples only after it is true, and
   * startMuxerIfReady does nothing once it is set.
   */
  private boolean formatsReady;

  final void initialize(EncoderTimer window, Dimensions profile, CustomAudioSource audioClient, AudioSampleSource audioSource)
  {
    videoInput = window;
    audioSink = audioClient;
    // The window's supported color formats and the requested size limit which video candidates are
    // tried.
    CodecPair vconfig = createCodec("video/avc", false, 0, 0, window.getColorFormats(), profile);

    if ((vconfig == null) || (vconfig.codec == null) || (vconfig.format == null))
    {
      Norratia.Logger.error("video codec unavailable.");
      videoCodec = null;
    }
    else
    {
      videoCodec = vconfig.codec;
 
      videoInput.configure(vconfig, profile);
      profile = vconfig.size;
    }

    // Audio needs both a source and a sink. If either is missing, the codec, source and sink are
    // nulled before returning.
    if ((audioSource == null) || (audioSink == null)) {
      audioCodec = null;
      this.audioSource = null;
      audioSink = null;
      Norratia.Logger.warn("Either audio source or input not provided. Audio off.");
      return;
    } 

    Norratia.Logger.verbose("Audio source provided.  Initializing audio codec.");
    // Reading the rate and channel count can throw from client code, which disables audio for this
    // recording.
    int sampleRate = 0; int channels = 0;
    try
    {
      sampleRate = audioSource.getSampleRate();
      channels = audioSource.getChannelCount();
    }
    catch (Exception e)
    {
      Norratia.Logger.error("Client audio-source exception. Disabling Audio.");
      e.printStackTrace();
      audioCodec = null;
      this.audioSource = null;
      audioSink = null;
      return;
    }

    CodecPair aconfig = createCodec("audio/mp4a-latm", true, sampleRate, channels, null, null);
    if ((aconfig == null) || (aconfig.codec == null) || (aconfig.format == null))
    {
      Norratia.Logger.error("Audio codec unavailable.  Cancelling audio for this recording.");
      audioCodec = null;
      this.audioSource = null;
      audioSink = null;
    }
    else
    {
      Norratia.Logger.verbose("Audio codec initialized.");
      audioCodec = aconfig.codec;
      audioSink = audioClient;
      // The sink is initialized with the configured codec pair only after the audio codec was
      // created successfully.
      audioSink.init(aconfig, audioSource);
      this.audioSource = audioSource;
    }
  }

  final void attachVideo(Video video) {
    videoRecorder = video;
  }

  /**
   * Builds a candidate list, then tries each candidate in order and returns the first that
   * configures as an encoder, paired with its format and size. A candidate whose codec throws has
   * that codec released before the next one is tried. The method returns null when no candidate
   * works, or when findCandidates gave null. Audio candidates are every encoder's audio MIME
   * types, but a format is built only for the one equal to the requested MIME.
   */
  private CodecPair createCodec(String mime, boolean isAudio, int sampleRate, int channels, int[] colorFormats, Dimensions maxProfile) {
    boolean isVideo = !isAudio;
    List<CodecMatcher> candidates;
    if (isAudio)
    {
      candidates = new ArrayList<CodecMatcher>();
      MediaCodecInfo[] codecInfos = listEncoders();
      for (int i = 0; i < codecInfos.length; i++) {
        MediaCodecInfo codecInfo = codecInfos[i];
        
        if (codecInfo.isEncoder())
        {
          String codecName = codecInfo.getName();
          String[] mimeTypes = codecInfo.getSupportedTypes();
          for (int j = 0; j < mimeTypes.length; j++) {
            String type = mimeTypes[j];
            if (type.startsWith("audio"))
              candidates.add(new CodecMatcher(codecName, type, 0, null));
          }
        }
      }
    }
    else {
      candidates = findCandidates(maxProfile);
      if (candidates == null) return null;
    }
    for (CodecMatcher cand : candidates)
    {
      MediaCodec codec = null;
      MediaFormat format = null;
      if ((isAudio) && (mime.equals(cand.mimeType)))
      {
        // Configured as 48000 bps AAC LC.
        format = MediaFormat.createAudioFormat(cand.mimeType, sampleRate, channels);
        // 48000 bps AAC LC.
        format.setInteger("bitrate", 48000);
        format.setInteger("channel-count", channels);
        format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      } else if ((isVideo) && (cand.matches(mime, colorFormats)))
      {
        String codecName = cand.name;
        String encodeMime = cand.mimeType;
        int outputWidth = cand.profile.width;
        int outputHeight = cand.profile.height;
        // The output size comes from the candidate's profile, which may be rounded down in
        // addCandidates.
        format = MediaFormat.createVideoFormat(encodeMime, outputWidth, outputHeight);
        
        format.setInteger("bitrate", Norratia.getVideoBitRate());
        format.setFloat("frame-rate", NorratiaSettings.getVideoFps());
        format.setInteger("i-frame-interval", Norratia.getVideoFrameInterval());

        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        int stride = outputWidth;
        int sliceHeight = outputHeight;
        // Nvidia encoders get stride and slice height rounded up to a multiple of 16
        if (codecName.startsWith("OMX.Nvidia.")) {
          stride = (outputWidth + 15) / 16 * 16;
          sliceHeight = (outputHeight + 15) / 16 * 16;
        }

        format.setInteger("stride", stride);
        format.setInteger("slice-height", sliceHeight);

        // This second put replaces the surface color format set above, so configure sees the
        // candidate's own color format.
        format.setInteger("color-format", cand.format);
      }

      if (format != null)
        try {
          if (isAudio)
          {
            // When named selection is off, the platform picks the encoder for the MIME type, while
            // the format still comes from the candidate.
            if (DeviceSettings.getInstance().isCodecSelectionEnabled())
              codec = MediaCodec.createByCodecName(cand.name);
            else
              codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
          }
          else if (DeviceSettings.getInstance().isNamedCodecEnabled())
            codec = MediaCodec.createByCodecName(cand.name);
          else {
            codec = MediaCodec.createEncoderByType("video/avc");
          }
          // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE; there is no output surface or crypto.
          codec.configure(format, null, null, 1);
          if (isVideo)
          {
            Norratia.Logger.verbose("Created video codec with a resolution of " + cand.profile.width + "x" + cand.profile.height);
          }

          return new CodecPair(codec, format, cand.profile);
        } catch (RuntimeException e) {
          if (codec != null) codec.release();
        }
        catch (Exception e)
        {
          if (codec != null) codec.release(); 
        }
    }
    return null;
  }

  /**
   * Adds one copy of the matcher per supported size. For the TI DUCATI1 encoder the width is
   * masked with 0xFFFFFFF0, clearing the low four bits, so 1080 rounds down to 1072.
   */
  private static void addCandidates(CodecMatcher matcher, List<Dimensions> allProfiles, List<CodecMatcher> candidates)
  {
    for (Dimensions profile : allProfiles) {

      CodecMatcher c = new CodecMatcher(matcher);

      if (c.name.equals("OMX.TI.DUCATI1.VIDEO.H264E"))
      {
        Norratia.Logger.verbose("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + profile.width);
        c.profile = new Dimensions(profile.width & 0xFFFFFFF0, profile.height);
      } else {
        c.profile = profile;
      }
      candidates.add(c);
    }
  }

  /**
   * Fetches supported sizes for maxProfile and returns null if that lookup throws. A configured
   * default codec yields only that codec at each size. Otherwise every non-audio type of every
   * encoder is crossed with each of its color formats and each size. When maxProfile is null, no
   * sizes are fetched and the list comes back empty.
   */
  private List<CodecMatcher> findCandidates(Dimensions maxProfile)
  {
    ArrayList candidates = new ArrayList();

    List profiles = null;
    if (maxProfile != null) {
      try
      {
        profiles = DeviceSettings.getInstance().getSupportedSizes(maxProfile);
      } catch (RuntimeException e) {
        return null;
      } catch (Exception e) {
        return null;
      }
    }

    CodecEntry preferred = DeviceSettings.getInstance().getDefaultCodec();
    CodecMatcher candidate = preferred != null ? new CodecMatcher(preferred.name, preferred.mimeType, preferred.colorFormat, null) : null;
    if (candidate != null)
    {
      if (profiles != null) {
        addCandidates(candidate, profiles, candidates);
      }
      return candidates;
    }

    MediaCodecInfo[] codecInfos = listEncoders();
    for (int i = 0; i < codecInfos.length; i++) {
      MediaCodecInfo codecInfo = codecInfos[i];
      if (codecInfo.isEncoder())
      {
        String codecName = codecInfo.getName();
        String[] mimeTypes = codecInfo.getSupportedTypes();
        for (int j = 0; j < mimeTypes.length; j++) {
          String type = mimeTypes[j];
          if (!type.startsWith("audio")) {
            MediaCodecInfo.CodecCapabilities capabilities;
            try
            {
              // Types whose capabilities cannot be read are skipped rather than failing the
              // search.
              capabilities = codecInfo.getCapabilitiesForType(type);
            }
            catch (RuntimeException e) {
              continue;
            }
            catch (Exception e) {
              continue;
            }
            int[] colorFormats = capabilities.colorFormats;
            for (int format : colorFormats) {
              if (profiles != null)
                addCandidates(new CodecMatcher(codecName, type, format, null), profiles, candidates);
            }
          }
        }
      }
    }

    return candidates;
  }

  /**
   * The steps run in this order: start the codecs, clear the stored formats, start the output
   * thread and its handler, then start the inputs. running is set last, so writeFrame ignores
   * frames until everything is up. The running check under the video lock turns a second call into
   * a no-op.
   */
  final void startRecording() {
    Norratia.Logger.verbose("Writer start recording.");

    if (videoCodec == null) {
      Norratia.Logger.warn("Writer started recording with no codec.");
      return;
    }
    synchronized (videoCodec)
    {
      if (running) {
        return;
      }
      Norratia.Logger.verbose("Starting video codec...");
      videoCodec.start();
      Norratia.Logger.verbose("...done starting video codec.");
    }

    if (audioCodec != null) {
      synchronized (audioCodec)
      {
        Norratia.Logger.verbose("Starting audio codec...");
        audioCodec.start();
        Norratia.Logger.verbose("...done starting audio codec.");
      }
    }

    videoFormat = null;
    audioFormat = null;
    formatsReady = false;

    Norratia.Logger.verbose("Starting codec output thread...");
    outputThread = new CodecMuxerThread(this);
    outputThread.start();
    outputThread.createHandler();
    Norratia.Logger.verbose("...done starting codec output thread.");

    synchronized (videoCodec)
    {
      Norratia.Logger.verbose("Starting video codec input...");
      videoInput.start();
      Norratia.Logger.verbose("...done starting codec input.");
    }
    if (audioSink != null) {
      synchronized (audioCodec)
      {
        Norratia.Logger.verbose("Starting audio codec input...");
        audioSink.startInputThread();
        Norratia.Logger.verbose("...done starting audio codec input.");
      }
    }

    frameCount = 0L;
    running = true;
    paused = false;
  }

  /**
   * Inputs are paused before paused is set; resumeRecording clears paused before resuming them,
   * and writeFrame checks the flag.
   */
  final void pauseRecording() {
    synchronized (videoCodec)
    {
      videoInput.pause();
      if (audioSink != null) audioSink.pause();
    }
    paused = true;
  }

  final void resumeRecording() {
    paused = false;
    synchronized (videoCodec)
    {
      videoInput.resume();
      if (audioSink != null) audioSink.resume(); 
    }
  }

  /**
   * Returns false if not running. Otherwise it clears running so no new frames are queued, and
   * optionally queues one final drain. It then marks the recorder's processingFailed and waits for
   * the audio copy. Finally it stops the video input, has the output thread stop the codecs, drain
   * and quit, and joins that thread. attachVideo must have been called first.
   */
  final boolean stopRecording(boolean finishVideo)
  {
    if (!running) return false;

    running = false;
    if (finishVideo) {
      outputThread.queueFrame();
    }
    videoRecorder.processingFailed = true;
    if (audioSink != null) {
      audioSink.awaitCopy();
    }
    videoInput.stop();
    outputThread.stopCodecs();

    outputThread.drainEncoder();

    outputThread.quitThread();
    try {
      outputThread.join();
    } catch (InterruptedException e) {
      Norratia.Logger.error(" Waiting for codec-worker-thread to join, got interrupted.");
      e.printStackTrace();
    }

    return true;
  }

  final void finishRecording() {
    // The elapsed seconds from the video input are stored on the recorder before its muxer is
    // finished.
    videoRecorder.durationSeconds = videoInput.getElapsedSeconds();
    videoRecorder.finishMuxer();
  }

  /**
   * Makes two passes over MediaCodecList, first counting encoders and then filling, so the array
   * has exactly that size.
   */
  private static MediaCodecInfo[] listEncoders() {
    int numCodecs = MediaCodecList.getCodecCount();
    int count = 0;
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (codecInfo.isEncoder())
        count++;
    }
    MediaCodecInfo[] encoders = new MediaCodecInfo[count];
    int j = 0;
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (codecInfo.isEncoder()) {
        encoders[j] = codecInfo;
        j++;
      }
    }
    return encoders;
  }

  /**
   * Returns false if not running, paused, the input is not ready, or the renderer has no
   * framebuffer; in the last case a drain was already queued. Otherwise it returns encodeFrame's
   * result.
   */
  final boolean writeFrame(GlStateRenderer renderer, long timestamp) {
    boolean rendered = false;
    synchronized (videoCodec)
    {
      if ((running) && (!this.paused) && (videoInput.isReady())) {
        outputThread.queueFrame();
        OffscreenSurface fb = renderer.getFramebuffer();
        if (fb == null) return false;
        rendered = videoInput.encodeFrame(fb, timestamp);
        frameCount += 1L;
      }
    }
    return rendered;
  }

  /**
   * Returns the source's channel count, or 0 when there is no source or it throws.
   */
  final int getAudioBufferSize() {
    if (audioSource != null) {
      try {
        return audioSource.getChannelCount();
      } catch (Exception e) {
        Norratia.Logger.error("Custom audio-source exception.");
        e.printStackTrace();
        return 0;
      }
    }
    return 0;
  }

  final void writeAudio(long timestamp) {
    if (running && (audioSource != null) && (audioSink != null) && (audioCodec != null)) {
      // Only the timestamp is queued; the sink does the audio work on its own input thread.
      audioSink.queueTimestamp(timestamp);
      return;
    }
    if (audioSource != null) {
      AudioSampleSource source = audioSource;
    }
  }

  /**
   * Runs at most once per recording: with an audio source it waits for both output formats, and
   * without one the video format alone is enough.
   */
  private void startMuxerIfReady()
  {
    if (formatsReady) return;
    if (audioSource != null) {
      if ((videoFormat == null) || (audioFormat == null)) return;
      startMuxer(videoFormat, audioFormat);
    } else {
      if (videoFormat == null) return;
      startMuxer(videoFormat, null);
    }
  }

  private void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat) {
    videoRecorder.startMuxer(videoFormat, audioFormat);
    formatsReady = true;
  }

  final void drainVideoCodec() {
    // Unless audio-only, an unstarted muxer is started at once with null formats. That sets
    // formatsReady, so later format changes no longer restart it.
    if ((!formatsReady) && (!Video.isAudioOnly())) startMuxer(null, null);
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo info;
    synchronized (videoCodec)
    {
      outputBuffers = videoCodec.getOutputBuffers();
      info = new MediaCodec.BufferInfo();
    }
    // At most 10 dequeues per call, each waiting up to 1000 microseconds. The loop stops on
    // try-again, a format change, end of stream, or while the muxer is not started.
    for (int c = 0; c < 10; c++) {
      synchronized (videoCodec)
      {
        int outputBufferIndex = videoCodec.dequeueOutputBuffer(info, 1000L);
        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          break;
        }
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
          outputBuffers = videoCodec.getOutputBuffers();
        } else {
          if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            videoFormat = videoCodec.getOutputFormat();
            startMuxerIfReady();
            break;
          }
          else if (outputBufferIndex >= 0) {
            startMuxerIfReady();
            // Samples are written only after the muxer has started; until then the loop exits
            // here.
            if (!formatsReady) break;
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            videoRecorder.writeVideoSample(outputBuffer, info);
            videoCodec.releaseOutputBuffer(outputBufferIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              break;
            }
          }
        }
      }
    }

    // Audio output is drained right after video on every call whenever an audio codec exists.
    if (audioCodec != null) drainAudioCodec();
  }

  private void drainAudioCodec() {
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo info;
    synchronized (audioCodec)
    {
      outputBuffers = audioCodec.getOutputBuffers();
      info = new MediaCodec.BufferInfo();
    }
    for (int c = 0; c < 10; c++) {
      synchronized (audioCodec)
      {
        int outputBufferIndex = audioCodec.dequeueOutputBuffer(info, 1000L);
        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
          break;
        }
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
          outputBuffers = audioCodec.getOutputBuffers();
        } else {
          if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            audioFormat = audioCodec.getOutputFormat();
            startMuxerIfReady();
            break;
          } else if (outputBufferIndex < 0) continue;
          startMuxerIfReady();
          if (!formatsReady) break;
          ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
          videoRecorder.writeAudioSample(outputBuffer, info);
          audioCodec.releaseOutputBuffer(outputBufferIndex, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            break;
          } 
        }
      }
    }
  }

  public final boolean isRunning()
  {
    return running;
  }
  
}
