package ma.achamel.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import ma.achamel.R;

/**
 * The Qibla compass: a dial turned by the phone's heading, with its cardinal points, and the
 * Qibla mark at its bearing. A fixed pointer at the top shows where the phone points; it turns
 * green when the phone faces the Qibla.
 */
public class QiblaCompassView extends View {

    /** Degrees either side of the Qibla that still count as facing it. */
    private static final float TOLERANCE = 5f;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointer = new Path();
    private final float dp = getResources().getDisplayMetrics().density;
    private final int cGold, cText, cMuted, cBorder, cAligned;

    private String[] cardinals = new String[0];
    /** heading is the sensor's value; shown is what the dial draws, eased toward it. */
    private float heading, shown, qibla;
    private ValueAnimator anim;

    public QiblaCompassView(Context c) { this(c, null); }

    public QiblaCompassView(Context c, AttributeSet a) {
        super(c, a);
        cGold = ContextCompat.getColor(c, R.color.gold);
        cText = ContextCompat.getColor(c, R.color.text);
        cMuted = ContextCompat.getColor(c, R.color.muted);
        cBorder = ContextCompat.getColor(c, R.color.border);
        cAligned = ContextCompat.getColor(c, R.color.aligned);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** Names spread evenly round the dial from north, clockwise. */
    public void setCardinals(String[] names) { cardinals = names; invalidate(); }

    /** The phone's heading in degrees from true north. */
    public void setHeading(float degrees, boolean animate) {
        heading = degrees;
        if (anim != null) anim.cancel();
        if (animate) {
            // The dial takes the short way: from 350° to 10° it passes through 0°.
            anim = ValueAnimator.ofFloat(shown, shown + turn(shown, degrees));
            anim.setDuration(150);
            anim.addUpdateListener(a -> { shown = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        } else {
            shown = degrees;
            invalidate();
        }
    }

    /** The Qibla bearing in degrees from true north. */
    public void setQibla(float bearing) { qibla = bearing; invalidate(); }

    /** The turn from the heading to the Qibla, in (-180, 180]; positive means turn right. */
    public float offset() { return turn(heading, qibla); }

    public boolean aligned() { return Math.abs(offset()) <= TOLERANCE; }

    /** Shortest signed turn from one bearing to another: from 350 to 10 is +20. */
    private static float turn(float from, float to) {
        float d = ((to - from) % 360 + 360) % 360;
        return d > 180 ? d - 360 : d;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Prefers 240 dp square; resolveSize still obeys the parent's limits.
        int s = (int) (240 * dp);
        setMeasuredDimension(resolveSize(s, wSpec), resolveSize(s, hSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // 14 dp are kept above the dial for the pointer.
        float r = Math.min(cx, cy) - 14 * dp;
        int mark = aligned() ? cAligned : cGold;

        // fixed pointer: where the top of the phone points
        fill.setColor(mark);
        pointer.reset();
        pointer.moveTo(cx, cy - r - 2 * dp);
        pointer.lineTo(cx - 7 * dp, cy - r - 13 * dp);
        pointer.lineTo(cx + 7 * dp, cy - r - 13 * dp);
        pointer.close();
        canvas.drawPath(pointer, fill);

        canvas.save();
        // The dial turns against the heading, so north stays on true north.
        canvas.rotate(-shown, cx, cy);
        line.setColor(cBorder);
        line.setStrokeWidth(2 * dp);
        canvas.drawCircle(cx, cy, r, line);
        // A tick every 15°, longer every 90°.
        for (int a = 0; a < 360; a += 15) {
            float len = (a % 90 == 0 ? 12 : 6) * dp;
            line.setColor(a % 90 == 0 ? cText : cMuted);
            line.setStrokeWidth((a % 90 == 0 ? 2 : 1) * dp);
            canvas.save();
            canvas.rotate(a, cx, cy);
            canvas.drawLine(cx, cy - r, cx, cy - r + len, line);
            canvas.restore();
        }
        text.setTextSize(15 * dp);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < cardinals.length; i++) {
            canvas.save();
            canvas.rotate(360f * i / cardinals.length, cx, cy);
            // North is drawn in gold, the other points in the text colour.
            text.setColor(i == 0 ? cGold : cText);
            canvas.drawText(cardinals[i], cx, cy - r + 32 * dp, text);
            canvas.restore();
        }

        // Qibla: a needle from the centre to a small square near the rim
        canvas.rotate(qibla, cx, cy);
        line.setColor(mark);
        line.setStrokeWidth(3 * dp);
        canvas.drawLine(cx, cy, cx, cy - r + 60 * dp, line);
        float k = 8 * dp;
        float ky = cy - r + 60 * dp - k;
        canvas.drawRect(cx - k, ky - k, cx + k, ky + k, fill);
        canvas.restore();
        canvas.drawCircle(cx, cy, 5 * dp, fill);
    }
}
