// Stands in for the install-attribution SDK's data (com.install.sdk, not served by Maven Central): always empty.
package com.install.sdk.model;

public class AppData {

    public String getData() {
        return "";
    }
}
