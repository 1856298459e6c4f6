/*
 * Shows a popup for a successful match, with a task image, an optional required comment, an
 * interaction number, a start button, a complaint button and a 120-second countdown. Setters store
 * values, and a few also update the live views once show() has inflated the layout; the image URL
 * and type are read only by show(). show() wires the buttons, picks the image view by imageType,
 * starts the countdown and shows an inner Dialog. The countdown, the dismissal and the buttons
 * report back through MatchSuccessListener. dismissSilently() clears the autoDismiss flag that the
 * dismiss listener checks.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.library.YLCircleImageView;
import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MatchSuccessDialog extends Dialog {

    private MatchSuccessListener listener;
    private Context context;

    private String title = "匹配成功";
    private String tips = "";
    private String imageUrl = "";
    private String comment = "";
    private String taskNumber = "";
    /**
     * Selects which image view show() uses: 14 picks the circular user photo, and any other value
     * picks the rounded task photo.
     */
    private int imageType;
    /**
     * Read by the dismiss listener: true reports onDismissed and false skips it. show() resets it
     * to true.
     */
    private boolean autoDismiss = true;
    /**
     * Holds the countdown of the latest show() so it can be cancelled by hideTimer,
     * dismissSilently, the dismiss listener or the next show().
     */
    private CountDownTimer timer;

    private Dialog dialog;
    private View contentView;
    private TextView titleView;
    private TextView tipsView;
    private TextView dateView;
    private TextView commentView;
    private TextView interactView;
    private Button startButton;
    private Button complaintButton;
    private YLCircleImageView photoView;
    private CircleImageView userPhotoView;

    public MatchSuccessDialog(Context context) {
        super(context);
        this.context = context;

        dialog = new Dialog(context, R.style.dialog);
    }

    public MatchSuccessDialog setListener(MatchSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    public MatchSuccessDialog setTitleText(String title) {
        this.title = title;

        if (titleView != null) {
            titleView.setText(this.title);
        }

        return this;
    }

    public MatchSuccessDialog setImageType(int imageType) {
        // Only stored; it takes effect at the next show(), as does setImageUrl below.
        this.imageType = imageType;
        return this;
    }

    public MatchSuccessDialog setTips(String tips) {
        this.tips = tips;

        if (tipsView != null) {
            // Tips go through CommonUtils.fromHtml both here and in show(), so markup in the
            // string is rendered.
            tipsView.setText(CommonUtils.fromHtml(context, this.tips));
        }

        return this;
    }

    public MatchSuccessDialog setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public MatchSuccessDialog setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;

        if (interactView != null) {
            // taskNumber must be non-null because equals is called on it. An empty string hides
            // the line: "" gives GONE, while "A12" is shown with its prefix.
            interactView.setVisibility(this.taskNumber.equals("") ? View.GONE : View.VISIBLE);
            interactView.setText("互动号：" + this.taskNumber);
        }

        return this;
    }

    public MatchSuccessDialog setComment(String text) {
        this.comment = text;

        if (commentView != null) {
            commentView.setText("指定评论：" + this.comment);
        }

        return this;
    }

    public void hideTimer() {
        // Stops the current countdown and hides its text; the next show() makes the text visible
        // again and starts a fresh 120-second timer.
        if (timer != null) {
            timer.cancel();
        }

        if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
    }

    public void hideComplaint() {
        // Affects only the views of the current show(); a later show() inflates a new layout,
        // where the layout's default visibility applies.
        if (complaintButton != null) {
            complaintButton.setVisibility(View.GONE);
        }
    }

    public void showComplaint() {
        if (complaintButton != null) {
            complaintButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_match_success, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        dialog.setCanceledOnTouchOutside(false);
        // The back key closes this dialog, which runs the dismiss listener and so reports
        // onDismissed; outside taps do not close it.
        dialog.setCancelable(true);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        titleView = (TextView) contentView.findViewById(R.id.title);
        tipsView = (TextView) contentView.findViewById(R.id.tips);
        dateView = (TextView) contentView.findViewById(R.id.dao_time);
        commentView = (TextView) contentView.findViewById(R.id.cust);
        interactView = (TextView) contentView.findViewById(R.id.oid);

        photoView = (YLCircleImageView) contentView.findViewById(R.id.photo_images);
        userPhotoView = (CircleImageView) contentView.findViewById(R.id.user_images);

        startButton = (Button) contentView.findViewById(R.id.button);
        complaintButton = (Button) contentView.findViewById(R.id.complaint);

        // The title is rendered as HTML here, while setTitleText after show() sets it as plain
        // text.
        titleView.setText(CommonUtils.fromHtml(context, title));
        tipsView.setText(CommonUtils.fromHtml(context, tips));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // When a required comment is set, the start button first copies it to the
                    // clipboard and then reports onConfirm; with no listener set, the tap does
                    // nothing.
                    if (!comment.equals("")) {
                        CommonUtils.copyToClipboard(context, comment);
                    }

                    listener.onConfirm(MatchSuccessDialog.this);
                }
            }
        });

        complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onComplaint(MatchSuccessDialog.this);
                }
            }
        });

        if (!taskNumber.equals("")) {
            interactView.setVisibility(View.VISIBLE);
            interactView.setText("互动号：" + taskNumber);
        } else {
            interactView.setVisibility(View.GONE);
        }

        // 类型为 14 时显示圆形头像
        if (imageType == 14) {
            photoView.setVisibility(View.GONE);
            userPhotoView.setVisibility(View.VISIBLE);

            // The circular user photo gets an error image but no placeholder, while the task photo
            // below gets both.
            Glide.with(context)
                    .load(imageUrl)
                    .error(R.mipmap.ic_images_error)
                    .into(userPhotoView);
        } else {
            photoView.setVisibility(View.VISIBLE);
            userPhotoView.setVisibility(View.GONE);

            Glide.with(context)
                    .load(imageUrl)
                    .error(R.mipmap.ic_images_error)
                    .placeholder(R.mipmap.ic_images_load)
                    .into(photoView);
        }

        dateView.setVisibility(View.VISIBLE);

        // Stops a countdown left from an earlier show() so it no longer writes to dateView once
        // the new timer starts.
        if (timer != null) {
            timer.cancel();
        }

        // The button text follows whether a comment is set, which matches the clipboard step in
        // the click handler: empty shows the start text, otherwise the copy-comment text.
        if (comment.equals("")) {
            commentView.setVisibility(View.GONE);
            startButton.setText("开始任务");
        } else {
            startButton.setText("复制评论内容");
            commentView.setVisibility(View.VISIBLE);
            commentView.setText("指定评论：" + comment);
        }

        autoDismiss = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any close while autoDismiss is true, including the back key and
                // dismiss(); dismissSilently clears the flag first, so it is skipped there.
                if (listener != null && autoDismiss) {
                    if (timer != null) {
                        timer.cancel();
                    }

                    listener.onDismissed(MatchSuccessDialog.this);
                }
            }
        });

        // Counts 120000 ms with a 1000 ms tick, and the text shows whole seconds left, e.g. 119500
        // ms gives 119.
        timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (dateView != null) {
                    dateView.setText("任务倒计时：" + millisUntilFinished / 1000 + "秒");
                }
            }

            @Override
            public void onFinish() {
                // Timeout only notifies the listener; the dialog stays open unless the listener
                // closes it.
                if (listener != null) {
                    listener.onTimeout(MatchSuccessDialog.this);
                }
            }
        };

        timer.start();
        dialog.show();
    }

    /**
     * Clears autoDismiss before dismissing, so the dismiss listener skips onDismissed; the
     * countdown stops too.
     */
    public void dismissSilently() {
        this.autoDismiss = false;
        if (timer != null) {
            timer.cancel();
        }
        dialog.dismiss();
    }

    @Override
    public void dismiss() {
        // Leaves autoDismiss as show() set it, so when a listener is set the dismiss listener
        // cancels the countdown and reports onDismissed.
        dialog.dismiss();
    }

    public interface MatchSuccessListener {

        void onConfirm(MatchSuccessDialog dialog);

        void onComplaint(MatchSuccessDialog dialog);

        void onDismissed(MatchSuccessDialog dialog);

        void onTimeout(MatchSuccessDialog dialog);
    }
}
