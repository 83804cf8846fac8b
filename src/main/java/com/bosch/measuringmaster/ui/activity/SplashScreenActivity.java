/*
 * Shows a splash layout, then after 3000 ms finishes itself and starts MainActivity. It passes
 * FIRST_TIME as true and the LAUNCH_FROM_OLD_APP flag taken from its own intent. The delayed start
 * is posted on a Handler in onStart and removed in onStop. A back press sets a flag that makes any
 * pending start do nothing. Orientation is locked before super.onCreate: tablets to the sensor
 * variant of the current orientation, phones to portrait.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class SplashScreenActivity extends FragmentActivity {

    /**
     * Always true; it is sent to MainActivity as FIRST_TIME.
     */
    private final boolean mFirst = true;
    private boolean mIsBackButtonPressed = false;
    private boolean mIsFromOldApp = false;
    private final Handler mHandler = new Handler();

    public void nextFragmentDelayed(final int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pressing back cancels the launch.
                if (!mIsBackButtonPressed) {
                    startMainActivity();
                }
            }
        }, delay);
    }

    @Override
    public void onBackPressed() {
        // Set before the activity closes, so a start that is still pending does nothing when it
        // runs.
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Locks the current orientation for tablets; phones are switched to fixed portrait just
        // below.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // fixed the orientation for phones
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mIsFromOldApp = intent.getBooleanExtra("LAUNCH_FROM_OLD_APP", false);
        }

        // requestWindowFeature must be called before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onStart() {
        // A new delayed start is posted on every onStart; onStop removes the pending one.
        nextFragmentDelayed(3000);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A null token removes every pending callback, so the delayed start cannot fire while the
        // activity is stopped.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    protected void startMainActivity() {

        // Finishes itself before starting MainActivity, so the splash is not kept in the back
        // stack; CLEAR_TOP removes activities above an existing MainActivity, and
        // overridePendingTransition(0, 0) turns off the switch animation.
        finish();
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FIRST_TIME", mFirst);
        intent.putExtra("LAUNCH_FROM_OLD_APP", mIsFromOldApp);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
