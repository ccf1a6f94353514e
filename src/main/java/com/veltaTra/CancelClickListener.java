/*
 * Handles the negative button of the confirm dialog by doing nothing; pressing the button still
 * dismisses the dialog.
 */
package com.veltaTra;

import android.content.DialogInterface;

final class CancelClickListener
implements android.content.DialogInterface.OnClickListener
{
	private GameMidlet midlet;
	
	CancelClickListener(GameMidlet midlet)
	{
		super();
		
		this.midlet = midlet;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
