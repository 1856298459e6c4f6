/*
 * Shows the user's own photos in a list paged thirty at a time, with pull-to-refresh and
 * load-more, and handles the actions each row reports: resend, pin to top (a points shortfall
 * leads into payment), share to WeChat, QQ, Qzone or the clipboard, and open comments. Each server
 * call is a form POST under application.apiUrl carrying a timestamp, a random 32-char sign and a
 * ticket hashed from the action name, its arguments, token, timestamp, sign and the stored user.
 * An HTTP 302 repeats the call, and a JSON failure with code 1100 repeats it at the path taken
 * from the rand field. Row actions store the clicked position, photo id, bitmap and image URL in
 * fields that the later share and response handlers read. A completed QQ or Qzone share, and a
 * payment resumed through resumePayCheck, lead on to server reports of the share and of the
 * payment status.
 */
package com.zenvoza.photo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.activity.acCheckComm;
import com.zenvoza.activity.acPay;
import com.zenvoza.adapter.PhotoListAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.ShareDialog;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.PayDialog;
import com.zenvoza.view.PhotoTopDialog;
import com.zenvoza.view.footerListView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Implements the list's load-more callback, so reaching the footer advances offset by one page and
 * requests it.
 */
public class PhotoShareFragment extends Fragment implements com.zenvoza.view.footerListView.OnLoadMoreListener {
    private SwipeRefreshLayout refreshLayout;
    private LoadingDialog loadingDialog;
    private footerListView listView;
    private PhotoListAdapter adapter;
    private PayDialog payDialog;
    /**
     * One parser is reused for every response body.
     */
    private Gson jsonParser = new Gson();
    /**
     * Supplies the getUser value that ends every ticket hash string.
     */
    private funna sessionManager = new funna();
    /**
     * Row offset of the last page asked for, sent as the end parameter: it grows by 30 on each
     * load-more, is reset to 0 by pull-to-refresh and steps back 30 when a load-more fails.
     */
    private int offset = 0;
    /**
     * Adapter row of the latest action; the resend, pin and share replies update whichever row
     * this holds when they arrive.
     */
    private int clickedPosition = 0;
    /**
     * Photo id of the latest action, sent by share reports and by 1100 retries of a resend.
     */
    private int photoId = 0;
    /**
     * True while a payment started from PayDialog is under way; resumePayCheck consumes it once to
     * ask for the result.
     */
    private boolean payPending = false;
    /**
     * Row bitmap from the latest action; WeChat shares scale it to a 120x120 thumbnail, or use the
     * launcher icon when it is null.
     */
    private Bitmap shareBitmap;
    /**
     * Row image address that QQ and Qzone shares pass on as the share picture.
     */
    private String imageUrl = "";

