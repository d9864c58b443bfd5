/*
 * Binds one verse per row from the corpus, with list position p showing the verse whose id is p +
 * 1. A full bind sets the surah header, thumn marker, text size and optional translation. A bind
 * carrying any payload redoes only the word spans, background highlight, mark dot and click
 * handling. Selection, playback and marks are read from the shared ReaderState on each bind. A tag
 * on the text view lets a glossary-word tap suppress the row tap that follows it.
 */
package ma.achamel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ma.achamel.R;
import ma.achamel.core.QuranCorpus;
import ma.achamel.core.QuranTranslations;
import ma.achamel.core.Thumn;
import ma.achamel.core.Verse;
import ma.achamel.data.StudyRepository;

/**
 * Vertical-scroll adapter: one verse per row, with the surah header, the
 * thumn marker and an optional translation line.
 */
public class VerseListAdapter extends RecyclerView.Adapter<VerseListAdapter.Holder> {

    /** A payload-only redraw: skips the header rebuild and rebinds just the text. */
    public static final Object REDRAW = new Object();

    private final QuranCorpus corpus;
    private final ReaderState state;
    private final MushafPageView.Listener listener;
    private final Typeface warsh;

    /**
     * Colours are resolved once here rather than on every bind.
     */
    private final int cHl, cPlaying, cGold, cNum;

    /**
     * textSize, translation and study can change after construction; each setter rebinds every
     * row.
     */
    private int textSize;
    private boolean translation;
    private boolean english;
    private StudyRepository.Study study;

    public VerseListAdapter(Context context, QuranCorpus corpus, ReaderState state,
                             int textSize, MushafPageView.Listener listener) {
        this.corpus = corpus;
        this.state = state;
        this.listener = listener;
        this.textSize = textSize;
        warsh = ResourcesCompat.getFont(context, R.font.warsh);
        cHl = ContextCompat.getColor(context, R.color.mushaf_hl);
        cPlaying = ContextCompat.getColor(context, R.color.mushaf_playing);
        cGold = ContextCompat.getColor(context, R.color.mushaf_gold);
        cNum = ContextCompat.getColor(context, R.color.mushaf_num);
        english = Labels.isEnglish(context);
    }

