package ma.achamel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import ma.achamel.R;
import ma.achamel.core.MushafLayout;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.Thumn;
import ma.achamel.core.Verse;

/**
 * One Mushaf page, drawn line by line in the Warsh font: surah titles, basmalas and the text
 * lines justified to their width on the printed page, with the verse-number glyphs, the thumn
 * marks in the margin, the selected and playing verses, bookmarks and underlined gharib words.
 * A tap on a word or a verse goes to the {@link Listener}.
 */
public class MushafPageView extends View {

    public interface Listener {
        void onVerseTap(Verse v);
        /** A tap on a gharib word; true when it was handled, else the verse gets the tap. */
        boolean onWordTap(Verse v, int wordIndex);
    }

    /** Line height as a multiple of the text size; the Warsh marks need room above and below. */
    private static final float LINE = 1.9f;
    /** Text size at which word widths are measured; they scale with the size. */
    private static final float BASE = 100f;
    /** Share of the width given to the unjustified lines of the opening pages. */
    private static final float OPENING = 0.6f;

    /** A word, or a verse-number glyph (index -1), and where it was last drawn. */
    private static final class Word {
        final Verse verse;
        final int index;
        final String text;
        final float width;
        final RectF box = new RectF();

        Word(Verse verse, int index, String text, float width) {
            this.verse = verse;
            this.index = index;
            this.text = text;
            this.width = width;
        }
    }

    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float dp = getResources().getDisplayMetrics().density;
    private final Typeface warsh;
    private final int cFrame, cPage, cText, cTitle, cTitleBg, cMuted, cHl, cPlaying, cGold, cNum;
    private final GestureDetector gestures;

    private MushafLayout.Page page;
    private ReaderState state;
    private Listener listener;
    private boolean fitPage;
    /** The words of each line of the page, in reading order; empty for a title or a basmala. */
    private final List<List<Word>> lines = new ArrayList<>();
    private float space;

