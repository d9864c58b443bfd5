package ma.achamel.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ma.achamel.core.MushafLayout;
import ma.achamel.core.QuranCorpus;

/**
 * The Mushaf pages for the ViewPager2, one item per page. Each page sits in a vertical scroller,
 * which only scrolls in fit-width, where the page is taller than the screen.
 */
public class MushafPagerAdapter extends RecyclerView.Adapter<MushafPagerAdapter.Holder> {

    /** A payload-only redraw: highlights, marks and gharib words, without rebinding the page. */
    public static final Object REDRAW = new Object();

    private final MushafLayout layout;
    private final ReaderState state;
    private final MushafPageView.Listener listener;
    private boolean fitPage;

    public MushafPagerAdapter(MushafLayout layout, QuranCorpus corpus, ReaderState state,
                              boolean fitPage, MushafPageView.Listener listener) {
        this.layout = layout;
        this.state = state;
        this.fitPage = fitPage;
        this.listener = listener;
    }

    /** Redraws the page with this 1-based number. */
    public void redraw(int page) {
        notifyItemChanged(page - 1, REDRAW);
    }

    public void setFit(boolean fitPage) {
        this.fitPage = fitPage;
        notifyItemRangeChanged(0, getItemCount());
    }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NestedScrollView scroll = new NestedScrollView(parent.getContext());
        // ViewPager2 pages must fill the pager; fillViewport gives fit-page the whole height.
        scroll.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.setFillViewport(true);
        MushafPageView page = new MushafPageView(parent.getContext());
        scroll.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(scroll, page);
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int pos, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) h.page.invalidate();
        else onBindViewHolder(h, pos);
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
        h.page.set(layout.getPage(pos + 1), state, fitPage, listener);
        // A recycled scroller starts the new page at its top.
        h.itemView.scrollTo(0, 0);
    }

    @Override public int getItemCount() {
        return MushafLayout.PAGE_COUNT;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final MushafPageView page;

        Holder(@NonNull NestedScrollView view, MushafPageView page) {
            super(view);
            this.page = page;
        }
    }
}
