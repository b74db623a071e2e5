/*
 * Checks the line-print dialog's text field and, when it holds anything, closes the dialog and
 * starts AddLineAsyc on the shared Frag_Printer.Adapter_Printer1. The field, the handler and the
 * task all come from that adapter, so its edt_AddLine and ptrHandler must be set before the button
 * is pressed, or the click throws NullPointerException.
 */
package com.renratra.leoparddemoappnew;

import android.app.Dialog;
import android.view.View;

/**
 * OK button of the line-print dialog.
 */
class AddLineOkClickListener implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;
        private final Dialog addlineDailog;

        AddLineOkClickListener(Frag_Printer.Adapter_Printer1 adapter, Dialog dialog) {
            this.adapter = adapter;
            this.addlineDailog = dialog;
        }

        public void onClick(View v) {
            String addstr = adapter.edt_AddLine.getText().toString();
            // Only empty input is rejected. Any non-empty length passes, despite the
            // single-character prompt.
            if (addstr.length() == 0) {
                // The dialog stays open after this message so the user can correct the entry.
                adapter.ptrHandler.obtainMessage(1, "Enter Single character").sendToTarget();
            } else if (addstr.length() > 0) {
                // The dialog is dismissed before the task starts, so it is already closed while
                // the task runs.
                this.addlineDailog.dismiss();
                adapter.new AddLineAsyc().execute(0);
            }
        }
    }
