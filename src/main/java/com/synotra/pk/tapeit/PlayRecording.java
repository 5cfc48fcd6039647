/*
 * Plays one recording whose file path and details arrive as intent extras, drawing a bar-graph
 * visualizer and showing a media controller that drives the player through this activity's
 * MediaPlayerControl methods. onCreate sets up views, a banner and an interstitial ad, then
 * initPlayer prepares and starts playback at once. End of playback, the back key and the back menu
 * item each release the shared mPlayer, may show the interstitial and finish the activity. Once
 * released, mPlayer is set to null, and the lifecycle and control methods check for null before
 * touching it.
 */
package com.synotra.pk.tapeit;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pheelicks.visualizer.BarGraphRenderer;
import com.pheelicks.visualizer.VisualizerView;

import java.io.IOException;

public class PlayRecording extends Activity implements MediaPlayer.OnPreparedListener,
		MediaController.MediaPlayerControl {
	
	/**
	 * Shared by playback, the controller callbacks and the lifecycle methods; null after release
	 * so later calls can tell the player is gone.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Its hide() does nothing, so the controller stays on screen until hideActually() is called.
	 */
	private MyMediaController mediaController;
	private Handler handler;
	private LinearLayout lin_controller, lin_adds;
	private AdView  adView;
	private Globals globals;
	private TextView txt_recording_name, txt_recording_date, txt_recording_category, txt_recording_duration;
	private static final String AD_UNIT_ID  = "ca-app-pub-0000000000000000/0000000000";
	private static final String INTERSTITIAL_AD_ID  = "ca-app-pub-0000000000000000/1111111111";
	private InterstitialAd mInterstitialAd;
	private VisualizerView mVisualizerView;
	// counter for ads
	private int ads_counter;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.play_recording);
        initializingViews();
        
        globals = Globals.getInstance(getApplicationContext());
        
        // The banner loads only when the purchase check has completed and found no purchase; an
        // unchecked state also hides the banner area.
        if (globals.isPurchasesChecked() && !globals.isItemsPurchased()) {
        	loadingAdds();
        }
        else
        	lin_adds.setVisibility(View.GONE);
        
        // The interstitial is loaded ahead of time on every launch, but displayInterstitial shows
        // it only when the ad conditions and counter allow.
        mInterstitialAd = new InterstitialAd(getApplicationContext());
    	mInterstitialAd.setAdUnitId(INTERSTITIAL_AD_ID);
    	requestNewInterstitial();
        
        ActionBar action_bar = getActionBar();
        
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#F44336"));
        action_bar.setBackgroundDrawable(colorDrawable);
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initPlayer();

        
        mPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				
				// hide() is a no-op here. The player is released and nulled first so onPause and
				// onDestroy skip it, and hideActually() removes the controller window before
				// finish().
				mediaController.hide();
	            mPlayer.release();
	            mPlayer = null;
	            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            displayInterstitial();
	            mediaController.hideActually();
	            finish();
			}
		}); 
        
        
    }
    
    private void initializingViews()
    {
    	mVisualizerView    = (VisualizerView)findViewById(R.id.visualizerView);
    	lin_controller = (LinearLayout) findViewById(R.id.linplaying);
    	
    	txt_recording_name = (TextView) findViewById(R.id.txtrecordingname);
    	txt_recording_date = (TextView) findViewById(R.id.txtrecordingdate);
    	txt_recording_category = (TextView) findViewById(R.id.txtrecordingcategory);
    	txt_recording_duration = (TextView) findViewById(R.id.txtrecordingduration);
    	lin_adds = (LinearLayout) findViewById(R.id.linAdds);
    }
    
    
    private void loadingAdds()
    {
			adView = new AdView(getApplicationContext());
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			lin_adds.addView(adView);
			
			AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .build();
			adView.loadAd(adRequest);
    }
    
    // ***********************************************************************************
    //
    //										initialising player
    //
    // ***********************************************************************************
    private void initPlayer() {

        mPlayer = new MediaPlayer();

        // Back key presses reach the controller's window rather than the activity, so they are
        // caught here and routed through finishPlayer; true marks the key as consumed.
        mediaController = new MyMediaController(this) 
        {
        	 @Override
        	 public boolean dispatchKeyEvent(KeyEvent event)
        	    {
        	        boolean ret;

        	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        	        {
        	        	finishPlayer();
        	            ret = true;
        	        }
        	        else
        	            ret = super.dispatchKeyEvent(event);

        	        return ret;
        	    }
        };

        // After media player is ready, the listener gets executed
        mPlayer.setOnPreparedListener(this);
        handler = new Handler();
        
        // stop screen from turning of during play
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The launching intent must carry these extras: a missing bundle or a missing date string
        // makes these lines throw.
        Bundle extras = getIntent().getExtras(); 
    	String filename = extras.getString("filepath");
    	String recording_name = extras.getString("recordingname");
    	String recording_date = extras.getString("recordingdate");
    	String recording_category = extras.getString("recordingcategory");
    	String recording_duration = extras.getString("recordingduration");
    	// An absent counter reads as 0, which keeps the interstitial from showing, since
    	// displayInterstitial needs a value above 3.
    	ads_counter = extras.getInt("counter");
    	
    	txt_recording_date.setText(recording_date.toString());
    	txt_recording_name.setText(recording_name);
    	txt_recording_category.setText(recording_category);
    	txt_recording_duration.setText(recording_duration);
    	
        

        // prepare() is synchronous and blocks the main thread until the file is ready, so start()
        // can follow directly.
        try {
	           mPlayer.reset();
               mPlayer.setDataSource(filename);
               mPlayer.prepare();
               mPlayer.start();
	            
        } catch (IOException e) {
	        	
	            e.printStackTrace();
	            Log.e("test", "prepare() failed");

	            // Any IOException is reported to the user as a deleted file and the activity
	            // finishes.
	            Toast.makeText(getApplicationContext(),getResources().getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
	            finish();
	        }
        
        // The visualizer reads from this player's audio output, so it is linked only after the
        // player is created.
        mVisualizerView.link(mPlayer);
        addBarGraphRenderer();
    }
    
    private void requestNewInterstitial() {
    	AdRequest adRequest = new AdRequest.Builder()
    	        .build();

    	mInterstitialAd.loadAd(adRequest);
    	}


	@Override
	protected void onPause() {

		// Only a finishing activity stops and releases the player here; an ordinary pause leaves
		// the player as it is.
		if(isFinishing() && mPlayer != null)
		{
			mediaController.hide();
			mPlayer.stop();
	        mPlayer.release();
	        mPlayer = null;
		}

		// The end of the file and the back action release the player before this runs; the
		// visualizer is released whenever the activity finishes.
		if(isFinishing())
			mVisualizerView.release();

    	super.onPause();
    }

	@Override
	protected void onDestroy() {

		// A configuration change destroys the activity without finishing it, so the player and
		// its visualizer are still held here. The new activity starts its own.
		if(mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
			mVisualizerView.release();
		}

		super.onDestroy();
	}
	
    /**
     * Draws bars with an anti-aliased 12-pixel stroke in red at alpha 200 of 255, so they are
     * partly see-through.
     */
    private void addBarGraphRenderer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(12f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200, 227, 69, 53));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(4, paint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);
    }

	/**
	 * Shared by the back key and the back menu item; the null check covers a player that is
	 * already released.
	 */
	private void finishPlayer()
	{
		mediaController.hide();
		
		if (mPlayer != null)
		{
            mPlayer.release();
            mPlayer = null;
		}
            
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayInterstitial();
        mediaController.hideActually();
        finish();
	}
	
	
	private void displayInterstitial() {

		// Same purchase gate as the banner, plus a launch counter: for example, counter 4 shows
		// the ad, counter 3 does not. A fresh ad is requested after each show.
		if (globals.isPurchasesChecked() && !globals.isItemsPurchased()) {
			if(ads_counter > 3)
			{
		    	mInterstitialAd.show();
		    	requestNewInterstitial();
			}
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // The position is saved and playback paused. onRestoreInstanceState then seeks the new
        // activity's player, which initPlayer has already started, to that position.
        outState.putInt("position", mPlayer.getCurrentPosition());
        mPlayer.pause();
        super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    int pos = savedInstanceState.getInt("position");
	    mPlayer.seekTo(pos);
	    super.onRestoreInstanceState(savedInstanceState);
	}


    /**
     * Binds the controller to this activity's MediaPlayerControl methods and anchors it to the
     * playing area. The posted Runnable shows it on a later main-looper pass, and a timeout of 0
     * keeps it up with no auto-hide.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(lin_controller);

        // show the controller once the player is ready
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show(0);
            }
        });

    }
    
    
	// MediaController that stays visible until hideActually() is called
	public class MyMediaController extends MediaController {


		public MyMediaController(Context context) {
			super(context);

		}

	    /**
	     * Overrides MediaController's own hide calls, including its auto-hide, so only
	     * hideActually() can remove it.
	     */
	    @Override
	    public void hide() {
	        // Do nothing
	    }
	   
	    public void hideActually() {
	        super.hide();
	    }

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.playing, menu);
    	 
        return true;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Only the back item is handled here; other items fall through to the default handling.
	    switch (item.getItemId()) {

		case R.id.action_back:

			finishPlayer();
			return true;


	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
    /**
     * Any touch on the activity brings the controller back, again with no timeout.
     */
    @Override public boolean onTouchEvent(MotionEvent event){
        mediaController.show(0);
        return super.onTouchEvent(event);
    }

	@Override public void start() {
	    mPlayer.start();
	}
	
	@Override public void pause() {
	    mPlayer.pause();
	}
	
	/**
	 * Returns 0 once the player is released, or when the player's state makes getDuration throw
	 * IllegalStateException.
	 */
	@Override public int getDuration() {
	    int duration = 0;
	    if (mPlayer != null) {
	    	try{
		    	duration= mPlayer.getDuration();}
	    	catch (IllegalStateException e) {
			}
	    }
	    
	    return duration;
	}
	
	/**
	 * Same fallback as getDuration: 0 when the player is null or its state rejects the query.
	 */
	@Override public int getCurrentPosition() {
	    int current_position = 0;
	    
	    if (mPlayer != null) {
	    	try{
	    		current_position= mPlayer.getCurrentPosition();}
	    	catch (IllegalStateException e) {
			}
	    }
		return current_position;
	}
	
	/**
	 * Seeks are dropped when there is no player; a state error is only logged.
	 */
	@Override public void seekTo(int pos) {

	    if (mPlayer != null)
	    {
	        try
	        {
	        	mPlayer.seekTo(pos);
	        } 
	        catch (IllegalStateException e)
	        {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Reports not playing once the player has been released.
	 */
	@Override public boolean isPlaying() {
		boolean is_playing = false;
	    
		if (mPlayer != null) 
			is_playing =  mPlayer.isPlaying();
		
		return is_playing;
	}
	
	
	/**
	 * No buffering progress is reported to the controller.
	 */
	@Override public int getBufferPercentage() {
	    return 0;
	}
	
	/**
	 * Returning true from all three lets the controller enable its pause, rewind and fast-forward
	 * buttons.
	 */
	@Override public boolean canPause() {
	    return true;
	}
	
	@Override public boolean canSeekBackward() {
	    return true;
	}
	
	@Override public boolean canSeekForward() {
	    return true;
	}

	@Override public int getAudioSessionId() {
	    return mPlayer.getAudioSessionId();
	}
}
