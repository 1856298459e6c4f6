/*
 * Shows a bottom sheet that lists three payment methods. When one is tapped, it builds a signed
 * payment URL and opens it in an H5PayDialog or in the acWeb activity, as chosen by that method's
 * status and type held in application. show() needs setMoney() first and rebuilds the list each
 * time; setNotice() and setAttr() add an optional banner and a value passed to the server. The
 * paid flag links the list click to the dismiss listener, so closing the sheet after a tap does
 * not report onPayDismissed. The listener gets onPayStarted when a payment page opens.
 */
package com.zenvoza.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.adapter.PayDialogAdapter;
import com.zenvoza.activity.acWeb;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;

import java.util.ArrayList;
import java.util.List;

public class PayDialog extends Dialog {

    private PayDialogListener listener;
    private Context context;

    private PayDialogAdapter payAdapter;

    /**
     * Optional banner text; it is shown only when longer than one character and is cleared when
     * the sheet is dismissed.
     */
    private Spanned notice;
    /**
     * Required: show() returns without showing anything while it is null.
     */
    private String money;
    /**
     * iconIds, payNames and payTypes are parallel lists, where index i of each describes one row,
     * so they must keep the same length and order.
     */
    private List<Integer> iconIds;
    private List<String> payNames;
    private List<String> payTypes;
    /**
     * Set when a method is tapped and cleared at each show(); the dismiss listener reports
     * onPayDismissed only while it is false.
     */
    private boolean paid = false;
    /**
     * Supplies the user value that is appended last to the ticket input.
     */
    private funna userInfo = new funna();
    private Gson paramBuilder = new Gson();

    private Dialog dialog;
    private View contentView;
    private ListView listView;
    /**
     * Sent as the nlb URL parameter and hashed into the ticket; the dismiss listener resets it to
     * "0".
     */
    private String nlb = "0";
    /**
     * Sent as the attr parameter and hashed into the ticket; unlike nlb, it keeps its value across
     * dismissals.
     */
    private String attr = "";

    private LinearLayout topLayout;
    private TextView topTextView;
    private TextView hintView;

    private LoadingDialog tipDialog;
    /**
     * Reused for every H5 payment, and dismissWebPay() closes it from outside.
     */
    private H5PayDialog webPayDialog;

    public PayDialog(Context context) {
        super(context);
        this.context = context;

        // The sheet is drawn by this inner dialog with R.style.buttonDialog, and show() uses it
        // rather than this Dialog's own window.
        dialog = new Dialog(context, R.style.buttonDialog);
        iconIds = new ArrayList<>();
        payNames = new ArrayList<>();
        payTypes = new ArrayList<>();

        // 此处更换支付顺序
        iconIds.add(R.mipmap.ic_wxpay);
        iconIds.add(R.mipmap.ic_alipay);
        iconIds.add(R.mipmap.ic_qqpay);

        payNames.add("微信");
        payNames.add("支付宝");
        payNames.add("QQ钱包");

        // Row order comes from these lists, so a reorder must move the matching icon, name and
        // type together. The click handler dispatches by the type string, not by position.
        payTypes.add("wxpay");
        payTypes.add("alipay");
        payTypes.add("qqpay");

        tipDialog = new LoadingDialog(context);
        webPayDialog = new H5PayDialog(context);
    }

