/*
 * Covers the music tab and the pick-colour tab after one light is connected, plus the helper rules
 * they rely on. The music tab lists songs from the media store, plays the chosen one, and keeps
 * sending colour frames while it is visible. Leaving the tab ends the player and stops those
 * writes. The pick-colour tab asks for the camera once its preview surface exists, sizes the
 * preview to cover its area, and sends the colour at the centre of each frame. The static rules of
 * CameraUtil and PickColorFragment.centerColor are checked with hand-built sizes and NV21 frames
 * made by frame().
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.qc.ailed.alarm.ColorStore;
import com.qc.ailed.util.CameraUtil;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.fragment.PickColorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The music tab and the pick-colour tab, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickColorTest {

    private LedHost host;
    private ColorMainActivity main;

    /** Starts the app, connects one light (its first type dialog closed) and opens a tab. */
    private BluetoothGatt openTab(int tabId) {
        host = new LedHost();
        main = host.start();
        BluetoothDevice d = host.scan("LEDBLE-01", "11:22:33:44:55:66");
        ((ExpandableListView) main.findViewById(R.id.list)).performItemClick(null, 1, 0);
        BluetoothGatt g = host.answer(d, true);
        // Closes the first-time light-type dialog so the next latest dialog belongs to the tab.
        ShadowDialog.getLatestDialog().dismiss();
        main.onTabClicked(main.findViewById(tabId));
        LedHost.settle();
        LedHost.pause();
        return g;
    }

    @Test
    public void musicTabPlaysPickedSongAndLightFollowsUntilHidden() {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates; the media-info provider gives each source a
        // 60-second duration so that preparing and playing succeed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        BluetoothGatt g = openTab(R.id.tvMusic);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No audio files: the list stays empty.
        main.findViewById(R.id.btnSelectMusic).performClick();
        LedHost.settle();
        Dialog empty = ShadowDialog.getLatestDialog();
        // With nothing in the media store the picker dialog opens with no rows.
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.musicRecyclerView)).getChildCount());
        empty.dismiss();
        for (String name : new String[]{"first.mp3", "second.mp3"}) {
            ContentValues v = new ContentValues();
            v.put("_display_name", name);
            v.put("mime_type", "audio/mpeg");
            v.put("duration", 60000);
            // Songs are inserted through the content resolver so that the second opening of the
            // picker finds both, with "second.mp3" in row 1.
            main.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }

        main.findViewById(R.id.btnSelectMusic).performClick();
        LedHost.settle();
        RecyclerView songs = ShadowDialog.getLatestDialog().findViewById(R.id.musicRecyclerView);
        assertEquals("second.mp3", ((TextView) songs.getChildAt(1).findViewById(R.id.tvGroupName)).getText().toString());
        songs.getChildAt(1).performClick();
        LedHost.settle();
        // Exactly one player exists after the pick, and it is playing; the song name shown starts
        // with the file's base name.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(((TextView) main.findViewById(R.id.tvSongName)).getText().toString().startsWith("second"));
        // The host's visualizer reads a full-scale waveform: one of the seven colours at full brightness
        // (the colour changes at random every 3 s).
        String frame = LedHost.lastWritten(g);
        // The written frame must start with "78" and end with "00F0EE", and its six middle
        // characters must be one of these seven colours, whichever was picked at random.
        assertTrue(frame, Arrays.asList("FF00FF", "0000FF", "00FFFF", "00FF00", "FFFF00", "FF0000", "800080")
                .contains(frame.substring(2, 8)) && frame.matches("78.{6}00F0EE"));

        main.onTabClicked(main.findViewById(R.id.tvMultiColor));
        LedHost.settle();
        // END is the state a MediaPlayer enters after release, so hiding the tab released the
        // player rather than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        LedHost.pause();
        main.findViewById(R.id.view_led_head_btnPowerOff).performClick();
        String power = LedHost.lastWritten(g);
        assertTrue(power, power.startsWith("CC"));
        LedHost.settle();
        // Nothing is written after the power frame once queued work has run, which shows the music
        // loop stopped when the tab was hidden.
        assertEquals(power, LedHost.lastWritten(g));
    }

    @Test
    public void songListClosesItsQuery() {
        openTab(R.id.tvMusic);
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A cursor with a single row; it must be closed once the adapter has taken its one item.
        MatrixCursor songs = new MatrixCursor(new String[]{"_data", "_display_name", "duration"});
        songs.addRow(new Object[]{"/music/a.mp3", "a.mp3", 60000L});
        // Registering under the "media" authority makes every query against the media store return
        // this cursor.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // the phone's media store
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return songs; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        main.findViewById(R.id.btnSelectMusic).performClick();
        LedHost.settle();
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.musicRecyclerView)).getAdapter().getItemCount());
        // The list keeps one song even though the cursor that produced it is closed.
        assertTrue(songs.isClosed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickColourTabAsksForCameraThenSendsTheCentreColour() throws Exception {
        // A back camera mounted at 90 degrees: the app is expected to set display orientation to
        // 90 and to swap the preview's width and height when fitting it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        BluetoothGatt g = openTab(R.id.tvPickColor);
        // Robolectric never creates the surface: play that part.
        SurfaceView preview = main.findViewById(R.id.svPreview);
        // Calls surfaceCreated on every registered callback; the permission request is expected
        // only after this.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and delivering the result with the request's own code lets the
        // tab open the camera.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        PickColorFragment tab = (PickColorFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The tab keeps its camera in a private field, so reflection is the only way to reach it
        // and check preview, orientation and release.
        Field field = PickColorFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(tab);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Robolectric's camera offers 320x240 and 640x480, neither at the ratio of the preview area:
        // the largest is taken, turned 90 degrees for the back camera, and the view covers the area.
        assertEquals(640, size.width);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        int areaWidth = main.findViewById(R.id.flPreview).getWidth();
        assertEquals(areaWidth, preview.getLayoutParams().width);
        // Turned 90 degrees, the 640x480 preview is 480 wide and 640 tall. The view takes the
        // area's width and scales the height by 640/480, so a 480-wide area gives a 640-tall view.
        assertEquals(areaWidth * 640 / 480, preview.getLayoutParams().height);

        // A frame with the centre pixel set to Y=76, U=84, V=255 converts to near-pure red,
        // #FE0000, which is both written to the light and shown as text.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, size.width / 2, size.height / 2, 76, 84, 255));
        assertEquals("56FE000000F0AA", LedHost.lastWritten(g));
        assertEquals("#FE0000", ((TextView) main.findViewById(R.id.tvPickedColor)).getText().toString());
        // CircleView rings the centre.
        View mark = main.findViewById(R.id.cvCenter);
        Bitmap drawn = Bitmap.createBitmap(mark.getWidth(), mark.getHeight(), Bitmap.Config.ARGB_8888);
        mark.draw(new Canvas(drawn));
        // A pixel one column in from the left edge, at half height, must be opaque green: this is
        // where CircleView draws its ring.
        assertEquals(0xFF00FF00, drawn.getPixel(1, mark.getHeight() / 2));
        main.onTabClicked(main.findViewById(R.id.tvMultiColor));
        LedHost.settle();
        assertTrue(shadowOf(camera).isReleased());
        // Leaving the tab releases the camera, and ColorStore keeps the last colour that was sent.
        assertEquals(0xFFFE0000, ColorStore.getLastPickedColor(main));
    }

    @Test
    public void previewSizeAndCentreColourRules() {
        Camera camera = Camera.open();
        // Aspect ratios: 640x480 is 1.333, 1280x720 is 1.778 and 800x480 is 1.667.
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 720), camera.new Size(800, 480));
        // Largest size within 0.15 of the ratio; portrait sides are swapped; none near -> largest.
        assertEquals(1280, CameraUtil.getOptimalPreviewSize(sizes, 1080, 1920, true).width);
        // The target is 1.333, which only 640x480 matches; 800x480 is 0.333 away and is ruled out.
        assertEquals(640, CameraUtil.getOptimalPreviewSize(sizes, 480, 640, true).width);
        assertEquals(640, CameraUtil.getOptimalPreviewSize(sizes, 640, 480, false).width);
        // A square target of 1.0 is at least 0.333 from every size, so the rule falls back to the
        // largest size, 1280.
        assertEquals(1280, CameraUtil.getOptimalPreviewSize(sizes, 1000, 1000, false).width);
        // A 1920x1080 preview covering a 1080x2340 portrait area, at the preview's ratio.
        assertArrayEquals(new int[]{1316, 2340}, CameraUtil.fitAspectRatio(camera.new Size(1920, 1080), 1080, 2340, true));

        // Centre of a 6x4 NV21 frame: luma at (3,2), chroma pair of its 2x2 block; clamped to 0..255.
        assertEquals(0xFFFE0000, PickColorFragment.centerColor(frame(6, 4, 3, 2, 76, 84, 255), 6, 4));
        // A neutral chroma of 128,128 with luma 200 gives grey C8C8C8, so luma alone sets the
        // brightness.
        assertEquals(0xFFC8C8C8, PickColorFragment.centerColor(frame(6, 4, 3, 2, 200, 128, 128), 6, 4));
        camera.release();
    }

    /** A black NV21 frame except the pixel x,y (luma) and its 2x2 block (chroma), set to luma,u,v. */
    private static byte[] frame(int w, int h, int x, int y, int luma, int u, int v) {
        // NV21 is a full-size luma plane followed by a half-size interleaved V,U plane, so a 6x4
        // frame takes 24 + 12 = 36 bytes.
        byte[] d = new byte[w * h * 3 / 2];
        // Chroma 128 is neutral, so every pixel other than the one set below decodes to black.
        Arrays.fill(d, w * h, d.length, (byte) 128);
        d[y * w + x] = (byte) luma;
        // One chroma pair serves each 2x2 block, and x&~1 rounds x down to an even column. For
        // (3,2) in a 6x4 frame: 24 + 1*6 + 2 = 32, so V goes at byte 32 and U at byte 33.
        int uv = w * h + (y / 2) * w + (x & ~1);
        d[uv] = (byte) v;
        d[uv + 1] = (byte) u;
        return d;
    }
}
