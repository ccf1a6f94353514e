/*
 * Handles the OK button of the confirm dialog by matching the dialog's message text and running
 * the action tied to it.
 */
package com.veltaTra;

import android.content.DialogInterface;

final class ConfirmClickListener
implements android.content.DialogInterface.OnClickListener
{
	private GameMidlet midlet;
	private final String message;
	
	ConfirmClickListener(GameMidlet midlet, String message)
	{
		super();
		
		this.midlet = midlet;
		this.message = message;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Matches use exact text, so callers of showConfirm must pass these strings verbatim; the
		// main-menu check uses endsWith instead, and text that matches none of them does nothing.
		if(message.equals("Are you sure exit the game?"))
			midlet.finish();
		else if(message.endsWith("Are you sure you return to the main menu?"))
			midlet.gameView.gameState.setState(4);
		else if(message.equals("Are you sure you return to the world map"))
			midlet.gameView.gameState.setState(10);
		else if(message.equals("Are you sure to delete record?"))
			midlet.gameView.gameState.resetBattle();
	}
	
	
}
