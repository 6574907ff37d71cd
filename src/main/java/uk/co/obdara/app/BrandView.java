/*
 * Draws a fixed wordmark scaled to the bounds height, either as this view or through the static
 * drawWordmark on any canvas. All sizes are in units of one thirty-second of that height.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class BrandView extends View {
  public BrandView(Context context) { super(context); setContentDescription("ObdaRa"); }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The one-pixel inset keeps the anti-aliased outer edge inside the view.
    drawWordmark(canvas, new RectF(1, 1, getWidth() - 1, getHeight() - 1));
  }

  public static void drawWordmark(Canvas canvas, RectF bounds) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // With 64-pixel-high bounds, s is 2, so the borders are 2 and 4 pixels and the text starts at
    // 42.
    float s = bounds.height() / 32f;
    paint.setColor(Color.WHITE);
    canvas.drawRoundRect(bounds, 3 * s, 3 * s, paint);
    RectF gold = new RectF(bounds); gold.inset(s, s);
    paint.setColor(Color.BLACK);
    canvas.drawRoundRect(gold, 2 * s, 2 * s, paint);
    RectF panel = new RectF(gold); panel.inset(2 * s, 2 * s);
    paint.setColor(0xffe91b2b);
    canvas.drawRect(panel, paint);
    paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
    paint.setTextSize(21 * s);
    // The floor of a quarter unit ends the loop when no size fits, as in a very narrow view.
    while (paint.getTextSize() > 0.25f * s && paint.measureText("OBDARA") > bounds.width() - 14 * s) paint.setTextSize(paint.getTextSize() - 0.25f * s);
    float x = bounds.centerX() - paint.measureText("OBDARA") / 2f;
    // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically.
    float y = bounds.centerY() - (paint.ascent() + paint.descent()) / 2f;
    paint.setColor(Color.BLACK);
    // The stroke is drawn first and the fill on top, leaving a black outline around white letters.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3 * s); paint.setStrokeJoin(Paint.Join.ROUND);
    canvas.drawText("OBDARA", x, y, paint);
    paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL);
    canvas.drawText("OBDARA", x, y, paint);
  }
}
