/*
 * Shows a popup for a task match in progress, with a title, a tips line and a cancel button, which
 * the back key and outside taps cannot close. Setters can be called before or after show(). They
 * always store the value, and once show() has inflated the layout they also push it into the
 * matching view. show() and dismiss() act on an inner Dialog styled with R.style.dialog rather
 * than on this Dialog's own window. The cancel button only reports to the listener.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenvoza.R;

public class MatchLoadingDialog extends Dialog {

    /**
     * Optional; when it is null, tapping cancel does nothing.
     */
    private MatchLoadingListener listener;
    private Context context;

    private String title = "正在为你匹配任务";
    private String tips = "";
    private String cancelText = "取消匹配";

    private Dialog dialog;
    private View contentView;
    private TextView titleView;
    private TextView tipsView;
    private Button cancelButton;

    public MatchLoadingDialog(Context context) {
        super(context);
        this.context = context;

        // All display goes through this inner dialog, and show() and dismiss() below are
        // redirected to it.
        dialog = new Dialog(context, R.style.dialog);
    }

    public MatchLoadingDialog setListener(MatchLoadingListener listener) {
        this.listener = listener;
        return this;
    }

    public MatchLoadingDialog setTitleText(String title) {
        this.title = title;

        // titleView is null until the first show(), so before that the value is only stored and is
        // applied when show() runs.
        if (titleView != null) {
            titleView.setText(this.title);
        }

        return this;
    }

    public MatchLoadingDialog setTips(String tips) {
        this.tips = tips;

        if (tipsView != null) {
            tipsView.setText(this.tips);
        }

        return this;
    }

    public MatchLoadingDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;

        if (cancelButton != null) {
            cancelButton.setText(this.cancelText);
        }

        return this;
    }

    @Override
    public void show() {
        // Each call inflates a fresh layout and rebinds the view fields, so the stored texts are
        // applied again and earlier view references are dropped.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_match_task_loading, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.setCanceledOnTouchOutside(false);
        // With both cancel paths off, the back key and outside taps cannot close the dialog, so
        // the listener's onCancel has to call dismiss().
        dialog.setCancelable(false);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        titleView = (TextView) contentView.findViewById(R.id.match_tips);
        titleView.setText(title);
        tipsView = (TextView) contentView.findViewById(R.id.time);
        tipsView.setText(tips);
        cancelButton = (Button) contentView.findViewById(R.id.button);
        cancelButton.setText(cancelText);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does not dismiss the dialog by itself; closing is left to the
                // listener.
                if (listener != null) {
                    listener.onCancel(MatchLoadingDialog.this);
                }
            }
        });

        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    public interface MatchLoadingListener {

        void onCancel(MatchLoadingDialog dialog);
    }
}
