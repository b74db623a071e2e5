/*
 * Dismisses the static Adapter_Printer1.dlgCustomdialog on click. The stored adapter is never read
 * in onClick, and an empty field makes the call throw NullPointerException.
 */
package com.renratra.leoparddemoappnew;

import android.view.View;

/**
 * Closes the dialog held in the static dlgCustomdialog field.
 */
class ProgressOkClickListener implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        ProgressOkClickListener(Frag_Printer.Adapter_Printer1 adapter) {
            this.adapter = adapter;
        }

        public void onClick(View v) {
            // The field is static, so this closes whichever dialog was last stored there.
            Frag_Printer.Adapter_Printer1.dlgCustomdialog.dismiss();
        }
    }
