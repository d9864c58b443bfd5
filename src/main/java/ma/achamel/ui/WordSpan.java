package ma.achamel.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import ma.achamel.core.TasmeeAligner;

/** Span de remplacement pour un mot : masqué, lu, erroné, manqué ou indice, avec soulignement du mot courant. */
final class WordSpan extends ReplacementSpan {

    /** Couleurs du rendu. {@link #dp} = px/dp. */
    static final class Palette {
        int mask, maskText, text, ok, wrong, wrongBg, missed, missedBg, hint, hintBg, gold;
        float dp;
    }

    TasmeeAligner.State state;     // null = masqué
    boolean peek;                  // aperçu : mot masqué mais texte visible
    boolean current;               // souligné : le mot courant

    private final Palette p;
    private final RectF rect = new RectF();

    WordSpan(Palette palette) { this.p = palette; }

    /** Marge latérale (px). */
    private float padX() { return 3f * p.dp; }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                 Paint.FontMetricsInt fm) {
        // fm is null when only the width is asked for, and then only the width is returned.
        if (fm != null) {    // métriques de la police : les pastilles ne grandissent pas la ligne
            Paint.FontMetricsInt m = paint.getFontMetricsInt();
            fm.ascent = m.ascent; fm.descent = m.descent; fm.top = m.top; fm.bottom = m.bottom; fm.leading = m.leading;
        }
        // The width is the text plus padX() on each side. For example, 40 px of text at dp = 2
        // gives 6 px of padding per side, so 52 px in all.
        return Math.round(paint.measureText(text, start, end) + 2f * padX());
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                               int top, int y, int bottom, Paint paint) {
        float w = paint.measureText(text, start, end) + 2f * padX();
        float size = paint.getTextSize();
        // The box reaches 92 % of the ascent above the baseline and the full descent below it.
        float boxTop = y + paint.ascent() * 0.92f, boxBot = y + paint.descent() * 1.0f;

        // A fill of 0 draws no box. Read words (the default case) and any palette colour equal to
        // 0 stay bare.
        int fill = 0, fg = 0;
        boolean covered = false;
        if (state == null) {                  // masqué ; l'aperçu laisse voir le texte
            fill = p.mask;
            if (peek) fg = p.maskText;
            covered = !peek;
        } else switch (state) {
            case WRONG:  fill = p.wrongBg;  fg = p.wrong; break;
            case MISSED: fill = p.missedBg; fg = p.missed; break;
            case HINT:   fill = p.hintBg;   fg = p.hint; break;
            default:     fg = p.text; break;
        }
        // The Paint is shared with the surrounding layout, so its colour is put back at the end.
        int saved = paint.getColor();
        if (fill != 0) {
            rect.set(x, boxTop, x + w, boxBot);
            paint.setColor(fill);
            canvas.drawRoundRect(rect, 0.20f * size, 0.20f * size, paint);
        }
        if (current) { // soulignement du mot courant
            paint.setColor(p.gold);
            // The underline is at least 2 dp thick, or 6 % of the text size if that is larger. For
            // example, 40 px text at dp = 2 gives max(4, 2.4) = 4 px.
            float h = Math.max(2f * p.dp, 0.06f * size);
            rect.set(x + padX() * 0.5f, boxBot - h, x + w - padX() * 0.5f, boxBot);
            canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
        }
        // A masked word without peek draws only its box, so the text size is kept but the word
        // stays hidden.
        if (!covered) {
            paint.setColor(fg);
            canvas.drawText(text, start, end, x + padX(), y, paint);
        }
        paint.setColor(saved);
    }
}
