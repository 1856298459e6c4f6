// Stands in for the RichText library's link-click callback (zzhoujay RichText, not served by Maven Central).
package com.richtext.render.callback;

public interface OnUrlClickListener {

    /** True when the click was handled. */
    boolean onUrlClick(String url);
}
