package com.renratra.leoparddemoappnew;

import android.view.View;

/**
 * Closes the dialog held in the static dlgCustomdialog field.
 */
class Frag_Printer$Adapter_Printer1$4 implements View.OnClickListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        Frag_Printer$Adapter_Printer1$4(Frag_Printer.Adapter_Printer1 printer) {
            this.adapter = printer;
        }

        public void onClick(View v) {
            // The field is static, so this closes whichever dialog was last stored there.
            Frag_Printer.Adapter_Printer1.dlgCustomdialog.dismiss();
        }
    }
