/*
 * Closes an alert dialog when its button is pressed. The adapter is stored, but onClick never
 * reads it.
 */
package com.renratra.leoparddemoappnew;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog.
 */
class AlertOkClickListener implements DialogInterface.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        AlertOkClickListener(Frag_Printer.Adapter_Printer1 adapter) {
            this.adapter = adapter;
        }

        public void onClick(DialogInterface dialog, int id) {
            // The button id is ignored, so any button wired to this closes it.
            dialog.dismiss();
        }
    }
