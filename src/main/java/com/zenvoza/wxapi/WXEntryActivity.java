/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand the incoming intent to
 * application.wxapi, whose handler calls back onReq or onResp on this activity. A request just
 * closes the screen. A response becomes a broadcast whose "type" is 1 only for ERR_OK and 99 for
 * every other error code.
 */
package com.zenvoza.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvoza.utils.application;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat share answer: sends com.yaohuo.WEIXIN_RECEIVER with "type" 1 when the share succeeded,
 * 99 otherwise, then closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest answer when the existing activity is
        // reused.
        setIntent(intent);
        application.wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("com.yaohuo.WEIXIN_RECEIVER");
        intent.putExtra("type", resp.errCode == BaseResp.ErrCode.ERR_OK ? 1 : 99);
        sendBroadcast(intent);
        finish();
    }
}
