/*
 * Shows a points-exchange sheet for one item and submits the exchange to the server. The
 * constructor only stores the item details, and show() then builds the views, fills them and wires
 * the buttons, so no other method may run before show(). The minus and plus buttons keep quantity
 * between 1 and the stock, affordable and per-user limits, and updateNums redraws the count and
 * total. Submitting validates the generated input fields and asks for confirmation; sendExchange
 * then posts a signed request, and handleExchangeResponse reports the result and closes the sheet.
 */
package com.zenvoza.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.library.YLCircleImageView;
import com.bumptech.glide.Glide;
import com.richtext.render.callback.OnUrlClickListener;
import com.richtext.render.RichTextLoader;
import com.zenvoza.R;
import com.zenvoza.activity.acSvip;
import com.zenvoza.activity.acWeb;
import com.zenvoza.entity.Entity;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends Dialog, but show() and dismiss() are overridden so that everything is displayed and
 * closed through the inner dialog field.
 */
public class ExchangeDialog extends Dialog implements View.OnClickListener {
    
    /**
     * The window actually on screen, styled with R.style.dialog.
     */
    private Dialog dialog;
    private View view;
    private Context context;

    private YLCircleImageView images;
    private TextView title, desc, xg, money, num;
    private LinearLayout edit_layout, num_layout, xg_layout;

    private Button button;
    private Button jian, jia;

    /**
     * Item data that drives the whole sheet: price, stock (sto_num), limits (xg_num, xg_time,
     * unit), status, error_str and the input field definitions in edit.
     */
    private Entity.exchangeDetails details;

    // EDIT区
    private List<String> editKeys = new ArrayList<>();
    /**
     * Parallel to editKeys: index i of both lists belongs to the same field.
     */
    private List<EditText> editTexts = new ArrayList<>();
    /**
     * A LinearLayout-backed map keyed by each field's bz, so the JSON keeps field order. Two
     * fields with the same bz share one key, and the later field's text overwrites the earlier
     * one.
     */
    private Map<String, String> editValues = new LinkedHashMap<>();

    private com.google.gson.Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

    private funna nativeUtil = new funna();

    /**
     * Starts at 1, and the minus button never takes it below 1.
     */
    private int quantity = 1;

    /**
     * 0 means no per-user limit. show() sets it to xg_num whenever xg_num is not 9999.
     */
    private int maxNums = 0;

    private LoadingDialog loading;

    public ExchangeDialog(Context context, Entity.exchangeDetails details) {
        super(context);

        this.context = context;
        this.details = details;

        // The inner dialog and the loading indicator are created once and reused on every show and
        // dismiss.
        dialog = new Dialog(context, R.style.dialog);
        loading = new LoadingDialog(context);
    }

    @Override
    public void show() {
        view = LayoutInflater.from(context).inflate(R.layout.layout_exchange_details_dialog, null);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.getWindow().setDimAmount(0.3f);

        images = (YLCircleImageView) view.findViewById(R.id.images);
        title = (TextView) view.findViewById(R.id.title);
        desc = (TextView) view.findViewById(R.id.desc);
        xg = (TextView) view.findViewById(R.id.xg);
        money = (TextView) view.findViewById(R.id.money);
        num = (TextView) view.findViewById(R.id.num);
        edit_layout = (LinearLayout) view.findViewById(R.id.edit_layout);
        num_layout = (LinearLayout) view.findViewById(R.id.num_layout);
        xg_layout = (LinearLayout) view.findViewById(R.id.xg_layout);
        button = (Button) view.findViewById(R.id.button);
        jian = (Button) view.findViewById(R.id.jian);
        jia = (Button) view.findViewById(R.id.jia);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        // The dialog is shown first and its views are filled in place afterwards.
        dialog.show();

        // Shows the starting quantity 1 and a total equal to the unit price.
        updateNums();

        Glide.with(context)
                .load(details.images)
                .error(R.mipmap.ic_images_load)
                .into(images);
        title.setText(details.title);
        setMarquee(title);

        // Any status other than 1 means the item cannot be exchanged. The quantity row is hidden,
        // the button is disabled and shows the server's error_str, and no input fields are added.
        if (details.status != 1) {
            num_layout.setVisibility(View.GONE);
            button.setEnabled(false);
            button.setText(details.error_str);
        } else {
            num_layout.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            button.setText("立即兑换");

            addEdit();
        }

        // 9999 marks "no limit". For example, xg_num 2 with xg_time 24 and unit 件 shows
        // "24小时内限兑换2件", while xg_time 0 uses the per-account wording instead.
        if (details.xg_num != 9999) {
            if (details.xg_time == 0) {
                xg_layout.setVisibility(View.VISIBLE);
                xg.setText("每人/每账号限兑换" + details.xg_num + details.unit);

                maxNums = details.xg_num;
            } else {
                xg_layout.setVisibility(View.VISIBLE);
                xg.setText("" + details.xg_time + "小时内限兑换" + details.xg_num + details.unit);

                maxNums = details.xg_num;
            }
        } else {
            xg_layout.setVisibility(View.GONE);
        }

        // desc is rendered as rich text. Only http and https links are handled here, opening in
        // acWeb with an empty title; returning false marks any other link as not handled.
        RichTextLoader.from(details.desc)
                .urlClick(new OnUrlClickListener() {
                    @Override
                    public boolean onUrlClick(String url) {
                        if (url.startsWith("http://") ||
                                url.startsWith("https://")) {
                            Intent intent = new Intent();
                            intent.setClass(context, acWeb.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "");
                            context.startActivity(intent);

                            return true;
                        }

                        return false;
                    }
                })
                .into(desc);


        // Listeners are attached last, after every view they touch has been looked up.
        button.setOnClickListener(this);
        jian.setOnClickListener(this);
        jia.setOnClickListener(this);
    }

