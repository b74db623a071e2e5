package com.renratra.leoparddemoappnew;

import android.app.Dialog;
import android.view.View;

/**
 * OK button of the line-print dialog.
 */
class Frag_Printer$Adapter_Printer1$9 implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;
        private final Dialog addlineDailog;

        Frag_Printer$Adapter_Printer1$9(Frag_Printer.Adapter_Printer1 printer, Dialog dialog) {
            this.adapter = printer;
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
                this.addlineDailog.dismiss();
                adapter.new AddLineAsyc().execute(new Integer[]{Integer.valueOf(0)});
            }
        }
    }
