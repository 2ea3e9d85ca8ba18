package com.selroza.fivecarddialeretisalat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.net.InetAddress;

public class AboutUsActivity extends AppCompatActivity {
    Context context=this;
    private LinearLayout adContainer;
    private AdView adView;

    /**
     * A NameNotFoundException means the package is absent, so the result is false.
     */
    public static boolean isAppInstalled(Context context, String appPackageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(appPackageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Width is given in dp: 1080 px at density 2.625 gives 411 after truncation. The value 300 is
     * used when there is no window manager.
     */
    private AdSize createAdSize() {
        if (getWindowManager() != null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int)(widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AboutUsActivity.this, adWidth);
        }else {
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AboutUsActivity.this, 300);
        }
    }


    private boolean isOnline() {
        // The lookup runs on the calling thread. Any exception, including a failed lookup, counts
        // as offline.
        try {
            // a successful lookup counts as a working connection
            InetAddress inetAddress = InetAddress.getByName("google.com");
            return !inetAddress.equals("");

        } catch (Exception e) {
            return false;
        }

    }


    /**
     * The connectivity check is network work, which the main thread may not do, so it runs on its
     * own thread and only hides the container, when offline. The listener hides the container when
     * a load fails, so no empty space is left behind, and a late check never shows it again.
     */
    public void setupAds() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isOnline()) {
                    adContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            adContainer.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);


        adContainer = findViewById(R.id.adContainerView);

        // The unit ID and size have to be set before loadAd, so these steps stay ahead of it.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_about_footer));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        setupAds();



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView versionText = findViewById(R.id.version);
        versionText.setText("Version 2.8");

        Button facebook = findViewById(R.id.btnFacebook);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent;
                // Opens the page in the Facebook app when it is installed. Otherwise the same page
                // opens in a browser.
                if (isAppInstalled(context, "com.facebook.katana")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/100000000000000"));
                }

                startActivity(intent);
            }
        });



    }
}
