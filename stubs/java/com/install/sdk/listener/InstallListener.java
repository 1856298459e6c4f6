// Stands in for the install-attribution SDK's listener (com.install.sdk, not served by Maven Central).
package com.install.sdk.listener;

import com.install.sdk.model.AppData;

public interface InstallListener {

    void onInstallData(AppData appData);
}
