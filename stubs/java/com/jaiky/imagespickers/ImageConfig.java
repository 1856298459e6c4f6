// Stands in for Android-ImagesPickers' ImageConfig (com.jaiky.imagespickers, not served by Maven Central): picker settings.
package com.jaiky.imagespickers;

public class ImageConfig {

    /** Folder the picked image is copied into. */
    public String filePath;
    public ImageLoader imageLoader;

    /** The system picker has its own look and picks one image, so the colour and size settings are accepted and unused. */
    public static class Builder {

        private final ImageConfig config = new ImageConfig();

        public Builder(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
        }

        public Builder steepToolBarColor(int color) {
            return this;
        }

        public Builder titleBgColor(int color) {
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            return this;
        }

        public Builder titleTextColor(int color) {
            return this;
        }

        public Builder mutiSelectMaxSize(int size) {
            return this;
        }

        public Builder filePath(String filePath) {
            config.filePath = filePath;
            return this;
        }

        public ImageConfig build() {
            return config;
        }
    }
}
