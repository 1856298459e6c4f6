// Stands in for Android-ImagesPickers' ImageSelector (com.jaiky.imagespickers, not served by Maven Central): opens the picker.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.Intent;

public class ImageSelector {

    /** The result comes back to activity.onActivityResult under request code 1002, extra "select_result". */
    public static void open(Activity activity, ImageConfig config) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra("filePath", config.filePath);
        activity.startActivityForResult(intent, 1002);
    }
}
