/*
 * Shows one month of prayer times for the saved city, one row per day, with buttons that move to
 * the previous or next month. The month comes from the intent extras, or from saved state when
 * present, and otherwise defaults to the month containing today as computed for the city. Each
 * call to show swaps in a new adapter for that month. The adapter computes each day's times only
 * when its row is bound. Tapping a row opens AdanActivity for that date.
 */
package ma.achamel.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.City;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;

/** All of one month's prayer times. */
public class AdanMonthActivity extends AppCompatActivity {

    public static final String EXTRA_YEAR = "year";
    public static final String EXTRA_MONTH = "month";

    private PrayerService service;
    private City city;
    private Locale locale;
    private LocalDate today;

    private MaterialToolbar toolbar;
    private TextView title;
    private RecyclerView list;

    private YearMonth month;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_adan_month);

        service = Adan.service();
        city = new AdanPrefs(this).city();
        // Today is taken from the service for the city, which both the today highlight and the
        // initial scroll compare against.
        today = service.today(city, System.currentTimeMillis());
        locale = getResources().getConfiguration().getLocales().get(0);

        int y = getIntent().getIntExtra(EXTRA_YEAR, today.getYear());
        int m = getIntent().getIntExtra(EXTRA_MONTH, today.getMonthValue());
        // Saved state overrides the intent, so a recreated activity keeps the month the user
        // navigated to rather than the one it was launched with.
        if (s != null) {
            y = s.getInt(EXTRA_YEAR, y);
            m = s.getInt(EXTRA_MONTH, m);
        }
        month = YearMonth.of(y, m);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        title = findViewById(R.id.am_title);
        list = findViewById(R.id.am_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.am_prev).setOnClickListener(v -> show(month.minusMonths(1)));
        findViewById(R.id.am_next).setOnClickListener(v -> show(month.plusMonths(1)));

        ViewGroup head = findViewById(R.id.am_head);
        String[] names = getResources().getStringArray(R.array.prayer_names);
        // Header child 0 heads the date column, and children 1 to 6 get the first six prayer
        // names, matching the row layout where prayer p goes in child 1 + ordinal.
        for (int i = 0; i < 6; i++) ((TextView) head.getChildAt(i + 1)).setText(names[i]);

        show(month);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored under the same keys as the extras, which onCreate reads back.
        out.putInt(EXTRA_YEAR, month.getYear());
        out.putInt(EXTRA_MONTH, month.getMonthValue());
    }

    private void show(YearMonth m) {
        month = m;
        toolbar.setTitle(getString(R.string.adan_month) + " · " + Adan.cityName(this, city));
        title.setText(m.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", locale)));
        // A fresh adapter is built for each month because binding and item count read the month
        // field that was just set.
        list.setAdapter(new MonthAdapter());

        // Land near today when opening the current month; other months start at the top.
        if (m.equals(YearMonth.from(today)))
            list.scrollToPosition(Math.max(0, today.getDayOfMonth() - 3));
    }

    /** One row per day of the shown month. */
    private final class MonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final DateTimeFormatter dayFmt =
                DateTimeFormatter.ofPattern("EEE d", locale);

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_adan_day, p, false)) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            // Position 0 maps to day 1, and the position count comes from getItemCount.
            LocalDate d = month.atDay(pos + 1);
            PrayerService.Day day = service.day(city, d);
            ViewGroup row = h.itemView.findViewById(R.id.ad_row);

            TextView date = (TextView) row.getChildAt(0);
            date.setText(d.format(dayFmt));
            ((TextView) h.itemView.findViewById(R.id.ad_row_hijri)).setText(Adan.hijri(d));
            for (Prayer p : Prayer.values())
                ((TextView) row.getChildAt(1 + p.ordinal())).setText(Adan.hm(day.get(p)));

            boolean isToday = d.equals(today);
            // Holders are recycled, so non-today rows must clear the background (transparent) and the
            // typeface explicitly.
            h.itemView.setBackgroundColor(isToday
                    ? ContextCompat.getColor(AdanMonthActivity.this, R.color.accent_soft) : Color.TRANSPARENT);
            date.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            // CLEAR_TOP together with SINGLE_TOP brings back an existing AdanActivity in the task
            // and removes the activities above it, instead of stacking a new one. The date is
            // passed in ISO form, year-month-day.
            h.itemView.setOnClickListener(v -> startActivity(
                    new Intent(AdanMonthActivity.this, AdanActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(AdanActivity.EXTRA_DATE, d.toString())));
        }

        /**
         * The row count follows the month length, for example 29 for February in a leap year.
         */
        @Override public int getItemCount() { return month.lengthOfMonth(); }
    }
}
