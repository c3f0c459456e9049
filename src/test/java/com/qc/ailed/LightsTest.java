/*
 * Drives the main colour screen through LedHost, an in-test Bluetooth host: scans add lights to
 * the drawer, tapping a row connects, and the returned BluetoothGatt is used to read the last
 * frame the app wrote or to feed frames back from the light. Each test starts from a new LedHost
 * created in freshInstall, and the activity is started either directly or lazily by connect. The
 * tests check the drawer's LED-only, de-duplicated list and its persisted copy. They also check
 * the finish paths for missing location or permission, the first-time type dialog, connect
 * retries, power state in both directions, the disconnect on back, and how alarm frames are
 * batched into a broadcast.
 */
package com.qc.ailed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qc.ailed.adapter.DeviceGroupAdapter;
import com.qc.ailed.filter.ConnectionManager;
import com.qc.ailed.filter.DeviceNameFilter;
import com.qc.ailed.model.BleDevice;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.fragment.HomeLeftFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Find, connect and switch lights, back. */
@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    /**
     * A new LedHost for every test, so saved preferences and scan state from one test never reach
     * the next.
     */
    private LedHost h;
    /**
     * Left null until a test starts the activity; connect only starts it when it is still null.
     */
    private ColorMainActivity main;

    @Before
    public void freshInstall() {
        h = new LedHost();
    }

    private ExpandableListView drawerList() {
        // The drawer list lives inside HomeLeftFragment in the left layout, so it is reached
        // through the fragment's view rather than the activity.
        HomeLeftFragment f = (HomeLeftFragment) main.getSupportFragmentManager().findFragmentById(R.id.mLeftLayout);
        return f.getView().findViewById(R.id.list);
    }

    /** Taps the light in the drawer (group g, row c). */
    private void tap(int g, int c) {
        ExpandableListView list = drawerList();
        // performItemClick needs a flat position, in which each group header takes a slot. With
        // group 0 expanded, child (0,0) is flat position 1, which is the value MusicPickColorTest
        // passes directly.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        list.performItemClick(null, flat, c);
        LedHost.settle();
    }

    private int icon() {
        // Compares the resource id the power button's drawable was created from, since two
        // Drawable instances cannot be compared for equality.
        return shadowOf(((ImageButton) main.findViewById(R.id.view_led_head_btnPowerOff)).getDrawable()).getCreatedFromResId();
    }

    private BluetoothGatt connect(String name, String address, int row) {
        // Reuses an already started activity, so a second connect tapping row 1 reaches the same
        // screen and both lights stay connected.
        if (main == null) {
            main = h.start();
        }
        BluetoothDevice d = h.scan(name, address);
        tap(0, row);
        // The true answer completes the connection, and the returned gatt is the handle the
        // assertions read writes from and send frames through.
        return h.answer(d, true);
    }

    @Test
    public void scanListsLedLightsOnceUnderMyDevicesAndRefreshScansAgain() {
        main = h.start();
        h.scan("LEDBLE-01", "11:22:33:44:55:01");
        h.scan("Phone", "11:22:33:44:55:03");
        h.scan("LEDBlue-02", "11:22:33:44:55:02");
        h.scan("LEDBLE-01", "11:22:33:44:55:01");
        DeviceGroupAdapter a = (DeviceGroupAdapter) drawerList().getExpandableListAdapter();
        assertEquals(1, a.getGroupCount());
        assertEquals("我的设备", a.getGroups().get(0).getSubtitle());
        assertEquals("[LEDBLE-01, LEDBlue-02]", names(a.getChildren().get(0)));
        assertTrue(DeviceNameFilter.isLedDevice("LEDBLE-01"));
        // The same two names must also be stored in PreferenceStore's group data, not only shown
        // in the adapter.
        assertEquals("[LEDBLE-01, LEDBlue-02]", names(PreferenceStore.INSTANCE.getGroupData(main).getGroups().get(0)));
        // Each scanned light gets an entry in the "localData" int map, keyed by its address, with
        // 0 as its value.
        assertEquals(Integer.valueOf(0), PreferenceStore.INSTANCE.getIntMap(main, "localData").get("11:22:33:44:55:01"));

        ConnectionManager before = ConnectionManager.getCurrent();
        // Refresh must replace the current ConnectionManager and empty the group's child list in
        // place: the adapter's list fetched before the click is the one that refills when scanning
        // starts again.
        main.findViewById(R.id.ibRefresh).performClick();
        LedHost.settle();
        assertNotSame(before, ConnectionManager.getCurrent());
        assertTrue(a.getChildren().get(0).isEmpty()); // the group keeps its (now empty) list
        h.scan("LEDBlue-02", "11:22:33:44:55:02");
        assertEquals("[LEDBlue-02]", names(ConnectionManager.getCurrent().getDevices()));
        // One rescanned light gives one row, so the old entries were not kept alongside the new
        // one.
        assertEquals(1, a.getChildren().get(0).size());
    }

    private static String names(List<BleDevice> devices) {
        return devices.stream().map(BleDevice::getName).collect(Collectors.toList()).toString();
    }

    @Test
    public void withoutLocationOrItsPermissionTheMainScreenCloses() {
        ShadowLocationManager location = shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE));
        // With both GPS and network providers off, the activity is expected to show a dialog whose
        // negative button leads to the location settings screen.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main = h.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        LedHost.settle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
        // Returning from settings with RESULT_CANCELED must finish the screen.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Second case: location is on but coarse location is refused, so the activity starts
        // normally and only finishes once the permission result arrives.
        shadowOf(h.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main = h.start();
        assertFalse(main.isFinishing());
        // 11 is the request code the activity checks for in onRequestPermissionsResult. A denied
        // result there must finish the activity and leave no LE scan callback registered.
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(h.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tapConnectsShowsNameAndFirstTimeLightTypeDialogSendsChoice() {
        BluetoothGatt g = connect("LEDBLE-01", "11:22:33:44:55:01", 0);
        // A connected light shows its scanned name as the title and makes the clock button and
        // power area visible.
        assertEquals("LEDBLE-01", ((TextView) main.findViewById(R.id.view_led_head_tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_led_head_btnClock).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_led_head_layoutPower).getVisibility());
        // The first connection to a light opens the light-type dialog; choosing the second type
        // and confirming must send exactly the asserted frame.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2).performClick();
        dialog.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnConfirm).performClick();
        assertEquals("22010211", LedHost.lastWritten(g));
    }

    @Test
    public void fourFailedConnectsEndInConnectingFailedDialog() {
        main = h.start();
        BluetoothDevice d = h.scan("LEDBLE-01", "11:22:33:44:55:01");
        tap(0, 0);
        // The list is taken before the four failed answers and is seen to grow to four, one gatt
        // per attempt. So the app retries after each failure up to a fourth attempt.
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        for (int i = 0; i < 4; i++) {
            h.answer(d, false);
        }
        assertEquals(4, gatts.size());
        // Failed attempts close their gatt, including the last one; only then does the failure
        // dialog appear, titled with LIST_Connecting_failed.
        assertTrue(shadowOf(gatts.get(2)).isClosed());
        assertTrue(shadowOf(gatts.get(3)).isClosed()); // the fourth failure too
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        assertEquals(main.getString(R.string.LIST_Connecting_failed), shadowOf(failed).getTitle().toString());
    }

    @Test
    public void servicesFoundAfterASecondTapAreKeptUnderTheirOwnLight() {
        main = h.start();
        BluetoothDevice d1 = h.scan("LEDBLE-01", "11:22:33:44:55:01");
        h.scan("LEDBlue-02", "11:22:33:44:55:02");
        tap(0, 0);
        // The second tap comes before the first light has answered. Its services must still be
        // recorded under the first light's address, not under the light tapped last.
        tap(0, 1);
        h.answer(d1, true);
        assertNotNull(h.service.findCharacteristic("0000ffe9-0000-1000-8000-00805f9b34fb", "11:22:33:44:55:01"));
    }

    @Test
    public void powerButtonSwitchesAndLightRepliesSetTheIcon() {
        BluetoothGatt g = connect("LEDBLE-01", "11:22:33:44:55:01", 0);
        View power = main.findViewById(R.id.view_led_head_btnPowerOff);
        LedHost.pause();
        // Each click flips the power state: it writes a different frame and sets the icon at once,
        // without waiting for the light to reply.
        power.performClick();
        assertEquals("CC2333", LedHost.lastWritten(g));
        assertEquals(R.drawable.icon_power, icon());
        LedHost.pause();
        power.performClick();
        assertEquals("CC2433", LedHost.lastWritten(g));
        assertEquals(R.drawable.icon_poweroff, icon());

        // Frames sent back from the light drive the same icon and also store "<address>_isOpened"
        // in PreferenceStore, so the state is kept even when the app did not send the change.
        LedHost.notifyFrame(g, "6615234199");
        assertEquals(R.drawable.icon_power, icon());
        assertTrue(PreferenceStore.INSTANCE.getBoolean(main, "11:22:33:44:55:01_isOpened"));
        LedHost.notifyFrame(g, "6615244199");
        assertEquals(R.drawable.icon_poweroff, icon());
        assertFalse(PreferenceStore.INSTANCE.getBoolean(main, "11:22:33:44:55:01_isOpened"));
    }

    @Test
    public void backDisconnectsEveryConnectedLight() {
        BluetoothGatt g1 = connect("LEDBLE-01", "11:22:33:44:55:01", 0);
        BluetoothGatt g2 = connect("LEDBlue-02", "11:22:33:44:55:02", 1);
        SecurityManager old = System.getSecurityManager();
        // Back ends in System.exit(0); the NoExit security manager turns that into a
        // SecurityException carrying "exit 0", and finally puts the old manager back so later
        // tests can exit normally.
        System.setSecurityManager(new HelpAlarmCrashTest.NoExit());
        try {
            main.onBackPressed();
            fail("System.exit expected");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // These checks run after the exit was caught, so both gatts must have been closed before
        // exit was called.
        assertTrue(shadowOf(g1).isClosed());
        assertTrue(shadowOf(g2).isClosed());
    }

    @Test
    public void lightFramesBatchAlarmsInFivesAndReportSwitchAndType() {
        BluetoothGatt g = connect("LEDBLE-01", "11:22:33:44:55:01", 0);
        // Closes the first-time type dialog so that the dialog checked next is the one opened by
        // the light's frame.
        ShadowDialog.getLatestDialog().dismiss();
        // the light sends frames only once its client config descriptor enables them
        BluetoothGattDescriptor config = g.getService(LedHost.NOTIFY_SERVICE)
                .getCharacteristic(LedHost.NOTIFY_CHARACTERISTIC).getDescriptor(LedHost.CLIENT_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        // This frame from the light must reopen the type dialog with the first type already
        // checked.
        LedHost.notifyFrame(g, "e20133");
        Dialog type = ShadowDialog.getLatestDialog();
        assertTrue(type.isShowing());
        assertTrue(((RadioButton) type.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1)).isChecked());

        // Alarm-style frames are mixed with other frames. Only five of them make up the one
        // "getAlarmData" broadcast, in arrival order, and the sixth alarm-style frame ("2b") does
        // not produce a second broadcast.
        String[] frames = {"25010203", "13000000", "26000031", "cc233300", "27", "28", "29", "2a", "2b"};
        for (String f : frames) {
            LedHost.notifyFrame(g, f);
        }
        List<Intent> batches = new ArrayList<>();
        for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
            if ("getAlarmData".equals(i.getAction())) {
                batches.add(i);
            }
        }
        assertEquals(1, batches.size());
        // The batch is a Serializable extra named "data"; its toString order matches the order in
        // which the frames arrived.
        assertEquals("[25010203, 27, 28, 29, 2a]", batches.get(0).getSerializableExtra("data").toString());
        // "cc233300" stays out of the batch and records the light as on
        assertTrue(PreferenceStore.INSTANCE.getBoolean(main, "11:22:33:44:55:01_isOpened"));
    }
}
