// Stands in for the RichText library (zzhoujay RichText, not served by Maven Central): HTML into a TextView via Html.fromHtml.
package com.richtext.render;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.richtext.render.callback.OnUrlClickListener;

public class RichTextLoader {

    private final String html;
    private OnUrlClickListener urlClickListener;

    private RichTextLoader(String html) {
        this.html = html;
    }

    /** Nothing is cached: images in the HTML are not loaded. */
    public static void initCacheDir(Context context) {
    }

    public static RichTextLoader from(String html) {
        return new RichTextLoader(html);
    }

    public RichTextLoader urlClick(OnUrlClickListener listener) {
        this.urlClickListener = listener;
        return this;
    }

    /** With a listener, a link click goes to it only; without one, links open as usual. */
    public void into(TextView textView) {
        Spanned text = Html.fromHtml(html == null ? "" : html);
        if (urlClickListener != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        urlClickListener.onUrlClick(span.getURL());
                    }
                }, builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
                builder.removeSpan(span);
            }
            text = builder;
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
