// Stand-in for the document engine behind libpicsel (a renderer): lays a document's text out in pages, draws the current page into the display buffer, pages, searches and closes; stubs/native/picsel.c hands every native call of the binding to the static methods named <Class>_<method> here.
package com.valrofen.tgv.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrofen.tgv.lib.app.TGVAppDocumentLoadedEvent;
import com.valrofen.tgv.lib.app.TGVAppCharSet;
import com.valrofen.tgv.lib.app.TGVAppEventListener;
import com.valrofen.tgv.lib.app.TGVAppInitCompleteEvent;
import com.valrofen.tgv.lib.app.TGVAppLoadedFlags;
import com.valrofen.tgv.lib.app.TGVAppLoadedStatus;
import com.valrofen.tgv.lib.app.TGVAppRequestShutdownEvent;
import com.valrofen.tgv.lib.app.TGVAppShutdownType;
import com.valrofen.tgv.lib.app.TGVAppUe2FileviewerView;
import com.valrofen.tgv.lib.app.TGVAppViews;
import com.valrofen.tgv.lib.config.TGVConfig;
import com.valrofen.tgv.lib.request.TGVRequestResultType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class PicselEngine {
    private static final int OK = 1;
    private static final int MARGIN = 16;
    private static final int LINE_HEIGHT = 24;
    private static final int CHAR_WIDTH = 11;
    private static final int READ_CHUNK = 4096;

    private static final ReentrantLock picselLock = new ReentrantLock();
    private static final CopyOnWriteArrayList<TGVAppEventListener> appListeners = new CopyOnWriteArrayList<TGVAppEventListener>();
    private static final Map<Integer, String> pendingRequests = new HashMap<Integer, String>();

    private static Object activity;
    private static Object display;
    private static Object screen;
    private static Object request;
    private static Object file;

    private static boolean running;
    private static String documentUrl;
    private static List<String> lines = new ArrayList<String>();
    private static List<Integer> pageStarts = new ArrayList<Integer>();
    private static int width;
    private static int height;
    private static int currentPage;
    private static String searchTerm;
    private static int hitLine = -1;
    private static int nextHandle = 1;
    private static int touchDownX;

    private PicselEngine() {
    }

    // ---------------------------------------------------------------- application API (TGVApp)

    public static synchronized boolean start(final Object app, String appName, final Uri uri, TGVAppViews view) {
        if (running) {
            return false;
        }
        running = true;
        TGVConfig.getInstance().fireConfigReady();
        post(new Runnable() {
            @Override
            public void run() {
                for (TGVAppEventListener l : appListeners) {
                    l.onInitComplete(new TGVAppInitCompleteEvent(app, 1, 1));
                }
                if (uri == null) {
                    for (TGVAppEventListener l : appListeners) {
                        l.onSplashScreenDone();
                        l.onUe2FileviewerViewChanged(TGVAppUe2FileviewerView.HOME.toInt());
                    }
                    redraw();
                } else {
                    open(app, uri);
                }
            }
        });
        return true;
    }

    public static synchronized boolean loadDocument(final Object app, final Uri uri, TGVAppViews view) {
        if (!running || uri == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (documentUrl != null) {
                    closeDocument();
                }
                open(app, uri);
            }
        });
        return true;
    }

    public static synchronized boolean shutDown(Object app) {
        if (documentUrl != null) {
            closeDocument();
        }
        running = false;
        pendingRequests.clear();
        return true;
    }

    public static boolean addAppEventListener(TGVAppEventListener l) {
        return l != null && appListeners.addIfAbsent(l);
    }

    public static boolean removeAppEventListener(TGVAppEventListener l) {
        return appListeners.remove(l);
    }

    public static void keyPress(final Object app, int key, int modifiers) {
        if (!running) {
            return;
        }
        TGVKey k = TGVKey.fromValue(key);
        TGVCommand c = TGVCommand.fromValue(key);
        if (k == TGVKey.PAGEDOWN || k == TGVKey.DOWN || k == TGVKey.RIGHT) {
            showPage(currentPage + 1);
        } else if (k == TGVKey.PAGEUP || k == TGVKey.UP || k == TGVKey.LEFT) {
            showPage(currentPage - 1);
        } else if (k == TGVKey.HOME || c == TGVCommand.DocStart) {
            showPage(0);
        } else if (k == TGVKey.END || c == TGVCommand.DocEnd) {
            showPage(pageStarts.size() - 1);
        } else if (k == TGVKey.SEARCH || c == TGVCommand.SEARCH) {
            askForSearchTerm();
        } else if (k == TGVKey.BACK) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (TGVAppEventListener l : appListeners) {
                        l.onRequestShutdown(new TGVAppRequestShutdownEvent(app, TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION));
                    }
                }
            });
        }
    }

    public static synchronized void pointerDown(int id, int x, int y) {
        touchDownX = x;
    }

    /** A horizontal swipe of a quarter of the screen turns the page. */
    public static void pointerUp(Object app, int id, int x, int y) {
        int dx;
        synchronized (PicselEngine.class) {
            dx = x - touchDownX;
        }
        if (running && width > 0 && Math.abs(dx) >= width / 4) {
            showPage(dx < 0 ? currentPage + 1 : currentPage - 1);
        }
    }

    public static void lock() {
        picselLock.lock();
    }

    public static void unlock() {
        if (picselLock.isHeldByCurrentThread()) {
            picselLock.unlock();
        }
    }

    // ---------------------------------------------------------------- document handling

    private static void open(Object app, Uri uri) {
        String url = uri.toString();
        byte[] data = read(uri);
        synchronized (PicselEngine.class) {
            documentUrl = url;
            lines = data == null ? new ArrayList<String>() : toLines(data, uri.getPath());
            currentPage = 0;
            hitLine = -1;
            layout();
        }
        for (TGVAppEventListener l : appListeners) {
            l.onSplashScreenDone();
        }
        if (data == null) {
            for (TGVAppEventListener l : appListeners) {
                l.onError(TGVError.DOCUMENT_UNREADABLE, false);
                l.onDocumentLoadCancel(url);
            }
            return;
        }
        String title = uri.getLastPathSegment();
        for (TGVAppEventListener l : appListeners) {
            l.onDocumentLoaded(new TGVAppDocumentLoadedEvent(app, TGVAppLoadedStatus.COMPLETE, 0, false, false,
                    true, 200, TGVAppCharSet.UTF8, TGVAppLoadedFlags.STARTUP_FILE));
            l.onTitleInfo(title);
            l.onDocumentOnScreen(url);
        }
        redraw();
        reportPages();
    }

    private static void closeDocument() {
        synchronized (PicselEngine.class) {
            documentUrl = null;
            lines = new ArrayList<String>();
            pageStarts = new ArrayList<Integer>();
            currentPage = 0;
            hitLine = -1;
        }
        for (TGVAppEventListener l : appListeners) {
            l.onDocumentClosed();
        }
    }

    /** Reads the document through the binding's TGVFile (secure folder), else from the path or content URI. */
    private static byte[] read(Uri uri) {
        String path = uri.getPath();
        if (file != null && path != null) {
            try {
                Method open = file.getClass().getMethod("fileOpen", String.class, int.class);
                Object stream = open.invoke(file, path, 0);
                if (stream != null) {
                    Method readM = null;
                    Method closeM = null;
                    Method sizeM = null;
                    for (Method m : file.getClass().getMethods()) {
                        if (m.getName().equals("fileRead")) {
                            readM = m;
                        } else if (m.getName().equals("fileClose")) {
                            closeM = m;
                        } else if (m.getName().equals("fileSize")) {
                            sizeM = m;
                        }
                    }
                    // the file system reports the document's plain size; read no further
                    int size = (Integer) sizeM.invoke(file, stream);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[READ_CHUNK];
                    int n;
                    while (out.size() < size
                            && (n = (Integer) readM.invoke(file, stream, buf, Math.min(buf.length, size - out.size()))) > 0) {
                        out.write(buf, 0, Math.min(n, size - out.size()));
                    }
                    closeM.invoke(file, stream);
                    return out.toByteArray();
                }
            } catch (Exception e) {
                TGVLog.e("PicselEngine", "secure read failed: " + e);
            }
        }
        try {
            InputStream in;
            if ("content".equals(uri.getScheme()) && activity instanceof Context) {
                in = ((Context) activity).getContentResolver().openInputStream(uri);
            } else if (path != null && new File(path).isFile()) {
                in = new FileInputStream(path);
            } else {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[READ_CHUNK];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            TGVLog.e("PicselEngine", "read failed: " + e);
            return null;
        }
    }

    /** Text files give their lines; any other format gives its runs of readable characters. */
    private static List<String> toLines(byte[] data, String path) {
        String name = path == null ? "" : path.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        if (name.endsWith(".txt") || name.endsWith(".csv")) {
            for (String l : new String(data, StandardCharsets.UTF_8).split("\r\n|\n|\r", -1)) {
                out.add(l);
            }
            return out;
        }
        // Unlike the engine, which renders each format, other files are not parsed here: only runs
        // of four or more printable ASCII bytes survive, so the bytes "ab", 0x00, "hello" give the
        // single line "hello".
        StringBuilder run = new StringBuilder();
        for (byte b : data) {
            if (b >= 0x20 && b < 0x7f) {
                run.append((char) b);
            } else {
                if (run.length() >= 4) {
                    out.add(run.toString());
                }
                run.setLength(0);
            }
        }
        if (run.length() >= 4) {
            out.add(run.toString());
        }
        return out;
    }

    /** Wraps long lines to the screen width and splits the lines into pages of the screen height. */
    private static void layout() {
        int cols = Math.max(10, (width - 2 * MARGIN) / CHAR_WIDTH);
        int rows = Math.max(1, (height - 3 * MARGIN - LINE_HEIGHT) / LINE_HEIGHT);
        List<String> wrapped = new ArrayList<String>();
        for (String l : lines) {
            if (l.length() <= cols) {
                wrapped.add(l);
            } else {
                for (int i = 0; i < l.length(); i += cols) {
                    wrapped.add(l.substring(i, Math.min(l.length(), i + cols)));
                }
            }
        }
        lines = wrapped;
        pageStarts = new ArrayList<Integer>();
        for (int i = 0; i < Math.max(1, lines.size()); i += rows) {
            pageStarts.add(i);
        }
        if (currentPage >= pageStarts.size()) {
            currentPage = pageStarts.size() - 1;
        }
    }

    private static int pageOfLine(int line) {
        int page = 0;
        for (int i = 0; i < pageStarts.size(); i++) {
            if (pageStarts.get(i) <= line) {
                page = i;
            }
        }
        return page;
    }

    private static void showPage(int page) {
        synchronized (PicselEngine.class) {
            if (documentUrl == null || page < 0 || page >= pageStarts.size() || page == currentPage) {
                return;
            }
            currentPage = page;
        }
        redraw();
        reportPages();
    }

    private static void reportPages() {
        final int cur;
        final int num;
        synchronized (PicselEngine.class) {
            cur = currentPage + 1;
            num = pageStarts.size();
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (TGVAppEventListener l : appListeners) {
                    l.onScreenPagesChanged(cur, num);
                }
            }
        });
        if (screen != null) {
            invoke(screen, "firePageChangeEvent", new Class<?>[] {int.class, int.class}, 0, cur);
        }
    }

    /** Draws the current page into the display's buffer and has the display show it. */
    public static void redraw() {
        if (!(display instanceof TGVDisplay)) {
            return;
        }
        TGVDisplay d = (TGVDisplay) display;
        picselLock.lock();
        try {
            int[] buffer = d.screenGetBuffer();
            int w = d.screenGetWidth();
            int h = d.screenGetHeight();
            if (buffer == null || w <= 0 || h <= 0 || buffer.length < w * h) {
                return;
            }
            Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint text = new Paint();
            text.setColor(Color.BLACK);
            text.setTextSize(LINE_HEIGHT - 6);
            Paint mark = new Paint();
            mark.setColor(Color.YELLOW);
            synchronized (PicselEngine.class) {
                if (documentUrl != null && !pageStarts.isEmpty()) {
                    int first = pageStarts.get(currentPage);
                    int last = currentPage + 1 < pageStarts.size() ? pageStarts.get(currentPage + 1) : lines.size();
                    int y = MARGIN;
                    for (int i = first; i < last; i++) {
                        if (i == hitLine) {
                            canvas.drawRect(MARGIN / 2, y, w - MARGIN / 2, y + LINE_HEIGHT, mark);
                        }
                        canvas.drawText(lines.get(i), MARGIN, y + LINE_HEIGHT - 6, text);
                        y += LINE_HEIGHT;
                    }
                    canvas.drawText((currentPage + 1) + " / " + pageStarts.size(), MARGIN, h - MARGIN, text);
                }
            }
            page.getPixels(buffer, 0, w, 0, 0, w, h);
        } finally {
            picselLock.unlock();
        }
        d.screenUpdate(0, 0, d.screenGetWidth(), d.screenGetHeight());
    }

    // ---------------------------------------------------------------- search

    private static void askForSearchTerm() {
        final int handle;
        final String last;
        synchronized (PicselEngine.class) {
            if (documentUrl == null || request == null) {
                return;
            }
            handle = nextHandle++;
            pendingRequests.put(handle, "search");
            last = searchTerm == null ? "" : searchTerm;
        }
        invoke(request, "fireRequestString",
                new Class<?>[] {int.class, String.class, String.class, int.class, boolean.class, boolean.class},
                handle, last, "Search", 256, false, false);
    }

    /** Finds the next line holding the term after the last hit (or from the current page), wrapping round. */
    private static void search(String term) {
        synchronized (PicselEngine.class) {
            if (documentUrl == null || term == null || term.isEmpty() || lines.isEmpty()) {
                return;
            }
            int from = term.equalsIgnoreCase(searchTerm) && hitLine >= 0 ? hitLine + 1 : pageStarts.get(currentPage);
            searchTerm = term;
            String needle = term.toLowerCase(Locale.ROOT);
            int found = -1;
            for (int n = 0; n < lines.size(); n++) {
                int i = (from + n) % lines.size();
                if (lines.get(i).toLowerCase(Locale.ROOT).contains(needle)) {
                    found = i;
                    break;
                }
            }
            hitLine = found;
            if (found >= 0) {
                currentPage = pageOfLine(found);
            }
        }
        redraw();
        reportPages();
    }

    // ---------------------------------------------------------------- native counterparts

    public static void TGVCore_initStaticData(Object cls) {
    }

    public static void TGVCore_initNative(Object self, Object app) {
        activity = app;
    }

    public static boolean TGVCore_useOpenGL(Object cls) {
        return false;
    }

    public static int TGVInstanceManager_getAlienContext(Object cls) {
        return 1;
    }

    public static int TGVThread_getAlienContext(Object self) {
        return 1;
    }

    public static int TGVTimer_getAlienContext(Object self) {
        return 1;
    }

    public static void TGVTimer_setAlienContext(Object self, int context) {
    }

    public static void TGVDisplay_initDisplay(Object self) {
        display = self;
    }

    public static void TGVGlDisplay_initDisplay(Object self) {
        display = self;
    }

    public static void TGVGlRenderer_nativeInit(Object self) {
    }

    public static void TGVGlRenderer_nativeCreated(Object self) {
    }

    public static void TGVGlRenderer_nativeDone(Object cls) {
    }

    public static void TGVGlRenderer_nativeRender(Object cls) {
    }

    public static void TGVGlRenderer_nativeResize(Object cls, int w, int h) {
    }

    public static void TGVGlRenderer_nativeInvalidate(Object cls) {
    }

    public static void TGVScreen_initScreen(Object self) {
        screen = self;
    }

    public static int TGVScreen_nativeGetScreenFormatSize(Object self, int code) {
        return width * height * 4;
    }

    public static int TGVScreen_nativeRotate(Object self, int code) {
        return OK;
    }

    public static int TGVScreen_nativeResize(Object self, int w, int h, int x, int y) {
        synchronized (PicselEngine.class) {
            int topLine = pageStarts.isEmpty() ? 0 : pageStarts.get(currentPage);
            width = w;
            height = h;
            if (documentUrl != null) {
                layout();
                currentPage = pageOfLine(topLine);
            }
        }
        return OK;
    }

    public static int TGVScreen_nativeResizeRotate(Object self, int w, int h, int x, int y, int code) {
        return TGVScreen_nativeResize(self, w, h, x, y);
    }

    public static void TGVScreen_nativeRedraw(Object self) {
        redraw();
    }

    public static int TGVScreen_nativeCapture(Object self, byte[] data, int len, int code) {
        return 0;
    }

    public static int TGVScreen_nativePhysicalRotation(Object self, int code) {
        return OK;
    }

    public static int TGVScreen_nativeSetActiveRectangle(Object self, int w, int h, int x, int y) {
        return OK;
    }

    public static void TGVRequest_initRequest(Object self) {
        request = self;
    }

    private static void answer(int handle, int result, String text) {
        String kind;
        synchronized (PicselEngine.class) {
            kind = pendingRequests.remove(handle);
        }
        if ("search".equals(kind) && result == TGVRequestResultType.ACCEPTED.toInt()) {
            search(text);
        }
    }

    public static void TGVRequest_nativeNotifyDocumentPassword(Object self, int handle, int result, String password) {
        answer(handle, result, password);
    }

    public static void TGVRequest_nativeNotifySearchNextPage(Object self, int handle, int result) {
        answer(handle, result, null);
    }

    public static void TGVRequest_nativeNotifyTransition(Object self, int handle, int result) {
        answer(handle, result, null);
    }

    public static void TGVRequest_nativeNotifyString(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyGetClipboard(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyGetSavePath(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyGetImage(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyExcelCellEdit(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyMessageEdit(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVRequest_nativeNotifyUploadDocument(Object self, int handle, int result, String text) {
        answer(handle, result, text);
    }

    public static void TGVFlow_initFlow(Object self) {
    }

    public static int TGVFlow_nativeGetFlowMode(Object self) {
        return OK;
    }

    public static int TGVFlow_nativeSetFlowMode(Object self, int code) {
        return OK;
    }

    public static int TGVFlow_nativeSetTextSize(Object self, int code) {
        return OK;
    }

    public static int TGVFileviewer_nativeGotoPage(Object self, int page) {
        showPage(page - 1);
        return OK;
    }

    public static int TGVFileviewer_nativeTurnPage(Object self, int direction) {
        showPage(direction == 0 ? currentPage + 1 : currentPage - 1);
        return OK;
    }

    public static int TGVLocale_nativeSet(Object self, String rfc3066) {
        return rfc3066 == null ? 0 : OK;
    }

    public static int TGVLocale_nativeSetDateStrings(Object self, String longDate, String date, String time,
            String dateAndTime, String[] days, String[] daysAbbr, String[] months, String[] monthsAbbr, String[] ampm) {
        return OK;
    }

    public static int TGVLocale_nativeSetFromLocaleId(Object self, int id) {
        return OK;
    }

    public static int TGVLocale_nativeSetNumberConventions(Object self, String point, String sep, String grouping) {
        return OK;
    }

    public static int TGVLocale_nativeSetUtcDifference(Object self, int utc, int dst) {
        return OK;
    }

    public static void TGVFile_initFile(Object self) {
        file = self;
    }

    public static void TGVFile_freeResources(Object self) {
        if (file == self) {
            file = null;
        }
    }

    public static void TGVFileSys_nativeInitFileSys(Object self) {
    }

    public static void TGVFileSys_nativeFreeResources(Object self) {
    }

    public static void TGVFileSys_nativeNotifyCardEvent(Object self, boolean mounted) {
    }

    public static void TGVNetwork_nativeInitTgvNetwork(Object self) {
    }

    public static void TGVNetwork_nativeInformNetworkStateChange(Object self) {
    }

    public static void TGVTcp_initTcp(Object self) {
    }

    public static boolean TGVVideo_nativeIsVideoEnabled(Object cls) {
        return false;
    }

    public static void TGVVideo_initVideo(Object self) {
    }

    public static void TGVVideo_nativeNotifyPrepared(Object self) {
    }

    public static void TGVVideo_nativeNotifyError(Object self) {
    }

    public static void TGVVideo_nativeNotifyEOF(Object self) {
    }

    // ---------------------------------------------------------------- helpers

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Calls a package-private method of the binding, as native code would. */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            TGVLog.e("PicselEngine", name + " failed: " + e);
            return null;
        }
    }
}
