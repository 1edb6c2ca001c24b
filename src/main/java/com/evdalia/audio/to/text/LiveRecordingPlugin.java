/*
 * Streams microphone audio to the web layer as base64 events of 16 kHz mono 16-bit little-endian
 * PCM. startStream sets the chunk interval and checks microphone permission, then startRecording
 * opens a 44.1 kHz AudioRecord and posts a read loop to its own handler thread. The loop
 * downsamples each read, appends it to the shared audioBuffer, and flushes it through
 * sendBufferedAudio when the interval passes or space runs low. Pause, resume, stop and cancel
 * flip the flags the loop polls; stop flushes leftover audio before stopAndResetEngine releases
 * the recorder and thread, while cancel drops it.
 */
package com.evdalia.audio.to.text;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "LiveRecording",
    permissions = { @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class LiveRecordingPlugin extends Plugin {

    private static final String TAG = "LiveRecordingPlugin";

    private static final int SAMPLE_RATE_IN = 44100;
    private static final int SAMPLE_RATE_OUT = 16000;
    private static final int CHANNEL_CONFIG_IN = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_CONFIG_OUT = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // Device-dependent minimum byte size for the capture settings, computed once at class load; it
    // is also the size of every read and a floor for the accumulation buffer.
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN, CHANNEL_CONFIG_IN, AUDIO_FORMAT);

    private AudioRecord audioRecord;

    private HandlerThread recordingThread;
    private Handler recordingHandler;

    private AtomicBoolean isRecording = new AtomicBoolean(false);
    private AtomicBoolean isPaused = new AtomicBoolean(false);
    // True from a successful startRecording until stopAndResetEngine; start, stop, pause, resume
    // and cancel check it so repeated calls just resolve.
    private boolean isEngineRunning = false;

    private ByteBuffer audioBuffer;
    private double chunkIntervalSeconds = 15;
    // Bytes put into audioBuffer since the last flush; both a flush and a reset set it back to
    // zero.
    private long accumulatedBytes = 0;
    private long lastChunkTime = 0;
    // Sum of the output durations of every read, cleared on engine reset.
    private double totalRecordedSeconds = 0;

    @Override
    public void load() {
        // The cast applies before the doublings: 15 s × 16000 = 240000 samples, × 2 bytes =
        // 480000, × 2 = 960000 bytes, room for two intervals of output.
        int maxBufferSize = (int) (chunkIntervalSeconds * SAMPLE_RATE_OUT) * 2 * 2;
        audioBuffer = ByteBuffer.allocate(maxBufferSize);
        audioBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    // Format fields are added only for "recording" with a non-null sampleRate, so the "recording"
    // event from resumeStream carries status alone.
    private void notifyStatusChange(String status, @Nullable String message, @Nullable Integer sampleRate, @Nullable Integer channels, @Nullable Integer bitsPerSample) {
        JSObject ret = new JSObject();
        ret.put("status", status);
        if (message != null) {
            ret.put("message", message);
        }
        if ("recording".equals(status) && sampleRate != null) {
            ret.put("sampleRate", sampleRate);
            ret.put("channels", channels);
            ret.put("bitsPerSample", bitsPerSample);
        }
        notifyListeners("onStreamStatusChange", ret);
    }

    @PluginMethod
    public void startStream(PluginCall call) {
        // The option is optional; when absent the current interval and buffer stay.
        Double newChunkInterval = call.getDouble("chunkIntervalSeconds");
        if (newChunkInterval != null && !isEngineRunning) {
            chunkIntervalSeconds = newChunkInterval;
            // At least one read, so a flushed buffer always has room for the next piece.
            int maxBufferSize = Math.max((int) (chunkIntervalSeconds * SAMPLE_RATE_OUT) * 2 * 2, BUFFER_SIZE);
            // The buffer is replaced only when an interval is passed and no stream is running;
            // otherwise the previous size stays.
            audioBuffer = ByteBuffer.allocate(maxBufferSize);
            audioBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        // Without permission the call is handed to the permission flow and continues in
        // microphonePermissionCallback.
        if (!hasRequiredPermissions()) {
            requestAllPermissions(call, "microphonePermissionCallback");
            return;
        }

        startRecording(call);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        // Permission is checked again, since the user may have denied it.
        if (hasRequiredPermissions()) {
            startRecording(call);
        } else {
            notifyStatusChange("permissionDenied", null, null, null, null);
            call.reject("Microphone permission was denied.");
        }
    }

    private void startRecording(PluginCall call) {
        // A second start while running resolves without opening another recorder.
        if (isEngineRunning) {
            call.resolve();
            return;
        }

        try {
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN,
                CHANNEL_CONFIG_IN,
                AUDIO_FORMAT,
                BUFFER_SIZE
            );

            // The AudioRecord constructor can leave the object uninitialized instead of throwing;
            // throwing here sends that case to the cleanup in the catch.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("Failed to initialize AudioRecord");
            }

            // The blocking read loop gets its own looper thread, so plugin calls are not held up
            // by reads.
            recordingThread = new HandlerThread("AudioRecording");
            recordingThread.start();
            recordingHandler = new Handler(recordingThread.getLooper());

            audioRecord.startRecording();
            // Flags are set before the runnable is posted so the loop's first check sees recording
            // on.
            isRecording.set(true);
            isPaused.set(false);
            isEngineRunning = true;
            // Starts the interval clock the loop compares against.
            lastChunkTime = System.currentTimeMillis();

            recordingHandler.post(recordingRunnable);

            // Reports the output format (16000 Hz, 1 channel, 16 bits), not the 44.1 kHz capture
            // rate.
            notifyStatusChange("recording", null, SAMPLE_RATE_OUT, 1, 16);
            call.resolve();

        } catch (Exception e) {
            notifyStatusChange("error", "Audio engine setup failed: " + e.getMessage(), null, null, null);
            call.reject("Audio engine setup failed: " + e.getMessage());
            // Tears down whatever was set up before the failure.
            stopAndResetEngine();
        }
    }

    // Posted once per stream and loops until isRecording is cleared, so it holds the recording
    // thread for the whole stream.
    private final Runnable recordingRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[BUFFER_SIZE];

            while (isRecording.get()) {
                if (!isPaused.get()) {
                    // Blocks until data arrives; a negative error code or zero is skipped by the
                    // check below.
                    int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                    if (bytesRead > 0) {
                        byte[] downsampledData = downsample(buffer, bytesRead, SAMPLE_RATE_IN, SAMPLE_RATE_OUT);
                        // Bytes / 2 gives samples; a 3528-byte read gives 1764 samples, 640 after
                        // downsampling, so 1280 bytes and 640 / 16000 = 0.04 s.
                        double chunkDuration = (downsampledData.length / 2.0) / SAMPLE_RATE_OUT;
                        totalRecordedSeconds += chunkDuration;

                        synchronized (audioBuffer) {
                            // A piece that does not fit is flushed first on this thread, so put
                            // never overflows.
                            if (audioBuffer.remaining() < downsampledData.length) {
                                sendBufferedAudio();
                            }
                            audioBuffer.put(downsampledData);
                            accumulatedBytes += downsampledData.length;
                        }

                        long currentTime = System.currentTimeMillis();
                        double elapsedSeconds = (currentTime - lastChunkTime) / 1000.0;

                        // Flushes early when less than two reads of space are left, even before
                        // the interval ends. The plugin thread sends, so reading goes on meanwhile.
                        if (elapsedSeconds >= chunkIntervalSeconds || audioBuffer.remaining() < BUFFER_SIZE * 2) {
                            // The timer resets at once so the same interval is not queued twice
                            // while the send is pending.
                            bridge.execute(LiveRecordingPlugin.this::sendBufferedAudio);
                            lastChunkTime = currentTime;
                        }
                    }
                }

                // While paused the loop sleeps 100 ms per turn instead of spinning; an interrupt
                // ends the loop.
                if (isPaused.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    };

    // Picks input samples at a fixed ratio by truncating the position, with no averaging; for
    // 44100 to 16000 the ratio is 2.75625, so output 1 takes input 2 and output 2 takes input 5
    // (5.5125 truncated).
    private byte[] downsample(byte[] data, int length, int sampleRateIn, int sampleRateOut) {
        double ratio = (double) sampleRateIn / sampleRateOut;
        // Input samples divided by the ratio, truncated; 1764 samples give 640.
        int newLength = (int) ((length / 2) / ratio);
        ByteBuffer inBuffer = ByteBuffer.wrap(data, 0, length);
        inBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer outBuffer = ByteBuffer.allocate(newLength * 2);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < newLength; i++) {
            // Byte offset of the nearest 16-bit input sample
            int inIndex = (int)(i * ratio) * 2;
            // Keeps getShort inside the bytes actually read; output slots left unwritten stay zero
            // since allocate zero-fills.
            if (inIndex < length - 1) {
                short sample = inBuffer.getShort(inIndex);
                outBuffer.putShort(sample);
            }
        }
        // The whole backing array is returned, always newLength * 2 bytes.
        return outBuffer.array();
    }

    private void sendBufferedAudio() {
        // Called from the recording thread and from plugin calls, so draining and clearing happen
        // under the buffer's lock, which is let go while waiting between pieces.
        synchronized (audioBuffer) {
            // Position equals bytes written since the last clear; an empty buffer sends nothing.
            int bufferSize = audioBuffer.position();
            if (bufferSize > 0) {
                byte[] rawData = new byte[bufferSize];
                ((Buffer) audioBuffer).flip();
                audioBuffer.get(rawData);
                ((Buffer) audioBuffer).clear();
                // The data now lives only in rawData, so new reads start from an empty buffer.
                accumulatedBytes = 0;

                // Splits the data into 100 KiB events; 960000 bytes make nine 102400-byte pieces
                // plus one of 38400, and only the last has isPartial false.
                final int CHUNK_SIZE = 100 * 1024;
                int totalSent = 0;

                while (totalSent < rawData.length) {
                    int remainingBytes = rawData.length - totalSent;
                    int currentChunkSize = Math.min(CHUNK_SIZE, remainingBytes);
                    byte[] currentChunk = new byte[currentChunkSize];
                    System.arraycopy(rawData, totalSent, currentChunk, 0, currentChunkSize);
                    String base64Chunk = Base64.encodeToString(currentChunk, Base64.NO_WRAP);
                    JSObject ret = new JSObject();
                    ret.put("chunk", base64Chunk);
                    totalSent += currentChunkSize;
                    boolean isLastChunk = totalSent >= rawData.length;
                    ret.put("isPartial", !isLastChunk);
                    notifyListeners("onChunkData", ret);
                    if (!isLastChunk) {
                        try {
                            // wait releases the lock for up to 50 ms, so the recording thread can
                            // put new reads, which go out in the next flush.
                            audioBuffer.wait(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // On interrupt the rest of the data is not sent; the buffer was
                            // cleared above.
                            break;
                        }
                    }
                }
            }
        }
    }

    @PluginMethod
    public void stopStream(PluginCall call) {
        if (!isEngineRunning) {
            call.resolve();
            return;
        }

        // The loop ends after finishing its current read.
        isRecording.set(false);

        if (recordingHandler != null && recordingThread != null) {
            // Drops queued posts; the sleep gives the running loop time to exit before the final
            // flush.
            recordingHandler.removeCallbacksAndMessages(null);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // Must come before the reset, which clears the buffer.
        sendBufferedAudio();
        stopAndResetEngine();

        notifyStatusChange("stopped", null, null, null, null);
        call.resolve();
    }

    @PluginMethod
    public void pauseStream(PluginCall call) {
        // Gathered audio goes out before pausing; the recorder keeps running but the loop stops
        // reading it.
        if (isEngineRunning && !isPaused.get()) {
            sendBufferedAudio();
            pauseRecordingInternal();
            call.resolve();
        } else {
            call.resolve();
        }
    }

    private void pauseRecordingInternal() {
        isPaused.set(true);
        notifyStatusChange("paused", null, null, null, null);
    }

    @PluginMethod
    public void resumeStream(PluginCall call) {
        if (isEngineRunning && isPaused.get()) {
            isPaused.set(false);
            // Restarting the interval clock keeps paused time from forcing an immediate flush.
            lastChunkTime = System.currentTimeMillis();
            notifyStatusChange("recording", null, null, null, null);
            call.resolve();
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void cancelStream(PluginCall call) {
        if (!isEngineRunning) {
            call.resolve();
            return;
        }

        // No flush here, so buffered audio is dropped by the reset.
        stopAndResetEngine();

        notifyStatusChange("cancelled", null, null, null, null);
        call.resolve();
    }

    // Shared teardown for stop, cancel, failed start and destroy; chunkIntervalSeconds and the
    // buffer's size survive it.
    private void stopAndResetEngine() {
        if (isRecording.get()) {
            isRecording.set(false);
        }
        isPaused.set(false);
        isEngineRunning = false;

        if (recordingThread != null) {
            // Ends the looper once the loop has seen isRecording cleared, and waits for that, so the
            // loop never reads a released recorder.
            recordingThread.quit();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                // Ignore
            } finally {
                // In finally so the recorder is released even when stop throws, for example if it
                // never started.
                audioRecord.release();
            }
            audioRecord = null;
        }

        if (recordingHandler != null) {
            recordingHandler.removeCallbacksAndMessages(null);
            recordingHandler = null;
        }

        ((Buffer) audioBuffer).clear();
        accumulatedBytes = 0;
        totalRecordedSeconds = 0;
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the microphone and thread if the plugin is destroyed mid-stream.
        stopAndResetEngine();
        super.handleOnDestroy();
    }
}
