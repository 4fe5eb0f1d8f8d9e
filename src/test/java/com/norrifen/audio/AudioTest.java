/*
 * Exercises the audio helpers under Robolectric: AudioPlayer's playback, its completion codes and
 * the stopping of an earlier play; AudioRecorder's permission check, output file, amplitude
 * monitor and release; and AudioLevelView's drawing when built from XML attributes. The playback
 * tests register fake media with ShadowMediaPlayer and advance the main looper's clock, so
 * positions and completions follow the idled time. codes records, in order, what the player
 * reported: 0 for a finished play, 1 for a stopped one and -1 for one that failed.
 */
package com.norrifen.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> codes = new ArrayList<>();

    private void play(AudioPlayer player, Uri uri) {
        player.play(app, uri, code -> {
            codes.add(code);
            return Unit.INSTANCE;
        });
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playerPlaysToCompletionShowingProgressAndStops() {
        Uri uri = Uri.fromFile(new File(app.getFilesDir(), "note.m4a"));
        // A 5000 ms file with no preparation delay, so playing starts on the first idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioPlayer player = AudioPlayer.Companion.getDefaultInstance();

        play(player, uri);
        idleFor(2000);
        assertTrue(player.isPlaying());
        assertEquals(5000, player.getDuration());
        // The position equals the 2000 ms idled, because preparation took no time.
        assertEquals(2000, player.getCurrentPosition());
        idleFor(3500);
        // 2000 + 3500 = 5500 ms is past the 5000 ms end, giving one completion with code 0.
        assertEquals(List.of(0), codes);
        assertFalse(player.isPlaying());
        // Once the play is over, the player reports -1 as its duration.
        assertEquals(-1, player.getDuration());

        play(player, uri);
        idleFor(1000);
        player.stop();
        idleFor(10);
        // stop() ends the second play with code 1, after the earlier 0.
        assertEquals(List.of(0, 1), codes);
        assertFalse(player.isPlaying());
    }

    @Test
    public void eachNewPlayStopsTheOneBeforeAndKeepsPlaying() {
        Uri[] uris = new Uri[3];
        for (int i = 0; i < 3; i++) {
            uris[i] = Uri.fromFile(new File(app.getFilesDir(), "note" + i + ".m4a"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uris[i]), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        AudioPlayer player = AudioPlayer.Companion.getDefaultInstance();
        play(player, uris[0]);
        idleFor(1000);
        for (int i = 1; i < 3; i++) {
            play(player, uris[i]);
            idleFor(1000);
            assertTrue(player.isPlaying());
            // The position is 1000, not 2000 or 3000, because each play starts its file from the
            // beginning.
            assertEquals(1000, player.getCurrentPosition());
        }
        idleFor(4500);
        // The first two plays were stopped by the next play (1, 1); the last one ran 1000 + 4500
        // ms, past its 5000 ms end (0).
        assertEquals(List.of(1, 1, 0), codes);
        assertFalse(player.isPlaying());
    }

    @Test
    public void playerReportsMinusOneWhenTheFileCannotBePrepared() {
        // No media info was added for this file, so it cannot be prepared and the callback gets
        // -1.
        play(AudioPlayer.Companion.getDefaultInstance(), Uri.fromFile(new File(app.getFilesDir(), "missing.m4a")));
        idleFor(10);
        assertEquals(List.of(-1), codes);
    }

    private static boolean startRecord(AudioRecorder recorder, Application app, String path) throws InterruptedException {
        // runBlocking lets Java call the suspending startRecord; c is the continuation that
        // runBlocking passes in.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> recorder.startRecord(app, path,
                MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 44100, 44100, c));
    }

    @Test
    public void recorderRecordsToItsFileOnlyWithRecordAudioGranted() throws InterruptedException {
        AudioRecorder recorder = AudioRecorder.Companion.getInstance();
        String path = new File(app.getFilesDir(), "note.m4a").getPath();
        // RECORD_AUDIO is not granted yet, so no recording starts.
        assertFalse(startRecord(recorder, app, path));
        assertFalse(recorder.isRecording());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(startRecord(recorder, app, path));
        // The MediaRecorder sits in the private field recorder and is read by reflection to reach
        // its shadow.
        ShadowMediaRecorder mediaRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder"));
        assertEquals(path, mediaRecorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder.getState());

        List<Float> amplitudes = new ArrayList<>();
        assertTrue(recorder.startMonitorAmplitude(10, amplitude -> {
            amplitudes.add(amplitude);
            return Unit.INSTANCE;
        }));
        // The monitor needs real time to pass, and main-looper work to run, before it reports
        // amplitudes.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        recorder.cancelMonitor();
        assertFalse(amplitudes.isEmpty());

        assertTrue(recorder.stopRecord() >= 0);
        // stopRecord releases the MediaRecorder and ends the recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void levelViewBuiltFromXmlAttributesDrawsItsBars() throws Exception {
        // what inflate() does for a fully qualified tag: the (Context, AttributeSet) constructor
        AudioLevelView view = (AudioLevelView) LayoutInflater.from(app).createView(app, AudioLevelView.class.getName(), null,
                Robolectric.buildAttributeSet().build());
        // The view needs a laid-out size to draw into; the bitmap below has the same size.
        view.layout(0, 0, 130, 10);
        view.start();
        view.setLevel(1024f);
        Bitmap bitmap = Bitmap.createBitmap(130, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.stop();

        // log2(1024) = 10 lights the bars up to 6 of 13 steps; 4 px bars every 6 px, then unlit ones
        assertNotEquals(0, bitmap.getPixel(7, 5) & 0xff00);
        // x = 5 lies between the first two bars, where nothing is drawn.
        assertEquals(0, bitmap.getPixel(5, 5));
        // An unlit bar near the right end is drawn opaque black.
        assertEquals(0xff000000, bitmap.getPixel(121, 5));
    }
}
