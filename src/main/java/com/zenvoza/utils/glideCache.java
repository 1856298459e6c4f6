package com.zenvoza.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide缓存配置类
 * <p>
 * 自定义Glide配置，设置图片缓存大小和存储路径
 *
 */
public class glideCache implements com.bumptech.glide.module.GlideModule {
    /**
     * The cache path is CommonUtils.getSdCardPath() followed by a fixed path under this package name. Changing
     * either one moves the cache.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 设置缓存路径和缓存大小
        // 缓存目录：Android/data/com.zenvoza/cache/
        builder.setDiskCache(
                new com.bumptech.glide.load.engine.cache.DiskLruCacheFactory(
                        com.common.utils.CommonUtils.getSdCardPath() + "/Android/data/com.zenvoza/cache/",
                        100000000 // 缓存大小约100MB
                )
        );
    }

    /**
     * Nothing is registered here, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide registry) {
        // 无需额外注册组件
    }
}
