/*
 * Drives the media actions of a V2 page against Robolectric's shadows. Each test opens the Shop_2_
 * page of the shared test IRIS, takes the URL its WebView last loaded, and posts action strings
 * through InfraLanguageTest, reading replies as JSON with a status.complete field. Callbacks show
 * up as javascript:(name) URLs loaded into that WebView and are awaited with
 * StartScreens.runUntil. The audio tests feed the recorder from a shadow source and give the
 * shadow player a fixed duration. The video tests take the VideoPlayer intent from the started
 * activities and build the activity from it by hand.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.recording.AudioRecorder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.InfraLanguageTest;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;

/** Media as a V2 page's script drives it: a recording from the microphone saved as WAV into the folder the page names. */
@RunWith(RobolectricTestRunner.class)
public class InfraMediaTest {

    @Before
    public void setUp() {
        // a fresh process: no screen receiver registered yet by an earlier test's screens
        GlobalApplicationMethods._screenReceiver = null;
    }

    @After
    public void tearDown() {
        // Removes the shadow audio source so a later test does not read this test's tone.
        ShadowAudioRecord.clearSource();
        // The recorder is held as a single instance, so it is destroyed here to keep one test's
        // recorder out of the next.
        if (AudioRecorder.getInstance() != null) AudioRecorder.getInstance().destroySelf();
        // Runs after every test, including the video ones, so each test starts a fresh desktop in
        // shop().
        RuntimeVirtualMachineTest.finishDesktop();
    }

