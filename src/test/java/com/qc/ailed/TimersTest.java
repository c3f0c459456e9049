/*
 * Opens the timer list from the main screen's clock button with one connected light, then plays
 * the light's replies as GATT notifications and checks every frame the app writes, collected in
 * order in written. The query 242A2B42 asks for the table. The light answers with 25, six 14-byte
 * records and 52, split into 40-digit notifications. A save writes the whole table back twice, as
 * 23, six records and 0032. The list, the editor and the mode picker are built as separate
 * activities, so each test carries the started intent forward and hands the results back by hand.
 * Every test runs with the default zone set to GMT+08:00, which is restored afterwards.
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qc.ailed.widget.activity.AlarmClockListActivity;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.activity.SelectModeActivity;
import com.qc.ailed.widget.activity.SetTimerActivity;
import com.qc.ailed.widget.fragment.HomeLeftFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

/** Timers from the header clock button; the light's timer table as read and written. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    /**
     * The light's address; opening the timer list must pass it on as the address extra.
     */
    private static final String ADDR = "11:22:33:44:55:66";
    // lead, date yymmdd, time hhmm00, weekday mask, mode, colour/speed, 00, on (f0) / off (0f)
    private static final String WEEKLY = "f0" + "000000" + "0a1e00" + "0a" + "41" + "ff0000" + "00" + "f0";
    /**
     * WEEKLY is 10:30 on mask 0a (bits 1 and 3, Monday and Wednesday), mode 41 in red, on; this
     * one-off is dated 2099-12-31 (63 0c 1f) at 23:05 (17 05), mode 26, off.
     */
    private static final String ONE_OFF = "f0" + "630c1f" + "170500" + "00" + "26" + "010000" + "00" + "0f";
    /**
     * An empty slot is lead f0 then 26 zeros, so every record is 28 hex digits, or 14 bytes.
     */
    private static final String BLANK = "f0" + "0".repeat(26);

    /**
     * Every frame the app writes to the light, in order, filled through LedHost.recordWrites;
     * tests clear it before the step they check.
     */
    private final List<String> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private ColorMainActivity main;
    /**
     * The zone before the test, put back afterwards so that other tests keep their own default.
     */
    private TimeZone zone;

    @Before
    public void lightsClock() {
        // A phone in GMT+08:00; the app sets the light's clock and timers in the phone's zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void clockButtonListsTimersDeletesOneAndAddsOne() {
        AlarmClockListActivity list = openTimers();
        // The first written frame starting with 10 sets the light's clock: 10, eight bytes, then
        // 0001.
        String sync = written.stream().filter(f -> f.startsWith("10")).findFirst().get();
        assertTrue(sync, sync.matches("10[0-9A-F]{16}0001"));
        // The year is byte 1 * 100 + byte 2, followed by month and day in bytes 3 and 4.
        LocalDate today = LocalDate.of(hex(sync, 1) * 100 + hex(sync, 2), hex(sync, 3), hex(sync, 4));
        assertEquals(today.getDayOfWeek().getValue(), hex(sync, 8)); // Monday 1 .. Sunday 7
        assertEquals(2, Collections.frequency(written, "242A2B42")); // the main screen's, then the list's

        // A weekly record, a one-off, then four empty slots.
        reply("25" + WEEKLY + ONE_OFF + BLANK.repeat(4) + "52");
        assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
        // Both live records are listed in slot order.
        assertEquals(Arrays.asList("上午 10:30|一 三 |RGB: #ff0000|开", "晚上 23:5|2099-12-31|红色渐变|关"), rows(list));

        written.clear();
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The row's dialog deletes slot 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvDel).performClick();
        LedHost.settle();
        // The one-off moves up to slot 0 and the other five slots are written with lead 0f and
        // zeros; the table goes out twice, and then the list asks again.
        String table = ("23" + ONE_OFF + ("0f" + "0".repeat(26)).repeat(5) + "0032").toUpperCase();
        assertEquals(table + table + "242A2B42", String.join("", written));
        assertEquals(1, rows(list).size());

        written.clear();
        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        SetTimerActivity editor = Robolectric.buildActivity(SetTimerActivity.class, add.intent).setup().get();
        pickTime(editor, 0, 1); // earlier than now: the one-off timer moves to the next day
        ((CheckBox) editor.findViewById(R.id.mOpenCheckBox)).setChecked(true);
        pickMode(editor, picker -> { // colour page: the rim of the wheel at hue 0
            View wheel = picker.findViewById(R.id.color_picker_view);
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        });
        assertEquals("凌晨 00:01", text(editor, R.id.id_tv_timing_alarm_on_time));
        assertEquals("100%", text(editor, R.id.tvSelectMode));
        // The date field shows year-month-day; the record carries the year mod 100, the month and
        // the day as three hex bytes.
        String[] day = text(editor, R.id.id_text_week_tu).split("-");
        String date = String.format("%02x%02x%02x", Integer.parseInt(day[0]) % 100, Integer.parseInt(day[1]), Integer.parseInt(day[2]));
        editor.findViewById(R.id.btnSaveTime).performClick();
        LedHost.settle();
        // The picked date at 00:01:00, no weekdays, mode 41 in red, on.
        String record = "f0" + date + "000100" + "00" + "41" + "ff0000" + "00" + "f0";
        // The new record takes the first empty slot, after the one-off.
        table = ("23" + ONE_OFF + record + BLANK.repeat(4) + "0032").toUpperCase();
        assertEquals(table + table, String.join("", written));
        assertTrue(editor.isFinishing());

        written.clear();
        // Hands the editor's result to the list by hand, since the two activities were built
        // apart.
        shadowOf(list).receiveResult(add.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        LedHost.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("242A2B42242A2B42", String.join("", written)); // no reply: asked again after 2 s
    }

    @Test
    public void phoneZoneClockAndShownTimeAreWrittenAndClosedListStopsListening() {
        // Overrides the +08:00 from the setup; the hour in the clock frame must follow this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
        // The hour is read both before and after opening, so the test holds if an hour boundary
        // passes in between.
        int hour = LocalTime.now().getHour();
        AlarmClockListActivity list = openTimers();
        String sync = written.stream().filter(f -> f.startsWith("10")).findFirst().get();
        // Byte 5 of the clock frame is the hour.
        assertTrue(sync, Arrays.asList(hour, LocalTime.now().getHour()).contains(hex(sync, 5)));

        list.findViewById(R.id.activity_timerlist_btnAddTimer).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        SetTimerActivity editor = Robolectric.buildActivity(SetTimerActivity.class, add).setup().get();
        editor.findViewById(R.id.id_ll_time_alarm_on).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        String shown = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        dialog.findViewById(R.id.mTvOK).performClick(); // the time as the picker shows it
        assertTrue(text(editor, R.id.id_tv_timing_alarm_on_time).endsWith(shown));
        // A new timer starts on today's date in the phone's zone.
        assertEquals(LocalDate.now().toString(), text(editor, R.id.id_text_week_tu));

        Intent reply = new Intent("getAlarmData");
        // While the list is alive, one receiver listens for getAlarmData; destroying the list must
        // unregister it.
        assertEquals(1, shadowOf(list.getApplication()).getReceiversForIntent(reply).size());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        assertEquals(0, shadowOf(list.getApplication()).getReceiversForIntent(reply).size());
    }

    @Test
    public void replyKeepsLiveRecordsUpToTheFirstEmptySlot() {
        AlarmClockListActivity list = openTimers();
        // Dated 2001-01-01, in the past.
        String past = "f0" + "010101" + "0a0000" + "00" + "41" + "00ff00" + "00" + "f0";
        // A record with mask 7f and mode 50, which the test expects not to be listed.
        String unknownMode = "f0" + "000000" + "0b0000" + "7f" + "50" + "010000" + "00" + "f0";
        // Mask fe sets bits 1 to 7, every day of the week, with mode 00, off, at 12:00.
        String everyDay = "f0" + "000000" + "0c0000" + "fe" + "00" + "000000" + "00" + "0f";
        // The weekly record comes after the first empty slot.
        reply("25" + past + unknownMode + everyDay + BLANK + WEEKLY + BLANK + "52");
        // Only the everyday record is shown: the past one and the mode-50 one are dropped, and
        // nothing after the empty slot is read.
        assertEquals(Collections.singletonList("中午 12:0|一 二 三 四 五 六 日||关"), rows(list));
    }

    @Test
    public void editRewritesItsOwnSlotWithWeekdaysAndBuiltInMode() {
        AlarmClockListActivity list = openTimers();
        reply("25" + WEEKLY + ONE_OFF + BLANK.repeat(4) + "52");
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Edit opens the editor on slot 0, the weekly record, which is on.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvEdit).performClick();
        IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        SetTimerActivity editor = Robolectric.buildActivity(SetTimerActivity.class, edit.intent).setup().get();
        assertTrue(((CheckBox) editor.findViewById(R.id.mOpenCheckBox)).isChecked());

        pickTime(editor, 21, 5);
        editor.findViewById(R.id.id_fl_week_tu).performClick();
        LedHost.settle(); // the day list is laid out, ticked from the record
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unticks item 2, Wednesday, so that only Monday stays.
        days.getListView().performItemClick(days.getListView().getChildAt(2), 2, 2); // Wednesday off: Monday only
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LedHost.settle();
        assertEquals("一 ", text(editor, R.id.id_text_week_tu));
        pickMode(editor, picker -> { // built-in modes page: drag the wheel two rows on
            ((ViewGroup) picker.findViewById(R.id.mRadioGroup_content)).getChildAt(1).performClick();
            View wheel = picker.findViewById(R.id.myWheelView);
            // One wheel row is 40 dp, converted to pixels here.
            float row = 40 * picker.getResources().getDisplayMetrics().density;
            // The finger moves from 3 rows down to 0.75, that is 2.25 rows up.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 0.75f * row, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 0.75f * row, 0));
        });
        assertEquals("绿色渐变", text(editor, R.id.tvSelectMode));

        written.clear();
        editor.findViewById(R.id.btnSaveTime).performClick();
        LedHost.settle();
        // 21:05 (15 05), mask 02 for Monday only, mode 27, written back into the record's own slot
        // 0.
        String record = "f0" + "000000" + "150500" + "02" + "27" + "010000" + "00" + "f0";
        String table = ("23" + record + ONE_OFF + BLANK.repeat(4) + "0032").toUpperCase();
        assertEquals(table + table, String.join("", written));
    }

    @Test
    public void afterTheTableTheLightsSwitchRepliesMoveTheHeaderButtonAgain() {
        openTimers();
        reply("25" + WEEKLY + ONE_OFF + BLANK.repeat(4) + "52");
        ImageButton power = main.findViewById(R.id.view_led_head_btnPowerOff);
        // A switch reply with 24 in its third byte gives the power-off icon and one with 23 the
        // power icon, so the header still follows replies after the table has been read.
        LedHost.notifyFrame(gatt, "6615244199");
        assertEquals(R.drawable.icon_poweroff, shadowOf(power.getDrawable()).getCreatedFromResId());
        LedHost.notifyFrame(gatt, "6615234199");
        assertEquals(R.drawable.icon_power, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    /** Connects a light from the drawer, taps the header clock and opens the screen it starts. */
    private AlarmClockListActivity openTimers() {
        LedHost host = new LedHost();
        main = host.start();
        BluetoothDevice device = host.scan("LEDBLE-01", ADDR);
        HomeLeftFragment left = (HomeLeftFragment) main.getSupportFragmentManager().findFragmentById(R.id.mLeftLayout);
        ExpandableListView devices = left.getView().findViewById(R.id.list);
        // Taps the first light in the first group of the drawer's list, which starts the
        // connection.
        devices.performItemClick(null, devices.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        gatt = host.answer(device, true);
        // From here on every write lands in written.
        LedHost.recordWrites(gatt, written);
        LedHost.pause();
        main.findViewById(R.id.view_led_head_btnClock).performClick();
        // The clock button starts the list screen with the light's address.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ADDR, next.getStringExtra("address"));
        AlarmClockListActivity list = Robolectric.buildActivity(AlarmClockListActivity.class, next).setup().get();
        // Lets the list send its query before the test replies.
        LedHost.settle();
        return list;
    }

    /** The light's answer in five notifications, with a switch reply in between that is not part of it. */
    private void reply(String hex) {
        // A 172-digit answer gives chunks at 0, 40, 80, 120 and 160, the last only 12 digits long;
        // the switch reply CC233300 arrives after the second chunk and must not be taken as part
        // of the table.
        for (int i = 0; i < hex.length(); i += 40) {
            LedHost.notifyFrame(gatt, hex.substring(i, Math.min(hex.length(), i + 40)));
            if (i == 40) {
                LedHost.notifyFrame(gatt, "CC233300");
            }
        }
    }

    private static void pickTime(SetTimerActivity editor, int hour, int minute) {
        editor.findViewById(R.id.id_ll_time_alarm_on).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.mTvOK).performClick();
    }

    private static void pickMode(SetTimerActivity editor, Consumer<SelectModeActivity> choose) {
        editor.findViewById(R.id.llSelectModeLayout).performClick();
        // The editor starts the picker for a result; the test builds the picker, lets choose act
        // on it, confirms it and passes its result back to the editor.
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        SelectModeActivity picker = Robolectric.buildActivity(SelectModeActivity.class, request.intent).setup().get();
        choose.accept(picker);
        LedHost.settle();
        picker.findViewById(R.id.btnConfirm).performClick();
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static List<String> rows(AlarmClockListActivity list) {
        ListView view = list.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Builds a fresh row view for each position, with no old view to reuse.
            View row = view.getAdapter().getView(i, null, view);
            out.add(text(row, R.id.tvDate) + "|" + text(row, R.id.tvWeek) + "|" + text(row, R.id.tvModeName) + "|" + text(row, R.id.tvStatu));
        }
        return out;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int hex(String frame, int index) {
        // Byte i of a hex frame is digits 2i and 2i+1 read in base 16, so index 5 reads digits 10
        // and 11.
        return Integer.parseInt(frame.substring(2 * index, 2 * index + 2), 16);
    }
}
