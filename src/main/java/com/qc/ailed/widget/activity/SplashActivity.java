/*
 * Shows a splash layout and opens ColorMainActivity after two seconds. On API 23 and up it first
 * asks for write access to external storage, and the delayed launch starts only once
 * onRequestPermissionsResult sees that access granted; a denial closes the splash instead. Below
 * API 23 the delay starts straight from onCreate.
 */
package com.qc.ailed.widget.activity;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.qc.ailed.R;

public final class SplashActivity extends AppCompatActivity {
    private final String[] permissions;
    private final  int requestCode;


       public  SplashActivity (){
           // requestCode ties the permission request to its result callback; results that carry
           // any other code are ignored.
           requestCode = 1;
           permissions = new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
       }


       protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             this.setContentView(R.layout.activity_splash);

             // From API 23 storage permission is granted at run time, so the launch waits for the
             // user's answer.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            ActivityCompat.requestPermissions(this,  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },this.requestCode);
                           } else {
                                 ActivityCompat.requestPermissions(this,new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, this.requestCode );
                           }
             } else {
                  // A delay of 2000 ms; finish removes the splash so back does not return to it.
                  new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        SplashActivity.this.startActivity( new Intent(SplashActivity.this, ColorMainActivity.class));
                        SplashActivity.this.finish();
                    }
                }, 2000L);
            }
        }



        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Intrinsics.checkParameterIsNotNull(permissions, "permissions");
            Intrinsics.checkParameterIsNotNull(grantResults, "grantResults");
            if (requestCode == this.requestCode) {
                boolean empty = grantResults.length == 0;
                // Only grantResults[0] is checked, since a single permission is requested. An
                // empty array, as from an interrupted request, counts as a denial.
                if (!empty && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            SplashActivity.this.startActivity( new Intent(SplashActivity.this, ColorMainActivity.class));
                            SplashActivity.this.finish();
                        }
                    }, 2000L);
                } else {
                    // Without the permission the splash closes without opening the main screen.
                    this.finish();
                }
            }

        }


}
