/*
 * Drives activities in Robolectric as the system and a user would, and reads back what they show.
 * start builds an activity from an intent, and next takes the intent it launched. runUntil steps
 * the main looper in 100 ms of virtual time while real time passes for background threads. dialog
 * and wizardPage report the showing dialog and the current wizard page. texts walks a view tree
 * for its visible texts, tap clicks the nearest clickable view reading a text, and show combines
 * the title, texts and any dialog. Only show uses the instance's directory, print flag and shot
 * counter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;

/** Drives the program from its launcher as a user would, and tells what each screen shows (text and a PNG). */
public final class StartScreens
{
    /**
     * Null means no pictures are saved.
     */
    private final File pngDir;
    private final boolean print;
    /**
     * Counts show calls and gives the picture names their 01-, 02- prefix.
     */
    private int shot;

    public StartScreens(File pngDir, boolean print)
    {
        this.pngDir = pngDir;
        this.print = print;
        // If the directory cannot be made, save catches the write failure and prints it.
        if (pngDir != null) pngDir.mkdirs();
    }

    /** Lets the main looper and the background tasks run (virtual time moves 100 ms a step) until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long realMillis)
    {
        // The deadline is in real time. Each round idles 100 ms of virtual time and sleeps 20 ms,
        // so one real second allows at most about 50 rounds, about 5 s of virtual time.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Checked only after a step, so even a condition that already holds costs one 100 ms
            // step.
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
        // A final check after the deadline still reports a condition that the last step made true.
        return condition.getAsBoolean();
    }

    /** Starts the activity an intent names (as the system would) and brings it to the front. */
    public static <T extends Activity> T start(Class<T> type, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup takes the activity through create, start, resume and visible, so its views exist
        // when it is returned.
        controller.setup();
        return controller.get();
    }

    public static Intent next(Activity from)
    {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call gives
        // the following one or null. Callers use peekNextStartedActivity to wait without consuming
        // it.
        return shadowOf(from).getNextStartedActivity();
    }

    public static Fragment wizardPage(SetupWizard wizard)
    {
        // Pending fragment transactions run first, so a page that was just committed is found.
        wizard.getFragmentManager().executePendingTransactions();
        // The page is the fragment in R.id.content; null until one is added.
        return wizard.getFragmentManager().findFragmentById(R.id.content);
    }

    public static Dialog dialog()
    {
        // The latest dialog may already be dismissed, so only a showing one is returned, and null
        // otherwise.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps, as the user does, the shown view that reads the text (the nearest one of it and its parents that takes a click). */
    public static void tap(Activity activity, String text)
    {
        View view = find(activity.getWindow().getDecorView(), text);
        // Climbs the parents until a view with click listeners is found. A text with no clickable
        // ancestor, or no match at all, gives the AssertionError below.
        while (view != null && !view.hasOnClickListeners())
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError("nothing shown reads " + text);
        view.performClick();
    }

    private static View find(View view, String text)
    {
        // Depth-first in child order. Only shown TextViews whose text equals the wanted one
        // exactly can match, and the first one found wins.
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts of a view tree, in order (an edit field as name=value, a hint in brackets). */
    public static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // A view that is not VISIBLE hides its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = String.valueOf(text.getText());
            if (view instanceof EditText) {
                // Uses the id's resource entry name, or "field" when the view has no positive id.
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "field";
                // With the password variation each character becomes "*", and otherwise "$0" keeps
                // it. For example, "demo123" in input_password gives "input_password=*******". The
                // hint is added only when the field is empty, and any error follows.
                texts.add(name + "=" + value.replaceAll(".", (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? "*" : "$0")
                        + (value.isEmpty() && text.getHint() != null ? "[" + text.getHint() + "]" : "")
                        + (text.getError() != null ? " (error: " + text.getError() + ")" : ""));
            } else if (!value.trim().isEmpty()) {
                // Other texts are trimmed, and blank ones are skipped.
                texts.add(value.trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Prints the activity shown, its title and visible texts (and a dialog over it), and saves its PNG. */
    public List<String> show(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        // The title, when there is one, comes first in the list.
        if (activity.getTitle() != null) texts.add("title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        texts.addAll(texts(decor));
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.add("dialog:");
            texts.addAll(texts(dialog.getWindow().getDecorView()));
        }
        // Counted on every call, even with no printing and no directory, so the numbering follows
        // all calls.
        shot++;
        // For example, the third call on a MainDesktop gives "03-MainDesktop".
        String name = String.format("%02d-%s", shot, activity.getClass().getSimpleName());
        if (print) {
            System.out.println("=== screen " + shot + ": " + activity.getClass().getName());
            for (String text : texts) System.out.println("    " + text);
        }
        if (pngDir != null) {
            File png = new File(pngDir, name + ".png");
            save(decor, png);
            if (dialog != null) save(dialog.getWindow().getDecorView(), new File(pngDir, name + "-dialog.png"));
            if (print) System.out.println("    (picture: " + png.getPath() + ")");
        }
        return texts;
    }

    private static void save(View view, File png)
    {
        try {
            // A view that has not been laid out has zero size, so it falls back to 480 by 800.
            int width = view.getWidth() > 0 ? view.getWidth() : 480;
            int height = view.getHeight() > 0 ? view.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White is painted first, since a new ARGB bitmap starts transparent.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Any failure is only printed, so a picture never fails a run.
            System.out.println("    (no picture: " + e + ")");
        }
    }
}
