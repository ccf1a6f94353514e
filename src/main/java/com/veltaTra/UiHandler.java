/*
 * Applies overlay changes posted as messages. Messages 1 and 3 show the game state's infoText in a
 * bottom strip or a right-hand column, 2 hides it, 4 shows an alert with an OK button, and any
 * other value does nothing.
 */
package com.veltaTra;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.a.a.SpriteView;

public final class UiHandler extends Handler
{
	private GameMidlet midlet;
	
	public UiHandler(GameMidlet midlet)
	{
		super();
		
		this.midlet = midlet;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		AbsoluteLayout.LayoutParams layoutParams;
		
		switch(msg.what) {
		case 1:
			midlet.messageView.setText(this.midlet.gameView.gameState.infoText);
			midlet.messageView.setGravity(Gravity.LEFT);
			
			// Sizes and positions are in pixels and shift with SpriteView.offsetX; here the view
			// is 279 by 50 at x offsetX + 109, y 257.
			layoutParams = new AbsoluteLayout.LayoutParams(279, 50, SpriteView.offsetX+79+30,257);
			midlet.messageView.setLayoutParams(layoutParams);
			midlet.messageView.setVisibility(View.VISIBLE);
			
			break;
		case 2:
			midlet.messageView.setVisibility(View.INVISIBLE);
			
			break;
		case 3:
			midlet.messageView.setText(this.midlet.gameView.gameState.infoText);
			// Case 1 never resets this, so after a message 3 the 0.9 line spacing stays on for
			// later message 1 text.
			midlet.messageView.setLineSpacing(1f, 0.9f);
			midlet.messageView.setGravity(Gravity.LEFT);
			
			layoutParams = new AbsoluteLayout.LayoutParams(160, 230, SpriteView.offsetX+315,95);
			midlet.messageView.setLayoutParams(layoutParams);
			midlet.messageView.setVisibility(View.VISIBLE);
			
			break;
			 
		case 4:
		   AlertDialog.Builder  builder = new AlertDialog.Builder(midlet);
           builder.setTitle("重复登录！");
           builder.setMessage("账号已登陆");
           builder.setNeutralButton("OK", new com.veltaTra.DismissDialogListener(midlet));
           builder.show(); 
		
		
		}
	}		
}
