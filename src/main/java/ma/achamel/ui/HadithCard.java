/*
 * Fills one hadith card view, wires its buttons, and stores the two reading settings it uses. bind
 * reads the font size and the isnad setting from preferences on each call. The favourite and note
 * listeners therefore call bind again on the same card to refresh it, then run the caller's
 * onChange. Each bind creates one HadithFavorites, shared by that card's listeners. text builds
 * the plain string used by both copy and share.
 */
package ma.achamel.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ma.achamel.R;
import ma.achamel.hadith.HadithFavorites;
import ma.achamel.hadith.HadithLibrary;

/** Shared hadith card binding used by the hadith screens. Font size and the isnad toggle
 *  persist in the shared "achamel" preferences, applied the next time a card binds. */
final class HadithCard {

    private HadithCard() {}

    static int textSize(Context c) {
        // Returns 20sp when nothing has been stored.
        return c.getSharedPreferences("achamel", Context.MODE_PRIVATE).getInt("hadith.size", 20);
    }

    static void setTextSize(Context c, int sp) {
        c.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit()
                .putInt("hadith.size", Math.max(14, Math.min(34, sp))).apply();
    }

    static boolean showIsnad(Context c) {
        return c.getSharedPreferences("achamel", Context.MODE_PRIVATE).getBoolean("hadith.isnad", true);
    }

    static void setShowIsnad(Context c, boolean on) {
        c.getSharedPreferences("achamel", Context.MODE_PRIVATE).edit().putBoolean("hadith.isnad", on).apply();
    }

    /** Bind one hadith into the card view. {@code context} shows the open-in-book button;
     *  {@code onChange} runs after a favorite toggle or note edit. */
    static void bind(Activity a, View card, HadithLibrary.Hadith h, boolean showBook, boolean context,
                     @Nullable Runnable onChange) {
        boolean arabic = Labels.isArabic(a);
        // Read once per bind: the matn uses it directly, and the isnad and post-text use 80% of
        // it, so 20sp gives 16sp.
        int size = textSize(a);

        ((TextView) card.findViewById(R.id.hd_num)).setText(h.num);

        TextView book = card.findViewById(R.id.hd_book);
        // With showBook the label names the collection and the book; otherwise it shows only the
        // hadith number.
        book.setText(showBook ? h.collection.title + " · " + h.book.title.trim()
                : a.getString(R.string.hd_num, h.num));

        HadithLibrary.Chapter ch = h.chapter();
        TextView chapter = card.findViewById(R.id.hd_chapter);
        // The chapter line appears only together with the book label, and not when the trimmed
        // title is just the bare word باب.
        boolean showCh = showBook && ch != null && ch.title != null && !ch.title.trim().equals("باب");
        chapter.setVisibility(showCh ? View.VISIBLE : View.GONE);
        if (showCh) chapter.setText(ch.title);

        TextView isnad = card.findViewById(R.id.hd_isnad);
        // The user setting and a non-empty isnad must both hold. The text is cleared when hidden,
        // so a rebound card keeps no stale isnad.
        boolean isOn = showIsnad(a) && h.isnad != null && !h.isnad.isEmpty();
        isnad.setVisibility(isOn ? View.VISIBLE : View.GONE);
        isnad.setText(isOn ? h.isnad : "");
        isnad.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.8f);

        TextView matn = card.findViewById(R.id.hd_matn);
        matn.setText(h.matn);
        matn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        TextView post = card.findViewById(R.id.hd_post);
        boolean hasPost = h.post != null && !h.post.isEmpty();
        post.setVisibility(hasPost ? View.VISIBLE : View.GONE);
        post.setText(hasPost ? h.post : "");
        post.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.8f);

        HadithFavorites favs = new HadithFavorites(a);
        // f is null when the hadith is not a favourite; it decides the button label and icon, the
        // note, and the edit button.
        HadithFavorites.Favorite f = favs.find(h);
        MaterialButton fav = card.findViewById(R.id.hd_fav);
        fav.setText(f != null ? R.string.hd_fav_on : R.string.hd_fav);
        fav.setIconResource(f != null ? R.drawable.ic_star : R.drawable.ic_star_border);
        fav.setOnClickListener(x -> {
            // toggle returns the new state, which picks the toast. bind then rebuilds this card
            // from storage before onChange runs.
            boolean now = favs.toggle(h);
            Toast.makeText(a, now ? R.string.hd_fav_on : R.string.hd_fav_off, Toast.LENGTH_SHORT).show();
            bind(a, card, h, showBook, context, onChange);
            if (onChange != null) onChange.run();
        });

        TextView note = card.findViewById(R.id.hd_note);
        boolean hasNote = f != null && f.note != null && !f.note.isEmpty();
        note.setVisibility(hasNote ? View.VISIBLE : View.GONE);
        note.setText(hasNote ? f.note : "");
        View edit = card.findViewById(R.id.hd_edit_note);
        // Notes belong to favourites, so editing is offered only when f exists.
        edit.setVisibility(f != null ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(x -> editNote(a, favs, h, () -> {
            bind(a, card, h, showBook, context, onChange);
            if (onChange != null) onChange.run();
        }));

        View ctx = card.findViewById(R.id.hd_context);
        ctx.setVisibility(context ? View.VISIBLE : View.GONE);
        ctx.setOnClickListener(x -> a.startActivity(HadithListActivity.book(a, h.collection.id, h.book.n, h.index)));

        card.findViewById(R.id.hd_copy).setOnClickListener(x -> {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            // The reference becomes the clip label; the content is the same text that share sends.
            cm.setPrimaryClip(ClipData.newPlainText(h.reference(), text(h)));
            Toast.makeText(a, R.string.copied, Toast.LENGTH_SHORT).show();
        });
        card.findViewById(R.id.hd_share).setOnClickListener(x -> a.startActivity(
                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text(h)), a.getString(R.string.act_share))));

        // When the UI is not Arabic, the book label lays out right-to-left if it contains any
        // right-to-left character.
        if (!arabic) book.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
    }

    /** The hadith as plain text for copy/share: isnad, matn, post-text and the reference. */
    static String text(HadithLibrary.Hadith h) {
        // The isnad, matn and post-text are joined by single spaces, skipping empty parts, and the
        // reference goes on its own line in brackets. For example, isnad A, matn B, post C and
        // reference R give "A B C\n[R]".
        StringBuilder sb = new StringBuilder();
        if (h.isnad != null && !h.isnad.isEmpty()) sb.append(h.isnad).append(' ');
        sb.append(h.matn);
        if (h.post != null && !h.post.isEmpty()) sb.append(' ').append(h.post);
        return sb.append("\n[").append(h.reference()).append(']').toString();
    }

    /** Note-edit dialog: saves the trimmed note, then runs {@code done}. */
    private static void editNote(Activity a, HadithFavorites favs, HadithLibrary.Hadith h, Runnable done) {
        EditText input = new EditText(a);
        HadithFavorites.Favorite f = favs.find(h);
        // Prefills the current note, or empty text when there is no favourite or no note.
        input.setText(f != null && f.note != null ? f.note : "");
        input.setHint(R.string.hd_note_ph);
        input.setMinLines(3);
        input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        // 20dp in pixels pads the sides; the top gets half of that and the bottom none.
        int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
        FrameLayout box = new FrameLayout(a);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        new MaterialAlertDialogBuilder(a)
                .setTitle(R.string.hd_note)
                .setView(box)
                .setPositiveButton(R.string.save, (d, w) -> {
                    // The field is read only when save is pressed; cancel closes the dialog
                    // without saving and without running done.
                    favs.setNote(h, input.getText().toString().trim());
                    done.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
