/*
 * Draws one icon per view from a name, a colour and a badge flag fixed at construction. onDraw
 * paints either a right-pointing triangle across most of the view, or a filled circle with a short
 * word centred on it. The one Paint is recoloured at the start of every pass, so each draw begins
 * in the given colour even after the badge text has changed it.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/**
 * A named icon drawn as a plain placeholder in the given colour. A badge is a solid circle with a
 * word on it, since the header buttons that show one have no label of their own ("user" reads
 * "You", "support" reads "Help"); otherwise the icon is a solid triangle pointing right, the menu
 * rows' chevron.
 */
public final class AppIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String name;
    private final int color;
    private final boolean badge;

    public AppIconView(Context context, String name, int color, boolean badge) {
        super(context);
        this.name = name;
        this.color = color;
        this.badge = badge;
        // Accessibility services skip this view, so any spoken name has to come from the view it
        // sits in.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        paint.setColor(color);
        if (!badge) {
            Path triangle = new Path();
            // For a 40 by 40 view the corners land at (10, 4), (34, 20) and (10, 36), which puts
            // the tip on the vertical centre.
            triangle.moveTo(w * 0.25f, h * 0.1f);
            triangle.lineTo(w * 0.85f, h * 0.5f);
            triangle.lineTo(w * 0.25f, h * 0.9f);
            triangle.close();
            canvas.drawPath(triangle, paint);
            return;
        }
        // The radius is half the shorter side, so in a view that is not square the circle touches
        // only the two narrower edges.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        String word = "user".equals(name) ? "You" : "support".equals(name) ? "Help" : name;
        paint.setColor(0xFF0C0C0F);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(h * 0.3f);
        // Ascent is negative and descent positive, so taking their mean from h/2 puts the middle
        // of the glyphs on the centre line rather than the baseline.
        canvas.drawText(word, (w - paint.measureText(word)) / 2f, h / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
