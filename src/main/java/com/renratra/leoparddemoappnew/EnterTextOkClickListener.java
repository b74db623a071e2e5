/*
 * Checks the custom-text dialog's entry and, when it is non-empty, closes the dialog and starts
 * EnterTextTask on the shared adapter. The text reaches the adapter only through its sAddData
 * field, since the task's one argument is always 0.
 */
package com.renratra.leoparddemoappnew;

import android.app.Dialog;
import android.view.View;

/**
 * OK button of the custom-text dialog.
 */
class EnterTextOkClickListener implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;
        private final Dialog dlgEnterText;

        EnterTextOkClickListener(Frag_Printer.Adapter_Printer1 adapter, Dialog dialog) {
            this.adapter = adapter;
            this.dlgEnterText = dialog;
        }

        public void onClick(View v) {
            // The field is copied to sAddData before the check, so an empty entry also clears any
            // earlier text.
            adapter.sAddData = adapter.edt_Text.getText().toString();
            if (adapter.sAddData.length() == 0) {
                // On empty input the handler shows the message with code 1, and the dialog stays
                // open.
                adapter.ptrHandler.obtainMessage(1, "Enter Text").sendToTarget();
            } else if (adapter.sAddData.length() > 0) {
                this.dlgEnterText.dismiss();
                adapter.new EnterTextTask().execute(0);
            }
        }
    }
