/*
 * Shows the user's photo orders in a paged list with pull-to-refresh and load-more, and lets a row
 * action copy an order number or query that order's status. loadPhotos posts a signed request, and
 * its reply goes to refreshPhotos, which replaces the rows, or to appendPhotos, which adds them.
 * queryOrder signs its request the same way and hands the reply to showQueryResult, which builds a
 * status message through buildOrderStateHtml and buildProgressHtml. pageOffset is shared by the
 * refresh listener, onLoadMore and the load error callback. onActivityCreated must run first
 * because it creates the views, adapter and loading dialog that every callback uses.
 */
package com.zenvoza.photo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.adapter.SvipPhotoAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;

public class PhotoListFragment extends Fragment implements com.zenvoza.view.footerListView.OnLoadMoreListener {

    private footerListView listView;
    private SvipPhotoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private LoadingDialog loadingDialog;

    /**
     * Its getUser result is the last piece of the string hashed into every request's ticket.
     */
    private funna sessionHelper = new funna();

    private Gson gson = new Gson();

    /**
     * Offset of the last requested page, sent as the end parameter; onLoadMore adds 30,
     * pull-to-refresh resets it to 0, and a failed load-more subtracts 30.
     */
    private int pageOffset = 0;

    /**
     * Row index of the last adapter action; showQueryResult marks this row as refunded, so it must
     * be set before a query reply arrives.
     */
    private int selectedPosition = 0;
    private String orderNo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_user_photo_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Views are looked up here rather than in onCreateView, once getView() returns the
        // inflated layout.
        listView = (footerListView) getView().findViewById(R.id.listview);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
        adapter = new SvipPhotoAdapter(getActivity());
        // Shared by queryOrder, which shows it, and by both query outcomes, which dismiss it.
        loadingDialog = new LoadingDialog(getActivity(),0.3f);

        listView.setAdapter(adapter);
        // Registers this fragment to receive onLoadMore and onListScrolled from the list footer.
        listView.setListener(this);
        listView.setLoadingView(R.layout.layout_list_footer);

