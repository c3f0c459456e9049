/*
 * Robolectric tests for creating, editing, sending and deleting custom light modes. openTab
 * connects the main activity to the light that LedHost scans, records every GATT write into
 * written and opens the custom mode list. editor turns the activity the screen just started into a
 * running CustomModeActivity, and backToList resumes the main screen so the list shows what was
 * saved. Modes are stored as ScheduleData under "modeListData", and mode() shows which fields hold
 * the name, speed, type and slots. The send assertions pin down the whole frame written for a
 * mode.
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qc.ailed.filter.ConnectionManager;
import com.qc.ailed.model.Resolution;
import com.qc.ailed.model.ScheduleData;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.ColorPickView;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.activity.CustomModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The custom mode tab (ModeListFragment) and its editor (CustomModeActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomModesTest {
    private ColorMainActivity main;
    private BluetoothGatt gatt;
    /**
     * Filled by the recorder that openTab attaches; send clears it before each click.
     */
    private final List<String> written = new ArrayList<>();

    private ListView openTab() {
        LedHost host = new LedHost();
        main = host.start();
        BluetoothDevice d = host.scan("LEDBLE-01", "11:22:33:44:55:66");
        // The scan found only LEDBLE-01, so entry 0 is that device.
        main.connectDevice(ConnectionManager.getCurrent().getDevices().get(0));
        gatt = host.answer(d, true);
        LedHost.recordWrites(gatt, written);
        LedHost.pause();
        main.findViewById(R.id.tvCustomMode).performClick();
        LedHost.settle();
        // Forgets the activities started so far, so editor() picks up only the one started by the
        // next click.
        shadowOf(main).clearNextStartedActivities();
        return main.findViewById(R.id.fragment_custom_modelist_lstView);
    }

    /** The started editor closes and the list screen comes back to the front. */
    private void backToList() {
        // Pausing, then resuming, stands for returning from the finished editor; the list checks
        // after each call depend on this resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        LedHost.settle();
    }

    private CustomModeActivity editor() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started intent carries the extras ("pos", "modeEntity") that tell the editor whether
        // it adds or edits.
        return Robolectric.buildActivity(CustomModeActivity.class, next).setup().get();
    }

    /** Clicks a row button and returns every chunk written to the light, joined (frames over 20 bytes are split). */
    private String send(ListView list, int row) {
        written.clear();
        LedHost.pause();
        // getView with no convertView builds a fresh row whose button sends that row's mode.
        list.getAdapter().getView(row, null, list).findViewById(R.id.uc_cell_custom_modelist_btnSend).performClick();
        LedHost.settle();
        return String.join("", written);
    }

    private static String repeat(String s, int n) {
        return String.join("", java.util.Collections.nCopies(n, s));
    }

    @Test
    public void addSendEditDelete() {
        ListView list = openTab();
        main.findViewById(R.id.fragment_custom_modelist_btnAdd).performClick();
        CustomModeActivity add = editor();
        List<Resolution> slots = add.getAdapter().getColors();
        // A new mode's defaults: 16 slots, with the colour read through getHeight; red first, blue
        // third, and 0 in the empty ones.
        assertEquals(16, slots.size());
        assertEquals(Color.RED, slots.get(0).getHeight());
        assertEquals(Color.BLUE, slots.get(2).getHeight());
        assertEquals(0, slots.get(3).getHeight());

        // slot 4: pick a colour on the wheel, brightness 50, OK
        GridView grid = add.findViewById(R.id.gvCustomMode);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickView wheel = dialog.findViewById(R.id.color_picker_view);
        // measure(0, 0) gives the dialog's wheel a size without a layout pass, so c is its centre.
        wheel.measure(0, 0);
        float c = wheel.getMeasuredWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, c, c, 0));
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(50);
        dialog.findViewById(R.id.mTvOK).performClick();
        // The colour is read back from the wheel, so the assertions follow whatever the centre
        // touch picked.
        int picked = wheel.getCenterColor();
        assertEquals(picked, slots.get(3).getHeight());
        // A slot's getWidth holds the brightness set on the SeekBar.
        assertEquals(50, slots.get(3).getWidth());
        // long press clears slot 1
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(0, slots.get(0).getHeight());

        ((EditText) add.findViewById(R.id.activity_custom_mode_txtName)).setText("M1");
        ((SeekBar) add.findViewById(R.id.activity_custom_mode_seekBarSpeed)).setProgress(40);
        ((RadioButton) add.findViewById(R.id.activity_custom_mode_rb_Strobe)).setChecked(true);
        add.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        assertTrue(add.isFinishing());
        backToList();

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("M1", ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeName)).getText().toString());
        assertEquals("频闪", ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvModeType)).getText().toString());
        assertEquals("40", ((TextView) row.findViewById(R.id.uc_cell_custom_modelist_tvSpeed)).getText().toString());
        assertEquals(16, ((GridView) row.findViewById(R.id.myGridView)).getAdapter().getCount());
        String rgb = String.format("%06X", picked & 0xffffff);
        // Frame as traced: "99", then one RGB triple per slot (the cleared slot 1, green, blue,
        // the picked colour, then twelve empty slots, each written as 010203). Then speed byte 3C
        // = 100 - 40, type byte 3C for strobe, and "FF66". That makes 1 + 48 + 2 + 2 = 53 bytes,
        // so the frame arrives as several writes.
        assertEquals("99" + "010203" + "00FF00" + "0000FF" + rgb + repeat("010203", 12) + "3C" + "3C" + "FF66", send(list, 0));

        // Edit reopens it filled in; Save overwrites the entry and keeps the untouched speed
        row.findViewById(R.id.uc_cell_custom_modelist_btnEdit).performClick();
        CustomModeActivity edit = editor();
        EditText name = edit.findViewById(R.id.activity_custom_mode_txtName);
        assertEquals("M1", name.getText().toString());
        assertEquals(40, ((SeekBar) edit.findViewById(R.id.activity_custom_mode_seekBarSpeed)).getProgress());
        assertTrue(((RadioButton) edit.findViewById(R.id.activity_custom_mode_rb_Strobe)).isChecked());
        name.setText("M2");
        edit.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        // Reads storage directly to show that Save replaced entry 0 rather than appending a second
        // one.
        List<ScheduleData> stored = PreferenceStore.INSTANCE.getItems(main, "modeListData");
        assertEquals(1, stored.size());
        assertEquals("M2", stored.get(0).getLabel());
        assertEquals(40, stored.get(0).getStartMinute());
        backToList();

        list.getAdapter().getView(0, null, list).findViewById(R.id.uc_cell_custom_modelist_btnDelete).performClick();
        assertEquals(0, list.getCount());
        assertEquals(0, PreferenceStore.INSTANCE.getItems(main, "modeListData").size());
    }

    /**
     * Field mapping used by these tests: label is the name, startMinute the speed, endMinute the
     * type (0 gradual, 1 jump, 2 strobe, as the frames below show), and segments the colour slots.
     */
    private static ScheduleData mode(String label, int speed, int type, Resolution... slots) {
        ScheduleData m = new ScheduleData();
        m.setLabel(label);
        m.setStartMinute(speed);
        m.setEndMinute(type);
        m.setSegments(new ArrayList<>(Arrays.asList(slots)));
        return m;
    }

    @Test
    public void frameSpeedAndTypeRules() {
        // Resolution takes brightness first, then colour, matching getWidth and getHeight.
        Resolution orange = new Resolution(100, 0xFFFF8000);
        // A blank slot: brightness -1, colour 0.
        Resolution blank = new Resolution(-1, 0);
        PreferenceStore.INSTANCE.putItems(RuntimeEnvironment.getApplication(), "modeListData", Arrays.asList(
                mode("a", 0, 0, orange, blank), // speed 0 -> 100 (0x64), gradual
                mode("b", 100, 1, orange),      // 100 -> 0, raised to 1, jump
                mode("c", 98, 2, orange),       // 98 -> 2, scales to 0 -> 1, strobe
                mode("d", 50, 3, orange)));     // no such type: nothing sent
        ListView list = openTab();
        assertEquals(4, list.getCount());
        // Row a sends FF8000, its blank slot as 010203, speed 64 (100 - 0) and type 3A. Row b has
        // a single slot, so a single triple, with speed 01 and type 3B. Row c sends speed 01 with
        // type 3C.
        assertEquals("99FF8000010203643AFF66", send(list, 0));
        assertEquals("99FF8000013BFF66", send(list, 1));
        assertEquals("99FF8000013CFF66", send(list, 2));
        // An unknown type writes nothing, so the joined string is empty.
        assertEquals("", send(list, 3));
    }

    @Test
    public void okKeepsTheBrightnessTheBarShows() {
        // Builds the editor directly with the extras that editor() would find in a started intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomModeActivity.class)
                .putExtra("pos", 0).putExtra("modeEntity", mode("a", 30, 1, new Resolution(50, Color.GREEN)));
        CustomModeActivity edit = Robolectric.buildActivity(CustomModeActivity.class, intent).setup().get();
        GridView grid = edit.findViewById(R.id.gvCustomMode);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Tapping the slot and pressing OK without moving the bar must leave the slot's brightness
        // as it was.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvOK).performClick();
        assertEquals(50, edit.getAdapter().getColors().get(0).getWidth());
    }

    @Test
    public void saveRules() {
        PreferenceStore.INSTANCE.putItems(RuntimeEnvironment.getApplication(), "modeListData", Arrays.asList(
                mode("a", 30, 1, new Resolution(100, Color.RED)), mode("b", 70, 2, new Resolution(100, Color.RED))));
        // editing entry 2 with an empty name changes only entry 2
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomModeActivity.class)
                .putExtra("pos", 1).putExtra("modeEntity", mode("b", 70, 1, new Resolution(20, Color.GREEN)));
        CustomModeActivity edit = Robolectric.buildActivity(CustomModeActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.activity_custom_mode_txtName)).setText("");
        edit.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        // a new mode saved untouched: default name, speed 100, gradual, RGB then blank slots, copied
        CustomModeActivity add = Robolectric.buildActivity(CustomModeActivity.class).setup().get();
        add.findViewById(R.id.activity_custom_mode_btnSave).performClick();
        // Changing the editor's slot after Save must not change what was stored; stored slot 0
        // below checks this.
        add.getAdapter().resetItem(0);

        List<ScheduleData> stored = PreferenceStore.INSTANCE.getItems(RuntimeEnvironment.getApplication(), "modeListData");
        assertEquals(3, stored.size());
        assertEquals("a", stored.get(0).getLabel());
        assertEquals(30, stored.get(0).getStartMinute());
        // The empty name stays empty; only the untouched new mode below gets the default name.
        assertEquals("", stored.get(1).getLabel());
        assertEquals(70, stored.get(1).getStartMinute());
        assertEquals(1, stored.get(1).getEndMinute());
        assertEquals(Color.GREEN, stored.get(1).getSegments().get(0).getHeight());
        ScheduleData added = stored.get(2);
        assertEquals("新模式", added.getLabel());
        assertEquals(100, added.getStartMinute());
        assertEquals(0, added.getEndMinute());
        assertEquals(16, added.getSegments().size());
        assertEquals(Color.RED, added.getSegments().get(0).getHeight());
        // The last slot is still blank, with brightness -1.
        assertEquals(-1, added.getSegments().get(15).getWidth());
    }
}
