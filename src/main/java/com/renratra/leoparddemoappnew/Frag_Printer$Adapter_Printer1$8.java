package com.renratra.leoparddemoappnew;

import android.view.View;
import android.widget.AdapterView;

/**
 * Line-style spinner. Position i becomes bAddLineSyle i + 1 for positions 0 to 15, so position 0
 * gives style 1.
 */
class Frag_Printer$Adapter_Printer1$8 implements AdapterView.OnItemSelectedListener {
        final Frag_Printer.Adapter_Printer1 adapter;

        Frag_Printer$Adapter_Printer1$8(Frag_Printer.Adapter_Printer1 printer) {
            this.adapter = printer;
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            switch (i) {
                case 0:
                    adapter.bAddLineSyle = 1;
                    return;
                case 1:
                    adapter.bAddLineSyle = 2;
                    return;
                case 2:
                    adapter.bAddLineSyle = 3;
                    return;
                case 3:
                    adapter.bAddLineSyle = 4;
                    return;
                case 4:
                    adapter.bAddLineSyle = 5;
                    return;
                case 5:
                    adapter.bAddLineSyle = 6;
                    return;
                case 6:
                    adapter.bAddLineSyle = 7;
                    return;
                case 7:
                    adapter.bAddLineSyle = 8;
                    return;
                case 8:
                    adapter.bAddLineSyle = 9;
                    return;
                case 9:
                    adapter.bAddLineSyle = 10;
                    return;
                case 10:
                    adapter.bAddLineSyle = 11;
                    return;
                case 11:
                    adapter.bAddLineSyle = 12;
                    return;
                case 12:
                    adapter.bAddLineSyle = 13;
                    return;
                case 13:
                    adapter.bAddLineSyle = 14;
                    return;
                case 14:
                    adapter.bAddLineSyle = 15;
                    return;
                case 15:
                    adapter.bAddLineSyle = 16;
                    return;
                // Positions above 15 keep the previous style. Unlike the font spinner, no position
                // is recorded here.
                default:
                    return;
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
