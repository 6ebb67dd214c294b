/*
 * Builds a short toast whose content is a coloured text view, with the colour chosen by the type
 * string.
 */
package com.belrelin.Util;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a toast whose colour tells its type: blue for TOAST_INFO, orange for "toast_warning".
 */
public class ToastUtil {

    public static final String TOAST_INFO = "toast_info";

    public static void show(Activity activity, int textId, String type) {
        show(activity, activity.getString(textId), type);
    }

    public static void show(Activity activity, String text, String type) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // The padding values are pixels, not dp.
        view.setPadding(32, 16, 32, 16);
        // Only the exact string "toast_warning" gives orange; TOAST_INFO, null and any other value
        // give blue.
        view.setBackgroundColor("toast_warning".equals(type) ? Color.rgb(230, 81, 0) : Color.rgb(21, 101, 192));
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