    public PayDialog setListener(PayDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void dismissWebPay() {
        webPayDialog.dismiss();
    }

    @Override
    public void show() {
        if (money == null) {
            return;
        }
        // Reset so that a sheet reopened after an earlier tap can again report onPayDismissed.
        paid = false;

        contentView = LayoutInflater.from(context).inflate(R.layout.layout_paydialogs, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        Window dialogWindow = dialog.getWindow();
        // Anchored to the bottom of the screen at full width, with its height fitted to its rows.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();

        payAdapter = new PayDialogAdapter(context);

        listView = (ListView) contentView.findViewById(R.id.listview);
        topLayout = (LinearLayout) contentView.findViewById(R.id.top_layout);
        topTextView = (TextView) contentView.findViewById(R.id.top_textview);
        hintView = (TextView) contentView.findViewById(R.id.a);

        listView.setAdapter(payAdapter);

        // Rows are added from the three lists by index, so a shorter payNames or payTypes would
        // throw IndexOutOfBoundsException.
        for (int i = 0; i < iconIds.size(); i++) {
            payAdapter.addItem(iconIds.get(i), payNames.get(i), payTypes.get(i));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // paid is set before the method is checked. It stays set even when that method is
                // under maintenance or unsupported, so a later close of this sheet won't report
                // onPayDismissed; the next show() clears it.
                paid = true;

                // Dispatch is by type string, so a type other than these three leaves paid set and
                // starts nothing.
                if (payTypes.get(position).equals("alipay")) {
                    payByAlipay(payTypes.get(position));
                } else if (payTypes.get(position).equals("wxpay")) {
                    payByWechat(payTypes.get(position));
                } else if (payTypes.get(position).equals("qqpay")) {
                    payByQq(payTypes.get(position));
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close of the sheet, including the dismiss() calls inside the pay
                // methods. paid is true by then, so only a close without a tap reports
                // onPayDismissed.
                if (listener != null && !paid) {
                    listener.onPayDismissed();
                }

                // 参数清理
                notice = null;
                nlb = "0";

                hintView.setVisibility(View.VISIBLE);
                PayDialog.this.dialog.dismiss();
            }
        });

        // The length must exceed 1, e.g. a notice "!" of length 1 stays hidden; otherwise
        // topLayout keeps the layout's own visibility.
        if (notice != null && notice.length() > 1) {
            topLayout.setVisibility(View.VISIBLE);
            topTextView.setText(notice);
        }
    }

    public PayDialog setNotice(Spanned notice) {
        this.notice = notice;
        return this;
    }

    public PayDialog setMoney(String money) {
        this.money = money;
        return this;
    }

    public PayDialog setAttr(String attr) {
        this.attr = attr;
        return this;
    }

    /**
     * 发起微信支付
     *
     * @param type
     */
    private void payByWechat(String type) {
        // The ticket hashes a fixed-order input: "h5", type, channel, nlb, money, attr, token,
        // timestamp, random string and user. The timestamp is sent as code and the random string
        // as sign, so every value in the query also feeds the ticket, and a changed parameter
        // needs a matching hash input.
        String tk = application.token;
        String sys_time = Long.toString(CommonUtils.getTimestamp());
        String tmp_text = CommonUtils.randomString(false, 32);
        String tcket = CommonUtils.hash("h5" + type + application.channel + nlb + money + attr + tk + sys_time + tmp_text + userInfo.getUser(context));
        String pay_url = application.apiUrl + "pay/payapi.php";

        pay_url += "?id=h5";
        pay_url += "&type=" + type;
        pay_url += "&channel=" + application.channel;
        pay_url += "&money=" + money;
        pay_url += "&nlb=" + nlb;
        pay_url += "&attr=" + attr;
        pay_url += "&token=" + tk;
        pay_url += "&code=" + sys_time;
        pay_url += "&sign=" + tmp_text;
        pay_url += "&ticket=" + tcket;

        // Status 0 shows the maintenance message; the sheet stays open and paid stays true.
        if (application.wxpay_str.status == 0) {
            showMessage("微信支付暂时维护中，请先使用其他支付方式", false);
        } else {
            if (application.wxpay_str.type.equals("H5")) {
                // H5 opens the URL in the reused H5PayDialog. The sheet is then dismissed, and
                // because paid is true no onPayDismissed follows.
                webPayDialog.setUrl(pay_url).showPayDialog(true, 0.3f);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.wxpay_str.type.equals("WEB")) {
                // WEB opens the acWeb activity instead, passing the URL and a title as extras.
                Intent it = new Intent();
                it.setClass(context, acWeb.class);
                it.putExtra("url", pay_url);
                it.putExtra("title", "正在发起支付,请不要关闭..");
                context.startActivity(it);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.wxpay_str.type.equals("APP")) {
                // 微信APP支付
                application.MToast(context, "未集成微信APP支付");
            } else {
                application.MToast(context, "未知的微信支付方式[" + application.wxpay_str.type + "]");
            }
        }
    }

    /**
     * 发起支付宝支付
     *
     * @param type
     */
    private void payByAlipay(String type) {
        // Builds the same ticket input and follows the same status and type dispatch as
        // payByWechat. Only the query lists attr before nlb, and the settings come from
        // application.alipay_str.
        String tk = application.token;
        String sys_time = Long.toString(CommonUtils.getTimestamp());
        String tmp_text = CommonUtils.randomString(false, 32);
        String tcket = CommonUtils.hash("h5" + type + application.channel + nlb + money + attr + tk + sys_time + tmp_text + userInfo.getUser(context));
        String pay_url = application.apiUrl + "pay/payapi.php";

        pay_url += "?id=h5";
        pay_url += "&type=" + type;
        pay_url += "&channel=" + application.channel;
        pay_url += "&money=" + money;
        pay_url += "&attr=" + attr;
        pay_url += "&nlb=" + nlb;
        pay_url += "&token=" + tk;
        pay_url += "&code=" + sys_time;
        pay_url += "&sign=" + tmp_text;
        pay_url += "&ticket=" + tcket;

        if (application.alipay_str.status == 0) {
            showMessage("支付宝支付暂时维护中，请先使用其他支付方式", false);
        } else {
            if (application.alipay_str.type.equals("H5")) {
                webPayDialog.setUrl(pay_url).showPayDialog(true, 0.3f);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.alipay_str.type.equals("WEB")) {
                Intent it = new Intent();
                it.setClass(context, acWeb.class);
                it.putExtra("url", pay_url);
                it.putExtra("title", "正在发起支付,请不要关闭..");
                context.startActivity(it);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.alipay_str.type.equals("APP")) {
                // 支付宝APP支付
                application.MToast(context, "未集成支付宝APP支付");
            } else {
                application.MToast(context, "未知的支付宝支付方式[" + application.alipay_str.type + "]");
            }
        }
    }

    /**
     * 发起QQ钱包支付
     *
     * @param type
     */
    private void payByQq(String type) {
        // Works the same as payByAlipay, using application.qqpay_str for status and type.
        String tk = application.token;
        String sys_time = Long.toString(CommonUtils.getTimestamp());
        String tmp_text = CommonUtils.randomString(false, 32);
        String tcket = CommonUtils.hash("h5" + type + application.channel + nlb + money + attr + tk + sys_time + tmp_text + userInfo.getUser(context));
        String pay_url = application.apiUrl + "pay/payapi.php";

        pay_url += "?id=h5";
        pay_url += "&type=" + type;
        pay_url += "&channel=" + application.channel;
        pay_url += "&money=" + money;
        pay_url += "&attr=" + attr;
        pay_url += "&nlb=" + nlb;
        pay_url += "&token=" + tk;
        pay_url += "&code=" + sys_time;
        pay_url += "&sign=" + tmp_text;
        pay_url += "&ticket=" + tcket;

        if (application.qqpay_str.status == 0) {
            showMessage("QQ钱包支付暂时维护中，请先使用其他支付方式", false);
        } else {
            if (application.qqpay_str.type.equals("H5")) {
                webPayDialog.setUrl(pay_url).showPayDialog(true, 0.3f);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.qqpay_str.type.equals("WEB")) {
                Intent it = new Intent();
                it.setClass(context, acWeb.class);
                it.putExtra("url", pay_url);
                it.putExtra("title", "正在发起支付,请不要关闭..");
                context.startActivity(it);

                if (listener != null) {
                    listener.onPayStarted();
                }

                dialog.dismiss();
            } else if (application.qqpay_str.type.equals("APP")) {
                // QQ钱包APP支付
                application.MToast(context, "未集成QQ钱包APP支付");
            } else {
                application.MToast(context, "未知的QQ钱包支付方式[" + application.qqpay_str.type + "]");
            }
        }
    }

    /**
     * Each call in this class passes false, so OK only closes the message. true would also finish
     * the host, which needs context to be an Activity.
     */
    private void showMessage(String content, final boolean isShutdowns) {
        new MessageDialogBuilder(context)
                .setTitle("提示")
                .setContent(content)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int id, AlertDialog dialog) {
                        dialog.dismiss();

                        // 是否自动关闭
                        if (isShutdowns) {
                            ((Activity) context).finish();
                        }
                    }
                }).showDialog();
    }

    /**
     * onPayStarted fires after an H5 or WEB page is opened; onPayDismissed fires when the sheet
     * closes before any method is tapped.
     */
    public interface PayDialogListener {

        void onPayDismissed();

        void onPayStarted();
    }
}
