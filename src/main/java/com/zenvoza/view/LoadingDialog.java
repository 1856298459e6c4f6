/*
 * Shows a spinner dialog with an optional title. It uses an inner Dialog with the dialog style and
 * a dim level fixed at construction. showLoading builds the views on every call; setTitle can then
 * change or hide the title while the spinner runs, and dismiss closes the inner dialog.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenvoza.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LoadingDialog extends Dialog {
    private Dialog dialog;
    private Context context;
    /**
     * This is the background dim for the window: 0.3 unless the two-argument constructor sets it.
     * A value of 0 leaves the background undimmed and 1 makes it fully dark.
     */
    private float dimAmount;
    private AVLoadingIndicatorView loadingIndicator;
    private TextView titleView;
    private View contentView;
    public LoadingDialog(Context context, float dim){
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
        this.dimAmount = dim;
    }
    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
        this.dimAmount = 0.3f;
    }
    public void showLoading(String title, boolean cancelable){
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
        dialog.setContentView(contentView);
        // Outside touches never close it; the back key closes it only when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setDimAmount(dimAmount);
        loadingIndicator = (AVLoadingIndicatorView)contentView.findViewById(R.id.anim);
        titleView=(TextView)contentView.findViewById(R.id.title);
        // A null title hides the text view so that no empty line is left above the spinner.
        if(title == null){
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        loadingIndicator.show();
        dialog.show();
    }
    /**
     * Meant for use after showLoading has created titleView; a non-null title given before then is
     * ignored.
     */
    public void setTitle(String title){
        if(title == null){
            titleView.setVisibility(View.GONE);
        } else {
            if(titleView != null) {
                titleView.setText(title);
            }
        }
    }
    public void dismiss(){
        dialog.dismiss();
    }
}
