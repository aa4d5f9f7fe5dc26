package gr.selvoro.citrongo.enterprise.client.basic.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (AudioRecorder.getInstance() != null) AudioRecorder.getInstance().destroySelf();
        RuntimeVirtualMachineTest.finishDesktop();
    }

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
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                Arrays.fill(data, offset, offset + size, (short) 0x1234);
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root), "Recordings").mkdirs();
        HTMLHostPage page = shop();
        final WebView webView = page.getWebViewInstance();
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        String html = InfraLanguageTest.served(url, null);

        JSONObject init = InfraLanguageTest.action(url, html, "action=media.initializeAudioRecorder&options="
                + URLEncoder.encode("{\"folder\":\"Recordings\",\"duration\":\"30\",\"quality\":\"high\"}", "UTF-8"));
        assertEquals(init.toString(), "success", init.getJSONObject("status").getString("complete"));
        assertEquals("success", InfraLanguageTest.action(url, html, "action=media.startAudioRecorder&callback=onRecorded")
                .getJSONObject("status").getString("complete"));
        Thread.sleep(500);
        assertEquals("success", InfraLanguageTest.action(url, html, "action=media.stopAudioRecorder")
                .getJSONObject("status").getString("complete"));
        StartScreens.runUntil(() -> String.valueOf(Shadows.shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:(onRecorded)"), 30_000);

        String callback = Shadows.shadowOf(webView).getLastLoadedUrl();
        JSONObject result = new JSONObject(callback.substring(callback.indexOf("parseJSON('") + 11, callback.lastIndexOf("')"))
                .replace("\\\"", "\"").replace("\\/", "/")).getJSONArray("results").getJSONObject(0);
        assertEquals("wav", result.getString("type"));
        String name = result.getString("filename");
        assertEquals("Recordings/" + name, result.getString("fullpath"));
        File wav = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root), "Recordings/" + name);
        byte[] bytes;
        try (InputStream in = FileSystemOperations.readFile(wav)) {
            bytes = IOUtils.toByteArray(in);
        }
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        assertEquals(44100, header.getInt(24));
        assertEquals(bytes.length - 44, header.getInt(40));
        assertEquals(bytes.length, result.getLong("size"));
        assertTrue("samples recorded", bytes.length > 44 + 2048);
        assertEquals(0x1234, header.getShort(44));
    }
}
