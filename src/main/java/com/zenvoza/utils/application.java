/*
 * Holds process-wide state as public static fields: the API base URL and channel, the session
 * token and user ids, lists and settings supplied by the server, and SDK handles, all read and
 * written directly by other classes such as TreasureAddDialog. It also offers helpers:
 * SavePrivateData writes a subset of the session fields as JSON, alert shows a one-button message
 * dialog, and two MToast overloads show styled short toasts. alert and both MToast overloads cast
 * their Context to Activity and do nothing when that activity is finishing.
 */
package com.zenvoza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spanned;

import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.view.MessageDialogBuilder;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

public class application {

    public static List<Entity.sortData> sortData;

    public static List<Integer> userExp;
    public static List<Entity.pay_list_data> payData;
    public static List<Entity.SvipPrivileArrlist> svipPrivileArrs;
    public static List<Entity.share> share_data;
    public static List<Entity.share> spread;
    public static List<Entity.adData> adData;
    public static Entity.RankingUserClass rankingSetData;
    public static List<Entity.doingData> doingData;
    public static List<Entity.liveTopData> live;
    /**
     * Only this list starts non-null; the other List fields stay null until they are assigned.
     */
    public static List<Entity.smallData> small = new ArrayList<>();

    public static Entity.mianJson mianJson;


    public static Entity.dailiImages daili_rmb_images;
    public static Entity.fansData fansData;

    public static Entity.wxpaystr wxpay_str;
    public static Entity.alipaystr alipay_str;
    public static Entity.qqpaystr qqpay_str;
    public static Entity.appstr app_str;
    public static Entity.bdGifson bd_gifson;
    public static Entity.newregs new_regs;

    public static boolean login;
    public static String client_ver;

    public static String kfqq;
    public static String username;
    public static boolean bug;
    public static Tencent mTencent;
    public static IWXAPI wxapi;
    public static int top_num;

    public static int daili_gg_id;
    public static int gg_id;
    public static String gg_text;

    public static int ser_daili_gg_id;
    public static int ser_gg_id;
    public static int spread_num;
    public static int spread_money;
    public static String jumpUrl;
    public static int svip_exp;

    /**
     * The endpoint path is appended to this base for requests, as TreasureAddDialog does.
     */
    public static String apiUrl = "";
    public static String channel = "normal";
    public static String phone = "";
    public static String userPort;
    public static int daili;
    public static String daili_gg_text;
    public static int gg_display;

    /**
     * Sent as the token form field and mixed into the request ticket in TreasureAddDialog.
     */
    public static String token = "";
    public static String userid = "";
    public static String kwaiuser = "";
    public static String share_short_url = "";
    public static String daili_short_url = "";
    public static String shareId = "";
    public static String liveDot = "0";
    public static int zanzhu_tips;
    public static List<Entity.lishiKwaiData> lishi_kwaiuser;
    public static String spreadId = "";
    public static int issc;
    public static boolean spread2_status;
    public static int live_time;
    public static int small_uid;
    public static int money;
    public static int task_refresh;

    //保存私有数据
    public static void SavePrivateData(Context mContext) {
        // Eleven fields are copied into the entity; any field not copied here, such as phone or
        // money, is not written.
        Entity.PrivateData data = new Entity.PrivateData();
        com.google.gson.Gson mGson = new com.google.gson.Gson();
        data.live_time = live_time;
        data.userid = userid;
        data.kwaiuser = kwaiuser;
        data.token = token;
        data.gg_id = gg_id;
        data.daili_gg_id = daili_gg_id;
        data.lishi_kwaiuser = lishi_kwaiuser;
        data.spreadid = spreadId;
        data.channel = channel;
        data.zanzhu_tips = zanzhu_tips;
        data.small_uid = small_uid;
        // Gson turns the entity into JSON text, which is handed to CommonUtils.writeFile under the
        // name private.json.
        com.common.utils.CommonUtils.writeFile(mContext, mGson.toJson(data), "private.json");
    }

    //弹出对话框
    public static void alert(Context context, String message, boolean close) {
        // The context must be an Activity, since it is cast before use, and nothing is shown if
        // that activity is already finishing.
        if (((Activity) context).isFinishing()) return;
        new MessageDialogBuilder(context)
                .setTitle("提示")
                .setContent(message)
                .setConfirmText("确认")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int id, final AlertDialog dialog) {
                        // When close is set, the button finishes the host activity and then
                        // dismisses the dialog; the id argument is ignored.
                        if (close) {
                            ((Activity) context).finish();
                        }
                        dialog.dismiss();
                    }
                })
                .showDialog();
    }

    public static void MToast(Context mContext, String message) {
        // Returns silently for a null context or a finishing activity; a context that is not an
        // Activity throws ClassCastException at the cast.
        if (mContext == null) return;
        Activity mActivity = (Activity) mContext;
        if (mActivity == null) return;
        if (mActivity.isFinishing()) return;
        com.maning.mndialoglibrary.MToast.makeTextShort(mContext, message,
                new com.maning.mndialoglibrary.config.MToastConfig.Builder()
                        .setBackgroundCornerRadius(5F)  //弹窗的圆角半径
                        .setBackgroundColor(Color.parseColor("#20232C"))  //弹窗背景色
                        .setTextColor(Color.parseColor("#FFFFFF"))  //文字颜色值
                        .build());
    }

    public static void MToast(Context mContext, Spanned message) {
        // Unlike the String overload, this one starts with the cast, so the context must be a
        // non-null Activity; it uses the same style plus an 18×18 icon from ic_money_logo.
        if (((Activity) mContext).isFinishing()) return;
        Drawable mDrawable = mContext.getResources().getDrawable(R.mipmap.ic_money_logo);
        com.maning.mndialoglibrary.MToast.makeTextShort(mContext, message,
                new com.maning.mndialoglibrary.config.MToastConfig.Builder()
                        .setBackgroundCornerRadius(5F)  //弹窗的圆角半径
                        .setBackgroundColor(Color.parseColor("#20232C"))  //弹窗背景色
                        .setTextColor(Color.parseColor("#FFFFFF"))  //文字颜色值
                        .setToastIcon(mDrawable)  //中间的图标资源
                        .setImgWidthAndHeight(18, 18)  //图标大小
                        .build());
    }


}
