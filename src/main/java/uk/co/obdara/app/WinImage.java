/*
 * Draws a fixed 1080 by 1350 share image for a card. The layers go down in order: a dark radial
 * background, a thin rounded border and the wordmark. Then come the card picture in a glowing red
 * frame, the name and printing lines, and a footer marking previews. One Paint is reused
 * throughout, so shader, style, shadow, colour and typeface are reset before each later step
 * relies on them. Each call returns a new bitmap.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public final class WinImage {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1350;

    private WinImage() {}

    public static Bitmap render(Context context, Bitmap source,
            CardCatalog.Card card, boolean preview) {
        Bitmap image = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        canvas.drawColor(0xFF0C0C0F);
        paint.setShader(new RadialGradient(540, 655, 670,
            new int[]{ 0xFF4F0B15, 0xFF180A10, 0xFF0C0C0F },
            new float[]{ 0f, 0.64f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
        // Cleared so later fills and text draw in plain colour, not the gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xFF5B1B25);
        canvas.drawRoundRect(new RectF(35, 35, 1045, 1315), 30, 30, paint);
        paint.setStyle(Paint.Style.FILL);

        BrandView.drawWordmark(canvas, new RectF(300, 70, 780, 194));

        paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        float cardH = 735f;
        // Keeps the source aspect ratio at a fixed height of 735: a 600 by 840 source gives width
        // 525, centred from 277.5 to 802.5.
        float cardW = cardH * source.getWidth() / source.getHeight();
        RectF frame = new RectF((WIDTH - cardW) / 2f, 303,
            (WIDTH + cardW) / 2f, 303 + cardH);

        paint.setColor(0xFFE91625);
        // The shadow makes the red rounded rectangle glow behind the picture; it is cleared first
        // so the bitmap itself is drawn without a shadow.
        paint.setShadowLayer(32, 0, 0, 0xFFE91625);
        canvas.drawRoundRect(frame, 24, 24, paint);
        paint.clearShadowLayer();
        canvas.drawBitmap(source, null, frame, paint);

        centered(canvas, paint, card.name, 1120, 66, 910, 0xFFFFFFFF);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        centered(canvas, paint, card.printing, 1174, 31, 920, 0xFFBDBDC5);

        paint.setColor(0xFFFF202A);
        canvas.drawRect(160, 1220, 920, 1224, paint);
        centered(canvas, paint,
            preview ? "PREVIEW · EXAMPLE CARD" : "SHARED FROM OBDARA",
            1280, 27, 920, 0xFFD5D5DD);
        return image;
    }

    /**
     * Text size shrinks one point at a time until the text fits width or reaches 24; text still
     * too wide at 24 is drawn at 24. The x position uses the final measured width to centre it.
     */
    private static void centered(Canvas canvas, Paint paint, String text, float baseline,
            float size, float width, int color) {
        paint.setTextSize(size);
        paint.setColor(color);
        while (paint.measureText(text) > width && size > 24f) {
            paint.setTextSize(--size);
        }
        canvas.drawText(text, (WIDTH - paint.measureText(text)) / 2f, baseline, paint);
    }
}
