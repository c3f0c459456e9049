/*
 * Connects one simulated light through LedHost and drives each tab of the main screen by touches,
 * clicks and seek bar changes, checking the hex frame last written to the light's GATT after each
 * step. Every helper pauses LedHost first and then reads lastWritten, so each assertion sees what
 * that one gesture sent. Colour frames read 56 RRGGBB 00F0AA, warm white frames 56000000 LL 0FAA,
 * mode frames BB mode speed 44 and disco frames 78 RRGGBB 00F0EE. The disco tests swap in the Mic
 * shadow so that the test sets the microphone's peak amplitude.
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qc.ailed.filter.ConnectionManager;
import com.qc.ailed.util.PreferenceStore;
import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.fragment.ModeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The colour, warm white, built-in mode and disco tabs, with one light connected. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The five colour slot views in order; the tests save slot i by a long click after the i-th
     * touch.
     */
    private static final int[] SLOTS = {R.id.flFirstDIYLayout, R.id.flSecondDIYLayout, R.id.flThirdDIYLayout,
            R.id.flFourthDIYLayout, R.id.flFifthDIYLayout};
    /** The disco tab's seven colours. */
    private static final int[] DISCO = {0xff00ff, 0x0000ff, 0x00ffff, 0x00ff00, 0xffff00, 0xff0000, 0x800080};

    private final LedHost host = new LedHost();
    private ColorMainActivity main;
    private BluetoothGatt gatt;

    /** The microphone: its peak amplitude is set by the test. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Volatile so that a value set by the test is seen by whatever thread polls the recorder;
         * being static it survives between tests, so each disco test sets it before opening the
         * tab.
         */
        static volatile int level;

        @Implementation
        protected int getMaxAmplitude() {
            // Throws unless recording has started, so a test fails if the tab reads the amplitude
            // before starting the recorder or after stopping it.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException(); // as on a phone
            }
            return level;
        }
    }

    /**
     * Starts the main screen, lets the scan find one light, connects the first device the
     * ConnectionManager lists and has LedHost accept the connection; the returned gatt is what
     * lastWritten reads from.
     */
    private void connect() {
        main = host.start();
        BluetoothDevice d = host.scan("LEDBLE-01", "11:22:33:44:55:66");
        main.connectDevice(ConnectionManager.getCurrent().getDevices().get(0));
        gatt = host.answer(d, true);
    }

    /** Taps a tab: the fragment switch runs at once, as on a phone; then time passes. */
    private void tab(int id) {
        LedHost.pause();
        main.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the second pause, so the
        // new tab is in place when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        LedHost.pause();
    }

    private String touch(int id, float x, float y) {
        LedHost.pause();
        View v = main.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, so the view sees a tap with no movement in
        // between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        return LedHost.lastWritten(gatt);
    }

    private String click(int id) {
        LedHost.pause();
        main.findViewById(id).performClick();
        return LedHost.lastWritten(gatt);
    }

    private String brightness(int progress) {
        LedHost.pause();
        ((SeekBar) main.findViewById(R.id.seekBar)).setProgress(progress);
        return LedHost.lastWritten(gatt);
    }

    private String speed(int progress) {
        LedHost.pause();
        SeekBar bar = main.findViewById(R.id.fragment_functions_seekBarSpeed);
        // setProgress does not call onStopTrackingTouch, which only a user drag fires, so the
        // fragment's listener is called by hand; the fragment is found by its tag internalMode.
        bar.setProgress(progress);
        ((ModeFragment) main.getSupportFragmentManager().findFragmentByTag("internalMode")).onStopTrackingTouch(bar);
        return LedHost.lastWritten(gatt);
    }

    /** The microphone peaks at amplitude for a while; the last frame the ticks wrote. */
    private String mic(int amplitude) {
        // The level is set before settling, so every sampling tick during the settle reads this
        // amplitude.
        Mic.level = amplitude;
        LedHost.settle();
        return LedHost.lastWritten(gatt);
    }

    /** One of the disco colours with each component scaled by k. */
    private static boolean discoFrame(String frame, double k) {
        // Tries each colour because the test doesn't know which one the tick chose; each component
        // is scaled and truncated by the int cast, so 0xff00ff at 0.89 gives 255 * 0.89 = 226.95,
        // then 226 or E2, and the frame 78E200E200F0EE.
        for (int c : DISCO) {
            if (frame.equals(String.format("78%02X%02X%02X00F0EE", (int) ((c >> 16) * k),
                    (int) ((c >> 8 & 0xff) * k), (int) ((c & 0xff) * k)))) {
                return true;
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void recreatedScreenShowsTheColourTabItMarks() {
        // The screen is built from the intent the splash hands over with permission granted, so it
        // starts as the app does.
        ActivityController<ColorMainActivity> screen = Robolectric.buildActivity(ColorMainActivity.class, host.runSplash(true)).setup();
        LedHost.settle();
        screen.get().findViewById(R.id.tvWarmWhite).performClick();
        LedHost.settle();
        // After recreation the colour tab must be selected and shown and the warm white fragment
        // hidden, even though warm white was picked before; the tags multiCorlor and warmWhite
        // must match the ones the screen adds.
        main = screen.recreate().get();
        LedHost.settle();
        FragmentManager tabs = main.getSupportFragmentManager();
        assertTrue(main.findViewById(R.id.tvMultiColor).isSelected());
        assertFalse(tabs.findFragmentByTag("multiCorlor").isHidden());
        assertTrue(tabs.findFragmentByTag("warmWhite").isHidden());
    }

    @Test
    public void colourTabSendsTheTouchedColourScalesItAndKeepsFiveSlots() {
        connect();
        // the 200 px wheel: centre 100,100, radius 95; the right rim is pure red
        assertEquals("56FF000000F0AA", touch(R.id.color_picker_view, 195, 100));
        // The labels show each component in decimal, while the frame carries it in hex.
        assertEquals("R 255", text(R.id.tvRed));
        assertEquals("G 0", text(R.id.tvGreen));
        assertEquals(0xffff0000, ((ColorDrawable) main.findViewById(R.id.viewColorResult).getBackground()).getColor());
        // Brightness 50 halves each component: 255 * 50 / 100 = 127.5, truncated to 127, which is
        // 7F, as the red label also shows.
        assertEquals("567F000000F0AA", brightness(50));
        assertEquals("R 127", text(R.id.tvRed));
        // Back at 100 the full colour returns, so the scaling starts from the picked colour each
        // time.
        assertEquals("56FF000000F0AA", brightness(100));

        // Right, bottom, left and top rim, then halfway from the centre to the right rim.
        float[][] points = {{195, 100}, {100, 195}, {5, 100}, {100, 5}, {150, 100}};
        String[] sent = new String[5];
        for (int i = 0; i < 5; i++) {
            sent[i] = touch(R.id.color_picker_view, points[i][0], points[i][1]);
            // Long-clicking slot i saves the colour just sent, so slot i should resend sent[i]
            // later.
            assertTrue(main.findViewById(SLOTS[i]).performLongClick());
        }
        // Characters 2 to 8 of a frame are its six colour digits; the stored int is masked to 24
        // bits so that its alpha byte is ignored.
        assertEquals(sent[4].substring(2, 8), String.format("%06X", PreferenceStore.INSTANCE.getInt(main, "fifthColor") & 0xffffff));
        // Clicking each slot must write the same frame its colour first produced.
        for (int i = 0; i < 5; i++) {
            assertEquals(sent[i], click(SLOTS[i]));
        }
        assertEquals("568000FF00F0AA", sent[3]);
    }

    @Test
    public void colourFrameHasTwoHexDigitsPerComponentAndBrightnessNeverCompounds() {
        // The stored colour carries an alpha byte of 0x80; only the low 24 bits reach the frame,
        // each component as two hex digits, so 10 is written 0A and not A.
        PreferenceStore.INSTANCE.putInt(RuntimeEnvironment.getApplication(), "firstColor", 0x800A0B0C);
        connect();
        assertEquals("560A0B0C00F0AA", click(R.id.flFirstDIYLayout));
        assertEquals("B 12", text(R.id.tvBlue));
        // At 50 each component halves and truncates: 10 gives 5, 11 gives 5.5 and so 5, and 12
        // gives 6, hence 050506.
        assertEquals("5605050600F0AA", brightness(50));
        assertEquals("5600000000F0AA", brightness(0));
        // Going through 50 and 0 and back to 100 restores 0A0B0C, so each step scales the stored
        // colour and not the last scaled one.
        assertEquals("560A0B0C00F0AA", brightness(100));
    }

    @Test
    public void aSlotKeepsWhite() {
        connect();
        // The centre of the wheel is white.
        assertEquals("56FFFFFF00F0AA", touch(R.id.color_picker_view, 100, 100));
        assertTrue(main.findViewById(SLOTS[0]).performLongClick());
        // Touching red afterwards must not change what slot 0 holds.
        touch(R.id.color_picker_view, 195, 100);
        assertEquals("56FFFFFF00F0AA", click(SLOTS[0]));
    }

    @Test
    public void warmWhiteTabSendsTheLevelOfTheAngleAndItsTwoButtons() {
        connect();
        tab(R.id.tvWarmWhite);
        // hue 270 (below the centre) takes the first branch: level 90 / 360 * 255
        assertEquals("560000003F0FAA", touch(R.id.fragment_coolwhite_hSVCoolColor, 100, 195));
        // hue 90 (above) takes the second: 270 / 360 * 255; hue 180 (right) is 0
        assertEquals("56000000BF0FAA", touch(R.id.fragment_coolwhite_hSVCoolColor, 100, 5));
        // The two levels above truncate 63.75 and 191.25 to 63 and 191, written as 3F and BF.
        assertEquals("56000000000FAA", touch(R.id.fragment_coolwhite_hSVCoolColor, 195, 100));
        // The warm button sends the full level FF and the black button level 00.
        assertEquals("56000000FF0FAA", click(R.id.fragment_warmwhite_imgbtnWarm));
        assertEquals("56000000000FAA", click(R.id.fragment_warmwhite_imgbtnBlack));
        // Leaving the tab and coming back resends the last level, FF.
        tab(R.id.tvMultiColor);
        tab(R.id.tvWarmWhite);
        assertEquals("56000000FF0FAA", LedHost.lastWritten(gatt));
    }

    @Test
    public void modeTabSendsTheModeCodeWrapsAndTakesTheSpeed() {
        connect();
        tab(R.id.tvInternalMode);
        // Prev from the first mode, 25, wraps round to the last, 38; next goes back to 25.
        assertEquals("BB380144", click(R.id.fragment_functions_btnPrev));
        assertEquals("BB250144", click(R.id.fragment_functions_btnNext));
        // drag the wheel up five rows (40 px each) and let go
        LedHost.pause();
        View wheel = main.findViewById(R.id.myWheelView);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, -50, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -50, 0));
        // After the release the frame carries mode 2A, five on from 25, and the label shows that
        // mode's name.
        assertEquals("BB2A0144", LedHost.lastWritten(gatt));
        assertEquals("青色渐变", text(R.id.fragment_functions_tvModelName));
        // Speed 30 is written as 100 - 30 = 70, which is 46 in hex.
        assertEquals("BB2A4644", speed(30));
        tab(R.id.tvMultiColor);
        tab(R.id.tvInternalMode);
        // Switching back to the tab resends the last mode and speed.
        assertEquals("BB2A4644", LedHost.lastWritten(gatt));
    }

    @Test
    public void speedCodeIsOneHundredLessTheBarInHex() {
        connect();
        tab(R.id.tvInternalMode);
        // Bar 100 gives 00, bar 0 gives 64 (decimal 100) and bar 95 gives 05.
        assertEquals("BB250044", speed(100));
        assertEquals("BB256444", speed(0));
        assertEquals("BB250544", speed(95));
    }

    @Test
    @Config(shadows = Mic.class)
    public void discoTabFollowsTheMicrophoneAndStopsWhenHidden() {
        connect();
        // Audio permission is granted before the tab opens.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic.level = 10000;
        tab(R.id.tvDisco);
        // 10000 / 100 = 100: 40 dB, loud: 40 / 45 rounded up to 0.89
        String loud = mic(10000);
        assertTrue(loud, discoFrame(loud, 0.89));
        String quiet = mic(1000); // 20 dB: 20 / 50
        assertTrue(quiet, discoFrame(quiet, 0.4));
        // Amplitude 100 is 0 dB, which gives the all-off frame.
        assertEquals("7800000000F0EE", mic(100)); // 0 dB
        LedHost.pause();
        main.findViewById(R.id.tvMultiColor).performClick();
        LedHost.pause(); // ticks are queued behind the hiding
        shadowOf(Looper.getMainLooper()).idle();
        LedHost.pause();
        // Once the colour tab is back, the last frame is a colour frame, black here, and a loud
        // microphone writes no further disco frames, so the ticks have stopped.
        assertEquals("5600000000F0AA", LedHost.lastWritten(gatt));
        assertEquals("5600000000F0AA", mic(10000));
    }

    @Test
    public void discoTabAsksForTheMicrophoneWhenStorageCannotBeWritten() {
        connect();
        // Points external storage at a folder that doesn't exist, so it cannot be written.
        ShadowEnvironment.setExternalStorageDirectory(main.getCacheDir().toPath().resolve("none"));
        tab(R.id.tvDisco);
        // The tab must then request the microphone permission, as the first entry of the last
        // permission request.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @Config(shadows = Mic.class)
    public void discoBandsSplitAt36And6Decibels() {
        connect();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic.level = 0;
        tab(R.id.tvDisco);
        // The bands are chosen in decibels, 20 * log10(amplitude / 100): 6310 is just over 36 dB
        // and 5624 is 35 dB.
        String s = mic(6310); // 36.0 dB: loud, 36 / 45 = 0.8 rounded up to 0.81
        assertTrue(s, discoFrame(s, 0.81));
        s = mic(5624); // 35.0 dB: quiet, 35 / 50
        assertTrue(s, discoFrame(s, 0.7));
        s = mic(200); // 6.02 dB: quiet
        assertTrue(s, discoFrame(s, 6.0206 / 50));
        // Below 6 dB the frame is all off.
        assertEquals("7800000000F0EE", mic(178)); // 5.0 dB: silent
        tab(R.id.tvMultiColor);
    }
}