    /**
     * A notify call without a payload causes a full bind of every row, so headers pick up the new
     * size too.
     */
    public void setTextSize(int sp) {
        textSize = sp;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setTranslation(boolean on, StudyRepository.Study study) {
        this.translation = on;
        this.study = study;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void refreshAll() {
        notifyItemRangeChanged(0, getItemCount());
    }

    public void redraw(Verse v) {
        // A verse's list position is its id minus 1, the inverse of verseById(pos + 1).
        if (v != null) notifyItemChanged(v.id - 1, REDRAW);
    }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder h = new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_verse, parent, false));
        h.title.setTypeface(warsh);
        h.basmala.setTypeface(warsh);
        h.text.setTypeface(warsh);
        // LinkMovementMethod is what routes touches to the ClickableSpans on glossary words.
        h.text.setMovementMethod(LinkMovementMethod.getInstance());
        return h;
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int pos,
                                            @NonNull List<Object> payloads) {
        // Any payload takes the text-only path, leaving the header, thumn and translation as
        // previously bound.
        if (!payloads.isEmpty()) bindText(h, corpus.verseById(pos + 1));
        else onBindViewHolder(h, pos);
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
        Verse v = corpus.verseById(pos + 1);
        Context ctx = h.itemView.getContext();

        // The header appears only on the first verse of a surah; the basmala line is hidden for
        // surah 9.
        boolean first = v.number == 1;
        h.head.setVisibility(first ? View.VISIBLE : View.GONE);
        if (first) {
            h.title.setText(Labels.surahTitle(corpus.getSurah(v.surah)));
            // The title is 90% of the verse size; for example, 20sp text gives an 18sp title.
            h.title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize * 0.9f);
            h.basmala.setVisibility(v.surah == 9 ? View.GONE : View.VISIBLE);
            h.basmala.setText(QuranCorpus.BASMALA);
            h.basmala.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        Thumn thumn = v.thumnStart();
        h.thumn.setVisibility(thumn != null ? View.VISIBLE : View.GONE);
        if (thumn != null) {
            h.thumn.setText("۞ " + Labels.thumnLabel(ctx, thumn)
                    + (thumn.mid ? " · " + ctx.getString(R.string.thumn_mid) : ""));
        }

        h.text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSize);
        bindText(h, v);

        // The translation line also requires study data; before it is set, the line stays hidden
        // even if the toggle is on.
        boolean showTr = translation && study != null;
        h.translation.setVisibility(showTr ? View.VISIBLE : View.GONE);
        if (showTr) {
            QuranTranslations.VerseTranslation tr =
                    QuranTranslations.translate(study.map, study.translation(english), v);
            h.translation.setText(v.number + ". "
                    + (tr.continuesPrevious ? ctx.getString(R.string.translation_continues) : tr.text));
        }
    }

    private void bindText(@NonNull Holder h, Verse v) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Words are joined by single spaces, and index i is the same word index passed to
        // hasGharib and onWordTap.
        for (int i = 0; i < v.displayWords.length; i++) {
            if (i > 0) sb.append(' ');
            int start = sb.length();
            sb.append(v.displayWords[i]);
            if (state.hasGharib(v, i)) {
                int word = i;
                sb.setSpan(new ClickableSpan() {
                    @Override public void onClick(@NonNull View widget) {
                        // The word's handler consumes the tap so that touching a
                        // word never also opens the whole verse.
                        widget.setTag(R.id.lv_text, Boolean.TRUE);
                        listener.onWordTap(v, word);
                    }
                    @Override public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(cGold);
                    }
                }, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new UnderlineSpan(), start, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The verse-number glyph is gold for a sajda verse and the number colour otherwise.
        sb.append(' ');
        int numStart = sb.length();
        sb.append(v.numberGlyph());
        sb.setSpan(new ForegroundColorSpan(v.isSajda() ? cGold : cNum),
                numStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        h.text.setText(sb);

        Integer mark = state.marks.get(v.id);
        int bg;
        // Playing takes precedence over selection; 0 clears the background left on a recycled row.
        if (v.id == state.playingId) bg = cPlaying;
        else if (v.id == state.selectedId) bg = cHl;
        else bg = 0;
        h.itemView.setBackgroundColor(bg);

        // Holders are recycled, so any earlier dot is cleared before one is added for a marked
        // verse.
        h.text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        if (mark != null) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(mark);
            // The dot is 10dp square, and the same size is used as its padding from the text.
            int size = (int) (10 * h.itemView.getResources().getDisplayMetrics().density);
            dot.setSize(size, size);
            h.text.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
            h.text.setCompoundDrawablePadding(size);
        }

        // A word's ClickableSpan sets the tag before this click handler runs; the handler clears
        // the tag and returns, so the verse does not open.
        View.OnClickListener open = view -> {
            if (Boolean.TRUE.equals(h.text.getTag(R.id.lv_text))) {
                h.text.setTag(R.id.lv_text, null);
                return;
            }
            listener.onVerseTap(v);
        };
        // Both the text and the whole row open the verse, so taps on the row's padding also work.
        h.text.setOnClickListener(open);
        h.itemView.setOnClickListener(open);
    }

    @Override public int getItemCount() {
        // One row exists for each verse in the corpus.
        return corpus.verses().size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final View head;
        final TextView title;
        final TextView basmala;
        final TextView thumn;
        final TextView text;
        final TextView translation;

        Holder(@NonNull View view) {
            super(view);
            head = view.findViewById(R.id.lv_head);
            title = view.findViewById(R.id.lv_title);
            basmala = view.findViewById(R.id.lv_basmala);
            thumn = view.findViewById(R.id.lv_thumn);
            text = view.findViewById(R.id.lv_text);
            translation = view.findViewById(R.id.lv_translation);
        }
    }
}