        swipeRefresh.setColorSchemeResources(R.color.themeColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to the first page; passing refresh as true routes the reply to
                // refreshPhotos, which clears the old rows instead of appending.
                pageOffset = 0;
                loadPhotos(pageOffset, true, "");
            }
        });

        // The first load passes refresh as false, so page 0 is appended to the still empty
        // adapter.
        loadPhotos(pageOffset, false, "");

        adapter.setListener(new SvipPhotoAdapter.OnSvipActionListener() {
            @Override
            public void onAction(int position, String ordernum, int method) {
                // Method 1 copies the order number and shows a toast, method 2 queries the order,
                // and any other value only records the position and number.
                selectedPosition = position;
                orderNo = ordernum;
                switch (method) {
                    case 1:
                        com.common.utils.CommonUtils.copyToClipboard(getActivity(), ordernum);
                        application.MToast(getActivity(), "订单号已复制");
                        break;
                    case 2:
                        queryOrder(orderNo, "");
                        break;
                }
            }
        });
    }

    public void loadPhotos(final int index, final boolean refresh, String rurl) {
        final String sqorder = "getMyPhoto";
        String token = application.token;
        // code is a timestamp and sign is 32 random characters, so two requests never share the
        // same ticket input.
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // Concatenates the request name, the act value "2", the offset, token, code, sign and the
        // user string in that order before hashing.
        String ticket = com.common.utils.CommonUtils.hash(sqorder + "2" + index + token + code + sign + sessionHelper.getUser(getActivity()));
        // A rurl shorter than 5 characters, such as the empty string the initial, refresh and
        // load-more calls pass, selects listapi.php; otherwise the server-supplied path is used.
        String url = rurl.length() < 5 ? "listapi.php" : rurl;
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + url)
                .params("id", sqorder, new boolean[0])
                .params("act", "2", new boolean[0])
                .params("end", index, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // On redirect, retry against the default endpoint
                        if (response.code() == 302) {
                            loadPhotos(index, refresh, "");
                            return;
                        }

                        // The refresh spinner and footer are cleared only for non-redirect
                        // replies, so after a 302 they stay visible while the retry runs.
                        swipeRefresh.setRefreshing(false);
                        listView.hideLoadingView();
                        if (refresh) {
                            refreshPhotos(response.body().toString());
                        } else {
                            appendPhotos(response.body().toString());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        // The page that failed is asked again by the next load-more
                        swipeRefresh.setRefreshing(false);
                        listView.hideLoadingView();
                        // Undoing onLoadMore's step makes the next scroll send the same offset,
                        // for example a failed 60 falls back to 30 and the next load-more asks for
                        // 60 again.
                        if (!refresh) pageOffset -= 30;
                    }
                });
    }

    /**
     * Parses one page and appends it; parse failure or a null result shows a dialog containing the
     * raw body, code 1100 retries, any other failure shows a toast, and null data changes nothing.
     */
    public void appendPhotos(String responseString) {
        Entity.svipPhoto response = null;
        try {
            response = gson.fromJson(responseString, Entity.svipPhoto.class);
        } catch (Exception e) {
            showTextDialog("获取记录失败，请下拉刷新重试。\n" + responseString, false);
            return;
        }

        if (response == null) {
            showTextDialog("获取记录失败-2，请下拉刷新重试。\n" + responseString, false);
        } else if (!response.msg) {
            if (response.code == 1100)
            {
                Log.i("c", "protect");
                // Retry against the path returned by the server
                loadPhotos(pageOffset, false, response.rand.substring(1));
                return;
            }
            application.MToast(getActivity(), response.content);
        } else if (response.data == null) {
        } else {
            // Each entry's nine fields are passed to addPhoto in the order the adapter expects.
            for (int i = 0; i < response.data.size(); i++) {
                adapter.addPhoto(
                        response.data.get(i).id,
                        response.data.get(i).name,
                        response.data.get(i).content,
                        response.data.get(i).photo_image,
                        response.data.get(i).time,
                        response.data.get(i).sq_order,
                        response.data.get(i).sq_tui,
                        response.data.get(i).tui_text,
                        response.data.get(i).fenlei

                );
            }
            // Tells the list that rows were added, so the rows already shown stay in place.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same flow as appendPhotos, except that server errors close the activity and the adapter is
     * emptied before the new rows are added.
     */
    public void refreshPhotos(String responseString) {
        Entity.svipPhoto response = null;
        try {
            response = gson.fromJson(responseString, Entity.svipPhoto.class);
        } catch (Exception e) {
            showTextDialog("获取记录失败，请下拉刷新重试。\n" + responseString, false);
            return;
        }

        if (response == null) {
            showTextDialog("获取记录失败-2，请下拉刷新重试。\n" + responseString, false);
        } else if (!response.msg) {
            if (response.code == 1100)
            {
                Log.i("c", "protect");
                // Retry against the path returned by the server
                loadPhotos(pageOffset, true, response.rand.substring(1));
                return;
            }
            // finish is true here, so confirming this dialog also closes the host activity.
            showTextDialog(response.content, true);
        } else if (response.data == null) {
        } else {
            // Cleared only once a reply parses with data, so a failed refresh keeps the rows
            // already shown.
            adapter.clear();
            for (int i = 0; i < response.data.size(); i++) {
                adapter.addPhoto(
                        response.data.get(i).id,
                        response.data.get(i).name,
                        response.data.get(i).content,
                        response.data.get(i).photo_image,
                        response.data.get(i).time,
                        response.data.get(i).sq_order,
                        response.data.get(i).sq_tui,
                        response.data.get(i).tui_text,
                        response.data.get(i).fenlei
                );
            }
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onLoadMore() {
        // Pages are 30 rows apart, so successive load-more calls send offsets 30, 60, 90 and so
        // on.
        pageOffset += 30;
        loadPhotos(pageOffset, false, "");
    }

    /**
     * Shows styled text with gravity mode 1; when finish is true, the confirm button also closes
     * the activity.
     */
    public void showHtmlDialog(Spanned content, final boolean finish) {
        new MessageDialogBuilder(getActivity()).setTitle("提示").setSpannedContent(content).setGravityMode(1).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dlg) {
                dlg.dismiss();
                if (finish) getActivity().finish();
            }
        }).showDialog();
    }

    /**
     * Plain-text variant of showHtmlDialog with the same confirm behaviour, used by every error
     * and status message in this class.
     */
    public void showTextDialog(String content, final boolean finish) {
        new MessageDialogBuilder(getActivity()).setTitle("提示").setContent(content).setConfirmText("确定").setListener(new MessageDialogBuilder.OnButtonClickListener() {
            @Override
            public void onButtonClick(int which, AlertDialog dlg) {
                dlg.dismiss();
                if (finish) getActivity().finish();
            }
        }).showDialog();
    }

    public void queryOrder(final String orderId, String rurl) {
        final String sqorder = "query";
        String token = application.token;
        String code = Long.toString(com.common.utils.CommonUtils.getTimestamp());
        String sign = com.common.utils.CommonUtils.randomString(false, 32);
        // The ticket hashes the request name, order id, token, code, sign and user string, in that
        // order.
        String ticket = com.common.utils.CommonUtils.hash(sqorder + orderId + token + code + sign + sessionHelper.getUser(getActivity()));
        // Opened before the request; closed by onError or at the top of showQueryResult, and a 302
        // retry opens it again.
        loadingDialog.showLoading(null, false);
        String url = rurl.length() < 5 ? "order/oquery.php" : rurl;
        com.lzy.okgo.OkGo.<String>post(application.apiUrl + url)
                .params("id", sqorder, new boolean[0])
                .params("orderid", orderId, new boolean[0])
                .params("token", token, new boolean[0])
                .params("code", code, new boolean[0])
                .params("sign", sign, new boolean[0])
                .params("ticket", ticket, new boolean[0])
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        // On redirect, retry against the default endpoint
                        if (response.code() == 302) {
                            queryOrder(orderId, "");
                            return;
                        }
                        showQueryResult(response.body().toString());
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        super.onError(response);
                        loadingDialog.dismiss();
                        application.MToast(PhotoListFragment.this.getActivity(), "查询失败，请检查网络连接(" + response.code() + ")");
                    }
                });
    }

    /**
     * Code 10002 with msg false shows the message and marks the selected row refunded; code 1100
     * retries at a server-given path; other failures show the message; success shows the order
     * state text.
     */
    public void showQueryResult(String responseString) {
        loadingDialog.dismiss();
        Entity.OrderQuery response = null;
        try {
            response = gson.fromJson(responseString, Entity.OrderQuery.class);
        } catch (Exception e) {
            application.MToast(getActivity(), "查询失败，请稍后重试");
            return;
        }

        if (response == null) {
            application.MToast(getActivity(), "查询失败，可能这个订单太久远了，已经查询不到了");
        } else if (!response.msg && response.code == 10002) {
            showTextDialog(com.common.utils.CommonUtils.fromHtml(getActivity(), response.content).toString(), false);
            // For example, money 50 and ratio "12.5" give the label 退回50积分(12.50%); the 1 passed
            // to updateRefund goes to the adapter unchanged.
            adapter.updateRefund(selectedPosition, 1, "退回" + response.money + "积分(" + String.format("%.2f", Double.valueOf(response.ratio)) + "%)");
        } else if (!response.msg) {
            if (response.code == 1100)
            {
                Log.i("c", "protect");
                // Retry against the path returned by the server
                queryOrder(orderNo, response.rand.substring(1));
                return;
            }
            showTextDialog(com.common.utils.CommonUtils.fromHtml(getActivity(), response.content).toString(), false);
        } else {
            // Spanned.toString drops the font colours, so the text dialog shows only the plain
            // words of the markup.
            showTextDialog(com.common.utils.CommonUtils.fromHtml(getActivity(), buildOrderStateHtml(response)).toString(), false);
        }
    }

    /**
     * States "0" and "1" both give the waiting text, "4" gives refunded and "5" gives refunding;
     * any other state lists the three quantities and adds buildProgressHtml's line, and
     * order_state must not be null.
     */
    public String buildOrderStateHtml(Entity.OrderQuery response) {
        String content = "";
        if (response.order_state.equals("0")) {
            // Waiting to start
            content += "<font color=#00897B>等待开始中..</font><br>(超过12小时还没有开始，请联系客服)";
        } else if (response.order_state.equals("1")) {
            // Waiting to start
            content += "<font color=#00897B>等待开始中..</font><br>(超过12小时还没有开始，请联系客服)";
        } else if (response.order_state.equals("4")) {
            // Order already refunded
            content += "<font color=#F44336>订单已退单</font>";
        } else if (response.order_state.equals("5")) {
            // Order is being refunded
            content += "<font color=#F44336>订单退单中,请稍后查询</font>";
        } else {
            // Running, completed or unknown state: show quantities and progress
            content += "下单量：" + response.need_num_0 + "<br/>初始数量：" + response.start_num + "<br/>当前数量：" + response.now_num + "<br/>";
            content += buildProgressHtml(response.order_state, response.need_num_0, response.start_num, response.now_num);
        }
        return content;
    }

    /**
     * Receives only states other than "0", "1", "4" and "5"; "2" shows percentage progress, "3"
     * shows completion, and anything else shows the unknown-state text.
     */
    public String buildProgressHtml(String orderState, String toNum, String startNum, String nowNum) {
        String html = "";

        if (orderState.equals("2")) {
            // Still running
            double need_num = Double.parseDouble(toNum);
            double s_num = Double.parseDouble(startNum);
            double n_num = Double.parseDouble(nowNum);
            // Progress is the gain since start divided by the amount ordered; for example need
            // 200, start 100 and now 150 give (150 − 100) / 200 × 100 = 25.00%.
            html = "<font color=#00897B>该订单正在进行中(" + String.format("%.2f", (n_num - s_num) / need_num * 100) + "%)..</font>";
        } else if (orderState.equals("3")) {
            html = "<font color=#43A047>订单已完成,如果刚下的单就显示已完成,请耐心等待到账</font>";
        } else {
            html = "<font color=#00897B>订单状态未知</font>";
        }

        return html;
    }

    @Override
    public void onListScrolled() { }

    /**
     * Cancelling the OkGo requests here keeps their callbacks from later touching the views,
     * adapter and dialog of a fragment that has been destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel all pending requests
        com.lzy.okgo.OkGo.getInstance().cancelAll();

    }


}
