/*
 * Shows a sheet at the bottom of the screen where the user picks how many times, from 1 to
 * maxCount, to join a task, shows the points cost (count × unitPoints), and posts the choice to
 * the server. Although the class extends Dialog, show and dismiss act on a separately styled inner
 * Dialog. show must run first, because it inflates the layout and looks up every view that the
 * other methods use. The plus and minus buttons and typed input all feed count through the text
 * watcher, and submit sends a signed form request whose response may trigger a resubmit before the
 * result is toasted.
 */
package com.zenvoza.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.entity.Entity;

public class TreasureAddDialog extends Dialog implements View.OnClickListener {

    private ProgressBar progressBar;

    private View contentView;
    private Context context;
    private Dialog dialog;
    private TextView costText;
    private EditText countInput;
    private Button minusButton, plusButton, submitButton;
    /**
     * count starts at 1 and is kept within 1..maxCount by the buttons and the watcher; the
     * constructor replaces maxCount and unitPoints.
     */
    private int count = 1, unitPoints, taskId = 0, maxCount = 120;
    private OnSuccessListener listener;
    private funna nativeUtil = new funna();
    private com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * Calling setText inside afterTextChanged fires this watcher again with the clamped value,
     * which then passes both checks and updates count and the cost text.
     */
    private TextWatcher countWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            //根据输入的参与次数动态显示所需积分
            if (countInput.getText().toString().length() < 1) {
                costText.setText(com.common.utils.CommonUtils.fromHtml(context, "<font color=#f44336>请输入正确的次数，最小需要参与1次</font>"));
                // Returning here leaves count at its previous value, and an empty field is
                // rejected separately when submit is pressed.
                return;
            }

            // Example: typing 0 becomes "1", and with maxCount 120, typing 500 becomes "120".
            if (Integer.parseInt(countInput.getText().toString()) < 1) {
                countInput.setText("1");
                // Moving the cursor to the end keeps further typing appended after the replaced
                // text.
                countInput.setSelection(countInput.getText().length());
            } else if (Integer.parseInt(countInput.getText().toString()) > maxCount) {
                countInput.setText(Integer.toString(maxCount));
                countInput.setSelection(countInput.getText().length());
            }
            count = Integer.parseInt(countInput.getText().toString());
            costText.setText("参与" + countInput.getText().toString() + "次需要" + calculateCost(count) + "积分");
        }
    };

    public TreasureAddDialog(Context context, int maxCount, int unitPoints, int taskId) {
        super(context);
        this.context = context;
        this.maxCount = maxCount;
        this.unitPoints = unitPoints;
        this.taskId = taskId;
        // This inner dialog, not the superclass, is the one that gets shown and dismissed.
        dialog = new Dialog(context, R.style.buttonDialog);
    }

    public TreasureAddDialog setListener(OnSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        contentView =
                LayoutInflater.from(context).inflate(R.layout.layout_treasure_add_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        minusButton = (Button) contentView.findViewById(R.id.jian);
        plusButton = (Button) contentView.findViewById(R.id.jia);
        countInput = (EditText) contentView.findViewById(R.id.editText);
        submitButton = (Button) contentView.findViewById(R.id.button);
        costText = (TextView) contentView.findViewById(R.id.money);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();

        // Input is limited to digit keys, so the watcher's parseInt calls only see digits.
        countInput.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        countInput.addTextChangedListener(countWatcher);
        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        costText.setText("参与" + count + "次需要" + calculateCost(count) + "积分");
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The buttons change count directly and then set the text, which also runs the watcher
            // to refresh the cost.
            case R.id.jian: {
                if (count > 1) {
                    count = count - 1;
                    countInput.setText(Integer.toString(count));
                    countInput.setSelection(countInput.getText().length());
                }
                break;
            }

            case R.id.jia: {
                if (count < maxCount) {
                    count = count + 1;
                    countInput.setText(Integer.toString(count));
                    countInput.setSelection(countInput.getText().length());
                }
                break;
            }

            case R.id.button: {
                // An empty field is the only case checked here, because other values were already
                // clamped by the watcher.
                if (countInput.getText().toString().length() < 1) {
                    application.MToast(context, "请输入正确的参与次数");
                    return;
                }
                submitRequest("");
                break;
            }
        }
    }

    /**
     * Each call, every resubmit included, builds a new timestamp, a new 32-char random sign and a
     * ticket hashed over id, task, count, token, timestamp, sign and the value from
     * nativeUtil.getUser, and sends them all as form fields; the submit button stays hidden behind
     * the progress bar until a response arrives.
     */
    private void submitRequest(String path) {
        String id = "parWrest";
        String token = application.token;
        String time = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The ints are concatenated as decimal text, so taskId 7 and count 3 contribute "73" right
        // after "parWrest".
        String ticket = com.common.utils.CommonUtils.hash(id + taskId + count + token + time + sign + nativeUtil.getUser(context));
        submitButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Paths shorter than five chars, the empty string included, use myuser.php; a rand of
        // "xab" yields "ab" and so also falls back to the default.
        if (path.length() < 5){
            path = "myuser.php";
        }
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + path)
                .params("id", id)
                .params("tid", taskId)
                .params("cs", count)
                .params("token", token)
                .params("code", time)
                .params("sign", sign)
                .params("ticket", ticket)
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // A 302 delivered to onSuccess restarts the request against the default
                        // path, with a fresh sign and ticket.
                        if (response.code() == 302) {
                            submitRequest("");
                            return;
                        }
                        handleResponse(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        submitButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        application.MToast(context, "参与失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    public void handleResponse(String s) {
        // The button is restored first, so every outcome, a parse failure included, leaves the
        // dialog usable.
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        Entity.message result;
        try {
            result = gson.fromJson(s,  Entity.message.class);
        } catch (Exception e) {
            application.MToast(context, "参与失败，请重试一次");
            return;
        }
        if (!result.msg) {
            // Code 1100 resubmits to the path carried in rand without its first char;
            // submitRequest hides the button again until that response arrives.
            if (result.code == 1100){
                Log.i("c", "protect");
                submitRequest(result.rand.substring(1));
                return;
            }
            application.MToast(context, result.content);
        } else {
            application.MToast(context, result.content);
            // The dialog is dismissed only when a listener is set, right after that listener is
            // notified.
            if (listener != null) {
                listener.onSuccess();
                dismiss();
            }
        }
    }

    /**
     * Plain int multiplication returned as text, so 5 × 20 gives "100".
     */
    private String calculateCost(int requestCount) {
        return (requestCount * unitPoints) + "";
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
}
