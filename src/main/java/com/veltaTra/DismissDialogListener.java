/*
 * Handles the OK button of the alert that UiHandler shows for message 4; clicking removes the
 * activity's managed dialog with id 0.
 */
package com.veltaTra;

import android.content.DialogInterface;

final class DismissDialogListener
implements DialogInterface.OnClickListener
{
	private GameMidlet midlet;
	
	DismissDialogListener(GameMidlet midlet)
	{
		super();
		
		this.midlet = midlet;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		midlet.removeDialog(0);
	}
}
