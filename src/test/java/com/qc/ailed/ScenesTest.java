/*
 * Tests the scene grid, its editor and the long-press action dialog, with scenes stored in
 * PreferenceStore under "sceneListData". The grid lists the stored scenes followed by a trailing
 * empty-named add tile. Tapping a scene sends its frame. The add tile opens the album, and a valid
 * picture opens EditSceneActivity, whose result adds a scene before the tile. Rename and remove
 * act through a dialog opened by a long press. Picture bytes pass between the screens through
 * ByteCache, and the activity results are handed back by hand with Robolectric's receiveResult.
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.qc.ailed.filter.ConnectionManager;
import com.qc.ailed.model.Scene;
import com.qc.ailed.util.ByteCache;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.activity.EditSceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The scene tab (SceneFragment), its editor (EditSceneActivity) and SceneActionDialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenesTest {

    /**
     * Calls the long-click listener directly with a null view, then clicks the given action in the
     * dialog it opens. The dialog returned is the latest one afterwards, which for rename is the
     * name dialog rather than the action menu.
     */
    private static Dialog longPress(GridView grid, int position, int action) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** A 100x100 picture: its left half one colour, its right half another. */
    private static void writePhoto(File png, int left, int right) throws Exception {
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(left);
        Canvas canvas = new Canvas(photo);
        // Clipping to the right 50 columns limits drawColor to that half, so the left half keeps
        // its first colour.
        canvas.clipRect(50, 0, 100, 100);
        canvas.drawColor(right);
        try (FileOutputStream os = new FileOutputStream(png)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    @Test
    public void anotherPictureWithTheSameColourIsSaved() throws Exception {
        // ByteCache is given a one-byte array before the editor starts; after the save it must
        // hold a decodable picture.
        ByteCache.INSTANCE.setData(new byte[]{0});
        // currColor is passed as a long while the result is read back as an int, so the editor
        // must handle the long extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSceneActivity.class)
                .putExtra("pos", 2).putExtra("currColor", 0xFF336699L);
        EditSceneActivity editor = Robolectric.buildActivity(EditSceneActivity.class, intent).setup().get();
        editor.findViewById(R.id.activity_scene_layout_btnSelPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvAlbum).performClick();
        File png = new File(editor.getCacheDir(), "other.png");
        // Both halves have the scene's current colour, and the save must still finish and store
        // the new picture.
        writePhoto(png, 0xFF336699, 0xFF336699);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        editor.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0xFF336699, shadowOf(editor).getResultIntent().getIntExtra("currColor", 0));
        byte[] saved = ByteCache.INSTANCE.getData();
        // The stored picture decodes to 650 pixels wide, although the source image is 100 pixels
        // wide.
        assertEquals(650, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    @Test
    public void sendAddRenameRemove() throws Exception {
        LedHost host = new LedHost();
        ColorMainActivity main = host.start();
        BluetoothDevice d = host.scan("LEDBLE-01", "11:22:33:44:55:66");
        // Connects the first scanned light directly rather than through the drawer, so the answer
        // that follows completes that connection.
        main.connectDevice(ConnectionManager.getCurrent().getDevices().get(0));
        BluetoothGatt gatt = host.answer(d, true);
        // the main screen and the tab each read (or first make) the scenes on a worker thread
        for (int i = 0; i < 50 && PreferenceStore.INSTANCE.getEntries(main, "sceneListData") == null; i++) {
            LedHost.settle();
        }
        LedHost.pause();
        main.findViewById(R.id.tvScene).performClick();
        LedHost.settle();
        GridView grid = main.findViewById(R.id.gvScene);
        for (int i = 0; i < 50 && grid.getCount() == 0; i++) {
            LedHost.settle();
        }
        List<Scene> stored = PreferenceStore.INSTANCE.getEntries(main, "sceneListData");
        // Three built-in scenes plus the add tile, whose name is empty in storage as well as in
        // the grid.
        assertEquals(4, grid.getCount());
        assertEquals(main.getString(R.string.string_sky), stored.get(0).getSceneName());
        assertEquals(main.getString(R.string.string_night_scene), stored.get(2).getSceneName());
        assertNotNull(BitmapFactory.decodeByteArray(stored.get(1).getData(), 0, stored.get(1).getData().length));
        assertEquals("", stored.get(3).getSceneName());

        LedHost.pause();
        grid.performItemClick(null, 0, 0);
        // Tapping the first scene writes this exact frame to the light.
        assertEquals("560000FF00F0AA", LedHost.lastWritten(gatt));

        // add tile -> album; a cancelled pick changes nothing, a picture opens the editor
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(null, 3, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTvAlbum).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        File png = new File(main.getCacheDir(), "photo.png");
        // The file is empty, so it cannot be decoded as an image; like a cancelled pick or a
        // result with no data, it must not start the editor.
        assertTrue(png.createNewFile()); // no picture, or a file that is no image: no editor
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        writePhoto(png, 0xFF336699, 0xFF996633);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        EditSceneActivity editor = Robolectric.buildActivity(EditSceneActivity.class, edit.intent).setup().get();
        View picker = editor.findViewById(R.id.ivPickColor);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Dragging to x=300, beyond the picture's right side, picks the right-half colour; the
        // scene's mode is expected to be that colour.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 60, 0)); // to the right edge
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 60, 0));
        editor.findViewById(R.id.activity_scene_layout_btnSave).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result is handed back by hand because Robolectric does not return it to the
        // main activity on its own.
        shadowOf(main).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        stored = PreferenceStore.INSTANCE.getEntries(main, "sceneListData");
        assertEquals(5, grid.getCount());
        // The new scene goes at index 3, before the add tile, which moves to index 4 and brings
        // the count to 5.
        Scene added = stored.get(3);
        assertEquals("未命名", added.getSceneName());
        assertEquals(0xFF996633, added.getMode());
        // The stored picture keeps the photo itself: its pixel at (1,1) is the left-half colour,
        // not the picked one.
        assertEquals(0xFF336699, BitmapFactory.decodeByteArray(added.getData(), 0, added.getData().length).getPixel(1, 1));
        assertEquals("", stored.get(4).getSceneName());

        // rename: an empty name is refused with a toast, then a name is taken
        Dialog rename = longPress(grid, 3, R.id.tvRenameScene);
        EditText name = rename.findViewById(R.id.etSceneName);
        assertEquals("未命名", name.getText().toString());
        name.setText("");
        rename.findViewById(R.id.mTvOK).performClick();
        // An empty name keeps the dialog open and shows a toast; the message is read from the
        // toast's custom tvMessage view.
        assertTrue(rename.isShowing());
        assertEquals("请输入情景名称", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString());
        name.setText("Lamp");
        rename.findViewById(R.id.mTvOK).performClick();
        assertEquals("Lamp", PreferenceStore.INSTANCE.getEntries(main, "sceneListData").get(3).getSceneName());

        longPress(grid, 3, R.id.tvRemoveScene);
        stored = PreferenceStore.INSTANCE.getEntries(main, "sceneListData");
        // Removing the added scene brings storage and the grid back to four, with the add tile at
        // index 3 again.
        assertEquals(4, grid.getCount());
        assertEquals(4, stored.size());
        assertEquals("", stored.get(3).getSceneName());
    }
}
