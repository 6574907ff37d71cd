/*
 * Draws a clickable block whose fill follows its kind and state, with its label centred on it and
 * shrunk to fit when needed. The setters change the number in the label or the active and latched
 * flags, and each one calls invalidate so the next onDraw shows the change. The label is also the
 * content description, which is how the test driver finds these views, since they are not
 * TextViews.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

/**
 * The app's big buttons, drawn as a plain placeholder: one rounded block with its label. The kind
 * tells them apart: 0 the dock's Rip button, 1 the dock's tabs, 2 a pack choice, 3 the reveal
 * countdown, 4 the pulls banner, 5 the first-run "Got it!". The block's colour shows the state:
 * disabled grey, latched dark red, active or Rip red, otherwise the kind's own colour. The icon
 * named beside the label is art that this placeholder does not draw.
 */
public final class ArcadeButton extends View {
    /**
     * Both tables are indexed by kind, so kind must stay between 0 and 5 or onDraw fails with an
     * index error. INK holds the label colour used while the button is enabled.
     */
    private static final int[] FILL = {0xFFE91B2B, 0xFF26242C, 0xFFB3122A, 0xFFFAFAFA, 0xFFFFC83D, 0xFFE91B2B};
    private static final int[] INK = {0xFFFFFFFF, 0xFFFAFAFA, 0xFFFFFFFF, 0xFF1A1A1F, 0xFF1A1A1F, 0xFFFFFFFF};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int kind;
    private String label;
    private boolean active;
    private boolean latched;

    public ArcadeButton(Context context, int kind, String label, String icon) {
        super(context);
        this.kind = kind;
        this.label = label;
        setClickable(true);
        setFocusable(true);
        setContentDescription(label);
    }

    /** Puts the number into the label in place of its first number: "0 pulls left" reads "7 pulls left". */
    public void setNumber(int number) {
        // Only the first run of digits is replaced, and a label with no digits is left as it is.
        label = label.replaceFirst("\\d+", Integer.toString(number));
        setContentDescription(label);
        invalidate();
    }

    public void setActive(boolean value) {
        active = value;
        invalidate();
    }

    public void setLatched(boolean value) {
        latched = value;
        invalidate();
    }

    @Override public void setEnabled(boolean enabled) {
        // Invalidates because both the fill and the ink depend on the enabled state.
        super.setEnabled(enabled);
        invalidate();
    }

    @Override public CharSequence getAccessibilityClassName() {
        // Reporting Button as the class lets accessibility services announce this view as a
        // button.
        return Button.class.getName();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The order of the checks sets precedence: disabled beats latched, and latched beats
        // active. Active changes only the dock tabs (kind 1); every other kind keeps its own fill.
        int fill = !isEnabled() ? 0xFF55535C : latched ? 0xFF7A0A16 : active && kind == 1 ? 0xFFE91B2B : FILL[kind];
        paint.setColor(fill);
        paint.setStyle(Paint.Style.FILL);
        RectF block = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(block, 12 * density, 12 * density, paint);
        paint.setColor(isEnabled() ? INK[kind] : 0xFFDDDDE2);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(15 * density);
        // Shrinks a long label to fit inside the block.
        float room = getWidth() - 12 * density;
        // Example: a 200 px block at density 2 leaves 176 of room, so a label that measures 220 at
        // 30 px drops to 30 × 176 / 220 = 24 px. The room > 0 check skips this when the view has
        // no width yet.
        if (room > 0 && paint.measureText(label) > room) paint.setTextSize(paint.getTextSize() * room / paint.measureText(label));
        canvas.drawText(label, (getWidth() - paint.measureText(label)) / 2f,
                getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
