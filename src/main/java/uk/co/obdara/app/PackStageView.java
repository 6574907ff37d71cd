/*
 * Draws a pack-opening scene: a red radial backdrop, a pack bitmap that sways slightly with
 * drifting embers while idle, and, after rip(), a split along a zigzag tear line. During the rip
 * the top flap flies up and to the left, the lower half slides down and fades, glitter bursts out,
 * and a card grows into place behind them. One progress value from 0 to 1, together with the
 * revealed flag, decides every layer onDraw paints. Idle motion only starts while the pack is
 * unrevealed and not ripping, and rip, pauseOpening, setCard with revealed true and detaching all
 * stop it. finish moves the view to its final revealed frame once per rip, gives haptic feedback
 * and runs the completion callback.
 */
package uk.co.obdara.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class PackStageView extends View {
    private final Bitmap pack;
    /**
     * Shared by the backdrop, card, pack halves and glitter; each of them sets its own shader,
     * colour or alpha before drawing, and onDraw ends by restoring full alpha.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Region of the pack bitmap that gets drawn; its width to height ratio of 752 by 1224 sets the
     * pack's on-screen aspect in both pouchBounds and onDraw.
     */
    private final Rect packSource = new Rect(251, 15, 1003, 1239);
    // Per particle: x, y, dx, dy, start delay, lifetime, size, spin.
    private final float[][] glitter = new float[144][8];
    // Per particle: side, phase, period, x spread, y start, drift, wobble phase, size.
    private final float[][] ambient = new float[76][8];
    /**
     * Kept apart from paint because it carries a glow shadow layer, which drawAmbient clears after
     * each pass.
     */
    private final Paint ambientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Left non-null after the rip ends naturally, so isAnimating checks isRunning and not just
     * null.
     */
    private ValueAnimator animator;
    private ValueAnimator idleAnimator;
    private Runnable onComplete;
    private float progress;
    private float idlePhase;
    /**
     * Uptime of the last idle redraw, used to cap idle invalidations at one per 33 ms.
     */
    private long idleLastFrame;
    private Bitmap card;
    private boolean revealed;
    /**
     * Stops finish from running twice in one rip; rip resets it to false.
     */
    private boolean completed;

    public PackStageView(Context context, Bitmap pack) {
        super(context);
        this.pack = pack;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Even rows go left and odd rows go right. Every third row spreads 0 to 0.39 of the pack
        // width from the centre, while the rest sit at 0.42 to 0.475, close to the edge. Periods
        // run 4.5 to 8.5 s, start heights 0.40 to 0.93 of the pack, and drift 9 to 26 dp. Every
        // fifth row gets the larger size of 2.8 to 3.8.
        for (int i = 0; i < ambient.length; i++) {
            ambient[i][0] = i % 2 == 0 ? -1f : 1f;
            ambient[i][1] = (float) Math.random();
            ambient[i][2] = 4.5f + (float) Math.random() * 4f;
            ambient[i][3] = i % 3 == 0 ? (float) Math.random() * 0.39f : 0.42f + (float) Math.random() * 0.055f;
            ambient[i][4] = 0.40f + (float) Math.random() * 0.53f;
            ambient[i][5] = 9f + (float) Math.random() * 17f;
            ambient[i][6] = (float) (Math.random() * Math.PI * 2f);
            ambient[i][7] = i % 5 == 0 ? 2.8f + (float) Math.random() : 1.2f + (float) Math.random() * 1.2f;
        }
    }

    /**
     * With revealed false, progress goes back to 0 and the closed pack is shown, but idle motion
     * is not restarted here.
     */
    public void setCard(Bitmap card, boolean revealed) {
        if (revealed) stopIdleMotion();
        this.card = card;
        this.revealed = revealed;
        this.progress = revealed ? 1f : 0f;
        invalidate();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Uses the same layout as onDraw's dst, without the idle sway. The pack takes 96% of the
     * height at the source aspect and shrinks to 90% of the width if that is too wide. For
     * example, a 1000 by 2000 view first gives 1920 high by about 1180 wide, which is over 900, so
     * the result is 900 by about 1465, centred.
     */
    public RectF pouchBounds() {
        float height = getHeight() * 0.96f;
        float width = height * packSource.width() / packSource.height();
        if (width > getWidth() * 0.90f) {
            width = getWidth() * 0.90f;
            height = width * packSource.height() / packSource.width();
        }
        return new RectF(
                (getWidth() - width) / 2f,
                (getHeight() - height) / 2f,
                (getWidth() + width) / 2f,
                (getHeight() + height) / 2f
        );
    }

    public void startIdleMotion() {
        // Does nothing once revealed, during a rip, when animators are disabled system-wide, or if
        // idle motion is already running.
        if (revealed || isAnimating() || !ValueAnimator.areAnimatorsEnabled() || idleAnimator != null)
            return;
        // One 0 to 2π sweep every 5.8 s, repeating, so sin(idlePhase) completes one cycle per loop
        // and sin(2·idlePhase) completes two.
        idleAnimator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2));
        idleAnimator.setDuration(5800L);
        idleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        idleAnimator.setInterpolator(new LinearInterpolator());
        idleLastFrame = 0L;
        idleAnimator.addUpdateListener(frame -> {
            idlePhase = (float) frame.getAnimatedValue();
            long now = SystemClock.uptimeMillis();
            // The animator ticks every frame, but the view redraws at most about 30 times a
            // second; idleLastFrame starting at 0 makes the first tick draw at once.
            if (now - idleLastFrame >= 33L) {
                idleLastFrame = now;
                invalidate();
            }
        });
        idleAnimator.start();
    }

    public void stopIdleMotion() {
        if (idleAnimator != null) {
            idleAnimator.cancel();
            idleAnimator = null;
        }
        // Resetting the phase means the closed pack redraws un-swayed, even when there was no idle
        // animator to cancel.
        idlePhase = 0f;
        invalidate();
    }

    public void pauseOpening() {
        if (animator != null) {
            // Listeners come off before cancel because cancel also fires onAnimationEnd, which
            // would otherwise call finish and run onComplete.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        onComplete = null;
        progress = 0f;
        stopIdleMotion();
        invalidate();
    }

    public void rip(Runnable onComplete) {
        // Ignored while a rip is running or after reveal. With animators disabled, the rip goes
        // straight to finish and onComplete runs synchronously inside this call.
        if (isAnimating() || revealed) return;
        stopIdleMotion();
        this.onComplete = onComplete;
        completed = false;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish();
            return;
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        // Burst rows get a random x on the tear line, y 0.135 to 0.15, dx between -155 and 155 dp,
        // dy from -30 to 190 dp and a start before progress 0.09. Side rows alternate between the
        // right edge (even) and the left edge (odd), move outward 22 to 117 dp, fall 20 to 95 dp
        // and start at 0.13 to 0.27. Every row lives 0.56 to 0.69 of progress, and every fifth row
        // is larger.
        for (int i = 0; i < glitter.length; i++) {
            boolean side = i > 83;
            float direction = i % 2 == 0 ? 1f : -1f;
            glitter[i][0] = side ? (direction > 0f ? 0.98f : 0.02f) : (float) Math.random();
            glitter[i][1] = side ? 0.20f + (float) Math.random() * 0.56f : 0.135f + (float) Math.random() * 0.015f;
            glitter[i][2] = side
                    ? direction * (22f + (float) Math.random() * 95f)
                    : 310f * ((float) Math.random() - 0.5f);
            glitter[i][3] = side ? 20f + (float) Math.random() * 75f : -30f + (float) Math.random() * 220f;
            glitter[i][4] = side ? 0.13f + (float) Math.random() * 0.14f : (float) Math.random() * 0.09f;
            glitter[i][5] = 0.56f + (float) Math.random() * 0.13f;
            glitter[i][6] = i % 5 == 0 ? 6f + (float) Math.random() * 5f : 2f + (float) Math.random() * 3f;
            glitter[i][7] = (float) Math.random() * 3.14f;
        }
        // Being linear, progress tracks time directly; for example, the card first appears at
        // progress 0.28, about 308 ms in.
        animator.setDuration(1100);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Also reached through skip, because end() fires this listener after setting progress
            // to 1.
            @Override public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
        animator.start();
    }

    public void skip() {
        // end() jumps to the final value, so the update listener sets progress to 1 and finish
        // runs right away.
        if (animator != null && animator.isRunning()) animator.end();
    }

    @Override protected void onDetachedFromWindow() {
        stopIdleMotion();
        if (animator != null) {
            // Removing listeners first keeps a detach from ever calling finish or onComplete.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void finish() {
        if (completed) return;
        completed = true;
        // State is final before the callback runs, so onComplete sees a revealed view.
        revealed = true;
        progress = 1f;
        invalidate();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (onComplete != null) onComplete.run();
    }

    /**
     * Layers are painted back to front: backdrop glow, idle embers, card with its shadow, both
     * pack halves, and then glitter.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth();
        float h = getHeight();
        float centerX = w / 2f;
        float centerY = h * 0.52f;
        paint.setAlpha(255);
        // A new glow shader is built each frame, centred at 52% of the height with a radius of 60%
        // of the larger side.
        paint.setShader(new RadialGradient(
                centerX, centerY, Math.max(w, h) * 0.6f,
                new int[] {Color.argb(75, 217, 12, 25), Color.argb(16, 217, 12, 25), Color.TRANSPARENT},
                new float[] {0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        float packHeight = h * 0.96f;
        float packWidth = packHeight * packSource.width() / packSource.height();
        if (packWidth > w * 0.90f) {
            packWidth = w * 0.90f;
            packHeight = packWidth * packSource.height() / packSource.width();
        }
        RectF dst = new RectF(
                centerX - packWidth / 2f,
                (h - packHeight) / 2f,
                centerX + packWidth / 2f,
                (h + packHeight) / 2f
        );
        // Stays 0 until progress 0.28 and then rises linearly to 1; for example, progress 0.64
        // gives 0.36 / 0.72 = 0.5.
        float cardT = clamp((progress - 0.28f) / 0.72f);

        // Embers only appear around the still closed pack, so they vanish on the first rip frame.
        if (!revealed && progress == 0f && idleAnimator != null && idleAnimator.isRunning()
                && ValueAnimator.areAnimatorsEnabled()) {
            drawAmbient(c, dst);
        }

        if (card != null && (revealed || progress > 0.28f)) {
            // The card fits within 91% of the height or 90% of the width at its own aspect.
            float cardHeight = Math.min(h * 0.91f, w * 0.90f * card.getHeight() / card.getWidth());
            float cardWidth = card.getWidth() * cardHeight / card.getHeight();
            // While ripping, the card grows from 84% to full size and rises from 13% of the height
            // below centre. At cardT 0.25, for example, the scale is 0.88 and the offset is
            // 0.0975h.
            float scale = revealed ? 1f : 0.84f + 0.16f * cardT;
            cardHeight *= scale;
            cardWidth *= scale;
            float cardTop = (h - cardHeight) / 2f + (revealed ? 0f : h * 0.13f * (1f - cardT));
            RectF cardRect = new RectF(centerX - cardWidth / 2f, cardTop, centerX + cardWidth / 2f, cardTop + cardHeight);
            paint.setColor(Color.BLACK);
            // The shadow plate fades in with cardT, and the bitmap reaches full opacity at cardT
            // 0.5 (progress 0.64).
            paint.setAlpha(revealed ? 150 : (int) (150 * cardT));
            paint.setShadowLayer(16f, 0f, 9f, Color.argb(120, 0, 0, 0));
            c.drawRoundRect(cardRect, 16f, 16f, paint);
            // The shadow is cleared so the bitmap draw that follows casts none.
            paint.clearShadowLayer();
            paint.setAlpha(revealed ? 255 : (int) (255 * clamp(cardT * 2f)));
            c.drawBitmap(card, null, cardRect, paint);
        }

        if (!revealed && progress < 1f) {
            int save = c.save();
            // Sway applies only before the rip: up to 1.8 dp sideways, 1.2 dp vertically at twice
            // the rate, and a tilt of ±0.5° about the centre.
            if (progress == 0f) {
                float density = getResources().getDisplayMetrics().density;
                c.translate((float) Math.sin(idlePhase) * 1.8f * density, (float) Math.sin(idlePhase * 2f) * 1.2f * density);
                c.rotate((float) Math.sin(idlePhase) * 0.50f, centerX, centerY);
            }
            // The tear sits at 13.5% of the pack height, and the flap's own t finishes by progress
            // 0.43.
            float tear = dst.top + dst.height() * 0.135f;
            float t = clamp(progress / 0.43f);
            // The clip runs from 30 px above the pack, with 5 px overhang at each side, down to a
            // 13-point zigzag where odd points dip 5 px.
            Path top = new Path();
            top.moveTo(dst.left - 5f, dst.top - 30f);
            top.lineTo(dst.right + 5f, dst.top - 30f);
            top.lineTo(dst.right + 5f, tear);
            for (int i = 12; i >= 0; i--) {
                top.lineTo(dst.left + dst.width() * i / 12f, tear + (i % 2 == 0 ? 0f : 5f));
            }
            top.close();
            // Traces the same zigzag, so the two clips meet with no gap or overlap, then extends
            // 10 px below the pack.
            Path bottom = new Path();
            bottom.moveTo(dst.left - 5f, tear);
            for (int i = 0; i <= 12; i++) {
                bottom.lineTo(dst.left + dst.width() * i / 12f, tear + (i % 2 == 0 ? 0f : 5f));
            }
            bottom.lineTo(dst.right + 5f, dst.bottom + 10f);
            bottom.lineTo(dst.left - 5f, dst.bottom + 10f);
            bottom.close();
            int topSave = c.save();
            // At t 1 the flap has moved left by 70% of the width and up by 22% of the height, is
            // rotated -25° about the tear, and has faded to 10% alpha.
            c.translate(-t * packWidth * 0.7f, -t * packHeight * 0.22f);
            c.rotate(-t * 25f, centerX, tear);
            c.clipPath(top);
            paint.setAlpha((int) (255 * (1f - t * 0.9f)));
            c.drawBitmap(pack, packSource, dst, paint);
            c.restoreToCount(topSave);
            int bottomSave = c.save();
            // The lower half slides down by up to 60% of the pack height and fades with cardT,
            // reaching zero alpha at progress 1.
            c.translate(0, cardT * packHeight * 0.6f);
            c.clipPath(bottom);
            paint.setAlpha((int) (255 * (1f - cardT)));
            c.drawBitmap(pack, packSource, dst, paint);
            c.restoreToCount(bottomSave);
            c.restoreToCount(save);
        }
        // Glitter shows from the first rip frame until progress 0.98.
        if (!revealed && progress > 0f && progress < 0.98f) drawGlitter(c, dst);
        paint.setAlpha(255);
    }

    private void drawGlitter(Canvas c, RectF pack) {
        float density = getResources().getDisplayMetrics().density;
        // The tear flash fades linearly to nothing by progress 0.55.
        float tearFade = clamp(1f - progress / 0.55f);
        paint.setShader(new RadialGradient(
                getWidth() / 2f, pack.top + pack.height() * 0.14f, Math.max(1f, pack.width() * 0.52f),
                new int[] {
                        Color.argb((int) (180 * tearFade), 255, 239, 207),
                        Color.argb((int) (70 * tearFade), 255, 81, 108),
                        Color.TRANSPARENT
                },
                new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);

        for (int i = 0; i < glitter.length; i++) {
            // With a delay of 0.05 and a lifetime of 0.6, a particle shows for progress 0.05 to
            // 0.65, and at progress 0.35 its age is 0.5.
            float age = (progress - glitter[i][4]) / glitter[i][5];
            if (age <= 0f || age >= 1f) continue;
            // Quadratic ease-out: at age 0.5, ease is 0.75, so three quarters of the travel is
            // done. Alpha peaks mid-life through the sine wave, and size shrinks to 55% by the
            // end.
            float ease = 1f - (1f - age) * (1f - age);
            float twinkle = 0.75f + (float) Math.sin(23f * age + i) * 0.25f;
            float wave = (float) Math.sin(age * Math.PI);
            float alpha = wave * twinkle;
            float x = pack.left + pack.width() * glitter[i][0] + glitter[i][2] * density * ease;
            float y = pack.top + pack.height() * glitter[i][1] + glitter[i][3] * density * ease;
            float size = glitter[i][6] * density * (1f - age * 0.45f);
            // Multiples of 6 take the first tint, other multiples of 7 the second, and the rest
            // the third.
            paint.setColor(i % 6 == 0 ? 0xFFFFE2A3 : i % 7 == 0 ? 0xFFFF929A : 0xFFFFFAED);
            paint.setAlpha((int) (alpha * 255));
            // Every fifth row, the same rows that got the larger size, is drawn as a spinning
            // four-point star and the rest as squares.
            if (i % 5 == 0) {
                int save = c.save();
                c.rotate(age * 150f + i * 12f, x, y);
                Path star = new Path();
                // Tips sit at full size and the inner corners at 0.23 of it.
                star.moveTo(x, y - size);
                star.lineTo(x + size * 0.23f, y - size * 0.23f);
                star.lineTo(x + size, y);
                star.lineTo(x + size * 0.23f, y + size * 0.23f);
                star.lineTo(x, y + size);
                star.lineTo(x - size * 0.23f, y + size * 0.23f);
                star.lineTo(x - size, y);
                star.lineTo(x - size * 0.23f, y - size * 0.23f);
                star.close();
                c.drawPath(star, paint);
                c.restoreToCount(save);
            } else {
                c.drawRect(x - size / 2f, y - size / 2f, x + size / 2f, y + size / 2f, paint);
            }
        }
    }

    private void drawAmbient(Canvas canvas, RectF pack) {
        float density = getResources().getDisplayMetrics().density;
        // Timing comes from uptime rather than idlePhase, so each ember loops on its own period,
        // offset by its phase, with age in [0, 1).
        double timeSeconds = SystemClock.uptimeMillis() / 1000.0;
        for (int i = 0; i < ambient.length; i++) {
            float age = (float) ((timeSeconds / ambient[i][2] + ambient[i][1]) % 1.0);
            // Each ember drifts outward from its spread by drift·age dp and wobbles ±6 dp. Over
            // its life it rises 93% of the pack height plus 75 dp; for example, with a height of
            // 1000, density 2 and a start of 0.6, it goes from top+600 to top-480.
            float x = pack.centerX() + ambient[i][0] * (pack.width() * ambient[i][3] + ambient[i][5] * age * density)
                    + (float) Math.sin(ambient[i][6] + age * 5f) * 6f * density;
            float y = pack.top + pack.height() * ambient[i][4] - (pack.height() * 0.93f + 75f * density) * age;
            // Embers more than 12 dp off-screen are skipped.
            if (x < -12f * density || x > getWidth() + 12f * density || y < -12f * density || y > getHeight() + 12f * density)
                continue;
            // Alpha is zero at birth and at death.
            float fade = (float) Math.pow(Math.sin(age * Math.PI), 0.8);
            float twinkle = 0.76f + 0.16f * (float) Math.sin(timeSeconds * 1.7 + i);
            float alpha = fade * twinkle;
            float breathing = 0.80f + 0.20f * (float) Math.sin(timeSeconds * 2.2 + i);
            float size = ambient[i][7] * breathing * density;
            // Every fourth ember is a cross-shaped sparkle with a wider glow.
            boolean star = i % 4 == 0;
            ambientPaint.setColor(star ? 0xFFFF526C : 0xFFFF2349);
            ambientPaint.setAlpha((int) (alpha * 255));
            ambientPaint.setShadowLayer((star ? 12f : 8f) * density, 0f, 0f,
                    Color.argb((int) (alpha * 210f), 255, 35, 73));
            if (star) {
                int save = canvas.save();
                // The angle is the wobble phase in degrees plus a slow spin of 0.12 rad per
                // second.
                float angle = ambient[i][6] * 180f / (float) Math.PI + (float) (timeSeconds * 0.12 * 180.0 / Math.PI);
                canvas.rotate(angle, x, y);
                ambientPaint.setStrokeWidth(0.85f * density);
                canvas.drawLine(x - size * 1.8f, y, x + size * 1.8f, y, ambientPaint);
                canvas.drawLine(x, y - size * 1.8f, x, y + size * 1.8f, ambientPaint);
                canvas.drawRect(x - 0.65f * density, y - 0.65f * density, x + 0.65f * density, y + 0.65f * density, ambientPaint);
                canvas.restoreToCount(save);
            } else {
                canvas.drawCircle(x, y, size * 0.62f, ambientPaint);
            }
        }
        ambientPaint.clearShadowLayer();
        ambientPaint.setAlpha(255);
    }

    /**
     * Turns the offset and scaled progress windows above into a 0 to 1 sub-progress.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
