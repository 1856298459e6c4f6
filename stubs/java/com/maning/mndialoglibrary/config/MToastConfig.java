// Stands in for MNProgressHUD's MToastConfig (com.maning.mndialoglibrary, not served by Maven Central): the toast's look.
package com.maning.mndialoglibrary.config;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class MToastConfig {

    /** Corner radius and icon size are in dp. */
    public float backgroundCornerRadius = 6;
    public int backgroundColor = Color.parseColor("#b2000000");
    public int textColor = Color.WHITE;
    public Drawable toastIcon;
    public int imgWidth;
    public int imgHeight;

    public static class Builder {

        private final MToastConfig config = new MToastConfig();

        public Builder setBackgroundCornerRadius(float radius) {
            config.backgroundCornerRadius = radius;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            config.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            config.textColor = color;
            return this;
        }

        public Builder setToastIcon(Drawable icon) {
            config.toastIcon = icon;
            return this;
        }

        public Builder setImgWidthAndHeight(int width, int height) {
            config.imgWidth = width;
            config.imgHeight = height;
            return this;
        }

        public MToastConfig build() {
            return config;
        }
    }
}
