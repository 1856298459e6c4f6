/*
 * Asks the user to confirm paying points to pin a partly finished photo task, then submits the
 * request and reports the outcome. show() fills a bottom sheet with the counts and the price. The
 * confirm button swaps to a progress bar and calls requestTop, which posts a signed form through
 * OkGo. handleResponse parses the reply into Entity.message and then takes one of four paths:
 * resend to a path the server names, report a charge, report success, or restore the button.
 * Prices come from strings in application.fansData and from application.top_num, so both must be
 * loaded before show().
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

public class PhotoTopDialog extends Dialog {

    private Context context;
    /**
     * Supplies the user string appended to the signed text in requestTop.
     */
    private funna userHelper = new funna();

    private PhotoTopListener listener;
    private int photoId = 0;
    private int totalCount = 0;
    private int finishedCount = 0;
    /**
     * Derived in show() as totalCount - finishedCount; it is not passed in.
     */
    private int remainingCount = 0;
    private int serviceCount = 0;

    private Dialog dialog;
    private View contentView;
    private TextView contentTextView,moneyTextView,topNumTextView;
    private LinearLayout topNumLayout;
    private Button confirmButton;
    private ProgressBar progressBar;

    /**
     * The counts are stored exactly as given, with no range checks.
     */
    public PhotoTopDialog(Context context,int totalCount,int finishedCount,int serviceCount,int photoId) {
        super(context);
        this.context = context;
        this.totalCount = totalCount;
        this.finishedCount = finishedCount;
        this.serviceCount = serviceCount;
        this.photoId = photoId;

        dialog = new Dialog(context, R.style.buttonDialog);
    }
    private Gson gson = new Gson();

    public PhotoTopDialog setListener(PhotoTopListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PhotoTopListener {
        void onSuccess();
        void onCharged(String money);
    }

    @Override
    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_photo_top_dialog, null);

        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        contentTextView = (TextView)contentView.findViewById(R.id.content_textview);
        moneyTextView = (TextView)contentView.findViewById(R.id.money_textview);
        topNumTextView = (TextView)contentView.findViewById(R.id.top_num_textview);
        topNumLayout = (LinearLayout)contentView.findViewById(R.id.top_num_layout);
        confirmButton = (Button)contentView.findViewById(R.id.button);
        progressBar = (ProgressBar)contentView.findViewById(R.id.progress);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Hiding the button while a request is in flight prevents repeat submits. Every
                // failure path below makes the button visible again and hides the progress bar.
                confirmButton.setVisibility(View.GONE);

                requestTop("");
            }
        });

        // For example, totalCount 100 and finishedCount 30 leave 70 remaining.
        remainingCount = totalCount - finishedCount;

        // The card row appears only when the user holds at least one top card.
        if(application.top_num < 1){
            topNumLayout.setVisibility(View.GONE);
        }
        else{
            topNumLayout.setVisibility(View.VISIBLE);
            topNumTextView.setText(CommonUtils.fromHtml(context,"你有" + application.top_num + "张置顶卡"+","+"本次减免"+application.fansData.commTopMoney+"积分"));
        }


        contentTextView.setText("您的作品已完成" +finishedCount + "次，剩余" + remainingCount + "次未完成");
        if(application.top_num >= 1){
            // With a card, the base price is shown as free and the total equals the fee alone. For
            // example, extra 2, service 1 and 70 remaining show 210 = 210.
            moneyTextView.setText(CommonUtils.fromHtml(context,"需要 <b><font color=#039BE5>免费置顶 + " + computeFee(remainingCount, serviceCount)+" = " + Integer.parseInt( computeFee(remainingCount, serviceCount)) + "</b></font>积分"));
        }
        else{
            // Without a card, the base price is added to the fee, e.g. commTopMoney "50" plus fee
            // 210 shows 50 + 210 = 260. Both strings must hold integer text, or parseInt throws.
            moneyTextView.setText(CommonUtils.fromHtml(context,"需要 <b><font color=#039BE5>" + application.fansData.commTopMoney+ " + " + computeFee(remainingCount, serviceCount)+" = " +
                    Integer.toString(Integer.parseInt(application.fansData.commTopMoney) + Integer.parseInt( computeFee(remainingCount, serviceCount))) + "</b></font>积分"));
        }
    }

    /**
     * An empty rand, or one shorter than five characters, selects the default endpoint; a longer
     * value is used as the path itself.
     */
    private void requestTop(String rand) {


        String oper = "setPhotoTop";
        String token = application.token;
        // code is a timestamp and sign is a 32-character random string. Both are sent as fields
        // and are also part of the hashed text, which ties the ticket to this one request.
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        // The ticket hashes oper, photo id, token, code, sign and the user string in exactly this
        // order; changing the order or any field changes the ticket.
        String str = oper+photoId+token+code+sign + userHelper.getUser(context);

        String ticket = CommonUtils.hash(str);

        // For example, "" or "abc" posts to myuser.php, while "abcdef" posts to application.apiUrl
        // + "abcdef".
        String apiPath = rand.length() < 5 ? "myuser.php" : rand;

        // Each new boolean[0] fills the trailing varargs flag of params with nothing.
        OkGo.<String>post(application.apiUrl + apiPath)
                .params("id", oper, new boolean[0])
                .params("oid", photoId, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A 302 delivered to onSuccess is resent to the default path.
                        if(response.code() == 302){
                            requestTop("");
                        }else{
                            handleResponse(response.body().toString());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Shows the HTTP status in the toast and restores the button so the user
                        // can try again.
                        application.MToast(context,"提交请求失败，请检查网络连接(" + response.code() + ")");
                        progressBar.setVisibility(View.GONE);
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                });
    }
    /**
     * Every branch that does not close the dialog either resends the request or restores the
     * button, so the view never stays stuck on the progress bar.
     */
    public void handleResponse(String response){
        Entity.message message = null;
        try {
            message = gson.fromJson(response,Entity.message.class);
        }catch (Exception e){
            application.MToast(context,"提交请求失败，请稍后再试");
            progressBar.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            return;
        }
        // Gson returns null rather than throwing when the body is empty, so this branch covers an
        // empty reply.
        if (message == null) {
            application.MToast(context,"提交请求失败-2，请稍后再试");
            progressBar.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        } else{
            if(!message.msg){
                // Code 1100 drops the first character of rand and resends to the remainder, e.g.
                // "_abcdef" becomes the path "abcdef". The progress bar stays visible during the
                // resend.
                if(message.code == 1100){
                    Log.i("c","protect");
                    //按返回的rand作为接口路径重新提交
                    requestTop(message.rand.substring(1));
                }
                else if(message.code == 8000){
                    // Code 8000 hands message.cha to the listener and closes without a toast.
                    if(listener != null){
                        listener.onCharged(message.cha);
                    }
                    // This dismiss() is the override, so it closes the inner Dialog that is on
                    // screen.
                    dismiss();
                }
                else{
                    application.MToast(context,message.content);
                    progressBar.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
            else{
                // On success the listener runs first, then the server's message is shown, then the
                // dialog closes.
                if(listener != null){
                    listener.onSuccess();
                }
                application.MToast(context,message.content);
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Returns (commTopExtraMoney + commTopServiceMoney) × remainingCount as decimal text, e.g. "2"
     * and "1" with 70 remaining give "210".
     */
    public String computeFee(int remainingCount, int serviceCount) {

        int totalPrice = 0;

        totalPrice = totalPrice + Integer.parseInt(application.fansData.commTopExtraMoney) * remainingCount;
        totalPrice = totalPrice + Integer.parseInt(application.fansData.commTopServiceMoney) * remainingCount;

        return Integer.toString(totalPrice);
    }

}
