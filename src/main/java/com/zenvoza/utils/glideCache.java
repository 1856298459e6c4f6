package com.zenvoza.utils;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;

/**
 * Glide缓存配置类
 * <p>
 * 自定义Glide配置，设置图片缓存大小和存储路径
 *
 */
public class glideCache implements com.bumptech.glide.e.a_2 {
    /**
     * The cache path is com.d.a.a_2.a() followed by a fixed path under this package name. Changing
     * either one moves the cache.
     */
    @Override
    public void applyOptions(Context context, f_2 builder) {
        // 设置缓存路径和缓存大小
        // 缓存目录：Android/data/com.zenvoza/cache/
        builder.a(
                new com.bumptech.glide.load.b.b.d(
                        com.d.a.a_2.a() + "/Android/data/com.zenvoza/cache/",
                        100000000 // 缓存大小约100MB
                )
        );
    }

    /**
     * Nothing is registered here, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, e_2 registry) {
        // 无需额外注册组件
    }
}
