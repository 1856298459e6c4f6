// Stands in for the Tencent captcha SDK's listener (com.tencent.captchasdk, not served by Maven Central).
package com.tencent.captchasdk;

import org.json.JSONObject;

public interface TCaptchaVerifyListener {

    void onVerifyCallback(JSONObject result);
}
