package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qc.ailed.adapter.DeviceGroupAdapter;
import com.qc.ailed.model.BleDevice;
import com.qc.ailed.model.GroupData;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.ToastHelper;
import com.qc.ailed.widget.activity.ColorMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Groups in the drawer (HomeLeftFragment, DeviceGroupAdapter and the menu dialogs). */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private final LedHost host = new LedHost();
    private ColorMainActivity main;
    private ExpandableListView list;

    @Test
    public void addRenameAndDeleteGroup() {
        BluetoothDevice a = open("11:22:33:44:55:01")[0];
        connect(0, 0, a);
        addGroup("");
        assertEquals("请输入分组名称", ToastHelper.getMessageView().getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        addGroup("客厅");
        addGroup("书房");
        longPress(1, -1);
        click(R.id.tvRenameGroup);
        type("卧室");
        assertEquals("卧室", saved().getItems().get(1).getSubtitle());
        longPress(0, 0);
        click(R.id.tvMoveLight);
        pickGroup("书房");
        longPress(1, -1);
        click(R.id.tvDelGroup); // the empty group before the light's: the light stays under 书房
        assertEquals("书房", adapter().getGroupItem(1).getSubtitle());
        assertEquals(a.getAddress(), ((BleDevice) adapter().getChild(1, 0)).getAddress());
        longPress(1, -1);
        click(R.id.tvDelGroup);
        assertEquals(1, adapter().getGroupCount());
        assertEquals(a.getAddress(), ((BleDevice) adapter().getChild(0, 0)).getAddress());
        assertEquals(1, saved().getItems().size());
        assertEquals(0, (int) PreferenceStore.INSTANCE.getIntMap(host.app, "localData").get(a.getAddress()));
    }

    @Test
    public void deletingAGroupKeepsTheLightsOfLaterGroupsAfterAScan() {
        BluetoothDevice[] lights = open("11:22:33:44:55:01", "11:22:33:44:55:02");
        addGroup("G1");
        addGroup("G2");
        for (String group : new String[] {"G1", "G2"}) {
            connect(0, 0, lights[group.equals("G1") ? 0 : 1]);
            longPress(0, 0);
            click(R.id.tvMoveLight);
            pickGroup(group);
        }
        longPress(1, -1);
        click(R.id.tvDelGroup);
        refresh(lights);
        assertEquals("G2", adapter().getGroupItem(1).getSubtitle());
        assertEquals(lights[1].getAddress(), ((BleDevice) adapter().getChild(1, 0)).getAddress());
    }

    @Test
    public void aGroupTappedAfterARefreshOpensWhileItsLightsAreSoughtAgain() {
        open("11:22:33:44:55:01");
        addGroup("客厅");
        main.findViewById(R.id.ibRefresh).performClick();
        tap(flat(1, -1));
        assertEquals("客厅", ((TextView) main.findViewById(R.id.view_led_head_tvTitle)).getText().toString());
    }

    @Test
    public void lightMenuRenamesMovesRemovesAndAsksLightType() {
        BluetoothDevice a = open("11:22:33:44:55:01", "11:22:33:44:55:02")[0];
        BluetoothGatt g = connect(0, 0, a);
        addGroup("客厅");
        longPress(0, 1); // a light never connected gets no menu
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        longPress(0, 0);
        click(R.id.tvRenameLight);
        type("台灯");
        assertEquals("台灯", PreferenceStore.INSTANCE.getString(host.app, a.getAddress()));
        assertEquals("台灯", saved().getGroups().get(0).get(0).getName());
        longPress(0, 0);
        click(R.id.tvMoveLight); // lists the other groups only
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.groupRecyclerView)).getChildCount());
        pickGroup("客厅");
        assertEquals(a.getAddress(), adapter().getChildren().get(1).get(0).getAddress());
        assertEquals(1, (int) PreferenceStore.INSTANCE.getIntMap(host.app, "localData").get(a.getAddress()));
        longPress(1, 0);
        click(R.id.tvRemoveGroup);
        assertTrue(adapter().getChildren().get(1).isEmpty());
        assertEquals(0, (int) PreferenceStore.INSTANCE.getIntMap(host.app, "localData").get(a.getAddress()));
        longPress(0, 1);
        LedHost.pause();
        click(R.id.tvSelectLightType);
        assertEquals("E20177", LedHost.lastWritten(g));
        LedHost.notifyFrame(g, "e20233");
        Dialog typeDialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) typeDialog.findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2)).isChecked());
    }

    @Test
    public void groupTapConnectsAndOpensItAndItsButtonsSwitchAllLights() {
        BluetoothDevice[] lights = open("11:22:33:44:55:01", "11:22:33:44:55:02", "11:22:33:44:55:03");
        addGroup("客厅");
        for (BluetoothDevice d : lights) {
            connect(0, 0, d);
            longPress(0, 0);
            click(R.id.tvMoveLight);
            pickGroup("客厅");
        }
        refresh(lights);
        tap(flat(1, -1));
        BluetoothGatt[] gatts = new BluetoothGatt[3];
        for (int i = 0; i < 3; i++) {
            gatts[i] = host.answer(lights[i], true);
        }
        assertEquals("客厅", ((TextView) main.findViewById(R.id.view_led_head_tvTitle)).getText().toString());
        LedHost.pause();
        main.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        for (BluetoothGatt g : gatts) {
            assertEquals("CC2333", LedHost.lastWritten(g));
        }
        refresh(lights);
        row(flat(1, -1)).findViewById(R.id.btnCloseAllLight).performClick();
        for (int i = 0; i < 3; i++) {
            gatts[i] = host.answer(lights[i], true);
        }
        for (BluetoothGatt g : gatts) {
            assertEquals("CC2433", LedHost.lastWritten(g));
        }
        row(flat(1, -1)).findViewById(R.id.btnOpenAllLight).performClick();
        for (BluetoothGatt g : gatts) {
            assertEquals("CC2333", LedHost.lastWritten(g));
        }
    }

    private BluetoothDevice[] open(String... addresses) {
        main = host.start();
        list = main.findViewById(R.id.list);
        BluetoothDevice[] lights = new BluetoothDevice[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            lights[i] = host.scan("LEDBLE-0" + (i + 1), addresses[i]);
        }
        return lights;
    }

    /** Drawer refresh: every link dropped, then the lights are found again. */
    private void refresh(BluetoothDevice... lights) {
        main.findViewById(R.id.ibRefresh).performClick();
        LedHost.settle();
        for (BluetoothDevice d : lights) {
            host.scan(d.getName(), d.getAddress());
        }
    }

    private void tap(int flat) {
        list.performItemClick(row(flat), flat, 0);
    }

    /** Taps the light in the drawer and lets it answer; closes the first-time light-type dialog. */
    private BluetoothGatt connect(int group, int child, BluetoothDevice d) {
        tap(flat(group, child));
        BluetoothGatt g = host.answer(d, true);
        ShadowDialog.getLatestDialog().dismiss();
        LedHost.settle();
        return g;
    }

    private void addGroup(String name) {
        main.findViewById(R.id.tvAddMenu).performClick();
        type(name);
    }

    /** Types into the shown name dialog (dialog_modify_group) and confirms. */
    private void type(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etGroup)).setText(text);
        d.findViewById(R.id.mTvOK).performClick();
        LedHost.settle();
    }

    private void longPress(int group, int child) {
        int flat = flat(group, child);
        list.getOnItemLongClickListener().onItemLongClick(list, row(flat), flat, 0);
        LedHost.settle();
    }

    private void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        LedHost.settle();
    }

    /** Taps the row of the shown MoveDeviceDialog that names the group. */
    private void pickGroup(String name) {
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.groupRecyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.tvGroupName)).getText().toString())) {
                item.performClick();
                LedHost.settle();
                return;
            }
        }
        throw new AssertionError("no group " + name + " among " + rv.getChildCount());
    }

    private int flat(int group, int child) {
        return list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child));
    }

    private View row(int flat) {
        LedHost.settle();
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private DeviceGroupAdapter adapter() {
        return (DeviceGroupAdapter) list.getExpandableListAdapter();
    }

    private GroupData saved() {
        return PreferenceStore.INSTANCE.getGroupData(host.app);
    }
}
