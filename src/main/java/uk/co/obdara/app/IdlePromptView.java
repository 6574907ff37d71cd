/*
 * Draws a tilted, outlined text prompt near a target view, with an animated red bolt pointing from
 * the label to the target. A PromptCycle decides which of three labels (index 0 to 2) shows and
 * how long to wait before the next redraw. start, interact and stop reset that clock and the
 * pending tick, and the tick redraws and reposts itself until the clock returns a negative delay.
 * onDraw maps the target's visible rect and the PackStageView's pouch bounds into this view's
 * coordinates, so nothing is drawn until setTargets is called.
 */
package uk.co.obdara.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public final class IdlePromptView extends View {
    private final Typeface font;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PromptCycle clock = new PromptCycle();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View target;
    private PackStageView pouch;
    /**
     * Self-reposting redraw loop; callers remove any pending tick before scheduling so only one
     * loop runs.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            invalidate();
            schedule();
        }
    };

    public IdlePromptView(Context context) {
        super(context);
        font = Typeface.createFromAsset(context.getAssets(), "fonts/Bangers-Regular.ttf");
        setLayerType(LAYER_TYPE_SOFTWARE, null);  // needed for the shadow
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setTargets(View target, PackStageView pouch) {
        this.target = target;
        this.pouch = pouch;
    }

    public void start() {
        clock.start(SystemClock.uptimeMillis());
        handler.removeCallbacks(tick);
        invalidate();
        schedule();
    }

    public void stop() {
        clock.stop();
        handler.removeCallbacks(tick);
        // Redraw so onDraw asks the stopped clock for its index again.
        invalidate();
    }

    public void interact(long now) {
        clock.interact(now);
        handler.removeCallbacks(tick);
        invalidate();
        schedule();
    }

    private void schedule() {
        long delay = clock.nextDelay(SystemClock.uptimeMillis());
        if (delay < 0) return;
        // With system animations off, progress and fade stay at 1, so polling is slowed to at
        // least 100 ms.
        if (!ValueAnimator.areAnimatorsEnabled()) delay = Math.max(100L, delay);
        handler.postDelayed(tick, delay);
    }

    @Override protected void onDetachedFromWindow() {
        // Ends the loop so the handler stops posting ticks to a detached view.
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        int i = clock.index(now);
        if (i < 0 || target == null || pouch == null) return;

        Rect tr = new Rect();
        if (!target.getGlobalVisibleRect(tr)) return;
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        pouch.getLocationInWindow(theirs);
        RectF r = new RectF(tr);
        // Subtracts this view's window position so the target rect is in local coordinates.
        r.offset(-mine[0], -mine[1]);

        RectF pb = pouch.pouchBounds();
        // Math.max picks the lower of two positions: 7 dp below the pouch, or 80 dp (89 for the
        // smaller labels) above the target. For a pouch bottom at 300 and a target top at 500,
        // that is max(307, 420) = 420.
        float labelY = Math.max((theirs[1] - mine[1] + pb.bottom) + dp(7),
                r.top - dp(i == 0 ? 80 : 89));
        // Scale the label down if it would be cut off by the pack gap, or run
        // off either screen edge.
        float textPx = (i == 0 ? 45 : 38)
                * getResources().getDisplayMetrics().scaledDensity;
        paint.setTypeface(font);
        paint.setTextSize(textPx);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float avail = r.top + r.height() * 0.25f - labelY - dp(17);
        float textH = fm.descent - fm.ascent;
        // Shrinks only when the gap is short but still over 20 dp; an avail of 40 against a text
        // height of 50 scales the size by 0.8.
        if (avail < textH && avail > dp(20)) textPx *= avail / textH;
        paint.setTextSize(textPx);
        String label = i == 0 ? "Go on!" : i == 1 ? "Fancy a rip?" : "What\u2019s inside?";
        // Keeps 20 dp clear on each side.
        if (paint.measureText(label) > getWidth() - dp(40)) {
            paint.setTextSize(paint.getTextSize() * (getWidth() - dp(40)) / paint.measureText(label));
        }
        float textW = paint.measureText(label);
        // Metrics are read again because the text size may have changed twice.
        fm = paint.getFontMetrics();
        textH = fm.descent - fm.ascent;
        float labelX = i == 0 ? dp(26) : i == 1
                ? getWidth() - dp(20) - textW : (getWidth() - textW) / 2f;
        float angleDeg = i == 0 ? -8f : i == 1 ? 6f : -4f;
        // Ascent is negative, so this moves the baseline down from the label top.
        float baseline = labelY - fm.ascent;

        // Progress drives the bolt sweep over DRAW_MS, and fade drives a 240 ms slide-in; both are
        // fixed at 1 when animations are disabled.
        float progress = ValueAnimator.areAnimatorsEnabled()
                ? Math.min(1f, clock.elapsed(now) / (float) PromptCycle.DRAW_MS)
                : 1f;
        float fade = ValueAnimator.areAnimatorsEnabled()
                ? Math.min(1f, clock.elapsed(now) / 240f)
                : 1f;
        int save = canvas.save();
        canvas.translate(0f, dp(5f) * (1f - fade));
        canvas.rotate(angleDeg, labelX + textW / 2f, labelY + textH / 2f);

        // Dark stroke, then white fill on top - the inked look
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(2.8f));
        paint.setColor(0xFF2D0613);
        canvas.drawText(label, labelX, baseline, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(dp(12), 0, 0, 0x70FF2A48);
        canvas.drawText(label, labelX, baseline, paint);
        // The paint is shared with drawBolt, so the shadow is cleared before the bolt is drawn.
        paint.clearShadowLayer();
        canvas.restoreToCount(save);

        // The gesture: a flat red bolt, from the label to the pack
        float fromX = i == 0 ? Math.min(getWidth() * 0.45f,
                labelX + textW + dp(12)) : i == 1 ? labelX + textW * 0.40f : getWidth() / 2f;
        float fromY = i == 0 ? labelY + textH * 0.42f : labelY + textH + dp(7);
        float toX = r.left + r.width() * (i == 0 ? 0.77f : i == 1 ? 0.45f : 0.50f);
        // The bolt ends 24% down the target, at a label-specific fraction of its width.
        float toY = r.top + r.height() * 0.24f;
        drawBolt(canvas, fromX, fromY, toX, toY, progress, i == 0 ? 0.82f : i == 1 ? 0.70f : 0.50f);
    }

    /**
     * Maps a fixed seven-point template onto the line from start to end, then reveals it through a
     * clip that grows with eased progress.
     */
    private void drawBolt(Canvas canvas, float x0, float y0, float x1, float y1,
            float progress, float scale) {
        float dx = x1 - x0; float dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        // A very short or zero length would make the unit vector unstable, so the bolt is skipped.
        if (len < dp(5f)) return;
        // (px, py) is the unit vector perpendicular to the bolt's direction.
        float ux = dx / len; float uy = dy / len; float px = uy; float py = -ux;
        float[][] p = {{0,0},{30,0},{15,30},{38,28},{-5,90},{8,47},{-15,48}};
        Path bolt = new Path();
        for (int j = 0; j < p.length; j++) {
            float t = p[j][1] / 90f;
            // The template's spine drifts from x=15 at y=0 to x=-5 at y=90, so subtracting 15-20t
            // recentres it. The tip {-5,90} gets side 0 and lands exactly on (x1, y1).
            float side = dp((p[j][0] - (15 - 20 * t)) * scale);
            float cx = x0 + ux * len * t + px * side;
            float cy = y0 + uy * len * t + py * side;
            if (j == 0) bolt.moveTo(cx, cy); else bolt.lineTo(cx, cy);
        }
        bolt.close();
        float angleDeg = (float) Math.toDegrees(Math.atan2(dy, dx));
        // Smoothstep easing: 0.25 gives 0.156 and 0.5 gives 0.5.
        float cut = progress * progress * (3f - 2f * progress);
        int save = canvas.save();
        // Clip along the bolt's own axis, so the flash sweeps from start to end
        canvas.translate(x0, y0); canvas.rotate(angleDeg);
        // At cut 0 the clip has zero length; at cut 1 it runs from 12 dp behind the start to 12 dp
        // past the end.
        canvas.clipRect(-dp(12), -dp(70), (len + dp(24)) * cut - dp(12), dp(70));
        // Undoes the transform but keeps the rotated clip, because the path is built in view
        // coordinates.
        canvas.rotate(-angleDeg); canvas.translate(-x0, -y0);
        // Dark offset copy, flat red fill and pale outline (sharp comic colours)
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeMiter(3.5f);
        paint.setStrokeWidth(dp(3.5f));
        int inner = canvas.save();
        canvas.translate(0f, dp(4f));
        paint.setColor(0xFF720C18);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(bolt, paint);
        canvas.restoreToCount(inner);
        paint.setColor(0xFFF31D32);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(dp(10), 0, 0, 0x60FF2241);
        canvas.drawPath(bolt, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2.7f));
        paint.setColor(0xFFFFF5EB);
        canvas.drawPath(bolt, paint);
        // Leaves the shared paint in fill style for the next label pass.
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
