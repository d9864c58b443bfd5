/*
 * Draws a fixed-height bar that maps one whole day, midnight to midnight, across the view width,
 * then paints prayer bands, dots, labels and a now marker on it. set stores the day, the current
 * time and the prayer to accent, then requests a redraw; nothing is drawn until a day has been
 * set. onDraw turns every time into a position through x, so all bands, dots and the marker share
 * one scale and one layout direction. One Paint serves both gradient and solid fills, so each
 * solid step first clears the shader.
 */
package ma.achamel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.time.ZonedDateTime;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;

/**
 * Horizontal 24-hour day timeline with visual prayer zones: a night base band, a twilight
 * gradient from Fajr to sunrise and from Maghrib to Isha, and the "day" band between
 * sunrise and Maghrib. On it: a dot per prayer instant (the next one accented, sunrise
 * muted), a "now" marker on today, and the prayer names with times, alternating above and
 * below the bar so neighbouring labels never collide. Mirrors under RTL.
 */
public class DayTimelineView extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixels per dp, read once; every size below is a dp count multiplied by this.
     */
    private final float dp = getResources().getDisplayMetrics().density;

    private final int cNight, cDay, cTwilight, cAccent, cGold, cText, cMuted;

    private PrayerService.Day day;
    private ZonedDateTime now;
    private Prayer next;

    public DayTimelineView(Context c) {
        this(c, null);
    }

    public DayTimelineView(Context c, AttributeSet a) {
        super(c, a);
        cNight = ContextCompat.getColor(c, R.color.timeline_night);
        cDay = ContextCompat.getColor(c, R.color.timeline_day);
        cTwilight = ContextCompat.getColor(c, R.color.gold);
        cAccent = ContextCompat.getColor(c, R.color.accent);
        cGold = ContextCompat.getColor(c, R.color.gold);
        cText = ContextCompat.getColor(c, R.color.text);
        cMuted = ContextCompat.getColor(c, R.color.muted);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Replaces all three inputs together; when next is null, no prayer matches it and no dot is
     * accented.
     */
    public void set(PrayerService.Day day, ZonedDateTime now, Prayer next) {
        this.day = day;
        this.now = now;
        this.next = next;
        invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Takes the width the parent offers and a fixed 96dp height, ignoring the height spec; the
        // 12dp bar sits at 40dp, with labels above it and below it.
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (96 * dp));
    }

    private boolean rtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    private float x(ZonedDateTime t, float left, float right) {
        // Minutes since midnight over 1440, ignoring seconds and date: 06:00 gives 360/1440 =
        // 0.25, a quarter of the way in from the start edge. Under RTL that fraction is measured
        // from the right edge instead.
        float f = (t.getHour() * 60 + t.getMinute()) / 1440f;
        return rtl() ? right - (right - left) * f : left + (right - left) * f;
    }

    @Override
    protected void onDraw(Canvas g) {
        if (day == null) return;
        float left = 14 * dp, right = getWidth() - 14 * dp, top = 40 * dp, bottom = top + 12 * dp;
        float r = 6 * dp;
        float fajr = x(day.get(Prayer.FAJR), left, right);
        float sunrise = x(day.get(Prayer.SUNRISE), left, right);
        float maghrib = x(day.get(Prayer.MAGHRIB), left, right);
        float isha = x(day.get(Prayer.ISHA), left, right);

        rect.set(left, top, right, bottom);
        // Clears any gradient left from the previous frame before the solid base is drawn.
        fill.setShader(null);
        fill.setColor(cNight);
        g.drawRoundRect(rect, r, r, fill); // base: the whole day is "night"

        gradient(g, fajr, sunrise, cNight, cTwilight, top, bottom); // dawn ramp
        // Sorted so the rectangle stays well formed when RTL places Maghrib to the left of
        // sunrise.
        float lo = Math.min(sunrise, maghrib), hi = Math.max(sunrise, maghrib);
        fill.setShader(null);
        fill.setColor(cDay);
        g.drawRect(lo, top, hi, bottom, fill); // daylight
        gradient(g, maghrib, isha, cTwilight, cNight, top, bottom); // dusk ramp
        // Clears the dusk gradient so the dots below are drawn in solid colours.
        fill.setShader(null);

        for (int i = 0; i < Prayer.values().length; i++) {
            Prayer p = Prayer.values()[i];
            // The dot sits at the exact time; only the label position is clamped further down.
            float cx = x(day.get(p), left, right), cy = (top + bottom) / 2f;
            boolean isNext = p == next, isSunrise = p == Prayer.SUNRISE;
            fill.setColor(isNext ? cAccent : isSunrise ? cMuted : cGold);
            g.drawCircle(cx, cy, (isNext ? 7 : 5) * dp, fill);
            fill.setColor(Color.WHITE);
            g.drawCircle(cx, cy, 2 * dp, fill); // small inner highlight
            text.setColor(isNext ? cAccent : isSunrise ? cMuted : cText);
            text.setFakeBoldText(isNext);
            // scaledDensity makes the label size follow the user's font-scale setting.
            text.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
            // Keeps centred labels at least 16dp in from each edge, so a time near midnight is not
            // cut off; a 00:10 dot lies about 0.7% in, but its label is moved to left + 16dp.
            cx = Math.max(left + 16 * dp, Math.min(right - 16 * dp, cx));
            String name = Adan.prayerName(getContext(), p, day.date);
            String hm = Adan.hm(day.get(p));
            if (i % 2 == 0) { // two tiers alternate so adjacent labels don't collide
                g.drawText(name, cx, top - 18 * dp, text);
                g.drawText(hm, cx, top - 5 * dp, text);
            } else {
                g.drawText(hm, cx, bottom + 15 * dp, text);
                g.drawText(name, cx, bottom + 28 * dp, text);
            }
        }
        text.setFakeBoldText(false);

        // x would place any time on the bar regardless of its date, so the marker is drawn only
        // when the shown day is the date of now.
        if (now != null && now.toLocalDate().equals(day.date)) {
            float nx = x(now, left, right);
            fill.setColor(cAccent);
            g.drawRect(nx - 1.2f * dp, top - 4 * dp, nx + 1.2f * dp, bottom + 4 * dp, fill);
            g.drawCircle(nx, bottom + 4 * dp, 3 * dp, fill);
        }
    }

    private void gradient(Canvas g, float x1, float x2, int c1, int c2, float top, float bottom) {
        // The ramp runs from x1 to x2, so its colours keep their order when RTL reverses the
        // positions. The rectangle uses min and max so it stays well formed either way. CLAMP
        // holds the end colours past the ramp's ends.
        fill.setShader(new LinearGradient(x1, 0, x2, 0, c1, c2, Shader.TileMode.CLAMP));
        g.drawRect(Math.min(x1, x2), top, Math.max(x1, x2), bottom, fill);
    }
}
