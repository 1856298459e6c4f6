// Stands in for the QQ open SDK's error (com.tencent.tauth.UiError, not served by Maven Central); never created here.
package com.tencent.tauth;

public class UiError {
}
