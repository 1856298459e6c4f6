package com.zenvoza.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvoza.utils.application;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat pay answer: sends com.yaohuo.PAY_CALLBACK with "data" = "success,<prepayId>,<points>"
 * (the points travel in the pay request's extData) or "fail,<errCode>", then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        application.wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("com.yaohuo.PAY_CALLBACK");
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof PayResp) {
            intent.putExtra("data", "success," + ((PayResp) resp).prepayId + "," + ((PayResp) resp).extData);
        } else {
            intent.putExtra("data", "fail," + resp.errCode);
        }
        sendBroadcast(intent);
        finish();
    }
}
