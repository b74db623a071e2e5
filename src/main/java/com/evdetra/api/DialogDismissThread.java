/*
 * Background thread that dismisses a dialog after a fixed delay. Each step is logged only when the
 * static Setup.help flag is set. Any exception is caught, and it is printed only with help on.
 */
package com.evdetra.api;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;

// Waits three seconds, then dismisses the dialog.
class DialogDismissThread extends Thread
{
	final Setup setup;
  private final Dialog dialog;

  DialogDismissThread(Setup setup, Dialog dialog) {
    this.setup = setup;
    this.dialog = dialog;
  }

  public void run() {
    try {
      if (Setup.help) {
        Log.d("Prowess SDK 1.1.7 Setup", "Before Sleep 3000");
      }
      // SystemClock.sleep ignores interrupts, so the full delay always elapses.
      SystemClock.sleep(3000);
      if (Setup.help) {
        Log.d("Prowess SDK 1.1.7 Setup", "After Sleep 3000");
      }
      this.dialog.dismiss();
      if (Setup.help) {
        Log.d("Prowess SDK 1.1.7 Setup", "Is it done.....!....?");
      }
    }
    catch (Exception e) {
      if (Setup.help) {
        Log.e("Prowess SDK 1.1.7 Setup", "Oops EXCEPTION ....!");
        e.printStackTrace();
      }
    }
  }
}
