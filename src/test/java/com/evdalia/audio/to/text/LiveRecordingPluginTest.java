/*
 * Runs the LiveRecording plugin inside the launched app under Robolectric and checks, from the
 * page's side of the bridge, how it asks for the microphone, streams downsampled 16-bit audio in
 * base64 pieces, and pauses, resumes, stops and cancels. Every AudioRecord the plugin opens reads
 * from one shared fake microphone. That microphone serves the test's input at 20 ms per read and
 * records read counts and timing on the reading thread. Calls go in as bridge messages, and pump
 * runs the main looper and sorts the scripts sent back into chunk events and other answers, which
 * await and take then poll for and consume. Each test starts with listeners for status and chunk
 * events registered under those callback ids.
 */
package com.evdalia.audio.to.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** Drives LiveRecording as the page does, through Capacitor's bridge in the launched app. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecordingPluginTest {

    /**
     * Prefix of each script the bridge evaluates to answer the page; pump strips it and the
     * closing parenthesis to get the JSON message.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Intent extras of Android's permission request and its result, used to read what was asked
     * for and to build the answer.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Downsampled to 16 kHz, one read of 11025 samples becomes 4000 samples, or 8000 bytes, which
     * is the unit the tests count output in.
     */
    private static final int READ = 22050; // bytes one read asks for: 0.25 s at 44.1 kHz

    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * The script seen after the previous task, so that a script is kept only once even though the
     * shadow keeps returning it.
     */
    private String lastScript;
    /**
     * Messages other than chunk events, kept until take consumes them; both lists are only touched
     * on the test thread, inside pump and take.
     */
    private final List<JSONObject> unread = new ArrayList<>();
    private final List<JSONObject> chunks = new ArrayList<>();

    /**
     * Every AudioRecord the plugin created; it is a concurrent set because the reading thread
     * scans it while the test thread iterates it.
     */
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Written by the test and read by the reader; once it is drained, each read returns 0 bytes
     * but still counts and still waits 20 ms.
     */
    private volatile ByteBuffer input = ByteBuffer.allocate(0);
    /**
     * Starts at Long.MAX_VALUE, so the first read's gap is negative and never raises the maximum.
     */
    private volatile long lastRead = Long.MAX_VALUE;
    private volatile long longestGapBetweenReads;
    /**
     * Set if any recorder is found released at the end of a read, which the cancel test requires
     * never to happen.
     */
    private volatile boolean readEndedOnReleasedRecorder;

    /** Hands out the input, then nothing, one read per 20 ms as a microphone paces them. */
    private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Counted at the start of a read, so a count above n means the first n reads have
            // returned their data.
            reads.incrementAndGet();
            long now = System.currentTimeMillis();
            longestGapBetweenReads = Math.max(longestGapBetweenReads, now - lastRead);
            lastRead = now;
            // Gives what input holds, up to the requested size, so 22050-byte reads of an n * READ
            // input drain it in exactly n reads.
            int count = Math.min(size, input.remaining());
            input.get(data, offset, count);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that whatever stops the reading thread still sees
                // it.
                Thread.currentThread().interrupt();
            }
            // Checked after the sleep, so a recorder released while this read was still waiting
            // shows up here.
            readEndedOnReleasedRecorder |= recorders.stream().anyMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED);
            return count;
        }
    };

    @Before
    public void launchWithListeners() {
        // Set before launch so that every AudioRecord the plugin builds reads from the fake
        // microphone and is recorded.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            return microphone;
        });
        controller = MainActivityTest.launch();
        webView = controller.get().getBridge().getWebView();
        // Listeners under the callback ids status and chunk; pump files chunk events apart from
        // everything else.
        call("status", "addListener", "{\"eventName\":\"onStreamStatusChange\"}");
        call("chunk", "addListener", "{\"eventName\":\"onChunkData\"}");
    }

    @After
    public void close() {
        // closingTheAppStopsTheRecorder destroys the activity itself, so teardown is skipped then.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startReportsTheOutputFormatAndOpensOneRecorder() throws Exception {
        grantMicrophone();
        call("start", "startStream", "{}");
        JSONObject format = await("status", "recording").getJSONObject("data");
        assertEquals(16000, format.getInt("sampleRate"));
        assertEquals(1, format.getInt("channels"));
        assertEquals(16, format.getInt("bitsPerSample"));
        assertTrue(await("start", null).getBoolean("success"));

        // A second start while recording resolves at once; waiting for two more reads gives any
        // second recorder time to show up, and no second recording status may arrive.
        call("again", "startStream", "{}");
        assertTrue(await("again", null).getBoolean("success"));
        awaitReads(2);
        assertEquals(1, recorders.size());
        assertNull(take("status", "recording"));
    }

    @Test
    public void asksForTheMicrophoneAndStartsOnlyWhenGranted() throws Exception {
        // No permission is granted here, so startStream has to ask for it through the system
        // screen first.
        call("denied", "startStream", "{}");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        await("status", "permissionDenied");
        JSONObject denied = await("denied", null);
        assertFalse(denied.getBoolean("success"));
        assertEquals("Microphone permission was denied.", denied.getJSONObject("error").getString("message"));
        // A denied request opens no recorder at all.
        assertTrue(recorders.isEmpty());

        call("granted", "startStream", "{}");
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        await("status", "recording");
        assertTrue(await("granted", null).getBoolean("success"));
    }

    @Test
    public void streamsTheDownsampledInputInPiecesOfAtMost102400Bytes() throws Exception {
        grantMicrophone();
        // 108 reads of 11025 samples each; the expected output is picked from this same array, so
        // the wrapping sample values do no harm.
        byte[] samples = samples(108 * READ);
        input = ByteBuffer.wrap(samples);
        // A 14 s interval buffers 896000 bytes: the 107th read's 8000 bytes leave it nearly full.
        call("start", "startStream", "{\"chunkIntervalSeconds\":14}");
        // The first 107 reads give 856000 bytes, which split into eight pieces of 102400 and a
        // last piece of 36800, hence nine chunk events.
        await(() -> chunks.size() == 9 ? chunks : null);

        ByteBuffer in = ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer expected = ByteBuffer.allocate(107 * 8000).order(ByteOrder.LITTLE_ENDIAN);
        // Nearest-lower pick: output i takes input floor(i * 44100 / 16000), so outputs 0 to 4
        // take inputs 0, 2, 5, 8 and 11; the long product keeps i * 44100 from overflowing past
        // about 48700 outputs.
        for (int i = 0; expected.hasRemaining(); i++) {
            expected.putShort(in.getShort(2 * (int) ((long) i * 44100 / 16000)));
        }
        assertArrayEquals(expected.array(), audio());
        // isPartial is true on the first full piece and false on the ninth, which is the last
        // piece of the flush.
        assertEquals(102400, Base64.decode(chunks.get(0).getString("chunk"), Base64.DEFAULT).length);
        assertTrue(chunks.get(0).getBoolean("isPartial"));
        assertFalse(chunks.get(8).getBoolean("isPartial"));
        // The microphone is read, and the 108th read buffered, while the pieces go out 50 ms apart.
        assertTrue(longestGapBetweenReads < 200);
    }

    @Test
    public void pauseSendsTheBufferAndStopsReadingUntilResumed() throws Exception {
        // Two reads are buffered, 16000 bytes, and pausing sends them out.
        startWith(2);
        resolvesWithStatus("pauseStream", "paused");
        assertEquals(2 * 8000, audio().length);
        // Pause must leave no read running; the returned count is then the floor that resume has
        // to pass.
        int readsWhilePaused = assertNoMoreReads();

        resolvesWithStatus("resumeStream", "recording");
        awaitReads(readsWhilePaused);
    }

    @Test
    public void stopSendsTheRestAndReleasesTheRecorder() throws Exception {
        startWith(3);
        // A second start while running keeps what is buffered.
        call("again", "startStream", "{\"chunkIntervalSeconds\":1}");
        await("again", null);
        resolvesWithStatus("stopStream", "stopped");
        // Three reads of 8000 bytes each arrive only once stop flushes them, whatever interval the
        // second start asked for.
        assertEquals(3 * 8000, audio().length);
        assertReleased();

        // Stopping when already stopped still resolves with success but reports no new stopped
        // status.
        call("idle", "stopStream", "{}");
        assertTrue(await("idle", null).getBoolean("success"));
        assertNull(take("status", "stopped"));
    }

    @Test
    public void cancelDropsTheBufferAndReleasesTheRecorder() throws Exception {
        startWith(3);
        resolvesWithStatus("cancelStream", "cancelled");
        assertReleased();
        // Gives the reader time to finish a read, and any late chunk time to reach the page,
        // before checking that none came.
        Thread.sleep(100);
        pump();
        assertTrue(chunks.isEmpty());
        assertFalse(readEndedOnReleasedRecorder);
    }

    @Test
    public void closingTheAppStopsTheRecorder() throws Exception {
        // No input, so reads return 0 bytes; startWith still waits for a first read, so the
        // recorder is running when the app closes.
        startWith(0);
        controller.pause().stop().destroy();
        assertReleased();
        assertNoMoreReads();
    }

    @Test
    @Config(shadows = BrokenRecorder.class)
    public void aRecorderThatDoesNotInitialiseIsReported() throws Exception {
        grantMicrophone();
        call("start", "startStream", "{}");
        String message = "Audio engine setup failed: Failed to initialize AudioRecord";
        assertEquals(message, await("status", "error").getJSONObject("data").getString("message"));
        JSONObject answer = await("start", null);
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
    }

    /** A microphone that the device cannot set up. */
    @Implements(AudioRecord.class)
    public static class BrokenRecorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // Reports READ as the minimum buffer size, so only getState signals the failure.
            return READ;
        }

        @Implementation
        public int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    /** Starts streaming with the default interval and waits until the input's reads are buffered. */
    private void startWith(int inputReads) throws Exception {
        grantMicrophone();
        input = ByteBuffer.wrap(samples(inputReads * READ));
        call("start", "startStream", "{}");
        await("status", "recording");
        // Waiting for more than inputReads reads means every read that carried input has returned.
        awaitReads(inputReads);
    }

    /** Calls the method as the page does; the status comes, then the call resolves. */
    private void resolvesWithStatus(String method, String status) throws Exception {
        call(method, method, "{}");
        await("status", status);
        // The callback id is the method name, so the answer is found by that name.
        assertTrue(await(method, null).getBoolean("success"));
    }

    /** Lets a read in progress finish, then shows that no further read starts; returns the count. */
    private int assertNoMoreReads() throws Exception {
        // 50 ms outlasts one 20 ms read in progress; 300 ms then spans about fifteen read periods,
        // so any further read would show.
        Thread.sleep(50);
        int count = reads.get();
        Thread.sleep(300);
        assertEquals(count, reads.get());
        return count;
    }

    private void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers the app's permission request as the phone's permission screen does. */
    private void answerPermissionRequest(int result) throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        // Polls until the activity has started something for a result, which is the permission
        // request.
        Intent request = await(() -> {
            ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
        String[] asked = request.getStringArrayExtra(NAMES);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked);
        // Granting before delivering keeps the app's permission state in line with the answer it
        // receives.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantMicrophone();
        }
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked).putExtra(RESULTS, new int[] { result }));
    }

    private void assertReleased() {
        // Every recorder ever created must be released, not just the latest one.
        for (AudioRecord recorder : recorders) {
            assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        }
    }

    /** Input sample k is k, little-endian, so each output sample tells which input it took. */
    private static byte[] samples(int bytes) {
        ByteBuffer samples = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // short k wraps from 32767 to -32768, so for long inputs the values repeat every 65536
        // samples.
        for (short k = 0; samples.hasRemaining(); k++) {
            samples.putShort(k);
        }
        return samples.array();
    }

    /** Sends what the page's Capacitor.nativePromise or addListener sends. */
    private void call(String callbackId, String method, String options) {
        // The JavaScript interface that Capacitor adds to the WebView under the name
        // androidBridge, which the page posts to.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is pasted in raw, so it must already be the text of a JSON object.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"LiveRecording\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Runs the main looper a task at a time, keeping each message that reaches the page. */
    private void pump() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One task at a time, because each task may evaluate a script and only the last one stays
        // visible afterwards.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // A reference comparison: an unchanged last script is the same object and is skipped.
            if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                // Drops the prefix and the closing parenthesis that wrap the JSON message.
                JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if ("chunk".equals(message.getString("callbackId"))) {
                    chunks.add(message.getJSONObject("data"));
                } else {
                    unread.add(message);
                }
            }
            lastScript = script;
        }
    }

    private <T> T await(Supplier<T> found) throws Exception {
        // Pumps and checks every 5 ms for up to 5 s; on timeout the unread messages go into the
        // failure text.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            pump();
            T value = found.get();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("timed out; unread: " + unread);
    }

    /** Waits for more than this many reads. */
    private void awaitReads(int count) throws Exception {
        await(() -> reads.get() > count ? reads : null);
    }

    /** The next unread answer to callbackId; for the status listener, the next with that status. */
    private JSONObject await(String callbackId, String status) throws Exception {
        return await(() -> take(callbackId, status));
    }

    private JSONObject take(String callbackId, String status) {
        for (JSONObject message : unread) {
            JSONObject data = message.optJSONObject("data");
            // With a status given, only messages whose data carries that status match, and other
            // status events stay unread for later awaits.
            if (callbackId.equals(message.optString("callbackId")) && (status == null || status.equals(data.optString("status")))) {
                // Removing from the list being iterated works only because the method returns at
                // once.
                unread.remove(message);
                return message;
            }
        }
        return null;
    }

    private byte[] audio() throws Exception {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Pieces are joined in the order they reached the page.
        for (JSONObject chunk : chunks) {
            audio.write(Base64.decode(chunk.getString("chunk"), Base64.DEFAULT));
        }
        return audio.toByteArray();
    }
}