    public MushafPageView(Context c) {
        super(c);
        warsh = ResourcesCompat.getFont(c, R.font.warsh);
        cFrame = ContextCompat.getColor(c, R.color.mushaf_frame);
        cPage = ContextCompat.getColor(c, R.color.mushaf_page);
        cText = ContextCompat.getColor(c, R.color.mushaf_text);
        cTitle = ContextCompat.getColor(c, R.color.mushaf_title);
        cTitleBg = ContextCompat.getColor(c, R.color.mushaf_title_bg);
        cMuted = ContextCompat.getColor(c, R.color.mushaf_muted);
        cHl = ContextCompat.getColor(c, R.color.mushaf_hl);
        cPlaying = ContextCompat.getColor(c, R.color.mushaf_playing);
        cGold = ContextCompat.getColor(c, R.color.mushaf_gold);
        cNum = ContextCompat.getColor(c, R.color.mushaf_num);
        gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Taking the down event lets the tap arrive; drags still go to the scroller and pager.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { tap(e.getX(), e.getY()); return true; }
        });
    }

    /** Shows {@code page}; fit-page fills the given height, fit-width grows as tall as it needs. */
    public void set(MushafLayout.Page page, ReaderState state, boolean fitPage, Listener listener) {
        this.page = page;
        this.state = state;
        this.fitPage = fitPage;
        this.listener = listener;
        text.setTypeface(warsh);
        text.setTextSize(BASE);
        space = text.measureText(" ");
        lines.clear();
        for (MushafLayout.Line l : page.lines) {
            List<Word> ws = new ArrayList<>();
            for (MushafLayout.Piece p : l.pieces) {
                for (int i = p.firstWord; i <= p.lastWord; i++) {
                    String w = p.verse.displayWords[i];
                    ws.add(new Word(p.verse, i, w, text.measureText(w)));
                }
                if (p.isVerseEnd()) {
                    String n = p.verse.numberGlyph();
                    ws.add(new Word(p.verse, -1, n, text.measureText(n)));
                }
            }
            lines.add(ws);
        }
        requestLayout();
        invalidate();
    }

    private float margin() { return 28 * dp; }

    private float pad() { return 8 * dp; }

    /** Line slots on the page: lines are placed by their number. */
    private int slots() { return page.lines.get(page.lines.size() - 1).number; }

    /**
     * The largest text size at which every text line fits its share of the width with at least
     * a plain space between words.
     */
    private float size(int width) {
        float avail = width - 2 * margin();
        float s = Float.MAX_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            List<Word> ws = lines.get(i);
            if (ws.isEmpty()) continue;
            float natural = space * (ws.size() - 1);
            for (Word w : ws) natural += w.width;
            double fill = page.lines.get(i).fill;
            s = Math.min(s, BASE * avail * (fill > 0 ? (float) fill : OPENING) / natural);
        }
        return s;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h = fitPage || page == null ? MeasureSpec.getSize(hSpec)
                : (int) (slots() * size(w) * LINE + 2 * pad());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas g) {
        g.drawColor(cPage);
        if (page == null) return;
        float pad = pad(), left = margin(), right = getWidth() - margin(), avail = right - left;
        float s = size(getWidth());
        float lineH = fitPage ? (getHeight() - 2 * pad) / slots() : s * LINE;
        // In fit-page the height may be the tighter bound.
        if (fitPage) s = Math.min(s, lineH / LINE);

        fill.setStyle(Paint.Style.STROKE);
        fill.setStrokeWidth(1.5f * dp);
        fill.setColor(cFrame);
        rect.set(pad / 2, pad / 2, getWidth() - pad / 2, getHeight() - pad / 2);
        g.drawRect(rect, fill);
        fill.setStyle(Paint.Style.FILL);

        for (int i = 0; i < lines.size(); i++) {
            MushafLayout.Line l = page.lines.get(i);
            float top = pad + (l.number - 1) * lineH;
            text.setTypeface(warsh);
            text.setTextSize(s);
            Paint.FontMetrics fm = text.getFontMetrics();
            float base = top + lineH / 2 - (fm.ascent + fm.descent) / 2;

            if (l.kind == MushafLayout.LineKind.SURAH_TITLE) {
                rect.set(left, top + lineH * 0.1f, right, top + lineH * 0.9f);
                fill.setColor(cTitleBg);
                g.drawRoundRect(rect, 6 * dp, 6 * dp, fill);
                fill.setStyle(Paint.Style.STROKE);
                fill.setColor(cFrame);
                g.drawRoundRect(rect, 6 * dp, 6 * dp, fill);
                fill.setStyle(Paint.Style.FILL);
                centred(g, Labels.surahTitle(l.surah), cTitle, s, avail * 0.8f, (left + right) / 2, base);
                continue;
            }
            if (l.kind == MushafLayout.LineKind.BASMALA) {
                centred(g, QuranCorpus.BASMALA, cText, s, avail * 0.8f, (left + right) / 2, base);
                continue;
            }

            List<Word> ws = lines.get(i);
            float sum = 0;
            for (Word w : ws) sum += w.width * s / BASE;
            // Justified lines spread their words over the line's width on the printed page; the
            // opening pages and one-word lines keep plain spaces. The line is centred either way.
            float span = l.fill > 0 && ws.size() > 1 ? (float) l.fill * avail
                    : sum + space * s / BASE * (ws.size() - 1);
            float gap = ws.size() > 1 ? (span - sum) / (ws.size() - 1) : 0;
            float x = (left + right + span) / 2;
            // Right to left: backgrounds first, so a word's highlight never covers its neighbour.
            for (Word w : ws) {
                float ww = w.width * s / BASE;
                w.box.set(x - ww - gap / 2, top, x + gap / 2, top + lineH);
                x -= ww + gap;
                int bg = w.verse.id == state.playingId ? cPlaying
                        : w.verse.id == state.selectedId ? cHl : 0;
                if (bg != 0) {
                    fill.setColor(bg);
                    g.drawRect(w.box, fill);
                }
                Integer mark = state.marks.get(w.verse.id);
                if (w.index < 0 && mark != null) {
                    // A bookmark tints a disc behind the verse number.
                    fill.setColor(mark & 0x00FFFFFF | 0x88000000);
                    g.drawCircle(w.box.centerX(), top + lineH / 2, s * 0.6f, fill);
                }
            }
            for (Word w : ws) {
                boolean gharib = w.index >= 0 && state.hasGharib(w.verse, w.index);
                text.setColor(w.index < 0 ? (w.verse.isSajda() ? cGold : cNum) : gharib ? cGold : cText);
                float x0 = w.box.left + gap / 2;
                g.drawText(w.text, x0, base, text);
                if (gharib) {
                    fill.setColor(cGold);
                    g.drawRect(x0, base + fm.descent * 0.6f, w.box.right - gap / 2,
                            base + fm.descent * 0.6f + 1.5f * dp, fill);
                }
            }

            Thumn t = l.thumnMark();
            if (t != null) {
                text.setTypeface(Typeface.DEFAULT);
                text.setColor(cMuted);
                text.setTextSize(Math.min(s * 0.5f, 14 * dp));
                text.setTextAlign(Paint.Align.CENTER);
                // The margin on the start side of the Arabic page, the right.
                g.drawText(Labels.thumnMargin(t), right + margin() / 2, base, text);
                text.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /** One centred line, shrunk if needed to {@code max} pixels wide. */
    private void centred(Canvas g, String s, int color, float size, float max, float cx, float base) {
        text.setTextSize(size);
        text.setTextSize(Math.min(size, size * max / text.measureText(s)));
        text.setColor(color);
        text.setTextAlign(Paint.Align.CENTER);
        g.drawText(s, cx, base, text);
        text.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestures.onTouchEvent(e);
    }

    /** A gharib word goes to onWordTap first; any other word, or a refused one, selects its verse. */
    private void tap(float x, float y) {
        if (page == null) return;
        for (List<Word> ws : lines) {
            for (Word w : ws) {
                if (!w.box.contains(x, y)) continue;
                if (w.index >= 0 && state.hasGharib(w.verse, w.index)
                        && listener.onWordTap(w.verse, w.index)) return;
                listener.onVerseTap(w.verse);
                return;
            }
        }
    }
}
