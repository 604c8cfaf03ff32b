/*
 * Builds its content in code, a horizontal row of spinner and then message, with padding scaled
 * from dp.
 */
package com.sellatia.plugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A plain loading dialog: a spinner and the message.
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context, boolean cancelable, String message) {
        super(context);
        // Must run before setContentView, or the Dialog throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        LinearLayout content = new LinearLayout(context);
        // 16dp in pixels, e.g. 48 at density 3.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        // Left padding separates the text from the spinner and top padding lowers it; there is no
        // right or bottom padding.
        text.setPadding(padding, padding, 0, 0);
        content.addView(text);
        setContentView(content);
    }
}
