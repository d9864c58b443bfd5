/*
 * Drives AdanActivity and AdanMonthActivity under Robolectric and checks what they show against
 * values computed by the same PrayerService, with Casablanca as the default city. The day view
 * shows the day's cards, marks the next prayer, counts down to it and lets the user browse dates.
 * The timeline view receives the day, the current time and the next prayer. The city picker has a
 * fixed order and switching cities takes effect across the screen. The month table lists the days
 * and opens one of them. The Qibla text and compass follow rotation-vector or
 * accelerometer-and-magnetometer readings. The adhan controls save preferences, reschedule the
 * alarm and report the state. Helpers find the cards, read view text and reach private view
 * fields.
 */
package ma.achamel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.text.Collator;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Locale;

import ma.achamel.R;
import ma.achamel.adan.Adan;
import ma.achamel.adan.AdanPrefs;
import ma.achamel.adan.AdhanReceiver;
import ma.achamel.adan.AdhanScheduler;
import ma.achamel.adan.City;
import ma.achamel.adan.MoroccanCities;
import ma.achamel.adan.Prayer;
import ma.achamel.adan.PrayerService;

/** The prayer screen's jobs 1–6 (issue 9), driven through AdanActivity and AdanMonthActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdanScreenTest {
    /**
     * The shared Robolectric application, whose preferences and alarm shadow the activities use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected times come from this service, so the screen is compared with its own data source
     * rather than with fixed tables, except on the one fixed date.
     */
    private final PrayerService service = Adan.service();
    /**
     * Default city, assumed because no test but the picker test changes the stored city before
     * reading it.
     */
    private final City casa = MoroccanCities.find("casablanca");

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The six prayers sit in two rows of three: ordinals 0–2 in the first row and 3–5 in the
     * second, at child ordinal % 3, so ordinal 4 is the second card of the second row.
     */
    private static MaterialCardView card(Activity a, Prayer p) {
        ViewGroup row = a.findViewById(p.ordinal() < 3 ? R.id.ad_row1 : R.id.ad_row2);
        return (MaterialCardView) row.getChildAt(p.ordinal() % 3);
    }

    private static String cardText(Activity a, Prayer p, int id) {
        return ((TextView) card(a, p).findViewById(id)).getText().toString();
    }

    /**
     * Optionally passes a date string through EXTRA_DATE; setup runs the activity through create,
     * start and resume, so its views are filled in.
     */
    private AdanActivity open(String date) {
        Intent i = new Intent(app, AdanActivity.class);
        if (date != null) i.putExtra(AdanActivity.EXTRA_DATE, date);
        return Robolectric.buildActivity(AdanActivity.class, i).setup().get();
    }

    private static String date(LocalDate d) {
        // Formats a date in US English, the form the date line uses, such as a weekday, day, month
        // name and year.
        return d.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.US));
    }

    @Test public void dayViewShowsTodayMarksNextAndBrowses() {
        AdanActivity a = open(null);
        // now is read just after the activity opened, so the expected next prayer matches the one
        // the screen chose, unless the clock crosses a prayer in between.
        long now = System.currentTimeMillis();
        LocalDate today = service.today(casa, now);
        PrayerService.Next next = service.next(casa, now);
        PrayerService.Day day = service.day(casa, today);
        assertEquals("Casablanca ▾", text(a, R.id.ad_city));
        assertEquals(date(today), text(a, R.id.ad_date));
        // The hijri line must be a day, a month name, a year of the form 14xx and the هـ suffix.
        assertTrue(text(a, R.id.ad_hijri).matches("\\d{1,2} \\S.* 14\\d\\d هـ"));
        int gold = ContextCompat.getColor(a, R.color.gold);
        for (Prayer p : Prayer.values()) {
            assertEquals(Adan.hm(day.get(p)), cardText(a, p, R.id.pr_time));
            // A card is gold only when it is the next prayer and that prayer falls today; after
            // Isha, when the next prayer is tomorrow's, no card is marked.
            boolean marked = p == next.prayer && next.time.toLocalDate().equals(today);
            assertEquals(marked, card(a, p).getStrokeColor() == gold);
        }
        assertEquals(a.getString(R.string.adan_next, Adan.prayerName(a, next.prayer, next.time.toLocalDate()),
                Adan.hm(next.time)), text(a, R.id.ad_next_label));
        // Parses the "h:m:s" countdown into seconds and compares it with the time left, allowing 3
        // s for the time the test takes to run.
        String[] hms = text(a, R.id.ad_countdown).split(":");
        long left = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        assertEquals((next.time.toInstant().toEpochMilli() - now) / 1000.0, left, 3);
        // On today's date the button that returns to today is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.ad_today).getVisibility());

        // A Friday in Ramadan 1446, when Morocco keeps UTC+0: Dhuhr is Jumu'ah.
        a = open("2025-03-14");
        assertEquals("Friday 14 March 2025", text(a, R.id.ad_date));
        assertEquals("13 رمضان 1446 هـ", text(a, R.id.ad_hijri));
        // Fixed expected times for Casablanca on that date with the default settings; no card is
        // gold because the day is not today.
        String[] times = {"05:14", "06:39", "12:44", "16:03", "18:42", "19:55"};
        for (Prayer p : Prayer.values()) {
            assertEquals(times[p.ordinal()], cardText(a, p, R.id.pr_time));
            assertFalse(card(a, p).getStrokeColor() == gold);
        }
        // Dhuhr's card is titled with the jumua string on Friday, and the next-prayer box is
        // hidden on any day but today.
        assertEquals(a.getString(R.string.jumua), cardText(a, Prayer.DHUHR, R.id.pr_name));
        assertEquals(View.GONE, a.findViewById(R.id.ad_next_box).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_today).getVisibility());
        // Stepping forward one day reaches Saturday, where Dhuhr has its usual name again; two
        // steps back from there land on Thursday.
        a.findViewById(R.id.ad_next).performClick();
        assertEquals("Saturday 15 March 2025", text(a, R.id.ad_date));
        assertEquals("Dhuhr", cardText(a, Prayer.DHUHR, R.id.pr_name));
        a.findViewById(R.id.ad_prev).performClick();
        a.findViewById(R.id.ad_prev).performClick();
        assertEquals("Thursday 13 March 2025", text(a, R.id.ad_date));
        // The today button brings back the current date and hides itself again.
        a.findViewById(R.id.ad_today).performClick();
        assertEquals(date(today), text(a, R.id.ad_date));
        assertEquals(View.GONE, a.findViewById(R.id.ad_today).getVisibility());
    }

    @Test public void timelineGetsDayNowAndNext() throws Exception {
        AdanActivity a = open(null);
        long now = System.currentTimeMillis();
        LocalDate today = service.today(casa, now);
        PrayerService.Next next = service.next(casa, now);
        DayTimelineView t = a.findViewById(R.id.ad_timeline);
        // Reads the timeline's private day, now and next fields by reflection to check what the
        // activity passed in.
        assertEquals(today, ((PrayerService.Day) field(t, "day")).date);
        assertEquals(today, ((ZonedDateTime) field(t, "now")).toLocalDate());
        assertEquals(next.time.toLocalDate().equals(today) ? next.prayer : null, field(t, "next"));
        // Lays the view out at 1000×300 and draws it on a bitmap canvas, so onDraw runs with real
        // data without throwing.
        t.layout(0, 0, 1000, 300);
        t.draw(new Canvas(Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888)));

        a.findViewById(R.id.ad_next).performClick();
        // On a day other than today, the timeline gets null for now and next, so it draws no
        // current-time or next-prayer marks.
        assertEquals(today.plusDays(1), ((PrayerService.Day) field(t, "day")).date);
        assertNull(field(t, "now"));
        assertNull(field(t, "next"));
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones, and lifts
     * access checks to read private state.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static ListView dialogList() {
        // The latest shown dialog, cast to AlertDialog to reach its list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(ListView list, int i) {
        // Taps row i by handing the adapter's view for that row to performItemClick, as a user tap
        // would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test public void cityPickerListsMoroccoFirstAndEverythingFollows() {
        // Adhan is switched on first, so that changing the city must also reschedule the alarm,
        // which the end of the test checks.
        new AdanPrefs(app).setOn(true);
        AdanActivity a = open(null);
        a.findViewById(R.id.ad_city).performClick();
        ListView list = dialogList();
        int n = list.getAdapter().getCount();
        // The picker lists every city with Helsinki last; the others must be in non-decreasing
        // order under a US Collator on their display names, and Rabat's row is remembered for the
        // later pick.
        assertEquals(MoroccanCities.ALL.size(), n);
        assertTrue(list.getAdapter().getItem(n - 1).toString().startsWith("Helsinki"));
        Collator col = Collator.getInstance(Locale.US);
        int rabat = -1;
        for (int i = 0; i < n - 1; i++) {
            String name = list.getAdapter().getItem(i).toString();
            if (i > 0) assertTrue(col.compare(list.getAdapter().getItem(i - 1).toString(), name) <= 0);
            if (name.startsWith("Rabat")) rabat = i;
        }
        // The checked row is the current city, Casablanca.
        assertTrue(list.getAdapter().getItem(list.getCheckedItemPosition()).toString().startsWith("Casablanca"));
        ShadowDialog.getLatestDialog().dismiss();

        // The toolbar menu item opens the same picker; choosing Rabat saves it and updates the
        // city label, the cards, the Qibla text and the adhan state.
        shadowOf(a).clickMenuItem(R.id.action_city);
        pick(dialogList(), rabat);
        City city = MoroccanCities.find("rabat");
        assertEquals("rabat", new AdanPrefs(app).city().id);
        assertEquals("Rabat ▾", text(a, R.id.ad_city));
        long now = System.currentTimeMillis();
        PrayerService.Day day = service.day(city, service.today(city, now));
        for (Prayer p : Prayer.values()) assertEquals(Adan.hm(day.get(p)), cardText(a, p, R.id.pr_time));
        assertTrue(text(a, R.id.qb_info).contains("Rabat"));
        assertTrue(text(a, R.id.ad_state).contains("(Rabat)"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm is set for Rabat's next prayer after now plus one second.
        assertEquals(service.next(city, now + 1000).time.toInstant().toEpochMilli(),
                alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void monthListsDaysAndOpensOne() {
        // The controller is kept so that the intent from the month view can later be delivered to
        // this same activity through newIntent.
        ActivityController<AdanActivity> day = Robolectric.buildActivity(AdanActivity.class).setup();
        shadowOf(day.get()).clickMenuItem(R.id.action_month);
        Intent i = shadowOf(app).getNextStartedActivity();
        LocalDate today = service.today(casa, System.currentTimeMillis());
        assertEquals(AdanMonthActivity.class.getName(), i.getComponent().getClassName());
        AdanMonthActivity m = Robolectric.buildActivity(AdanMonthActivity.class, i).setup().get();
        assertEquals(today.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.US)), text(m, R.id.am_title));
        assertEquals(m.getString(R.string.adan_month) + " · Casablanca",
                ((androidx.appcompat.widget.Toolbar) m.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = layout(m);
        assertEquals(today.lengthOfMonth(), list.getAdapter().getItemCount());
        int soft = ContextCompat.getColor(m, R.color.accent_soft);
        // Checks today's row and one neighbour in the same month: yesterday, or tomorrow when
        // today is the 1st.
        for (LocalDate d : new LocalDate[] {today, today.getDayOfMonth() > 1 ? today.minusDays(1) : today.plusDays(1)}) {
            // Day d sits at adapter position d − 1.
            View row = list.findViewHolderForAdapterPosition(d.getDayOfMonth() - 1).itemView;
            ViewGroup cells = row.findViewById(R.id.ad_row);
            // Cell 0 holds the short weekday and day number, and cells 1 onward hold the prayer
            // times by ordinal.
            assertEquals(d.format(DateTimeFormatter.ofPattern("EEE d", Locale.US)), ((TextView) cells.getChildAt(0)).getText());
            assertEquals(Adan.hijri(d), ((TextView) row.findViewById(R.id.ad_row_hijri)).getText());
            for (Prayer p : Prayer.values())
                assertEquals(Adan.hm(service.day(casa, d).get(p)), ((TextView) cells.getChildAt(1 + p.ordinal())).getText());
            // Only today's row gets the accent_soft background; other rows have colour 0.
            assertEquals(d.equals(today) ? soft : 0, ((ColorDrawable) row.getBackground()).getColor());
        }

        // Next, next, prev leaves the view one month ahead of the current one.
        m.findViewById(R.id.am_next).performClick();
        m.findViewById(R.id.am_next).performClick();
        m.findViewById(R.id.am_prev).performClick();
        YearMonth next = YearMonth.from(today).plusMonths(1);
        assertEquals(next.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.US)), text(m, R.id.am_title));
        list = layout(m);
        assertEquals(next.lengthOfMonth(), list.getAdapter().getItemCount());
        // Position 4 is day 5. The tap starts AdanActivity with CLEAR_TOP and SINGLE_TOP, and
        // delivering that intent to the existing activity makes it show day 5.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AdanActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        day.newIntent(open);
        assertEquals(date(next.atDay(5)), text(day.get(), R.id.ad_date));
    }

    /**
     * Measures and lays the list out at 1080×20000 px, tall enough for every row of a month, so
     * findViewHolderForAdapterPosition has a bound holder for each day.
     */
    private static RecyclerView layout(Activity m) {
        RecyclerView list = m.findViewById(R.id.am_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** Sends an azimuth (magnetic, degrees) as a rotation-vector reading of a phone lying flat. */
    private static void turnTo(ShadowSensorManager sm, Sensor rot, double azimuth) {
        // A rotation vector for a phone lying flat is a turn about the z axis; the quaternion's z
        // and w are sin and cos of half the angle, taken as −azimuth. For azimuth 90 the values
        // are (0, 0, −0.707, 0.707).
        double half = Math.toRadians(-azimuth) / 2;
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rot)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    @Test public void qiblaShowsBearingAndFollowsTheSensor() {
        AdanActivity a = open(null);
        // With no sensor, the static text shows the bearing rounded to 94 E and the distance as
        // 4,824 km, and the note says there is no sensor.
        assertEquals(a.getString(R.string.qibla_info, "94", "E", "Casablanca", "4,824"), text(a, R.id.qb_info));
        assertEquals(a.getString(R.string.qibla_no_sensor), text(a, R.id.qb_note));
        assertEquals(a.getString(R.string.qibla_static), text(a, R.id.qb_hint));

        SensorManager manager = app.getSystemService(SensorManager.class);
        ShadowSensorManager sm = shadowOf(manager);
        Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation sensor is added before a new activity is built, so that activity finds the
        // sensor and registers for it.
        sm.addSensor(rot);
        ActivityController<AdanActivity> c = Robolectric.buildActivity(AdanActivity.class).setup();
        a = c.get();
        assertEquals(a.getString(R.string.qibla_flat), text(a, R.id.qb_note));
        // The sensors report magnetic headings while the bearing is true, so each reading
        // subtracts the declination the activity also computes for Casablanca.
        float decl = new GeomagneticField((float) casa.latitude, (float) casa.longitude,
                (float) casa.elevation, System.currentTimeMillis()).getDeclination();
        // The true Qibla bearing from Casablanca, matching Qibla.bearing to within rounding.
        double bearing = 93.676;
        QiblaCompassView compass = a.findViewById(R.id.qb_compass);
        // Facing 40° short of the bearing asks to turn right 40 and gives the compass an offset of
        // 40. Facing 25° past it asks to turn left 25. Within 2° counts as aligned.
        turnTo(sm, rot, bearing - 40 - decl);
        assertEquals(a.getString(R.string.qibla_turn_right, 40), text(a, R.id.qb_hint));
        assertEquals(40, compass.offset(), 0.1);
        turnTo(sm, rot, bearing + 25 - decl);
        assertEquals(a.getString(R.string.qibla_turn_left, 25), text(a, R.id.qb_hint));
        turnTo(sm, rot, bearing + 2 - decl);
        assertEquals(a.getString(R.string.qibla_aligned), text(a, R.id.qb_hint));
        assertTrue(compass.aligned());
        SensorEventListener l = sm.getListeners().get(0);
        // Low accuracy replaces the note with the calibrate prompt, and high accuracy brings back
        // the flat prompt.
        l.onAccuracyChanged(rot, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(a.getString(R.string.qibla_calibrate), text(a, R.id.qb_note));
        l.onAccuracyChanged(rot, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(a.getString(R.string.qibla_flat), text(a, R.id.qb_note));
        // Pausing the activity must unregister its listener.
        c.pause();
        assertFalse(sm.hasListener(l));

        // Without a rotation vector: the accelerometer with the magnetometer, flat, heading bearing+30.
        sm.removeSensor(rot);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sm.addSensor(acc);
        sm.addSensor(mag);
        a = Robolectric.buildActivity(AdanActivity.class).setup().get();
        // The magnetic heading that puts the phone 30° past the true bearing, in radians.
        double h = Math.toRadians(bearing + 30 - decl);
        // One sensor alone gives no heading yet: the hint still reads from north.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[] {0, 0, 9.81f}).build());
        // The heading remains at north, so the hint asks for the full bearing, 94 rounded, to the
        // right.
        assertEquals(a.getString(R.string.qibla_turn_right, 94), text(a, R.id.qb_hint));
        // A field of 20 in the horizontal plane along heading h plus a downward component, with
        // gravity along z, makes a flat phone facing h, so the hint asks to turn left 30.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                .setValues(new float[] {(float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40}).build());
        assertEquals(a.getString(R.string.qibla_turn_left, 30), text(a, R.id.qb_hint));
    }

    /** Cancels the armed adhan, so that a control's rescheduling shows as a new alarm. */
    private void disarm(AlarmManager am) {
        // Rebuilds a PendingIntent with the same receiver, action and request code 0 as the
        // scheduled adhan; PendingIntents match on these, so cancel removes the armed alarm.
        am.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, AdhanReceiver.class)
                .setAction("ma.achamel.action.ADHAN"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Test public void adhanControlsAreSavedRescheduledAndTold() {
        AdanPrefs prefs = new AdanPrefs(app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(am);
        AdanActivity a = open(null);
        // Adhan starts off: the state reads off and no alarm is set.
        assertEquals(a.getString(R.string.adhan_state_off), text(a, R.id.ad_state));
        assertNull(alarms.peekNextScheduledAlarm());

        ((MaterialSwitch) a.findViewById(R.id.ad_on)).setChecked(true);
        assertTrue(prefs.on());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).getNextStartedActivity(); // the permission request
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        // The alarm is set at AdhanScheduler's next event. Neither permission is granted, so the
        // state adds lines for the missing notification permission and for inexact alarms.
        AdhanScheduler.Event next = AdhanScheduler.nextAdhan(app);
        assertEquals(next.at, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(a.getString(R.string.adhan_state_next, Adan.prayerName(a, next.prayer, next.time.toLocalDate()),
                Adan.hm(next.time), "Casablanca") + "\n" + a.getString(R.string.adhan_state_no_notif)
                + "\n" + a.getString(R.string.adhan_state_inexact), text(a, R.id.ad_state));

        // Disarms before each control change, so the alarm the test then peeks at can only have
        // come from that control's rescheduling.
        disarm(am);
        ((MaterialSwitch) a.findViewById(R.id.ad_jumua_on)).setChecked(false);
        assertFalse(prefs.jumuaAdhan());
        assertEquals(AdhanScheduler.nextAdhan(app).at, alarms.peekNextScheduledAlarm().triggerAtTime);

        ChipGroup chips = a.findViewById(R.id.ad_prayers);
        // There are five prayer chips, and clicking each one once leaves none chosen, so all five
        // start chosen; with no prayers left there is no alarm and the state starts with the none
        // text.
        assertEquals(5, chips.getChildCount());
        disarm(am);
        for (int i = 0; i < 5; i++) chips.getChildAt(i).performClick();
        assertTrue(prefs.prayers().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(text(a, R.id.ad_state).startsWith(a.getString(R.string.adhan_state_none)));

        // Granting notifications and exact alarms removes both warning lines, so the state holds
        // only the next-adhan line.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Choosing only the fifth chip leaves Isha alone, and the alarm moves to the next Isha
        // after now plus one second.
        chips.getChildAt(4).performClick();
        assertEquals(EnumSet.of(Prayer.ISHA), prefs.prayers());
        ZonedDateTime isha = service.next(casa, System.currentTimeMillis() + 1000, EnumSet.of(Prayer.ISHA)).time;
        assertEquals(isha.toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(a.getString(R.string.adhan_state_next, "Isha", Adan.hm(isha), "Casablanca"), text(a, R.id.ad_state));

        ((Slider) a.findViewById(R.id.ad_volume)).setValue(40);
        assertEquals(40, prefs.volume());

        ((MaterialSwitch) a.findViewById(R.id.ad_on)).setChecked(false);
        assertFalse(prefs.on());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(a.getString(R.string.adhan_state_off), text(a, R.id.ad_state));
    }
}