    /**
     * Only inflates the layout; the views are looked up in onActivityCreated, which the fragment
     * lifecycle runs after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_user_photo_listview, container, false);
    }

    /**
     * Hands the results of QQ and Qzone share screens to the Tencent SDK with qqListener, so a
     * completed share reaches requestShare; other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_QQ_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        } else if (requestCode == com.tencent.connect.common.Constants.REQUEST_QZONE_SHARE) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        listView = (footerListView) getView().findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
        adapter = new PhotoListAdapter(getActivity());
        loadingDialog = new LoadingDialog(getActivity(), 0.3f);
        listView.setAdapter(adapter);
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);
        refreshLayout.setColorSchemeResources(R.color.themeColor);
        payDialog = new PayDialog(getActivity());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at offset 0 and passes refresh true, so the reply
                // replaces the rows instead of appending.
                offset = 0;
                loadPhotos(offset, true, "");
            }
        });
        // The first page uses refresh false, so it is appended to the empty adapter, and a reply
        // with null data shows no empty-list notice.
        loadPhotos(offset, false, "");
        adapter.setListener(new PhotoListAdapter.OnActionListener() {
            @Override
            public void onAction(int position, int oid, int flag, int right, int reTime, int action, Bitmap bitmap, String img) {
                clickedPosition = position;
                photoId = oid;
                shareBitmap = bitmap;
                imageUrl = img;
                switch (action) {
                    case 1:
                        // An empty rand selects the default endpoint path.
                        resendPhoto(oid, "");
                        break;
                    case 2:
                        // On success the clicked row is marked top; onCharged reports the points
                        // needed as a string, which must be a decimal integer or parseInt throws.
                        new PhotoTopDialog(getActivity(), flag, right, 0, oid).setListener(new PhotoTopDialog.PhotoTopListener() {
                            @Override
                            public void onSuccess() {
                                adapter.setTop(clickedPosition, 1);
                            }

                            @Override
                            public void onCharged(String money) {
                                checkPoints(Integer.parseInt(money));
                            }
                        }).show();
                        break;
                    case 4:
                        // The chosen item index picks the target: 0 WeChat chat, 1 WeChat
                        // timeline, 2 QQ, 3 Qzone, 4 copy the invite link; the menu is closed
                        // before the share starts.
                        new ShareDialog(getActivity()).setShareListener(new ShareDialog.OnShareItemListener() {
                            @Override
                            public void onItemSelected(int which, ShareDialog dialog) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        shareToWeChatSession();
                                        break;
                                    case 1:
                                        shareToWeChatTimeline();
                                        break;
                                    case 2:
                                        shareToQQ();
                                        break;
                                    case 3:
                                        shareToQzone();
                                        break;
                                    case 4:
                                        copyInviteLink();
                                        break;
                                }
                            }
                        }).show();
                        break;
                    case 5:
                        Intent intent = new Intent();
                        // The comment screen receives the photo id as a string extra named oid.
                        intent.putExtra("oid", Integer.toString(photoId));
                        intent.setClass(getActivity(), acCheckComm.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Asks the server to resend photo oid. rand is empty on a normal call; a retry passes the path
     * from a 1100 reply. The loader is shown once the request is queued and is closed by
     * handleResendResponse.
     */
    public void resendPhoto(int oid, String rand) {
        String token = application.token;
        String timestamp = Long.toString(CommonUtils.getTimestamp());
        // A fresh 32-char random sign for each request, sent as sign and folded into the ticket.
        String sign = CommonUtils.randomString(false, 32);
        // The ticket hashes rePhoto, oid, token, timestamp, sign and the stored user joined
        // without separators in exactly this order, so reordering changes the hash.
        String ticket = CommonUtils.hash("rePhoto" + oid + token + timestamp + sign + sessionManager.getUser(getActivity()));
        // a longer value is the endpoint path handed back by the server for a retry
        String url = application.apiUrl + (rand.length() < 5 ? "myuser.php" : rand);
        com.lzy.okgo.OkGo.<String>post(url)
                .params("id", "rePhoto", new boolean[0])
                .params("oid", oid, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", timestamp, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        // A 302 rebuilds the whole request on the default path, with a new
                        // timestamp, sign and ticket.
                        if(stringHttpResponse.code() == 302){
                            resendPhoto(oid, "");
                            return;
                        }
                        String content = stringHttpResponse.body().toString();
                        handleResendResponse(content);
                    }
                });
        loadingDialog.showLoading(null, true);
    }

    /**
     * Closes the loader first, so every exit path leaves it closed. On success it toasts the
     * server text and stores the new resend time for the clicked row; errors other than 1100 only
     * toast.
     */
    public void handleResendResponse(String json) {
        loadingDialog.dismiss();
        Entity.gift pic;
        try {
            pic = jsonParser.fromJson(json, Entity.gift.class);
        } catch (Exception e) {
            // exit is false, so confirming keeps the screen open.
            showMessage("刷新失败，请重试一次", false);
            return;
        }
        if (pic == null) {
            showMessage("刷新失败-2，请重试一次", false);
        } else if (pic.msg) {
            application.MToast(getActivity(), pic.content);
            // pic.time must be an integer string, or parseInt throws.
            adapter.setReTime(clickedPosition, Integer.parseInt(pic.time));
        } else {
            // 1100: the server asks to repeat the request at another endpoint
            if (pic.code == 1100) {
                Log.i("c", "protect");
                // substring(1) drops the first character of rand: for example rand xapi2.php gives
                // api2.php, eight characters, which becomes the path; a five-character rand leaves
                // four, so resendPhoto falls back to the default path.
                resendPhoto(photoId, pic.rand.substring(1));
                return;
            }
            application.MToast(getActivity(), pic.content);
        }
    }

    /**
     * Requests one page of photos starting at offset. act is fixed at 1 and goes both into the
     * parameters and into the ticket. No loader is shown; the refresh spinner and the list footer
     * are cleared in both callbacks instead.
     */
    public void loadPhotos(int offset, boolean refresh, String rand) {
        int act = 1;
        String token = application.token;
        String timestamp = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        // Hash order is getMyPhoto, act, offset, token, timestamp, sign, user; act 1 and offset 30
        // appear as the text 130 in the string.
        String ticket = CommonUtils.hash("getMyPhoto" + act + offset + token + timestamp + sign + sessionManager.getUser(getActivity()));
        // Pages come from listapi.php unless a 1100 retry supplies another path.
        String url = application.apiUrl + (rand.length() < 5 ? "listapi.php" : rand);
        com.lzy.okgo.OkGo.<String>post(url)
                .params("id", "getMyPhoto", new boolean[0])
                .params("act", "" + act, new boolean[0])
                .params("end", offset, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", timestamp, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        if(stringHttpResponse.code() == 302){
                            // offset here is the method parameter, which shadows the field, so the
                            // 302 retry asks for the same page with the same mode.
                            loadPhotos(offset, refresh, "");
                            return;
                        }
                        // The spinner and footer are cleared before parsing, so a failed parse
                        // still stops them.
                        refreshLayout.setRefreshing(false);
                        listView.hideLoadingView();
                        String content = stringHttpResponse.body().toString();
                        // refresh decides whether the rows are replaced or the new page is
                        // appended.
                        if (refresh)
                            refreshPhotos(content);
                        else
                            appendPhotos(content);
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        // The page that failed is asked again by the next load-more
                        refreshLayout.setRefreshing(false);
                        listView.hideLoadingView();
                        // PhotoShareFragment.this.offset names the field, because offset alone is
                        // the parameter here; for example a failed load at 60 sets the field back
                        // to 30.
                        if (!refresh) PhotoShareFragment.this.offset -= 30;
                    }
                });
    }

    /**
     * Adds one page to the list. Parse failures show a dialog with the raw body appended; success
     * with null data returns quietly, which is how the end of the list looks; a server refusal
     * only toasts.
     */
    public void appendPhotos(String json) {
        Entity.myPhoto photo;
        try {
            photo = jsonParser.fromJson(json, Entity.myPhoto.class);
        } catch (Exception e) {
            showMessage("获取记录失败，请下拉刷新重试。\n" + json, false);
            return;
        }
        if (photo == null) {
            showMessage("获取记录失败-2，请下拉刷新重试。\n" + json, false);
        } else if (photo.msg) {
            if (photo.data == null) return;
            for (int i = 0; i < photo.data.size(); i++) {
                // Entries are added in server order after the existing rows.
                adapter.addPhoto(photo.data.get(i));
            }
            // notifyDataSetChanged is used because the earlier rows stay and only new ones were
            // added.
            adapter.notifyDataSetChanged();
        } else {
            if (photo.code == 1100) {
                Log.i("c", "protect");
                // Here offset is the field, which onLoadMore has already advanced, so the retry
                // asks for the same page.
                loadPhotos(offset, false, photo.rand.substring(1));
                return;
            }
            application.MToast(getActivity(), photo.content);
        }
    }

    /**
     * Replaces the list with the first page. A parse failure or null reply shows a dialog and
     * keeps the current rows; success with null data only toasts and also keeps them.
     */
    public void refreshPhotos(String json) {
        Entity.myPhoto photo;
        try {
            photo = jsonParser.fromJson(json, Entity.myPhoto.class);
        } catch (Exception e) {
            showMessage("获取记录失败，请下拉刷新重试。\n" + json, false);
            return;
        }
        if (photo == null) {
            showMessage("获取记录失败-2，请下拉刷新重试。\n" + json, false);
        } else if (photo.msg) {
            if (photo.data == null) {
                application.MToast(getActivity(), "暂无记录");
                return;
            }
            // Clearing happens only after a good parse with data, so a failed refresh never
            // empties the list.
            adapter.clear();
            for (int i = 0; i < photo.data.size(); i++) {
                adapter.addPhoto(photo.data.get(i));
            }
            adapter.notifyDataSetInvalidated();
        } else {
            if (photo.code == 1100) {
                Log.i("c", "protect");
                // The field offset was set to 0 by pull-to-refresh, so the retry fetches the first
                // page again.
                loadPhotos(offset, true, photo.rand.substring(1));
                return;
            }
            // exit is true here, so confirming a server refusal during refresh finishes the host
            // activity, unlike appendPhotos, which only toasts.
            showMessage(photo.content, true);
        }
    }

    @Override
    public void onLoadMore() {
        // Page size is fixed at 30: offsets run 0, 30, 60 and so on.
        offset += 30;
        loadPhotos(offset, false, "");
    }

    /**
     * Required by the listener interface; scrolling needs no handling here.
     */
    @Override
    public void onListScrolled() {

    }

    /**
     * Shows a one-button notice; with exit true, pressing it also finishes the host activity, so
     * the fragment must still be attached.
     */
    public void showMessage(String msg, final boolean exit) {
        new MessageDialogBuilder(getActivity()).setTitle("提示").setContent(msg)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                        if (exit)
                            getActivity().finish();
                    }
                }).showDialog();
    }

    /**
     * Walks payData in list order and takes the first package whose money covers need: for need
     * 150 with packages of 100, 200 and 500 it picks 200 and its rmb price. If none covers it,
     * mMoney stays "0" and a plain dialog offers the pay screen instead.
     */
    public void checkPoints(int need) {
        String mMoney = "0", mRmb = "0";
        for (int i = 0; i < application.payData.size(); i++) {
            if (need <= application.payData.get(i).money) {
                mMoney = "" + application.payData.get(i).money;
                mRmb = application.payData.get(i).rmb;
                break;
            }
        }
        if (mMoney.equals("0")) {
            new MessageDialogBuilder(getActivity()).setTitle("余额不足")
                    .setContent("您的剩余积分不够，还差" + need + "积分，是否需要获取更多积分？")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            dialog.dismiss();
                            // which == 1 is taken as the confirm button; any other button only
                            // closes the dialog.
                            if (which == 1) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), acPay.class);
                                startActivity(intent);
                            }
                        }
                    }).showDialog();
        } else {
            String text = "您的剩余积分不够，还差<font color=#FB8C00>" + need + "</font>积分，建议赞助平台，可获得<font color=#039BE5>" + mMoney + "</font>积分，赞助" + mRmb + "元";
            // PayDialogListener keeps payPending in step with this dialog, so resumePayCheck knows
            // a payment was started.
            payDialog.setMoney(mRmb).setNotice(CommonUtils.fromHtml(getActivity(), text)).setListener(new PayDialogListener()).show();
        }
    }

    /**
     * Acts once per started payment: the flag is cleared before the query, so repeated calls do
     * nothing until onPayStarted sets it again.
     */
    public void resumePayCheck() {
        if (payPending) {
            payPending = false;
            payDialog.dismissWebPay();
            queryPayStatus("");
        }
    }

    /**
     * Reports a share of the current photoId on the default path, the same request a completed QQ
     * share makes.
     */
    public void startShare() {
        requestShare("");
    }

    /**
     * Asks whether the last payment went through. The ticket hashes getPayStatus, token,
     * timestamp, sign and user in that order; the loader shown after queueing is closed by
     * handlePayStatus or onError.
     */
    public void queryPayStatus(String rand) {
        String token1 = application.token;
        String timestamp = Long.toString(CommonUtils.getTimestamp());
        String secretKey = CommonUtils.randomString(false, 32);
        String ticket1 = CommonUtils.hash("getPayStatus" + token1 + timestamp + secretKey + sessionManager.getUser(getActivity()));
        String url = application.apiUrl + (rand.length() < 5 ? "myuser.php" : rand);
        com.lzy.okgo.OkGo.<String>post(url)
                .params("id", "getPayStatus", new boolean[0])
                .params("token", token1, new boolean[0])
                .params("code", timestamp, new boolean[0])
                .params("sign", secretKey, new boolean[0])
                .params("ticket", ticket1, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        if(stringHttpResponse.code() == 302){
                            queryPayStatus("");
                            return;
                        }
                        String content = stringHttpResponse.body().toString();
                        handlePayStatus(content);
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        loadingDialog.dismiss();
                    }
                });
        loadingDialog.showLoading(null, true);
    }

    /**
     * A body that cannot be parsed, or an empty one, is dropped silently once the loader is closed. A failure with a
     * code other than 1100 also shows nothing.
     */
    public void handlePayStatus(String json) {
        loadingDialog.dismiss();
        Entity.payStatus status;
        try {
            status = jsonParser.fromJson(json, Entity.payStatus.class);
        } catch (Exception e) {
            return;
        }
        if (status == null) {
            return;
        }
        if (status.msg) {
            application.MToast(getActivity(), CommonUtils.fromHtml(getActivity(), "赞助成功，获得 <font color=#039BE5>" + status.num + "积分</font>"));
            // Updates the application-wide flag and adds num to the shared balance so later reads
            // see the new points.
            application.issc = 1;
            application.money += status.num;
            MediaPlayer mResultMusic = MediaPlayer.create(getActivity(), R.raw.media_money_success);
            // The player is released through the method reference when playback completes.
            mResultMusic.setOnCompletionListener(MediaPlayer::release);
            try {
                mResultMusic.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mResultMusic.start();
        } else if (status.code == 1100) {
            Log.i("c", "protect");
            // Retries at the path taken from rand, dropping its first character as the other
            // handlers do.
            queryPayStatus(status.rand.substring(1));
        }
    }

    /**
     * Shared by the QQ and Qzone shares; only a completed share acts, by reporting it to the
     * server, while errors and cancels send nothing.
     */
    IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            requestShare("");
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Draws a random index from 0 to spread.size() - 1 and uses it for both spread's title and
     * description and share_data's url, so share_data must hold at least that many entries. The
     * link is jumpUrl followed by the UTF-8 URL-encoded target.
     */
    public void shareToWeChatSession() {
        int index = CommonUtils.randomInt(0, application.spread.size() - 1);
        WXWebpageObject webpage = new WXWebpageObject();
        try {
            webpage.webpageUrl = application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            webpage.webpageUrl = application.jumpUrl + application.share_data.get(index).url;
        }
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = application.spread.get(index).title;
        msg.description = application.spread.get(index).description;
        // The launcher icon is decoded each time as the fallback thumbnail.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (shareBitmap == null) {
            // bitmapToBytes is asked to recycle the scaled copy once it is PNG-encoded.
            msg.thumbData = bitmapToBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
        } else {
            msg.thumbData = bitmapToBytes(Bitmap.createScaledBitmap(shareBitmap, 120, 120, true), true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wechat_share";
        req.message = msg;
        // The chat scene is the only difference from shareToWeChatTimeline apart from recycling
        // the icon.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        application.wxapi.sendReq(req);
    }

    public void shareToWeChatTimeline() {
        int index = CommonUtils.randomInt(0, application.spread.size() - 1);
        WXWebpageObject webpage = new WXWebpageObject();
        try {
            webpage.webpageUrl = application.jumpUrl + URLEncoder.encode(application.share_data.get(index).url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            webpage.webpageUrl = application.jumpUrl + application.share_data.get(index).url;
        }
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = application.spread.get(index).title;
        msg.description = application.spread.get(index).description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (shareBitmap == null) {
            msg.thumbData = bitmapToBytes(Bitmap.createScaledBitmap(thumb, 120, 120, true), true);
        } else {
            msg.thumbData = bitmapToBytes(Bitmap.createScaledBitmap(shareBitmap, 120, 120, true), true);
        }
        // The decoded launcher icon is no longer needed once the thumbnail bytes exist.
        thumb.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "wechat_share";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        application.wxapi.sendReq(req);
    }

    /**
     * Builds a Qzone share bundle with title, summary, encoded link and the row image as a
     * one-item list; the result comes back through onActivityResult to qqListener.
     */
    public void shareToQzone() {
        int position = CommonUtils.randomInt(0, application.spread.size() - 1);
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", application.spread.get(position).title);//分享标题
        params.putString("summary", application.spread.get(position).description);//摘要
        try {
            params.putString("targetUrl", application.jumpUrl + URLEncoder.encode(application.share_data.get(position).url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            params.putString("targetUrl", application.jumpUrl + application.share_data.get(position).url);//内容地址
        }
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        application.mTencent.shareToQzone(getActivity(), params, qqListener);
    }

    /**
     * Unlike the other shares, draws its index from share_data's size and takes the title, summary
     * and link all from share_data; the image is passed as a single string.
     */
    public void shareToQQ() {
        int position = CommonUtils.randomInt(0, application.share_data.size() - 1);
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", application.share_data.get(position).title);//分享标题
        params.putString("summary", application.share_data.get(position).description);//摘要
        try {
            params.putString("targetUrl", application.jumpUrl + URLEncoder.encode(application.share_data.get(position).url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            params.putString("targetUrl", application.jumpUrl + application.share_data.get(position).url);//内容地址
        }
        params.putString("imageUrl", imageUrl);
        params.putString("appName", "红人阁");
        params.putInt("cflag", 2);
        application.mTencent.shareToQQ(getActivity(), params, qqListener);
    }

    public void copyInviteLink() {
        int index = CommonUtils.randomInt(0, application.share_data.size() - 1);
        try {
            CommonUtils.copyToClipboard(getActivity(), application.share_data.get(index).title + "，" + application.share_data.get(index).description + "：" + application.apiUrl + "html/jump_v2.php?u=" + URLEncoder.encode(application.share_data.get(index).url + "?s=" + application.userid, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            CommonUtils.copyToClipboard(getActivity(), application.share_data.get(index).title + "，" + application.share_data.get(index).description + "：" + application.apiUrl + "html/jump_v2.php?u=" + application.share_data.get(index).url + "?s=" + application.userid);
        }
        application.alert(getActivity(), "复制邀请链接成功，好友通过你的链接使用软件，你将获得积分奖励", false);
    }

    /**
     * Encodes the bitmap as PNG, a lossless format, so quality 100 has no effect. When doRecycle
     * is true the bitmap is freed right after compressing, so the caller must not use it again.
     */
    private byte[] bitmapToBytes(Bitmap bitmap, boolean doRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (doRecycle) bitmap.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports to the server that photoId was shared. Unlike rePhoto, the ticket puts token before
     * the id: share_h, token, photoId, timestamp, sign, user. The loader is shown before the
     * request is queued and is closed by the reply or by onError.
     */
    private void requestShare(String rand) {
        String token = application.token;
        String timestamp = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("share_h" + token + photoId + timestamp + sign + sessionManager.getUser(getActivity()));
        loadingDialog.showLoading(null, false);
        String url = application.apiUrl + (rand.length() < 5 ? "myuser.php" : rand);
        com.lzy.okgo.OkGo.<String>post(url)
                .params("id", "share_h", new boolean[0])
                .params("oid", photoId, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", timestamp, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        if(stringHttpResponse.code() == 302){
                            requestShare("");
                            return;
                        }
                        String content = stringHttpResponse.body().toString();
                        handleShareResponse(content);
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> stringHttpResponse) {
                        loadingDialog.dismiss();
                        // The message includes the failed response's code() value in brackets.
                        application.MToast(PhotoShareFragment.this.getActivity(), "分享失败，请检查网络连接(" + stringHttpResponse.code() + ")");
                    }
                });
    }

    /**
     * Closes the loader first. On success it marks the clicked row as shared and shows the
     * server's text in a dialog; parse failures and null replies toast a generic retry notice;
     * other refusals toast the server's text.
     */
    private void handleShareResponse(String json) {
        loadingDialog.dismiss();
        Entity.message msg = null;
        try {
            msg = jsonParser.fromJson(json, Entity.message.class);
        } catch (Exception e) {
            application.MToast(getActivity(), "分享失败，请再试一次");
            return;
        }
        if (msg == null) {
            application.MToast(getActivity(), "分享失败，请再试一次");
            return;
        }
        if (msg.msg) {
            adapter.setShare(clickedPosition, 1);
            new MessageDialogBuilder(getActivity()).setTitle("分享得积分")
                    .setContent(msg.content)
                    .setConfirmText("确定")
                    .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    }).showDialog();
        } else {
            if (msg.code == 1100) {
                Log.i("c", "protect");
                requestShare(msg.rand.substring(1));
                return;
            }
            application.MToast(getActivity(), msg.content);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelAll is not tagged to this fragment, so it stops every request held by the OkGo
        // client and no pending callback reaches this fragment's views after it is destroyed.
        com.lzy.okgo.OkGo.getInstance().cancelAll();
    }

    /**
     * Set when PayDialog starts a payment and cleared when it is dismissed, so resumePayCheck
     * queries only while a started payment is still pending.
     */
    private class PayDialogListener implements PayDialog.PayDialogListener {
        @Override
        public void onPayDismissed() {
            payPending = false;
        }

        @Override
        public void onPayStarted() {
            payPending = true;
        }
    }
}
