/*
 * Applies a successful purchase to the game state according to pendingPurchase, then plays a
 * sound, switches to state 11 and saves.
 */
package com.veltaTra;

import android.os.Handler;
import android.widget.Toast;

import billing.PurchaseObserver;
import billing.ResponseCode;

public final class PurchaseListener
extends PurchaseObserver
{
	private GameMidlet midlet;
	
	public PurchaseListener(GameMidlet midlet, Handler handler)
	{
		super(midlet, handler);
		
		this.midlet = midlet;
	}
	
	@Override
	public final void onPurchaseResponse(ResponseCode responseCode)
	{
		if (responseCode == ResponseCode.RESULT_OK) {
			// Values 0 and 1 add 50000 and 150000 money, and 2 and 3 add 10 and 25 skill points;
			// any other value grants nothing but still runs the steps below.
			switch (midlet.gameView.gameState.pendingPurchase) {
			 case 0: {
				 midlet.gameView.gameState.money+=50000;
				 break;
			 }
			 case 1: {
				 midlet.gameView.gameState.money+=150000;
				 break;
			 }
			 case 2: {
				 midlet.gameView.gameState.skillPoints += 10;
				 break;
			 }
			 case 3: {
				 midlet.gameView.gameState.skillPoints += 25;
				 break;
			 }
			}
			
			midlet.gameView.gameState.playSound(13);
			midlet.gameView.gameState.setState(11);
			
			midlet.gameView.gameState.pendingPurchase = -1;
			
			midlet.gameView.gameState.saveProgress();
			
		} else if (responseCode == ResponseCode.RESULT_USER_CANCELED)
		{
			// Any response code other than OK or user-cancel leaves pendingPurchase set.
			Toast.makeText(midlet, "Failure to purchase", Toast.LENGTH_LONG).show();
			midlet.gameView.gameState.pendingPurchase = -1;
		}
	}
}
