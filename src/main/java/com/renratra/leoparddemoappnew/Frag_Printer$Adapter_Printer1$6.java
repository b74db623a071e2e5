package com.renratra.leoparddemoappnew;

import android.view.View;
import android.widget.AdapterView;

/**
 * Font-style spinner. Spinner position i becomes bFontstyle i + 1 for positions 0 to 15, so
 * position 3 gives style 4.
 */
class Frag_Printer$Adapter_Printer1$6 implements AdapterView.OnItemSelectedListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        Frag_Printer$Adapter_Printer1$6(Frag_Printer.Adapter_Printer1 printer) {
            this.adapter = printer;
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The position is recorded for every selection, even one outside 0 to 15.
            adapter.clickposition = i;
            switch (i) {
                case 0:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 1;
                    return;
                case 1:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 2;
                    return;
                case 2:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 3;
                    return;
                case 3:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 4;
                    return;
                case 4:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 5;
                    return;
                case 5:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 6;
                    return;
                case 6:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 7;
                    return;
                case 7:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 8;
                    return;
                case 8:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 9;
                    return;
                case 9:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 10;
                    return;
                case 10:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 11;
                    return;
                case 11:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 12;
                    return;
                case 12:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 13;
                    return;
                case 13:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 14;
                    return;
                case 14:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 15;
                    return;
                case 15:
                    Frag_Printer.Adapter_Printer1.bFontstyle = 16;
                    return;
                // Positions above 15 leave bFontstyle at its previous value. It is static, so the
                // choice is shared across adapter instances.
                default:
                    return;
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
