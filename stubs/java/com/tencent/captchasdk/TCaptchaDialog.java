// Stands in for the Tencent captcha SDK's dialog (com.tencent.captchasdk, not served by Maven Central): one button that
// passes with a ticket and random string of its own making.
package com.tencent.captchasdk;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class TCaptchaDialog extends Dialog {

    public TCaptchaDialog(Context context, String appId, final TCaptchaVerifyListener listener, String params) {
        super(context);
        Button button = new Button(context);
        button.setText("点击完成验证");
        button.setOnClickListener(v -> {
            JSONObject result = new JSONObject();
            try {
                result.put("ret", 0);
                result.put("ticket", UUID.randomUUID().toString().replace("-", ""));
                result.put("randstr", UUID.randomUUID().toString().substring(0, 8));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            dismiss();
            listener.onVerifyCallback(result);
        });
        setContentView(button);
    }
}
