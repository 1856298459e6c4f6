/*
 * Reuses WXEntryActivity's intent handling and overrides only onResp to report payments. Success
 * needs both ERR_OK and a PayResp; for example, prepayId p1 with extData 100 gives
 * "success,p1,100". Any other case, including ERR_OK on another response type, gives
 * "fail,<errCode>".
 */
package com.zenvoza.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * WeChat pay answer: sends com.yaohuo.PAY_CALLBACK with "data" = "success,<prepayId>,<points>"
 * (the points travel in the pay request's extData) or "fail,<errCode>", then closes. WeChat's
 * intent is handled as in WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {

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
