/*
 * Shows a paged list of comments for the id passed in the "oid" extra, lets the user report one,
 * and drops that row once the server accepts the report. loadComments posts a signed request and
 * hands the reply body to showComments, which either replaces the rows (first load or
 * pull-to-refresh) or appends them (footer load-more). After a non-empty fill, a short timer shows
 * guide tips on the first visible row. Confirming a report saves the row position, sendReport
 * posts the comment id, and onReportResult removes the saved row. pageOffset and reportedPosition
 * are the state these callbacks share.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.google.gson.Gson;
import com.zenvoza.R;
import com.zenvoza.adapter.CommentAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.utils.funna;
import com.zenvoza.utils.guide.GuideView;
import com.zenvoza.utils.guide.TipDialogQueue;
import com.zenvoza.view.LoadingDialog;
import com.zenvoza.view.MessageDialogBuilder;
import com.zenvoza.view.footerListView;
import com.common.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

public class acCheckComm extends Activity implements com.zenvoza.view.footerListView.OnLoadMoreListener{

    private footerListView listView;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout rootLayout, errorLayout;
    private TextView errorText;

    private LoadingDialog loadingDialog;
    private CommentAdapter adapter;
    private funna userHelper = new funna();
    private Gson gson = new Gson();

    /**
     * Sent as the "end" parameter. It is 0 for the first page and after a refresh, and grows by 30
     * on each load-more.
     */
    private int pageOffset = 0;
    /**
     * Written when a report is confirmed and read in onReportResult. Only one position is held, so
     * the removal uses whichever position was confirmed last.
     */
    private int reportedPosition = 0;
    /**
     * Comes from the launching intent and goes into both the list request and its hashed ticket.
     */
    private String commentOid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_comments);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        StatusBarUtils.setTranslucentStatus(this,true);
        StatusBarUtils.setActivityTitle(this,"评论投诉");
        Intent intent = getIntent();
        // Without an id no request can be built, so the screen closes before any view or listener
        // is set up.
        if( intent == null ){
            application.MToast(this,"参数缺失");
            finish();
            return;
        }
        if( intent.getStringExtra("oid") == null ){
            application.MToast(this,"参数缺失");
            finish();
            return;
        }
        commentOid = intent.getStringExtra("oid");
        findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (footerListView)findViewById(R.id.listview);
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe);
        rootLayout = (LinearLayout)findViewById(R.id.root);
        errorLayout = (LinearLayout)findViewById(R.id.error);
        errorText = (TextView)findViewById(R.id.error_textview);

        adapter = new CommentAdapter(acCheckComm.this);
        listView.setAdapter(adapter);

        listView.setListener(acCheckComm.this);
        listView.setLoadingView(R.layout.layout_list_footer);
        swipeLayout.setColorSchemeResources(R.color.themeColor);
        loadingDialog = new LoadingDialog(acCheckComm.this);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset makes the reply replace the rows instead of being appended
                // after them.
                pageOffset = 0;
                loadComments(pageOffset,true);
            }
        });

        adapter.setOnCommentClickListener(new CommentAdapter.CommentClickListener() {
            @Override
            public void onCommentClick(final String commentId, final int position) {
                // 点击举报之后
                new MessageDialogBuilder(acCheckComm.this)
                        .setTitle("举报评论")
                        .setGravityMode(1)
                        .setContent("确认举报？频繁地恶意举报会关闭你的投诉功能。")
                        .setCancelText("取消")
                        .setConfirmText("确认")
                        .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(int btn, AlertDialog dialog) {
                                // Only button 1 starts a report; any button closes the dialog. The
                                // position is stored before the request so the callback knows
                                // which row to drop.
                                if(btn == 1){
                                    reportedPosition = position;
                                    loadingDialog.showLoading(null, true);
                                    sendReport(commentId,"2");
                                }
                                dialog.dismiss();
                            }
                        })
                        .showDialog();
            }
        });
        // The first load passes isRefresh true, so an empty reply shows the empty-state text
        // rather than a blank list.
        loadComments(pageOffset,true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(acCheckComm.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(acCheckComm.this);
    }

    /**
     * Builds token, a timestamp code and a random 32-character sign, then hashes the action name,
     * offset, oid, token, code, sign and current user, concatenated in that order, into the ticket
     * that is posted with the same values.
     */
    private void loadComments(int start,final boolean isRefresh){
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("getCheckComm"+start+commentOid+token+code+sign+userHelper.getUser(acCheckComm.this));
        OkGo.<String>post(application.apiUrl+"listapi.php")
                .params("id","getCheckComm",new boolean[0])
                .params("oid",commentOid,new boolean[0])
                .params("end",start,new boolean[0])
                .params("token",token,new boolean[0])
                .params("code",code,new boolean[0])
                .params("sign",sign,new boolean[0])
                .params("ticket",ticket,new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(final Response<String> result) {
                        // Both indicators are stopped before parsing, whether the load came from a
                        // swipe or from the footer.
                        swipeLayout.setRefreshing(false);
                        listView.hideLoadingView();
                        showComments( result.body().toString() , isRefresh );
                    }
                    @Override
                    public void onError(Response<String> result) {
                        application.alert(acCheckComm.this,"获取数据失败,请检查网络连接。(" + result.code() + ")",true);
                    }
                });
    }

    /**
     * Parses the reply into Entity.checkComm. A parse exception or a null result only raises an
     * alert and leaves the current rows untouched.
     */
    private void showComments( final String response , boolean isRefresh )
    {
        Entity.checkComm result = null;
        try{
            result = gson.fromJson( response , Entity.checkComm.class );
        }catch(Exception e){
            application.alert(acCheckComm.this,"获取数据失败，请下拉刷新重试",false);
            return ;
        }
        if( result == null )
        {
            application.alert(acCheckComm.this, "获取数据失败-2，请下拉刷新重试\n" + response , false );
        }
        else
        {
            // When msg is false the list is hidden and the server's content text is shown in its
            // place, and nothing is added.
            if( result.msg ){
                rootLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }else{
                rootLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorText.setText(result.content);
                return;
            }

            /* 获取成功 */
            if( !isRefresh )
            {
                // On load-more an empty page returns early, which keeps the existing rows and
                // skips the guide timer.
                if( result.data.size() < 1 ){ return ; }
                for( int i = 0 ; i < result.data.size() ; i++ )
                {
                    adapter.addComment(result.data.get(i));
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                // A refresh with no rows switches to the empty-state message instead of clearing
                // to a blank list.
                if ( result.data.size() < 1 ) {
                    rootLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    errorText.setText("目前没有评论，快去发布任务吧~");
                    return;
                }
                // Clearing first keeps a refresh from duplicating rows that are already shown.
                adapter.clear();
                for( int i = 0 ; i < result.data.size() ; i++ )
                {
                    adapter.addComment(result.data.get(i));
                }
                adapter.notifyDataSetChanged();
            }

            // 跟新之后弹出指南
            CountDownTimer timer = new CountDownTimer(500,500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    showGuideTips();
                }
            };
            timer.start();
        }
    }

    /**
     * Posts the report for one comment id with the same token, code, sign and ticket scheme as
     * loadComments, here hashing the action name, id, opinion, token, code, sign and user.
     */
    private void sendReport( String oid , String opinion ){
        String token = application.token;
        String code = Long.toString(CommonUtils.getTimestamp());
        String sign = CommonUtils.randomString(false, 32);
        String ticket = CommonUtils.hash("sendCheckComm"+oid+opinion+token+code+sign+userHelper.getUser(acCheckComm.this));
        OkGo.<String>post(application.apiUrl+"myuser.php")
                .params("id","sendCheckComm",new boolean[0])
                .params("pid",oid,new boolean[0])
                .params("opinion",opinion,new boolean[0])
                .params("token",token,new boolean[0])
                .params("code",code,new boolean[0])
                .params("sign",sign,new boolean[0])
                .params("ticket",ticket,new boolean[0])
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        swipeLayout.setRefreshing(false);
                        listView.hideLoadingView();
                        onReportResult(response.body().toString());
                    }
                    @Override
                    public void onError(Response<String> response) {
                        // The loading dialog opened on confirm must be closed here, since
                        // onReportResult is never reached on a network error.
                        loadingDialog.dismiss();
                        application.alert(acCheckComm.this,"提交失败,请检查网络连接。(" + response.code() + ")",true);
                    }
                });
    }
    /**
     * The loading dialog is dismissed first, so it closes on every outcome, including a parse
     * failure.
     */
    private void onReportResult(String httpresult){
        loadingDialog.dismiss();
        Entity.message result = null;
        try {
            result = gson.fromJson(httpresult, Entity.message.class);
        }catch ( Exception e ){
            application.alert(acCheckComm.this, "提交失败，请下拉刷新重试", false );
            return ;
        }
        if( result == null ){
            application.alert(acCheckComm.this, "提交失败-2，请下拉刷新重试\n" + httpresult , false );
        } else {
            // Both branches show the server's text, but only a successful msg removes the stored
            // row.
            if( !result.msg ){
                application.MToast(acCheckComm.this,result.content);
            }else{
                application.MToast(acCheckComm.this, result.content);
                adapter.removeComment(reportedPosition);
            }
        }
    }

    @Override
    public void onListScrolled() {

    }

    @Override
    public void onLoadMore() {
        // For example the offsets run 0, 30, 60 as the user keeps reaching the footer.
        pageOffset += 30;
        loadComments(pageOffset,false);        // 加载更多
    }

    // 引导窗口
    private void showGuideTips( )
    {
        // This is the first row currently on screen, not necessarily item 0, and it is null when
        // nothing has been laid out.
        View view = listView.getChildAt(0);
        if (view == null) {
            return ;
        }

        // 这里为了确保用户看到，因此显示两个窗口，并且在按顺序在两个组件上显示遮罩
        final View usernameView = view.findViewById(R.id.username);
        final View reportButton = view.findViewById(R.id.btn_ng);
        // Both targets must exist in that row, otherwise neither guide is shown.
        if(usernameView == null || reportButton == null) return ;

        GuideView usernameGuide = new GuideView.GuideBuilder(acCheckComm.this)
                .setTitle( "这里是您发布评论任务后，别人评论的内容\n\n" )
                .setTitleStyle( R.style.FancyShowTitleStyle, Gravity.CENTER)
                .setFitsSystemWindows( true )
                .setFocusView( usernameView )
                .setShowOnceKey( "check_comm_1" )
                .build();
        GuideView reportGuide = new GuideView.GuideBuilder(acCheckComm.this)
                .setTitle( "评论灌水、跟作品无关的，请点击举报。举报成功会返还积分给你\n\n* 恶意投诉会被关闭审核功能，你以后将无法使用此功能")
                .setTitleStyle( R.style.FancyShowTitleStyle, Gravity.CENTER)
                .setFitsSystemWindows( true )
                .setFocusView( reportButton )
                .setShowOnceKey( "check_comm_2" )
                .build();
        // The queue shows the username guide first and the report guide second, in the order they
        // are added.
        new TipDialogQueue()
                .add( usernameGuide )
                .add( reportGuide )
                .show();
    }
}
