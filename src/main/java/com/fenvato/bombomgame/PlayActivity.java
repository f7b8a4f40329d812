/*
 * Runs a 15-second tapping round on a 4x4 grid of coin buttons. onCreate builds the id and image
 * tables, the timer and the handler, lays out the views, loads the sounds, and then shows a
 * dialog. The dialog's button starts the background music, the countdown and a runnable that,
 * every second, shows one random button with a gold or silver coin. A tap on the visible button
 * changes the score and restarts the one-second cycle. The cancel button or the end of the timer
 * calls gameOver, which stops the round and shows a cover image; tapping the cover opens
 * FinishedActivity.
 */
package com.fenvato.bombomgame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class PlayActivity extends Activity {
	/**
	 * Tells which coin the single visible button shows. showButtonRandomly sets coinsType and the
	 * tap listener reads it.
	 */
	private static final int GOLD_COINS = 1001;
	private static final int SILVER_COINS = 1002;
	
	private String bbID = "";
	private String sessionKey = "";
	private int randomButtonIndex;
	/**
	 * Never drops below 0, because silver taps are floored at 0.
	 */
	private int totalScore;
	private int coinsType;
	private int buttonHeight;
	// Stream of the looping background music, needed to stop it
	private int backgroundStreamId;
	private GameDialog mDialog;
	private RectImageButton button1, button2, button3, button4, button5,
    button6, button7, button8, button9, button10, button11, button12, button13, button14, button15, button16;
	private ImageButton mBtnCancel;
	private ImageView mIVCover;
	private LinearLayout mLLCoins, mLLFirst, mLLSecond, mLLThird, mLLFourth;
	private TextView mTVScore;
	private TextView mTVCounter;
	private RelativeLayout mViewPort;
	private GameCounter mCounter;
	private SoundPool mSoundPool;
	/**
	 * Maps board positions 0 to 15 to the view ids btnA to btnP.
	 */
	private SparseIntArray buttonIndexArray;
	/**
	 * Maps 0 to 5 to cover drawables. gameOver draws its index from that same range.
	 */
	private SparseIntArray imageIndexArray;
	private Handler mHandler;
    private Map<String, Integer> soundPoolMap;
    
    private Typeface mTypeFace;
	
	private OnClickListener onCancelClickListener = new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			gameOver();
		}
		
	}; 
	
	private OnClickListener onButtonsClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// Removing the pending tick before posting a new one keeps only one tick queued. The
			// next random move therefore comes a full second after the tap. Example: a tap 0.8 s
			// after the last move cancels the tick that was due 0.2 s later.
			mHandler.removeCallbacks(mRunnable);
			if(coinsType == GOLD_COINS)
			{
				totalScore += 1;
				showButtonRandomly();
				mTVScore.setText(""+totalScore);
				mHandler.postDelayed(mRunnable, 1000);
				mSoundPool.play(soundPoolMap.get("correct"), 1, 1, 0, 0, 1);
			}
			else
			{
				// Silver costs 2 points, floored at 0. Example: a score of 1 becomes -1 and then
				// 0.
				totalScore -= 2;
				if(totalScore < 0)
					totalScore = 0;
				showButtonRandomly();
				mTVScore.setText(""+totalScore);
				mHandler.postDelayed(mRunnable, 1000);
				mSoundPool.play(soundPoolMap.get("incorrect"), 1, 1, 0, 0, 1);
			}
		}
		
	};
	
	private OnClickListener onImageViewClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PlayActivity.this, FinishedActivity.class);
			// These keys match the ones FinishedActivity reads in checkExtra.
			intent.putExtra("hp_score", totalScore);

			intent.putExtra("bbID", bbID);
			intent.putExtra("sessionKey", sessionKey);
			// Constant game id
			intent.putExtra("gameID", "123");
			startActivity(intent);
			
			finish();
		}
		
	};
	
	/**
	 * Reposts itself, so it repeats each second until a tap, gameOver or onDestroy removes it from
	 * mHandler.
	 */
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			showButtonRandomly();
			
			mHandler.postDelayed(mRunnable, 1000);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		initButton();
		initImages();
		// Runs for 15000 ms with one tick each 1000 ms. It is created here but started only by the
		// dialog's button.
		mCounter = new GameCounter(15*1000,1000);
		
		mHandler = new Handler();
		
		checkExtra();
		initUI();
		initSoundPool();
		
		// Shown last, so every field its button uses (mSoundPool, mHandler, mCounter, mIVCover)
		// already exists.
		mDialog = new GameDialog(this);
		mDialog.show();
		
	}
	
	private void initUI() {
		
		mTypeFace = Typeface.createFromAsset(getAssets(), "alphafridgemagnets.ttf");
    	
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int dispW, dispH, paddingHor;
        dispW = metrics.widthPixels;
        dispH = metrics.heightPixels;
        paddingHor = 0;
        
        // Same 9:16 fitting as on the finish screen. Here the side margin becomes padding on
        // viewPort instead of being added to each X. Example: 1200x1920 gives 60 px of padding per
        // side and xScale 1.6875.
        float aspR = (float) dispW / dispH;
        float expectedW = dispW;
        if (aspR > 9f/16) {
            expectedW = dispH * 9f/16;
            paddingHor = (dispW - (int) expectedW) / 2;
        }
        float xScale = expectedW / 640;
		
        mViewPort = (RelativeLayout) findViewById(R.id.viewPort);
        mViewPort.setPadding(paddingHor, 0, paddingHor, 0);
        
		mTVScore = (TextView) findViewById(R.id.etScore);
		mTVScore.setX(20 * xScale);
		mTVScore.setY(0);
        ViewGroup.LayoutParams params = mTVScore.getLayoutParams();
        params.width = (int) (567 * xScale);
        params.height = (int) (220 * xScale);
        mTVScore.setLayoutParams(params);
        
        mTVScore.setTypeface(mTypeFace);
        mTVScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80 * xScale);
        
		mTVCounter = (TextView) findViewById(R.id.etCounter);
		mTVCounter.setX(420 * xScale);
		mTVCounter.setY(180 * xScale);
		params = mTVCounter.getLayoutParams();
        params.width = (int) (204 * xScale);
        params.height = (int) (120 * xScale);
        mTVCounter.setLayoutParams(params);
        
        mTVCounter.setTypeface(mTypeFace);
        mTVCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * xScale);
		
		mLLCoins = (LinearLayout) findViewById(R.id.llCoins); 
		mLLCoins.setX(0 * xScale);
		mLLCoins.setY(300 * xScale);
		params = mLLCoins.getLayoutParams();
        params.width = (int) (570 * xScale);
        params.height = (int) (570 * xScale);
        mLLCoins.setLayoutParams(params);
		
        mBtnCancel = (ImageButton) findViewById(R.id.btnCancel);
        mBtnCancel.setX(420 * xScale);
        mBtnCancel.setY(900 * xScale);
        params = mBtnCancel.getLayoutParams();
        params.width = (int) (159 * xScale);
        params.height = (int) (167 * xScale);
        mBtnCancel.setLayoutParams(params);
        
        mBtnCancel.setOnClickListener(onCancelClickListener);
		
		button1 = (RectImageButton) findViewById(R.id.btnA);
		button1.setOnClickListener(onButtonsClickListener);
		button2 = (RectImageButton) findViewById(R.id.btnB);
		button2.setOnClickListener(onButtonsClickListener);
		button3 = (RectImageButton) findViewById(R.id.btnC);
		button3.setOnClickListener(onButtonsClickListener);
		button4 = (RectImageButton) findViewById(R.id.btnD);
		button4.setOnClickListener(onButtonsClickListener);
		mLLFirst = (LinearLayout) findViewById(R.id.LLFirstPart);
		// The last button of each row reports its size, and the row is set to that height plus 5
		// px. Only this first-row callback also records buttonHeight.
		button4.setSizeChangeListener(new RectImageButton.SizeChangeListener() {
			
			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				buttonHeight = h;
				Log.i("","button height = " + buttonHeight);
				ViewGroup.LayoutParams rowParams =  mLLFirst.getLayoutParams();
				rowParams.height = h+5;
				mLLFirst.setLayoutParams(rowParams);
			}
		});
		
		button5 = (RectImageButton) findViewById(R.id.btnE);
		button5.setOnClickListener(onButtonsClickListener);
		button6 = (RectImageButton) findViewById(R.id.btnF);
		button6.setOnClickListener(onButtonsClickListener);
		button7 = (RectImageButton) findViewById(R.id.btnG);
		button7.setOnClickListener(onButtonsClickListener);
		button8 = (RectImageButton) findViewById(R.id.btnH);
		button8.setOnClickListener(onButtonsClickListener);
		mLLSecond = (LinearLayout) findViewById(R.id.LLSecondPart);
		button8.setSizeChangeListener(new RectImageButton.SizeChangeListener() {
			
			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				ViewGroup.LayoutParams rowParams =  mLLSecond.getLayoutParams();
				rowParams.height = h+5;
				mLLSecond.setLayoutParams(rowParams);
			}
		});
		button9 = (RectImageButton) findViewById(R.id.btnI);
		button9.setOnClickListener(onButtonsClickListener);
		button10 = (RectImageButton) findViewById(R.id.btnJ);
		button10.setOnClickListener(onButtonsClickListener);
		button11 = (RectImageButton) findViewById(R.id.btnK);
		button11.setOnClickListener(onButtonsClickListener);
		button12 = (RectImageButton) findViewById(R.id.btnL);
		button12.setOnClickListener(onButtonsClickListener);
		mLLThird = (LinearLayout) findViewById(R.id.LLThirdPart);
		button12.setSizeChangeListener(new RectImageButton.SizeChangeListener() {
			
			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				ViewGroup.LayoutParams rowParams =  mLLThird.getLayoutParams();
				rowParams.height = h+5;
				mLLThird.setLayoutParams(rowParams);
			}
		});
		button13 = (RectImageButton) findViewById(R.id.btnM);
		button13.setOnClickListener(onButtonsClickListener);
		button14 = (RectImageButton) findViewById(R.id.btnN);
		button14.setOnClickListener(onButtonsClickListener);
		button15 = (RectImageButton) findViewById(R.id.btnO);
		button15.setOnClickListener(onButtonsClickListener);
		button16 = (RectImageButton) findViewById(R.id.btnP);
		button16.setOnClickListener(onButtonsClickListener);
		mLLFourth = (LinearLayout) findViewById(R.id.LLFourthPart);
		button16.setSizeChangeListener(new RectImageButton.SizeChangeListener() {
			
			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				ViewGroup.LayoutParams rowParams =  mLLFourth.getLayoutParams();
				rowParams.height = h+5;
				mLLFourth.setLayoutParams(rowParams);
			}
		});
		
		mIVCover = (ImageView) findViewById(R.id.ivCovers);
		// setOnClickListener makes the cover clickable. The dialog's button disables it, and
		// gameOver enables it after 2 s. While disabled it still takes the taps meant for the board.
		mIVCover.setOnClickListener(onImageViewClickListener);
	}
	
	void initSoundPool() {
		soundPoolMap = new HashMap<String, Integer>();
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// Three sounds share a pool of at most two streams. The looping background music is played
		// with priority 1 and the hit effects with priority 0.
		soundPoolMap.put("correct", mSoundPool.load(this, R.raw.correct_hit, 1));
		soundPoolMap.put("incorrect", mSoundPool.load(this, R.raw.incorrect_hit, 1));
		soundPoolMap.put("background", mSoundPool.load(this, R.raw.bg_music, 1));
	}
	
	/**
	 * Indices run row by row: btnD, btnH, btnL and btnP end the four rows whose heights initUI
	 * adjusts.
	 */
	private void initButton(){
		buttonIndexArray = new SparseIntArray();
		buttonIndexArray.put(0, R.id.btnA);
		buttonIndexArray.put(1, R.id.btnB);
		buttonIndexArray.put(2, R.id.btnC);
		buttonIndexArray.put(3, R.id.btnD);
		buttonIndexArray.put(4, R.id.btnE);
		buttonIndexArray.put(5, R.id.btnF);
		buttonIndexArray.put(6, R.id.btnG);
		buttonIndexArray.put(7, R.id.btnH);
		buttonIndexArray.put(8, R.id.btnI);
		buttonIndexArray.put(9, R.id.btnJ);
		buttonIndexArray.put(10, R.id.btnK);
		buttonIndexArray.put(11, R.id.btnL);
		buttonIndexArray.put(12, R.id.btnM);
		buttonIndexArray.put(13, R.id.btnN);
		buttonIndexArray.put(14, R.id.btnO);
		buttonIndexArray.put(15, R.id.btnP);
	}
	
	private void initImages(){
		imageIndexArray = new SparseIntArray();
		imageIndexArray.put(0, R.drawable.iv_cny_1);
		imageIndexArray.put(1, R.drawable.iv_cny_2);
		imageIndexArray.put(2, R.drawable.iv_cny_3);
		imageIndexArray.put(3, R.drawable.iv_cny_4);
		imageIndexArray.put(4, R.drawable.iv_cny_5);
		imageIndexArray.put(5, R.drawable.iv_cny_6);
	}
	
	private void checkExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// There is no default here, so a missing key gives null, and that null is forwarded to
			// FinishedActivity unchanged.
			bbID = extras.getString("bbID");
			sessionKey = extras.getString("sessionKey");
			if (bbID != null && sessionKey != null) {
				Log.d("gotExtra", "ID: " + bbID);
			}
		}
	}
	
	private void showButtonRandomly()
	{
		// Math.random() lies in [0,1), so truncation gives 0 to 15, one value per button.
		randomButtonIndex = (int)(Math.random() * 16);
		
		for(int index = 0; index < 16; index ++)
		{
			if(index != randomButtonIndex)
			{
				RectImageButton view = (RectImageButton) findViewById(buttonIndexArray.get(index));
				// INVISIBLE rather than GONE keeps each hidden button's space, so the grid does
				// not shift.
				view.setVisibility(View.INVISIBLE);
			}
			else
			{
				RectImageButton view = (RectImageButton) findViewById(buttonIndexArray.get(index));
				view.setVisibility(View.VISIBLE);
				// rand lies in 0 to 8. The values 6, 7 and 8 give silver, so one coin in three is
				// silver and two in three are gold.
				int rand = (int)(Math.random() * 9);
				if(rand > 5)
				{
					view.setImageResource(R.drawable.ic_silver_coin);
					coinsType = SILVER_COINS;
				}
				else
				{
					view.setImageResource(R.drawable.ic_gold_coin);
					coinsType = GOLD_COINS;
				}				
			}
		}
	}
	
	private void gameOver(){
		Log.i("", "game over");
		mSoundPool.play(soundPoolMap.get("incorrect"), 1, 1, 0, 0, 1);
		// Stops the looping music by the stream id that was saved when the dialog's button started
		// it.
		mSoundPool.stop(backgroundStreamId);
		mHandler.removeCallbacks(mRunnable);
		mCounter.cancel();
		mIVCover.setVisibility(View.VISIBLE);
		// Gives 0 to 5, matching the six entries of imageIndexArray.
		int randomIndex = (int)(Math.random() * 6);
		showImageViewAtIndex(randomIndex);
		
		// The 2 s task is posted on a separate handler, so removing mRunnable does not affect it.
		Handler coverHandler = new Handler();
		coverHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The cover is shown at once but only becomes tappable 2 s later, so an early tap
				// does not leave the screen.
				mIVCover.setEnabled(true);
			}
		}, 2*1000);
	}
	
	private void showImageViewAtIndex(int index){
		mIVCover.setImageResource(imageIndexArray.get(index));
	}
	
	/**
	 * Shows the whole seconds left on each tick and ends the round when time runs out.
	 */
	class GameCounter extends CountDownTimer{

		public GameCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Writes "0" after gameOver, because onTick's integer division never shows 0 on the
			// last tick.
			gameOver();
			mTVCounter.setText("0");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder. Example: 14987 ms shows "14".
			mTVCounter.setText(""+(millisUntilFinished/1000));
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the round, then frees every loaded sound. After this, mSoundPool must not be played.
		mHandler.removeCallbacks(mRunnable);
		mCounter.cancel();
		if (mSoundPool != null) {
			mSoundPool.release();
		}
	}
	
	/**
	 * A titleless dialog in the DialogLoading style whose single button starts the round.
	 */
	class GameDialog extends Dialog{

		Context mContext;

		public GameDialog(Context context) {
			super(context, R.style.DialogLoading);
			// requestWindowFeature must come before content is added, which is why it is called
			// here in the constructor.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mContext = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ImageButton button = new ImageButton(mContext);
			button.setImageResource(R.drawable.btn_go);
			button.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
		            FrameLayout.LayoutParams.WRAP_CONTENT);
		 
			lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Order of the start: close the dialog, show the first coin at once, start the
					// music, queue the next move for 1 s later, start the 15 s countdown, then
					// disable the cover.
					Log.i("","on button clicked");
					dismiss();
					showButtonRandomly();
					// A loop value of -1 repeats until stopped. The returned id is kept for
					// gameOver.
					backgroundStreamId = mSoundPool.play(soundPoolMap.get("background"), 1, 1, 1, -1, 1);
					mHandler.postDelayed(mRunnable, 1000);
					mCounter.start();
					mIVCover.setEnabled(false);
				}
			});
			addContentView(button, lp);
			// Taps outside the dialog are ignored, so the round starts only from the button.
			setCanceledOnTouchOutside(false);
		}
	}
	
}
