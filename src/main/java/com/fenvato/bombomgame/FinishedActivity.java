/*
 * Shows the score of a finished round and offers one button whose action depends on the extras
 * this screen received. onCreate reads the extras first, then lays out the views, then loads the
 * sound. The layout fits a 640-unit-wide design into a centred 9:16 area of the screen. When both
 * the ID and the session key are empty, the button returns to WelcomeActivity. Otherwise it plays
 * a sound and starts an activity in package com.fenvato.fenvato, passing the ID, the key and the
 * score.
 */
package com.fenvato.bombomgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Score screen after a round: shows the score, then either returns to the welcome screen or hands
 * the score to the app in package com.fenvato.fenvato.
 */
public class FinishedActivity extends Activity {
    private String bbID = "";
    private String sessionKey = "";
    private int score = 0;
    private String gameID = "";
    private TextView mTVScore;
    private ImageButton mBtnHP;
    
    private SoundPool mSoundPool;

    private Map<String, Integer> soundPoolMap;
    
    private Typeface mTypeFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished);
        // Must run before initUI, because initUI reads bbID, sessionKey and score to fill the text
        // and pick the button image.
        checkExtra();
        initUI();
        initSoundPool();
    }
    
    private void initUI() {  
    	mTypeFace = Typeface.createFromAsset(getAssets(), "alphafridgemagnets.ttf");
    	
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int dispW, dispH, paddingHor = 0;
        dispW = metrics.widthPixels;
        dispH = metrics.heightPixels;
        
        // Screens wider than 9:16 get a 9:16 area centred between side margins. Example: 1200x1920
        // gives aspR 0.625, so expectedW is 1080, paddingHor is 60 and xScale is 1080/640 =
        // 1.6875. A 1080x1920 screen gives exactly 0.5625, so it has no padding.
        float aspR = (float) dispW / dispH;
        float expectedW = dispW;
        if (aspR > 9f/16) {
            expectedW = dispH * 9f/16;
            paddingHor = (dispW - (int) expectedW) / 2;
        }
        float xScale = expectedW / 640;
    	
    	mTVScore = (TextView) findViewById(R.id.tvHPTransfer);
        // This screen has no padded container, so the side margin is added to each X position
        // directly.
        mTVScore.setX(paddingHor + 40 * xScale);
        mTVScore.setY(550 * xScale);
        ViewGroup.LayoutParams params = mTVScore.getLayoutParams();
        params.width = (int) (567 * xScale);
        params.height = (int) (220 * xScale);
        mTVScore.setLayoutParams(params);
        mTVScore.setText("" + score);
        
        mTVScore.setTypeface(mTypeFace);
        // The text size is set in raw pixels so it scales with the layout. Example: 80 * 1.6875 =
        // 135 px.
        mTVScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * xScale);
        
        mBtnHP = (ImageButton) findViewById(R.id.ibTransfer);
        mBtnHP.setX(paddingHor + 340 * xScale);
        mBtnHP.setY(900 * xScale);
        
        // matches("") is true only for the empty string. Both values must be empty to show the
        // cancel image. The same test is repeated in onClick, so the image and the action always
        // agree.
        if (bbID.matches("") && sessionKey.matches("")) {
        	mBtnHP.setImageResource(R.drawable.ic_cancel);
        } else {
        	mBtnHP.setImageResource(R.drawable.ic_hp_transfer);
        }
        params = mBtnHP.getLayoutParams();
        params.width = (int) (277 * xScale);
        params.height = (int) (190 * xScale);
        mBtnHP.setLayoutParams(params);
        mBtnHP.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	if (bbID.matches("") && sessionKey.matches("")) {
            		Intent mainIntent = new Intent(FinishedActivity.this,WelcomeActivity.class);
    				startActivity(mainIntent);
    				finish();
            	} else {
            		// Plays the sound loaded in initSoundPool, then leaves this screen.
            		mSoundPool.play(soundPoolMap.get("transfer"), 1, 1, 0, 0, 1); 
            		Intent bbaIntent = new Intent();
					bbaIntent.setAction("com.fenvato.fenvato.android.game.SUMMARY");
					// Setting the package limits which app can receive the SUMMARY action.
					bbaIntent.setPackage("com.fenvato.fenvato");
					bbaIntent.putExtra("bbID", bbID);
					bbaIntent.putExtra("sessionKey", sessionKey);
					bbaIntent.putExtra("bbGameScore", score);
					// The game id sent is the fixed "1", not the gameID field read in checkExtra.
					bbaIntent.putExtra("bbGameID", "1");
					startActivity(bbaIntent);
					finish();
            	}
            }
        });
    }
    
    void initSoundPool() {
		soundPoolMap = new HashMap<String, Integer>();
		// The pool allows at most 2 simultaneous streams on the music stream. SoundPool loads
		// asynchronously, so the id stored in the map may not be playable straight away.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap.put("transfer", mSoundPool.load(this, R.raw.hp_transfer, 1));
		
	}
    
    /**
     * Without extras the defaults stay "" and 0. With extras, a missing ID or session key gives "",
     * a missing game id gives null and a missing score gives 0.
     */
    private void checkExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bbID = extras.getString("bbID", "");
			sessionKey = extras.getString("sessionKey", "");
			// getInt without a default returns 0 when the key is absent. "hp_score" is the key
			// that PlayActivity puts.
			score = extras.getInt("hp_score");
			gameID = extras.getString("gameID");
			if (bbID != null && sessionKey != null) {
				Log.d("gotExtra", "ID: " + bbID);
			}
		}
	}
}
