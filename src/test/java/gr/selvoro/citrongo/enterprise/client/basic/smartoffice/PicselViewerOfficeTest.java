/*
 * Runs PicselViewer under Robolectric with the GPU-less EGL driver installed by NoGpuDevice,
 * opening text documents from the folder given by FileSystemLocations through intents shaped like
 * those for the Smart Office viewer. Page numbers come back through a TGVApp event listener
 * registered on each start, so tests read the current and total page from the pages array after
 * driving keys, touches, searches or new intents. Other tests read and copy files through
 * SecureFSSample and TGVFile, checking the encryption with FileProtectorSmartOffice ciphers, the
 * plain size kept by SecurePathInfo, and the size broadcast. Each test resets
 * SecureLocationProvider first, then removes the listener and destroys the activity after.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrofen.tgv.lib.TGVDisplay;
import com.valrofen.tgv.lib.TGVFile;
import com.valrofen.tgv.lib.app.TGVApp;
import com.valrofen.tgv.lib.app.TGVAppEventAdapter;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.IPicselViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PicselViewerOfficeTest {

    /**
     * Passed to the viewer in every preview intent under DEVICE_IMEI_FOR_SO.
     */
    private static final String IMEI = "356938035643809";

    /** Pages the stand-in engine reports: [current, total]. */
    private final int[] pages = new int[2];
    /**
     * Written by the engine's event callback. Both entries stay zero until the first report
     * arrives.
     */
    private final TGVAppEventAdapter pageRecorder = new TGVAppEventAdapter() {
        @Override
        public void onScreenPagesChanged(int currentPage, int numPages) {
            pages[0] = currentPage;
            pages[1] = numPages;
        }
    };
    /**
     * Kept so that tearDown and individual tests can drive the viewer's lifecycle. It is null when
     * a test fails before building the viewer.
     */
    private ActivityController<PicselViewer> controller;

    @Before
    public void freshProcess() {
        // each test is a fresh install with its own data folder; the provider keeps its first path per process
        SecureLocationProvider._instance = null;
    }

    @After
    public void tearDown() {
        // TGVApp is reached through getInstance and outlives this test object, so the listener is
        // removed; otherwise an earlier test's recorder would go on receiving page events.
        TGVApp.getInstance().removeAppEventListener(pageRecorder);
        // A test may already have destroyed the viewer, as the back-key test does. Only a live
        // viewer is paused, stopped and destroyed here.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The document: 200 numbered lines, one of them holding the word searched for. */
    private static byte[] documentText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            sb.append("line ").append(i).append(i == 150 ? " holds the needle" : "").append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static File secureFolder() {
        // Makes sure the folder exists so documents can be written there before the viewer starts.
        // mkdirs returns false when the folder already exists, and that result is ignored.
        File dir = new File(FileSystemLocations.getSmartOfficeSecureFolderPath());
        dir.mkdirs();
        return dir;
    }

    /** The intent PreviewFileTask builds for the Smart Office viewer (with its feature switches off). */
    private static Intent previewIntent(File document, long plainSize, boolean encrypted) {
        // Every feature switch is off; only the document's URI, the encryption flag and the plain
        // size vary between tests.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(document));
        intent.setClassName("gr.selvoro.citrongo.enterprise.client",
                "gr.selvoro.citrongo.enterprise.client.basic.smartoffice.PicselViewer");
        intent.putExtra("bexteml", false);
        intent.putExtra("bexturls", false);
        intent.putExtra("hasLocalEmail", false);
        intent.putExtra("destinationPath", (String) null);
        intent.putExtra("editRemoteFile", false);
        intent.putExtra("ENABLE_EDIT", 0);
        intent.putExtra("ENABLE_EMAIL", 0);
        intent.putExtra("ENABLE_PRINT", 0);
        intent.putExtra("ENABLE_SAVE", 0);
        intent.putExtra("ENABLE_SAVEAS", 0);
        intent.putExtra("ENABLE_UPLOAD", 0);
        intent.putExtra("ENABLE_UPLOADAS", 0);
        intent.putExtra("ENABLE_PDF_EXPORT", 0);
        intent.putExtra("ENABLE_CLIPBOARD", 0);
        intent.putExtra("SECURE_FILE_LOCATION", FileSystemLocations.getSmartOfficeSecureFolderPath());
        // FILE_SIZE is the plain length, even when the file on disk is encrypted and therefore
        // longer.
        intent.putExtra("ENCRYPTED_FILE_SYSTEM", encrypted);
        intent.putExtra("FILE_SIZE", plainSize);
        intent.putExtra("COPY_PASTE_OUTSIDE_APPLICATION_DISABLED", false);
        intent.putExtra("DEVICE_IMEI_FOR_SO", IMEI);
        intent.putExtra("VIEW", 0);
        return intent;
    }

    private static TGVDisplay findDisplay(View v) {
        // Depth-first search that returns the first TGVDisplay found, or null if the tree holds
        // none.
        if (v instanceof TGVDisplay) {
            return (TGVDisplay) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TGVDisplay found = findDisplay(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted from engine callbacks,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the viewer with the intent and gives its surface a size, as the window system does. */
    private PicselViewer startViewer(Intent intent) throws Exception {
        return showViewer(createViewer(intent));
    }

    private PicselViewer createViewer(Intent intent) throws Exception {
        // Installs the driver, at most once per process, before the activity is built. The page
        // listener is registered at the same point so no early page report is missed.
        NoGpuDevice.install();
        TGVApp.getInstance().addAppEventListener(pageRecorder);
        controller = Robolectric.buildActivity(PicselViewer.class, intent).setup();
        return controller.get();
    }

    /** Gives the viewer's surface its size, after which the viewer starts the engine. */
    private static PicselViewer showViewer(PicselViewer viewer) {
        TGVDisplay display = findDisplay(viewer.getWindow().getDecorView());
        assertNotNull(display);
        // Sizes the surface to 480 by 800 in RGBA_8888; the viewer starts the engine only after
        // this, and the looper is then idled so its first page report lands.
        display.surfaceChanged(display.getHolder(), PixelFormat.RGBA_8888, 480, 800);
        idle();
        return viewer;
    }

    /** Writes the document into the secure folder encrypted, as PreviewFileTask hands it over, and shows it. */
    private PicselViewer startEncryptedViewer(File doc, byte[] text) throws Exception {
        // The file must exist before the viewer is created. Its encrypted content is written only
        // after creation, because the cipher is obtained with the viewer, and before showViewer
        // starts the engine reading it.
        doc.createNewFile();
        PicselViewer viewer = createViewer(previewIntent(doc, text.length, true));
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(doc),
                FileProtectorSmartOffice.getFileEncryptionCipher(viewer, "1234567890abcdef".getBytes()))) {
            out.write(text);
        }
        return showViewer(viewer);
    }

    private static boolean press(PicselViewer viewer, int keyCode) {
        // Sends the key down and then up, as a device would, but returns only the down handler's
        // result. The looper is then idled so page events land.
        boolean handled = viewer.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        viewer.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        return handled;
    }

    @Test
    public void viewerOpensPagesSearchesAndClosesWithBack() throws Exception {
        // the server never grants the licence flag, so the file pages keep the viewer closed
        boolean licence = DataToolProvider.getSharedPreferences(RuntimeEnvironment.getApplication(), "AppData",
                android.content.Context.MODE_PRIVATE).getBoolean("SmartOfficeLicenceEnable", false);
        // An unset licence reads as false, and the file pages then decline to open a txt file in
        // Smart Office.
        assertFalse(licence);
        assertFalse(LocalFoldersContentsPage.decideIfSmartOfficeWillOpenThefile(licence, "txt"));

        // the stored document is encrypted, as PreviewFileTask hands it over
        byte[] text = documentText();
        File doc = new File(secureFolder(), "report.txt");
        PicselViewer viewer = startEncryptedViewer(doc, text);
        // The stored file is longer than the 1709 plain bytes, which shows it is not the plain
        // text.
        assertTrue(doc.length() > text.length);

        // opened: splash gone, first page of several shown
        assertNull(viewer.findViewById(R.id.smartOfficeSplashLayout));
        assertTrue(PicselViewer.picselAppRunning);
        // For the 200 lines, the engine reports page 1 out of more than two pages.
        assertEquals(1, pages[0]);
        assertTrue(pages[1] > 2);

        // page
        assertTrue(press(viewer, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(2, pages[0]);
        press(viewer, KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(1, pages[0]);

        // search: the engine asks for the term, the dialog answers it
        press(viewer, KeyEvent.KEYCODE_SEARCH);
        // The search key makes the engine ask for a term. The latest dialog is that prompt, and
        // its EditText is found by walking the view tree.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        EditText term = findEditText(prompt.getWindow().getDecorView());
        term.setText("needle");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int lastPage = pages[1];
        assertTrue(pages[0] > 1 && pages[0] < lastPage);

        // close with back: the engine asks the host to shut down
        press(viewer, KeyEvent.KEYCODE_BACK);
        // Back makes the viewer finish; destroying it then clears the static picselAppRunning
        // flag.
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(PicselViewer.picselAppRunning);
    }

    @Test
    public void anEncryptedDocumentReadInChunksEndsAtItsLastPlainByte() throws Exception {
        byte[] text = documentText();
        File doc = new File(secureFolder(), "report.txt");
        startEncryptedViewer(doc, text);

        // the engine reads through the viewer's secure file system in chunks, the last one reaching past the end
        SecureFSSample fs = new SecureFSSample();
        assertTrue(fs.fileOpen(doc.getPath(), 0));
        java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        // The 1709 bytes come back in 512-byte chunks as 512, 512, 512 and 173. The next read
        // returns 0 or less and ends the loop, and the result must equal the plain text with no
        // padding.
        while ((n = fs.fileRead(chunk, chunk.length)) > 0) {
            read.write(chunk, 0, n);
        }
        fs.fileClose();
        assertArrayEquals(text, read.toByteArray());
    }

    @Test
    public void anotherPlainFileReportsItsOwnSizeAndEnd() throws Exception {
        byte[] text = documentText();
        File doc = new File(secureFolder(), "report.txt");
        try (OutputStream out = new FileOutputStream(doc)) {
            out.write(text);
        }
        // This document is written plain, so the intent carries ENCRYPTED_FILE_SYSTEM as false.
        startViewer(previewIntent(doc, text.length, false));

        // the engine opens another plain file in the secure folder while the document is shown
        File notes = new File(secureFolder(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notes)) {
            out.write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        }
        SecureFSSample fs = new SecureFSSample();
        assertTrue(fs.fileOpen(notes.getPath(), 0));
        assertEquals(8, fs.fileSize());
        // "one\ntwo\n" is 8 bytes; seeking 2 back from the end lands at offset 6, from which the
        // last two bytes are "o\n".
        assertEquals(6, fs.fileSeek(-2, SecureFSSample.SEEK_END));
        byte[] last = new byte[2];
        assertEquals(2, fs.fileRead(last, 2));
        assertArrayEquals("o\n".getBytes(StandardCharsets.UTF_8), last);
        fs.fileClose();
    }

    @Test
    public void copyIntoTheSecureFolderIsEncryptedAndItsPlainSizeBroadcast() throws Exception {
        byte[] text = documentText();
        File doc = new File(secureFolder(), "report.txt");
        try (OutputStream out = new FileOutputStream(doc)) {
            out.write(text);
        }
        PicselViewer viewer = startViewer(previewIntent(doc, text.length, false));

        // the engine saves a copy through the binding's file layer, into the secure folder
        File copy = new File(secureFolder(), ".tmp/out/copy.txt");
        copy.getParentFile().mkdirs();
        // fileCopy returns 0 on success. The target sits under the folder from
        // getSmartOfficeSecureFolderPath.
        assertEquals(0, new TGVFile(viewer).fileCopy(doc.getPath(), copy.getPath()));

        // stored encrypted with the device key (whole blocks), readable again with it
        assertEquals(text.length + 16 - text.length % 16, copy.length());
        byte[] stored = java.nio.file.Files.readAllBytes(copy.toPath());
        // ISO_8859_1 maps each byte to one char, so the raw bytes can be searched for plain text
        // without decoding errors.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("line 1"));
        try (InputStream in = new CipherInputStream(new FileInputStream(copy),
                FileProtectorSmartOffice.getFileDecryptionCipher(viewer))) {
            assertArrayEquals(text, readAll(in));
        }
        // SecurePathInfo records the copy as encrypted and keeps its plain size of 1709, not the
        // 1712 bytes stored.
        assertTrue(SecurePathInfo.getInstanceOfSavedPaths().getIfEntryIsEncrypte(copy.getPath()));
        assertEquals(text.length, SecurePathInfo.getInstanceOfSavedPaths().getSizeOfEntry(copy.getPath()));

        // the file index hears of the plain size
        Intent sent = null;
        // Keeps the last broadcast with the file-size action, which must carry the plain size and
        // the copy's path.
        for (Intent i : shadowOf(viewer.getApplication()).getBroadcastIntents()) {
            if (viewer.getString(R.string.intent_update_file_size_info).equals(i.getAction())) {
                sent = i;
            }
        }
        assertNotNull(sent);
        assertEquals(text.length, sent.getLongExtra("FILE_SIZE", -1));
        assertEquals(copy.getPath(), sent.getStringExtra("FILE_NAME"));

        // outside the secure folder nothing is copied
        File outside = new File(viewer.getCacheDir(), "leak.txt");
        // The same copy into the cache directory returns -1 and leaves no file behind.
        assertEquals(-1, new TGVFile(viewer).fileCopy(doc.getPath(), outside.getPath()));
        assertFalse(outside.exists());
    }

    @Test
    public void cancelOnTheSplashDropsANewFileAndReturnsCancelled() throws Exception {
        File created = new File(secureFolder(), "new.docx");
        created.createNewFile();
        // A new, empty file: plain size 0, flagged IS_NEW_FILE, with its own path as
        // ORIGINAL_LOCATION.
        Intent intent = previewIntent(created, 0, false);
        intent.putExtra("IS_NEW_FILE", true);
        intent.putExtra("ORIGINAL_LOCATION", created.getPath());
        NoGpuDevice.install();
        // The surface is never sized here, so the engine is not started and the splash stays up.
        controller = Robolectric.buildActivity(PicselViewer.class, intent).setup();
        PicselViewer viewer = controller.get();

        View splash = viewer.findViewById(R.id.smartOfficeSplashLayout);
        assertNotNull(splash);
        assertEquals(viewer.getString(R.string.smart_office_splash_create_text),
                ((android.widget.TextView) viewer.findViewById(R.id.smartOfficeSplashTextView)).getText().toString());
        // Cancel on the create splash finishes with RESULT_CANCELED and deletes the file just
        // created.
        viewer.findViewById(R.id.smartOfficeSplashCancelButton).performClick();

        assertTrue(viewer.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertFalse(created.exists());
    }

    @Test
    public void aSecondDocumentReplacesTheFirstInTheRunningViewer() throws Exception {
        byte[] text = documentText();
        File first = new File(secureFolder(), "long.txt");
        try (OutputStream out = new FileOutputStream(first)) {
            out.write(text);
        }
        File second = new File(secureFolder(), "short.txt");
        try (OutputStream out = new FileOutputStream(second)) {
            out.write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        }
        startViewer(previewIntent(first, text.length, false));
        assertTrue(pages[1] > 2);

        // The new intent goes to the running viewer. The 8-byte file fits on one page, so the
        // counters reset to 1 of 1.
        controller.newIntent(previewIntent(second, 8, false));
        idle();
        assertEquals(1, pages[0]);
        assertEquals(1, pages[1]);
    }

    @Test
    public void aSwipeTurnsThePage() throws Exception {
        byte[] text = documentText();
        File doc = new File(secureFolder(), "swipe.txt");
        try (OutputStream out = new FileOutputStream(doc)) {
            out.write(text);
        }
        PicselViewer viewer = startViewer(previewIntent(doc, text.length, false));
        TGVDisplay display = findDisplay(viewer.getWindow().getDecorView());

        // A swipe from x 300 to 20 moves to the next page. A 30-pixel drag from 150 to 180 leaves
        // the page as it is, and a swipe from 20 to 300 goes back to page 1.
        swipe(viewer, display, 300, 20);
        assertEquals(2, pages[0]);
        swipe(viewer, display, 150, 180);
        assertEquals(2, pages[0]);
        swipe(viewer, display, 20, 300);
        assertEquals(1, pages[0]);
    }

    private static void swipe(PicselViewer viewer, View display, float fromX, float toX) {
        long downTime = android.os.SystemClock.uptimeMillis();
        // Down, a move at the midpoint and up, 50 ms apart and all at y 300, are sent straight to
        // the viewer's touch handler with the display as the view.
        viewer.onTouch(display, android.view.MotionEvent.obtain(downTime, downTime, android.view.MotionEvent.ACTION_DOWN, fromX, 300, 0));
        viewer.onTouch(display, android.view.MotionEvent.obtain(downTime, downTime + 50, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        viewer.onTouch(display, android.view.MotionEvent.obtain(downTime, downTime + 100, android.view.MotionEvent.ACTION_UP, toX, 300, 0));
        idle();
    }

    @Test
    public void officeFormatsAreShownAndOnlyOfficeDocumentsEdited() {
        // as the file pages ask, through the class name
        for (String ext : new String[] {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "png"}) {
            assertTrue(ext, IPicselViewer.isSupportedExtension(ext));
        }
        for (String ext : new String[] {"zip", "apk", "mp4", ""}) {
            assertFalse(ext, IPicselViewer.isSupportedExtension(ext));
        }
        // Editing is allowed for docx and pdf but not for txt or png, although all four can be
        // shown.
        assertTrue(IPicselViewer.canEditThisFile("docx"));
        assertTrue(IPicselViewer.canEditThisFile("pdf"));
        assertFalse(IPicselViewer.canEditThisFile("txt"));
        assertFalse(IPicselViewer.canEditThisFile("png"));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        // Reads until read returns 0 or -1; in this test the bytes come through the decrypting
        // stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static EditText findEditText(View v) {
        // Depth-first like findDisplay, returning the first EditText found, or null.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
