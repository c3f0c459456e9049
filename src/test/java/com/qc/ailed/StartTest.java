/*
 * Drives the app from the splash screen into the main screen through LedHost and checks both
 * outcomes of the storage permission. When permission is granted, the main screen must hold the
 * drawer fragment in its left layout and the colour fragment in its container, and its window is
 * drawn to a PNG under target/screenshots. When permission is refused, the splash hands back no
 * next intent and finishes, so the app closes.
 */
package com.qc.ailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qc.ailed.widget.activity.ColorMainActivity;
import com.qc.ailed.widget.fragment.HomeLeftFragment;
import com.qc.ailed.widget.fragment.MultiColorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start. Also the README's start command, which leaves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void grantedStorageOpensMainScreenWithDrawerAndColourTab() throws Exception {
        LedHost host = new LedHost();
        ColorMainActivity main = host.start();
        assertTrue(host.splash.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mLeftLayout) instanceof HomeLeftFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MultiColorFragment);

        View root = main.getWindow().getDecorView();
        // Sized to the decor view; under the NATIVE graphics mode set on the class, the draw below
        // renders real pixels into this bitmap.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/main.png");
        // mkdirs creates target/screenshots on the first run, without which the stream below could
        // not open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Main screen screenshot: " + out.getAbsolutePath());
    }

    @Test
    public void deniedStorageClosesTheApp() {
        LedHost host = new LedHost();
        Intent next = host.runSplash(false);
        assertNull(next);
        assertTrue(host.splash.isFinishing());
    }
}
