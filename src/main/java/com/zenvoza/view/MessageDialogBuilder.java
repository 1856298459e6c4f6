/*
 * Builds and shows a styled alert with a title, plain, rich or spanned content, and one or two
 * buttons, and reports button taps to a listener. The setters only store values and showDialog
 * reads them all at once, so every setter must come first; each call creates a new AlertDialog.
 * Taps never close the alert themselves: the listener receives a type (0 cancel, 1 confirm) and
 * the AlertDialog, and must dismiss it. The context must be an Activity, and nothing is shown if
 * it is null or finishing.
 */
package com.zenvoza.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.richtext.render.RichTextLoader;
import com.zenvoza.R;

public class MessageDialogBuilder {
    private AlertDialog dialog;
    private OnButtonClickListener listener;
    private Context context;
    private String title;
    private String content;
    private TextView titleView;
    private TextView contentView;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * These are read only when title is null or isSpannedContent is set; spannedTitle is never
     * assigned in this class.
     */
    private Spanned spannedTitle;
    private Spanned spannedContent;
    /**
     * Records which of setContent or setSpannedContent was called last, so the last call decides
     * what is shown.
     */
    private boolean isSpannedContent = false;
    /**
     * When true, plain content is rendered through RichTextLoader instead of setText; it has no
     * effect on spanned content.
     */
    private boolean linkifyContent = false;


    /**
     * Both default to false and no setter here changes them, so the alert ignores outside touches
     * and the back key.
     */
    private boolean cancelableOnTouchOutside;
    private boolean cancelable;

    private String confirmText,cancelText;

    // 1 = left, 2 = center; any other value keeps the layout's gravity
    private int gravityMode = 2;

    public MessageDialogBuilder setTitle(String title){
        this.title = title;
        return this;
    }
    public MessageDialogBuilder setSpannedContent(Spanned spannedContent){
        this.spannedContent = spannedContent;
        isSpannedContent = true;
        return this;
    }
    public MessageDialogBuilder setContent(String content){
        this.content = content;
        isSpannedContent = false;
        return this;
    }
    public MessageDialogBuilder setLinkifyContent(boolean linkifyContent){
        this.linkifyContent = linkifyContent;
        return this;
    }
    public MessageDialogBuilder setGravityMode(int gravityMode){
        this.gravityMode = gravityMode;
        return this;
    }
    public MessageDialogBuilder setCancelText(String cancel){
        this.cancelText = cancel;
        return this;
    }
    public MessageDialogBuilder setConfirmText(String confirm){
        this.confirmText = confirm;
        return this;
    }
    public MessageDialogBuilder setListener(OnButtonClickListener listener){
        this.listener = listener;
        return this;
    }
    public void showDialog(){
        // The cast throws for a context that is not an Activity; a finishing activity gets no
        // dialog and no callback.
        if (context == null || ((Activity) context).isFinishing()) return;
        dialog = new AlertDialog.Builder(context, R.style.dialog).create();
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        dialog.setCancelable(cancelable);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.show();
        // The content is swapped in after show(), once AlertDialog has installed its own layout,
        // so this layout replaces it; the view lookups below depend on this order.
        dialog.getWindow().setContentView(R.layout.layout_alert_message);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        titleView = (TextView)dialog.getWindow().findViewById(R.id.title);
        contentView = (TextView)dialog.getWindow().findViewById(R.id.content);
        cancelButton=(Button)dialog.getWindow().findViewById(R.id.cancel);
        confirmButton=(Button)dialog.getWindow().findViewById(R.id.confirm);
        // The title comes from title first, then spannedTitle, and is hidden when both are null.
        if(title == null){
            if(spannedTitle == null){
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(spannedTitle);
            }
        } else {
            titleView.setText(title);
        }
        if(!isSpannedContent) {
            if(!linkifyContent){
                contentView.setText(content);
            } else {
                RichTextLoader.from(content).into(contentView);
            }
        } else {
            contentView.setText(spannedContent);
        }
        if(gravityMode == 1) contentView.setGravity(Gravity.LEFT);
        else if(gravityMode == 2) contentView.setGravity(Gravity.CENTER);
        // With no cancel text the confirm button stands alone and loses its left margin; otherwise
        // the margin is 15dp in pixels, for example 45px at density 3.
        if(cancelText == null){
            cancelButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
            ll.leftMargin = 0;
            confirmButton.setLayoutParams(ll);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
            ll.leftMargin = com.common.utils.CommonUtils.dp2px(context, 15.0F);
            confirmButton.setLayoutParams(ll);
        }
        // Without confirm text the button shows a default confirm label.
        confirmButton.setText(confirmText==null?"确认":confirmText);
        // This lets links in the content, such as URL spans or the rich-text output, respond to
        // taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onButtonClick(0, dialog);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(listener != null){
                    listener.onButtonClick(1, dialog);
                }
            }
        });
    }
    public interface OnButtonClickListener {
        void onButtonClick(int buttonType, AlertDialog dialog);
    }
    public MessageDialogBuilder(Context context){
        this.context = context;
    }
}
