// Stands in for the QQ open SDK's constants (com.tencent.connect.common.Constants, not served by Maven Central).
package com.tencent.connect.common;

public class Constants {

    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
}
