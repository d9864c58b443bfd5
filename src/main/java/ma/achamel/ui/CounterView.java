/*
 * Draws the tasbih counter by hand: a track ring, a gold arc growing clockwise from the top as
 * reps are done, a shaded core with a gold hairline and a faint star, and the reps left (or a
 * check mark) with an optional hint. set stores the counts and animates shownProgress over 260 ms,
 * pulse animates scale, and onDraw reads both on every invalidate. It asks for a 176dp square.
 */
package ma.achamel.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.core.content.ContextCompat;

import ma.achamel.R;

/**
 * The tasbih counter: a gilded progress ring round a shaded core, reps left
 * in the centre. Custom-drawn, with the ring progress animated.
 */
public class CounterView extends View {

    /**
     * Kept at total ≥ 1 and left ≥ 0 by set, so the progress division never divides by zero.
     */
    private int total = 1, left = 1;
    /**
     * Runs from 0 (nothing done) to 1 (all done).
     */
    private float shownProgress;     // eased value the ring actually draws
    private float scale = 1f;        // pop on count
    private String hint = "";

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ValueAnimator progressAnim;

    private final float dp = getResources().getDisplayMetrics().density;
    private final int cAccent, cAccentDark, cGold, cGoldLight, cTrack, cInk;

    public CounterView(Context c) { this(c, null); }

    public CounterView(Context c, AttributeSet a) {
        super(c, a);
        cAccent = ContextCompat.getColor(c, R.color.accent);
        cAccentDark = ContextCompat.getColor(c, R.color.bar);
        cGold = ContextCompat.getColor(c, R.color.gold);
        cGoldLight = ContextCompat.getColor(c, R.color.gold_light);
        cTrack = ContextCompat.getColor(c, R.color.border_soft);
        cInk = ContextCompat.getColor(c, R.color.on_bar);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setFocusable(true);
    }

    /** Show {@code left} reps remaining out of {@code total}; animates unless {@code animate} is false. */
    public void set(int total, int left, boolean animate) {
        // Example: total 33 and left 11 give target 1 − 11/33 ≈ 0.667, which draws a 240° arc.
        this.total = Math.max(1, total);
        this.left = Math.max(0, left);
        float target = 1f - (float) this.left / this.total;
        // Any running animation is cancelled, and the new one starts from the current
        // shownProgress, so quick taps continue smoothly without two animators competing.
        if (progressAnim != null) progressAnim.cancel();
        if (animate) {
            progressAnim = ValueAnimator.ofFloat(shownProgress, target);
            progressAnim.setDuration(260);
            progressAnim.addUpdateListener(a -> { shownProgress = (float) a.getAnimatedValue(); invalidate(); });
            progressAnim.start();
        } else shownProgress = target;
        // Screen readers get the same check mark or number that is drawn.
        setContentDescription(this.left == 0 ? "\u2713" : String.valueOf(this.left));
        invalidate();
    }

    public void setHint(String s) { hint = s; invalidate(); }

    /** Short overshoot pulse on each tap. */
    public void pulse() {
        // The overshoot interpolator with tension 3 takes scale briefly above 1 before it settles.
        ValueAnimator pop = ValueAnimator.ofFloat(0.9f, 1f);
        pop.setDuration(320);
        pop.setInterpolator(new OvershootInterpolator(3f));
        pop.addUpdateListener(a -> { scale = (float) a.getAnimatedValue(); invalidate(); });
        pop.start();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Asks for 176dp; resolveSize keeps to exact or at-most limits from the parent.
        int s = (int) (176 * dp);
        setMeasuredDimension(resolveSize(s, wSpec), resolveSize(s, hSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Radius is half the smaller side minus a 6dp inset.
        float r = Math.min(cx, cy) - 6 * dp;
        canvas.save();
        canvas.scale(scale, scale, cx, cy);
        boolean done = left == 0;

        // ring
        float stroke = 9 * dp;
        ring.setStrokeWidth(stroke);
        ring.setShader(null);
        ring.setColor(cTrack);
        // The bounds are inset by half the stroke so the thick stroke stays inside radius r.
        rect.set(cx - r + stroke / 2, cy - r + stroke / 2, cx + r - stroke / 2, cy + r - stroke / 2);
        canvas.drawArc(rect, 0, 360, false, ring);
        if (shownProgress > 0f) {
            ring.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, cGoldLight, cGold, Shader.TileMode.CLAMP));
            // The arc starts at −90°, the top, and sweeps clockwise by the done fraction.
            canvas.drawArc(rect, -90, 360f * shownProgress, false, ring);
        }

        // core — shaded, with a gold hairline inside
        float core = r - stroke - 6 * dp;
        // The gradient centre sits 0.4 core above the middle and spreads 1.4 core for a
        // lit-from-above look; it switches to gold once done.
        fill.setShader(new RadialGradient(cx, cy - core * 0.4f, core * 1.4f,
                done ? cGoldLight : cAccent, done ? cGold : cAccentDark, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, core, fill);
        fill.setShader(null);
        ring.setShader(null);
        ring.setColor(done ? cAccentDark : cGold);
        ring.setStrokeWidth(1.5f * dp);
        canvas.drawCircle(cx, cy, core - 5 * dp, ring);
        // faint eight-pointed star: two squares at 45°, very light
        ring.setStrokeWidth(1 * dp);
        // The shared ring paint is faded for the star and set back to opaque, because the next
        // draw reuses it for the track.
        ring.setAlpha(70);
        // c45 is about cos 45°, so a square with half-side s·c45 has its corners on a circle of
        // radius s.
        float s = core * 0.62f, c45 = 0.7071f;
        canvas.drawRect(cx - s * c45, cy - s * c45, cx + s * c45, cy + s * c45, ring);
        canvas.save();
        canvas.rotate(45, cx, cy);
        canvas.drawRect(cx - s * c45, cy - s * c45, cx + s * c45, cy + s * c45, ring);
        canvas.restore();
        ring.setAlpha(255);

        // number
        text.setColor(done ? cAccentDark : cInk);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        String n = done ? "\u2713" : String.valueOf(left);
        // Three or more characters get smaller text so they fit: 100 uses 0.62 of the core radius,
        // 33 uses 0.8.
        text.setTextSize(core * (n.length() > 2 ? 0.62f : 0.8f));
        Paint.FontMetrics fm = text.getFontMetrics();
        // Subtracting (ascent + descent)/2 centres the glyphs vertically, and the number moves up
        // 0.12 core when a hint is drawn below it.
        float baseline = cy - (fm.ascent + fm.descent) / 2 - (hint.isEmpty() || done ? 0 : core * 0.12f);
        canvas.drawText(n, cx, baseline, text);

        if (!done && !hint.isEmpty()) {
            text.setTypeface(Typeface.DEFAULT);
            text.setTextSize(core * 0.17f);
            text.setColor(cGoldLight);
            // The hint sits 0.55 core below centre and is not drawn once the count is done.
            canvas.drawText(hint, cx, cy + core * 0.55f, text);
        }
        canvas.restore();
    }
}
