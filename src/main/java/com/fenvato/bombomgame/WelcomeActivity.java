/*
 * A welcome screen that fits a start button to a 640-unit-wide portrait design, shows the app's
 * version name, and hands an ID and session key on to PlayActivity. onCreate builds the layout
 * once. onResume re-reads the launching intent each time, so a click passes the values from the
 * latest resume.
 */
package com.fenvato.bombomgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WelcomeActivity extends Activity {

    private RelativeLayout mViewPort;
    private ImageButton mBtnStart;
    private TextView mTvVersion;
    private float xScale;
    private String bbID = "";
    private String sessionKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkExtra();
    }

    /**
     * Initialize UI. Read resolution and calculate padding and scale.
     */
    private void initUI() {

        // handle effective area
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dispW = dm.widthPixels;
        int dispH = dm.heightPixels;
        float aspR = (float) dispW / dispH;
        float expectedW = dispW;
        int offsetX = 0;
        // Screens wider than 9:16 are letterboxed to a centred 9:16 area. For example, 1440x1920
        // gives aspR 0.75, expectedW 1080 and offsetX 180, while 1080x1920 (exactly 0.5625) keeps
        // the full width with no offset.
        if (aspR > 0.5625f) {
            expectedW = dispH * 0.5625f;
            offsetX = (dispW - (int) expectedW) / 2;
        }

        // Pixels per design unit, e.g. 1080/640 = 1.6875. The button's position and size below are
        // design coordinates multiplied by this.
        xScale = expectedW / 640f;


        // set button's location and size
        mBtnStart = (ImageButton) findViewById(R.id.btnStart);
        mBtnStart.setX(offsetX + xScale * 20);
        mBtnStart.setY(xScale * 700);
        ViewGroup.LayoutParams params = mBtnStart.getLayoutParams();
        params.width  = (int) (xScale * 280);
        params.height = (int) (xScale * 170);
        mBtnStart.setLayoutParams(params);


        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, PlayActivity.class);
                intent.putExtra("bbID", bbID);
                intent.putExtra("sessionKey", sessionKey);
                startActivity(intent);
                // Finishing here keeps this screen off the back stack behind PlayActivity.
                finish();
            }
        });

        mTvVersion = (TextView) findViewById(R.id.tvVersion);
        mTvVersion.setText(getVersion(this));
    }

    /**
     * Only a MAIN intent changes the fields; other actions keep earlier values. With no extras
     * both fields reset to empty, but a bundle lacking a key leaves that field null.
     */
    private void checkExtra() {
        Intent intent = getIntent();
        Log.d("gotExtra", "get intent " + intent.getAction());
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                bbID = extras.getString("bbID");
                sessionKey = extras.getString("sessionKey");
                if (bbID != null && sessionKey != null) {
                    Log.d("gotExtra", "ID: " + bbID);
                    Log.d("gotExtra", "Session: received");
                }

            } else {
                Log.d("gotExtra", "extra null");
                bbID = "";
                sessionKey = "";
            }
        }
    }

    /**
     * Returns the manifest versionName, or null after printing the stack trace if the lookup
     * throws.
     */
    public static String getVersion(Context context) {
        String version = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }
}