    /**
     * Creates one EditText per entry in details.edit and registers its bz key with an empty value,
     * so each key is present in field order before anything is typed.
     */
    private void addEdit() {
        for (int t = 0; t < details.edit.size(); t++) {
            EditText editText = addEditText(context, edit_layout, details.edit.get(t));

            editValues.put(details.edit.get(t).bz, "");

            editKeys.add(details.edit.get(t).bz);
            editTexts.add(editText);
        }
    }

    /**
     * Adds the field of one edit entry to edit_layout (also acSubscribe's fields). The EditText is
     * added before its params are read, because getLayoutParams() is null until the view has a
     * parent. The edited params are reapplied at the end.
     */
    public static EditText addEditText(Context context, LinearLayout edit_layout, Entity.exchangeEditItem edit) {
        EditText editText = new EditText(context);
        edit_layout.addView(editText);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        editText.setMinHeight(com.common.utils.CommonUtils.dp2px(context, 42.0f));
        layoutParams.setMargins(0, 0, 0, com.common.utils.CommonUtils.dp2px(context, 3.0f));
        editText.setTextSize(14f);
        editText.setBackgroundResource(R.drawable.bg_shop_edit);
        editText.setTextColor(context.getResources().getColor(R.color.fontColor));
        editText.setHint(edit.hint);

        editText.setMaxLines(3);

        // Caps input at edit.len characters; setFilters replaces any filters the EditText already
        // had.
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(edit.len)
        });

        // edit.type must not be null. "123" allows digits only, "abc" allows ASCII letters, digits
        // and the listed symbols, and any other type keeps the default keyboard.
        if (edit.type.equals("123")) {
            editText.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        } else if (edit.type.equals("abc")) {
            editText.setKeyListener(DigitsKeyListener.getInstance("AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz1234567890~`!@#$%^&*()_+-={}[]|:;'<>,.?/"));
        }

        editText.setLayoutParams(layoutParams);
        return editText;
    }

    /**
     * Closes only the inner dialog; the loading indicator is dismissed separately by the request
     * callbacks.
     */
    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Marquee scrolling needs a single line and runs only while the view is selected, so all of
     * these settings are needed together.
     */
    private void setMarquee(TextView s){
        if(s!=null){
            s.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            s.setSingleLine(true);
            s.setSelected(true);
            s.setFocusable(true);
            s.setFocusableInTouchMode(true);
        }
    }

    /**
     * For example, price 50 and quantity 3 show "3" and "150积分".
     */
    private void updateNums() {
        num.setText(Integer.toString(quantity));
        money.setText(Integer.toString(details.price * quantity) + "积分");
    }

    // 当前积分可兑换的最大数量，至少为1，且不超过限兑数量
    private int getMaxNumber() {
        // details.price must not be 0, or this integer division throws. For example, money 230 and
        // price 50 give 4; with maxNums 3 the result is 3; money 20 gives 0, which is raised to 1.
        int maxN = application.money / details.price;

        if (maxN < 1) {
            return 1;
        }

        if (maxNums != 0) {
            if (maxN >= maxNums) {
                return maxNums;
            } else {
                return maxN;
            }
        }

        return maxN;
    }

    /**
     * Fields are checked in order with spaces removed. The first empty field gets focus and shows
     * its hint as an error, and the loop stops there. k counts the fields that passed, so k below
     * the field count means nothing is sent. With no fields, k equals 0, the check passes and the
     * JSON is "{}".
     */
    private void exsend() {
        int k = 0;
        for (int i = 0; i < editTexts.size(); i++) {
            String s = editTexts.get(i).getText().toString();
            s = s.replace(" ", "");
            if (s.length() < 1) {
                editTexts.get(i).requestFocus();
                editTexts.get(i).setError(editTexts.get(i).getHint().toString());
                break;
            }

            k = k + 1;
            editValues.put(editKeys.get(i), s);
        }

        if (k < editTexts.size()) {
            return;
        }

        // The dialog closes on any button, and only buttonId 1 goes on to send the exchange.
        MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(context)
                .setContent("请仔细检查所填写的信息是否正确，如填错信息导致出现任何问题均不予受理")
                .setTitle("确认兑换") //设置标题
                .setCancelText("取消") //设置取消按钮文字
                .setConfirmText("兑换") //设置确定按钮文字
                .setGravityMode(1)
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int buttonId, AlertDialog alertDialog) {
                        alertDialog.dismiss();
                        if (buttonId == 1) {
                            sendExchange(gson.toJson(editValues));
                        }
                    }
                });
        messageDialogBuilder
                .showDialog();
    }

    private void sendExchange(String edits) {

        // The timestamp is sent as "code" and a random 32-character string as "sign". The ticket
        // hashes the action name, item id, quantity, edits, token, time, sign and the native
        // string in exactly this order, so changing any sent value or that order changes the
        // ticket.
        String sTime = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sToken = application.token;
        String sSign = com.common.utils.CommonUtils.randomString(false, 32);
        // 由请求参数与native字符串拼接生成校验票据
        String tStr = "sendExchange" + details.id + quantity + edits + sToken + sTime + sSign + nativeUtil.getUser(context);
        String sTicket = com.common.utils.CommonUtils.hash(tStr);

        // The loading indicator stays up until one of the callbacks below dismisses it.
        loading.showLoading(null, false);

        Map<String, String> hashMap = new ArrayMap<>();
        // "id" carries the action name, while the item's own id goes in "sid".
        hashMap.put("id", "sendExchange");
        hashMap.put("sid", Integer.toString(details.id));
        hashMap.put("num", Integer.toString(quantity));
        hashMap.put("edit", edits);
        hashMap.put("token", sToken);
        hashMap.put("code", sTime);
        hashMap.put("sign", sSign);
        hashMap.put("ticket", sTicket);

        HttpUtils.sendApiRequest("myuser.php", hashMap, new HttpUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleExchangeResponse(response);
            }

            @Override
            public void onError(int code) {
                // A network failure closes both the loading indicator and the sheet, and shows the
                // HTTP code in brackets.
                loading.dismiss();
                dismiss();
                application.MToast(context, "网络不佳，请稍后再尝试兑换[" + code + "]");
            }
        });
    }

    private void handleExchangeResponse(String resp) {
        loading.dismiss();

        // A parse failure or a null message (Gson returns null for an empty body) leaves the sheet
        // open so the user can retry, and shows [TRY] or [NULL] to tell the two apart.
        Entity.message message = null;
        try {
            message = gson.fromJson(resp, Entity.message.class);
        } catch (Exception ex) {
            application.MToast(context, "网络不佳，请稍后再尝试兑换[TRY]");
            return;
        }

        if (message == null) {
            application.MToast(context, "网络不佳，请稍后再尝试兑换[NULL]");
            return;
        }

        if (!message.msg) {
            dismiss();
            // Code 403 opens a VIP prompt whose listener ignores buttonId, so any button in it
            // leads to acSvip. Every other failure, like a success, closes the sheet and shows the
            // server's content.
            if (message.code == 403) {
                MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(context)
                        .setTitle("VIP会员专享")
                        .setContent(message.content)
                        .setConfirmText("去看看")
                        .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(int buttonId, AlertDialog alertDialog) {
                                alertDialog.dismiss();

                                Intent intent = new Intent();
                                intent.setClass(context, acSvip.class);
                                context.startActivity(intent);
                            }
                        });
                messageDialogBuilder.showDialog();
            } else {
                application.MToast(context, message.content);
            }
        } else {
            dismiss();
            application.MToast(context, message.content);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                exsend();
                break;

            case R.id.jian:
                // Example for the plus button: with stock 5, money 120, price 50 and no limit,
                // getMaxNumber returns 2, so quantity stops at 2. Because getMaxNumber never
                // returns less than 1, quantity 1 is always allowed, and the server decides
                // whether it is affordable.
                if (quantity > 1) {
                    quantity = quantity - 1;
                    updateNums();
                }
                break;

            case R.id.jia:
                if (quantity < details.sto_num) {
                    if (quantity < getMaxNumber()) {
                        quantity = quantity + 1;
                        updateNums();
                    }
                }
                break;
        }
    }
}
