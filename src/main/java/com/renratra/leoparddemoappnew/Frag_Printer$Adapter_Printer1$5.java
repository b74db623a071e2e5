package com.renratra.leoparddemoappnew;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog.
 */
class Frag_Printer$Adapter_Printer1$5 implements DialogInterface.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        Frag_Printer$Adapter_Printer1$5(Frag_Printer.Adapter_Printer1 printer) {
            this.adapter = printer;
        }

        public void onClick(DialogInterface dialog, int id) {
            // The button id is ignored, so any button wired to this closes it.
            dialog.dismiss();
        }
    }
