package com.selroza.fivecarddialeretisalat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SplashActivity extends AppCompatActivity {


    /**
     * The flag is static, so it survives activity recreation but resets when the process restarts.
     */
    private static boolean splashShown = false;
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }


        });
        // The 1000 ms splash is shown only once per process. Later launches go straight to Home.
        if (!splashShown) {
            setContentView(R.layout.activity_splash);
            LinearLayout bgLayout = findViewById(R.id.bgLayout);
            bgLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            int sleepTime = 1000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(i);
                    // finish runs after the start so that Back never returns to the splash.
                    finish();
                }
            }, sleepTime);
            splashShown = true;
        } else {
            Intent i = new Intent(this, HomeActivity.class);
            // REORDER_TO_FRONT brings an existing HomeActivity in the task forward instead of
            // stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Back or a recreation during the splash must not open Home afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
