/*
 * Collects a comment in a bottom-anchored input dialog and hands the text to a listener once it
 * has at least 3 characters. show() inflates the layout into an inner Dialog, sizes it full width
 * along the bottom and registers this class as the send button's click handler. A worker thread
 * then waits briefly and posts a keyboard toggle back to the UI thread. onClick checks the length
 * and, when a listener is set, submits the text and closes the dialog.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenvoza.R;
import com.zenvoza.utils.application;

public class CommentInputDialog extends Dialog implements View.OnClickListener {
    /**
     * This is the dialog actually displayed; show and dismiss act on it, not on the inherited one.
     */
    private Dialog innerDialog;
    private View contentView;
    private Context context;
    private EditText commentInput;
    private Button sendButton;
    private OnCommentSubmitListener submitListener;
    public CommentInputDialog(Context context){
        super(context);
        this.context = context;
        innerDialog = new Dialog(context, R.style.buttonDialog);
    }
    public CommentInputDialog setCommentListener(OnCommentSubmitListener listener){
        this.submitListener = listener;
        return this;
    }
    public void show(){
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_customize_add_dialog, null);
        innerDialog.setContentView(contentView);
        innerDialog.getWindow().setDimAmount(0.3f);
        commentInput= (EditText) contentView.findViewById(R.id.editText);
        sendButton=(Button)contentView.findViewById(R.id.button);
        final Window window = innerDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        innerDialog.show();
        sendButton.setOnClickListener(this);
        // Open the soft keyboard shortly after the dialog is shown
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait runs on a worker thread so the UI thread is not blocked while the
                // dialog finishes appearing.
                SystemClock.sleep(100);
                // The input method call is posted back to the UI thread rather than made from the
                // worker thread.
                com.lzy.okgo.utils.HttpUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard state, so it opens the keyboard only
                        // if it was hidden at that moment.
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
            });
            }
        }).start();
    }
    public void dismiss(){
        innerDialog.dismiss();
    }
    public void onClick(View view){
        int id = view.getId();
        if(id == R.id.button) {
            // Length counts UTF-16 chars including spaces, so "ab" (2) gets the warning toast
            // while "abc" (3) passes.
            if (commentInput.getText().toString().length() < 3) {
                application.MToast(context, "评论内容不得小于3个文字");
            } else {
                // With no listener set, a valid comment is neither delivered nor is the dialog
                // closed.
                if(submitListener != null) {
                    submitListener.onCommentSubmitted(commentInput.getText().toString());
                    this.dismiss();
                }
            }
        }
    }
    public interface OnCommentSubmitListener {
        void onCommentSubmitted(String comment);
    }
}
