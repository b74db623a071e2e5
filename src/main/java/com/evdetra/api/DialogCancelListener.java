/*
 * Dialog button click handler that cancels the clicked dialog and keeps the Setup it was given.
 */
package com.evdetra.api;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener
{
	final Setup setup;

	DialogCancelListener(Setup setup) {
		this.setup = setup;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    dialog.cancel();
  }
}
