package ma.achamel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ma.achamel.R;

/** Gold decorations shared by the home screen, the prayer screen and the widget header. */
public final class Ornaments {

    /** Dark, light, light, dark gold: a sheen for the stops 0, .4, .6 and 1. */
    public static final int[] GOLD_GRADIENT = {0xFFB8862B, 0xFFF6DC8E, 0xFFE8C261, 0xFF9C6F1E};
    private static final float[] STOPS = {0f, 0.4f, 0.6f, 1f};

    private Ornaments() { }

    /** Paints the text with the gold gradient, sized to the view at each layout. */
    public static void goldText(TextView t) {
        t.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, or, ob) ->
                t.getPaint().setShader(new LinearGradient(0, 0, r - l, b - top,
                        GOLD_GRADIENT, STOPS, Shader.TileMode.CLAMP)));
    }

    /** Lays the gold veil over the view's background, with corners of {@code radiusDp}. */
    public static void veil(View v, float radiusDp) {
        Context c = v.getContext();
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                ContextCompat.getColor(c, R.color.gold_veil),
                ContextCompat.getColor(c, R.color.gold_veil_light),
                ContextCompat.getColor(c, R.color.gold_veil)});
        g.setCornerRadius(radiusDp * c.getResources().getDisplayMetrics().density);
        Drawable bg = v.getBackground();
        v.setBackground(bg == null ? g : new LayerDrawable(new Drawable[]{bg, g}));
    }

    /**
     * A tiling of eight-pointed stars (two squares at 45°), one per {@code sizeDp} cell, in thin
     * lines of {@code color}; 0 draws them in gold_veil.
     */
    public static Drawable pattern(Context c, float sizeDp, int color) {
        float dp = c.getResources().getDisplayMetrics().density;
        float size = sizeDp * dp;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp);
        p.setColor(color != 0 ? color : ContextCompat.getColor(c, R.color.gold_veil));
        return new Drawable() {
            @Override public void draw(Canvas cv) {
                Rect b = getBounds();
                // Each square's half-side is 0.3 of a cell, so neighbouring stars never touch.
                float s = size * 0.3f;
                cv.save();
                cv.clipRect(b);
                for (float y = b.top + size / 2; y < b.bottom + size / 2; y += size) {
                    for (float x = b.left + size / 2; x < b.right + size / 2; x += size) {
                        cv.save();
                        cv.translate(x, y);
                        cv.drawRect(-s, -s, s, s, p);
                        cv.rotate(45);
                        cv.drawRect(-s, -s, s, s, p);
                        cv.restore();
                    }
                }
                cv.restore();
            }
            @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
