/*
 * Hosts the game as a full-screen landscape activity. onCreate builds the GameView and a hidden
 * overlay TextView inside an AbsoluteLayout and sends billing results to PurchaseListener. Key and
 * lifecycle events go on to the game state, and UiHandler, built in the constructor, changes the
 * overlay on this activity's thread.
 */
package com.veltaTra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import billing.BillingService;
import billing.ResponseHandler;

import com.tapjoy.l;
import com.tapjoy.p;

public class GameMidlet extends Activity implements l, GameData
{
	public UiHandler handler;
	public GameView gameView;
	public BillingService billingService;
	TextView messageView;
	
	private PurchaseListener purchaseListener;
	private AbsoluteLayout layout;
	
	public GameMidlet()
	{
		super();
		
		// Built in the constructor so it already exists when onCreate passes it to
		// PurchaseListener; it is bound to the thread that constructs the activity.
		handler = new UiHandler(this);
	}
	
	public final void showConfirm(String msg)
	{
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
	    builder.setTitle(msg);
	    builder.setPositiveButton("OK", new com.veltaTra.ConfirmClickListener(this, msg));
	    builder.setNegativeButton("Cancle", new com.veltaTra.CancelClickListener(this));
	    builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Must run before the first setContentView call, or the framework rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        billingService = new BillingService();
        
        billingService.setContext(this);

	    purchaseListener = new PurchaseListener(this, handler);

	    ResponseHandler.register(purchaseListener);
	    
	    
        billingService.checkBillingSupported();
        
        p.a();
		
		com.tapjoy.h.a(getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		com.tapjoy.h.a();
		com.tapjoy.h.a(this);
		
		final Display display = getWindowManager().getDefaultDisplay();
		
		setContentView(R.layout.main);
		// R.layout.main has to be set first, because findViewById searches only the current
		// content view.
		layout = (AbsoluteLayout) this.findViewById(R.id.widget37);
		
		gameView = new GameView(this);
		
		GameView.surfaceWidth = display.getWidth();
		messageView = new TextView(this);
		messageView.setTextSize(14.0f);
		messageView.setTextColor(Color.WHITE);
		messageView.setVisibility(View.INVISIBLE);
		
		if(GameView.surfaceWidth < 533)
			showDialog(11);
		
		GameView.offsetX = (GameView.surfaceWidth - 480)/2;
		GameView.offsetX = 0;
		GameView.rightOffset = (GameView.surfaceWidth - 480)/2; 
		
		layout.addView(gameView);
		layout.addView(messageView);
		// Sets the layout again; the overlay text was added after the game view, so it is drawn
		// above it.
		this.setContentView(layout);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only these three string ids produce a dialog. The id also serves as the message, and the
		// OK button with no listener just closes the dialog.
		if (id != R.string.No_enough_money && id != R.string.No_enough_sp && id != R.string.No_enough_human)
			return null;
		return new AlertDialog.Builder(this).setMessage(id).setPositiveButton("OK", null).create();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		gameView.gameState.saveStore.close();
		
		System.out.println("GameMidlet.onDestroy()");
		
		billingService.unbind();
		
		// Ending the process means static fields such as GameView.surfaceWidth start fresh on the
		// next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Returning true consumes the key: menu is swallowed, and back shows the exit confirm
		// instead of closing the activity. Any other key returns false and keeps its default
		// handling.
		boolean abort = false;
		
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			abort = true;
			break;
			
		case KeyEvent.KEYCODE_BACK:
			
			abort = true;
			
			showConfirm("Are you sure exit the game?");
			
			break;
		}

		return abort;
	}
	

	@Override
	public void onPause() {
		super.onPause();
		gameView.onPause();
		
		System.out.println("GameMidlet.onPause()");
		
		if(gameView.gameState.musicOn && gameView.gameState.musicFx != null)
			gameView.gameState.musicFx.pause();
		
		// State 13 becomes 14 on pause, and onResume checks for 14, so the music then stays
		// paused.
		if(gameView.gameState.state == 13)
			gameView.gameState.setState(14);
	}

	@Override
	public void onResume() {
		System.out.println("GameMidlet.onResume()");
		
		super.onResume();
		gameView.onResume();
		
		if(gameView.gameState.state != 14)
				
				if(gameView.gameState.musicOn && gameView.gameState.musicFx != null)
				gameView.gameState.musicFx.play();
	}


}
