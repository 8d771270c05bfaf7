/*
 * A Glide module whose one setting is the bitmap decode format; it registers no components of its
 * own.
 */
package com.mivorio.dev546104.app982002;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * Decodes bitmaps as ARGB_8888 instead of RGB_565.
     */
    @Override
    public void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}
