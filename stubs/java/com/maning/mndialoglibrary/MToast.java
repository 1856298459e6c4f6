// Stands in for MNProgressHUD's MToast (com.maning.mndialoglibrary, not served by Maven Central): a styled short Toast.
package com.maning.mndialoglibrary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.maning.mndialoglibrary.config.MToastConfig;

public class MToast {

    public static void makeTextShort(Context context, CharSequence message, MToastConfig config) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(config.textColor);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(config.backgroundColor);
        background.setCornerRadius(config.backgroundCornerRadius * density);
        textView.setBackground(background);
        if (config.toastIcon != null) {
            int width = config.imgWidth > 0 ? (int) (config.imgWidth * density) : config.toastIcon.getIntrinsicWidth();
            int height = config.imgHeight > 0 ? (int) (config.imgHeight * density) : config.toastIcon.getIntrinsicHeight();
            config.toastIcon.setBounds(0, 0, width, height);
            textView.setCompoundDrawables(config.toastIcon, null, null, null);
            textView.setCompoundDrawablePadding((int) (6 * density));
        }
        Toast toast = new Toast(context);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