    /**
     * Opens Shop_2_ from Menu_1_ and idles the looper so the page is in scope before it is
     * fetched; if Shop_2_ were not an HTML host page, the cast would throw.
     */
    private static HTMLHostPage shop() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Shop_2_)", null);
        ShadowLooper.idleMainLooper();
        return (HTMLHostPage) vm.getPageFromScope("Shop_2_");
    }

    @Test
    public void aRecordingIsSavedAsWav() throws Exception {
        // the microphone: one tone sample again and again, at about the pace a device delivers it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The 20 ms sleep paces the reads; an interrupt ends the read with 0 samples.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                // Every sample is 0x1234, so the first sample after the header can be checked
                // against that value.
                Arrays.fill(data, offset, offset + size, (short) 0x1234);
                return size;
            }
        });
        // Any source given to the shadow player reports a duration of 1000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Creates the Recordings folder under the internal storage root, the folder the recorder
        // options name below.
        new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root), "Recordings").mkdirs();
        HTMLHostPage page = shop();
        final WebView webView = page.getWebViewInstance();
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        // Each action call below takes both this URL and the HTML served for it.
        String html = InfraLanguageTest.served(url, null);

        // The options ask for the Recordings folder, duration 30 and high quality; the whole reply
        // is the assert message, so a failure shows what came back.
        JSONObject init = InfraLanguageTest.action(url, html, "action=media.initializeAudioRecorder&options="
                + URLEncoder.encode("{\"folder\":\"Recordings\",\"duration\":\"30\",\"quality\":\"high\"}", "UTF-8"));
        assertEquals(init.toString(), "success", init.getJSONObject("status").getString("complete"));
        assertEquals("success", InfraLanguageTest.action(url, html, "action=media.startAudioRecorder&callback=onRecorded")
                .getJSONObject("status").getString("complete"));
        // Half a second of recording lets several paced reads of the tone reach the file before
        // stopping.
        Thread.sleep(500);
        assertEquals("success", InfraLanguageTest.action(url, html, "action=media.stopAudioRecorder")
                .getJSONObject("status").getString("complete"));
        // Waits up to 30 s for the onRecorded callback URL; String.valueOf turns a null URL into
        // text so startsWith cannot throw.
        StartScreens.runUntil(() -> String.valueOf(Shadows.shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:(onRecorded)"), 30_000);

        String callback = Shadows.shadowOf(webView).getLastLoadedUrl();
        // Cuts the JSON out between parseJSON(' and the last ') — the +11 skips exactly those 11
        // characters — then undoes the escaped quotes and slashes before taking the first result.
        JSONObject result = new JSONObject(callback.substring(callback.indexOf("parseJSON('") + 11, callback.lastIndexOf("')"))
                .replace("\\\"", "\"").replace("\\/", "/")).getJSONArray("results").getJSONObject(0);
        assertEquals("wav", result.getString("type"));
        String name = result.getString("filename");
        // fullpath is the folder from the options joined to the reported file name, which is also
        // how the file is found below.
        assertEquals("Recordings/" + name, result.getString("fullpath"));
        File wav = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root), "Recordings/" + name);
        byte[] bytes;
        try (InputStream in = FileSystemOperations.readFile(wav)) {
            bytes = IOUtils.toByteArray(in);
        }
        // Little-endian reads of the standard 44-byte WAV header: the sample rate is at offset 24,
        // the data chunk size at offset 40, and samples start at offset 44.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        assertEquals(44100, header.getInt(24));
        // The data size equals the file length minus the 44-byte header, so nothing follows the
        // samples.
        assertEquals(bytes.length - 44, header.getInt(40));
        // The size in the callback result must match the bytes actually on disk.
        assertEquals(bytes.length, result.getLong("size"));
        // More than 2048 bytes of sample data must follow the header.
        assertTrue("samples recorded", bytes.length > 44 + 2048);
        assertEquals(0x1234, header.getShort(44));
    }

    private static String complete(JSONObject reply) throws Exception {
        // Throws JSONException when the reply has no status object, which fails the test.
        return reply.getJSONObject("status").getString("complete");
    }

    @Test
    public void anAudioOfThePagesApplicationPlays() throws Exception {
        // Every source reports 4000 ms, which queryAudio must give back as the string 4.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The page names only chime.mp3; the three placeholder bytes are written under folder 2 of
        // the application resources.
        FileUtils.writeByteArrayToFile(new File(FileSystemLocations.getApplicationResourcesDirAbsolutePath(), "2/chime.mp3"), new byte[] {1, 2, 3});
        HTMLHostPage page = shop();
        final WebView webView = page.getWebViewInstance();
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        String html = InfraLanguageTest.served(url, null);

        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.initializeAudio&callback=onReady&options="
                + URLEncoder.encode("{\"id\":\"c1\",\"source\":\"chime.mp3\"}", "UTF-8"))));
        StartScreens.runUntil(() -> String.valueOf(Shadows.shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:(onReady)"), 30_000);
        // The onReady URL must carry success, not only have been loaded.
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().contains("success"));
        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.playAudio&callback=onPlayed&options="
                + URLEncoder.encode("{\"id\":\"c1\",\"numberOfLoops\":\"0\"}", "UTF-8"))));
        // Read right after playAudio, the status must already be playing.
        JSONObject query = InfraLanguageTest.action(url, html, "action=media.queryAudio&options=" + URLEncoder.encode("{\"id\":\"c1\"}", "UTF-8"));
        assertEquals("playing", query.getJSONObject("results").getString("status"));
        assertEquals("4", query.getJSONObject("results").getString("duration"));
    }

    @Test
    public void theVideoPlayerTakesThePagesCommands() throws Exception {
        HTMLHostPage page = shop();
        WebView webView = page.getWebViewInstance();
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        String html = InfraLanguageTest.served(url, null);
        android.app.Application app = RuntimeEnvironment.getApplication();

        // This reply is not checked; playVideo's reply and the source path on the started player
        // show whether the source was taken.
        InfraLanguageTest.action(url, html, "action=media.initializeVideo&callback=onInit&options="
                + URLEncoder.encode("{\"source\":\"https://127.0.0.1/clip.mp4\"}", "UTF-8"));
        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.playVideo&callback=onEnd&options="
                + URLEncoder.encode("{\"loop\":\"0\"}", "UTF-8"))));
        // The player is started through the application, so its intent is read from the
        // application's shadow and then used to build the activity by hand.
        Intent start = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), start.getComponent().getClassName());
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, start).setup();
        VideoView video = (VideoView) player.get().findViewById(R.id.video_player_view);
        assertEquals("https://127.0.0.1/clip.mp4", Shadows.shadowOf(video).getVideoPath());
        // The shadow VideoView does not prepare on its own, so the test calls the prepared
        // listener to let playback start.
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());

        // later commands reach the running player (one instance on top: singleTop)
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, VideoPlayer.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.pauseVideo")));
        // pauseVideo starts a new intent for the player, and delivering it through newIntent is
        // what reaches the running instance.
        player.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals("paused", VideoPlayer.getStatus(app));
        assertTrue(!video.isPlaying());
        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.closeVideo")));
        player.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
        // closeVideo ends with the player finishing.
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void thePageHearsTheEndOfAVideoThatWasRotated() throws Exception {
        HTMLHostPage page = shop();
        final WebView webView = page.getWebViewInstance();
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        String html = InfraLanguageTest.served(url, null);
        InfraLanguageTest.action(url, html, "action=media.initializeVideo&callback=onInit&options="
                + URLEncoder.encode("{\"source\":\"https://127.0.0.1/clip.mp4\"}", "UTF-8"));
        assertEquals("success", complete(InfraLanguageTest.action(url, html, "action=media.playVideo&callback=onEnd&options="
                + URLEncoder.encode("{\"loop\":\"0\"}", "UTF-8"))));
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // recreate rebuilds the activity as after a rotation, so the completion listener below
        // comes from the rebuilt activity's view.
        player.recreate();
        VideoView video = (VideoView) player.get().findViewById(R.id.video_player_view);
        Shadows.shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        // The onEnd callback given to playVideo must still reach the page after the recreate,
        // within 10 s.
        assertTrue(StartScreens.runUntil(() -> String.valueOf(Shadows.shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:(onEnd)"), 10_000));
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().contains("success"));
        // Takes the activity down so no player outlives the test.
        player.pause().stop().destroy();
    }

    /** A playing video, loaded and then commanded as the page's media actions do, from the desktop. */
    private static ActivityController<VideoPlayer> playingVideo() throws Exception {
        // shop() brings up the desktop and the page; its return value is not used here.
        shop();
        android.content.Context desktop = VirtualMachine.getVMExecutionContext().getContext();
        VideoPlayer.sendActionToPlayer(desktop, VideoPlayer.ACTION_LOAD_VIDEO_PLAYER,
                VideoPlayer.buildStartupParameters("clip", "https://127.0.0.1/clip.mp4", true, 0));
        ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The shadow VideoView does not prepare by itself, so the prepared listener is called to
        // start playback.
        VideoView video = (VideoView) player.get().findViewById(R.id.video_player_view);
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        return player;
    }

    /**
     * Sends one action with no parameters and hands the resulting intent to the running player
     * through newIntent, as a singleTop activity receives it.
     */
    private static void command(ActivityController<VideoPlayer> player, int action) {
        VideoPlayer.sendActionToPlayer(VirtualMachine.getVMExecutionContext().getContext(), action, null);
        player.newIntent(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aResumedVideoReportsPlaying() throws Exception {
        ActivityController<VideoPlayer> player = playingVideo();
        command(player, VideoPlayer.ACTION_PAUSE_VIDEO_PLAYER);
        // Pausing first, so resuming must turn playback back on and not just leave it running.
        command(player, VideoPlayer.ACTION_RESUME_VIDEO_PLAYER);
        assertTrue(((VideoView) player.get().findViewById(R.id.video_player_view)).isPlaying());
        // The status is read through the application context, not from the activity, so it
        // reflects what VideoPlayer reports to callers.
        assertEquals("playing", VideoPlayer.getStatus(RuntimeEnvironment.getApplication()));
        player.pause().stop().destroy();
    }

    @Test
    public void aVideoPausedAfterARotationStaysPausedWhenTheScreenComesBack() throws Exception {
        ActivityController<VideoPlayer> player = playingVideo();
        // The rotation comes before the pause, so the rebuilt activity is the one that must keep
        // the paused state.
        player.recreate();
        command(player, VideoPlayer.ACTION_PAUSE_VIDEO_PLAYER);
        // the user leaves the screen and comes back
        player.pause().resume();
        // Resuming the screen must not restart a video the page paused.
        assertFalse(((VideoView) player.get().findViewById(R.id.video_player_view)).isPlaying());
        assertEquals("paused", VideoPlayer.getStatus(RuntimeEnvironment.getApplication()));
        player.pause().stop().destroy();
    }

    @Test
    public void aVideoThatPlayedToItsEndNoLongerReportsPlaying() throws Exception {
        ActivityController<VideoPlayer> player = playingVideo();
        command(player, VideoPlayer.ACTION_PAUSE_VIDEO_PLAYER);
        command(player, VideoPlayer.ACTION_RESUME_VIDEO_PLAYER);
        VideoView video = (VideoView) player.get().findViewById(R.id.video_player_view);
        // Completion after a pause and a resume must still move the status to stopped.
        Shadows.shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals("stopped", VideoPlayer.getStatus(RuntimeEnvironment.getApplication()));
        player.pause().stop().destroy();
    }
}
