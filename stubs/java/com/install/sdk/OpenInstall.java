// Stands in for the install-attribution SDK (OpenInstall, here com.install.sdk; not served by Maven Central): no data.
package com.install.sdk;

import android.os.Handler;
import android.os.Looper;

import com.install.sdk.listener.InstallListener;
import com.install.sdk.model.AppData;

public class OpenInstall {

    public static void getInstall(final InstallListener listener) {
        // Nothing is fetched here, while the real SDK asks its service for the install parameters.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallData(new AppData()));
    }
}
