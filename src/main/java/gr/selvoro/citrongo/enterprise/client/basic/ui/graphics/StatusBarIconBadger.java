package gr.selvoro.citrongo.enterprise.client.basic.ui.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Responsible for creating a status bar icon that displays a badge.
 */
public class StatusBarIconBadger {

    /**
     * Utility method you can call to get count and image as parameters.
     *
     * @param context       Context
     * @param drawableResId image resource
     * @param count         number to badge the icon with
     * @return image badged with count
     */
    public static Bitmap badgeThis(Context context, int drawableResId, int count) {

        // Canvas is 64dp square: at density 2.0 that is 128×128 px. ARGB_8888 keeps the area not
        // painted by the image transparent.
        Resources res = context.getResources();
        int w = (int) (64 * res.getDisplayMetrics().density);
        Bitmap badged = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(badged);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Text size follows the user's font scale (sp), so 24 × scaledDensity 2.0 gives 48 px. Any
        // int is drawn as its decimal string, negatives included.
        paint.setTextSize(24 * res.getDisplayMetrics().scaledDensity);
        paint.setColor(Color.RED);

        String text = String.valueOf(count);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (int) paint.measureText(text);
        int y = bounds.height();

        // Drawing original image
        Drawable drawable = res.getDrawable(drawableResId);
        drawable.setBounds(0, 0, w, w);
        drawable.draw(canvas);

        // Drawing number
        canvas.drawText(text, canvas.getWidth() / 2f - x / 2f, canvas.getHeight() / 2f + y
                / 2f, paint);

        return badged;
    }

}
