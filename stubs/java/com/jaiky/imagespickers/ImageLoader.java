// Stands in for Android-ImagesPickers' ImageLoader (com.jaiky.imagespickers, not served by Maven Central).
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(Context context, String path, ImageView imageView);
}
