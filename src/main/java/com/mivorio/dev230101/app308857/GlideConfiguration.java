/*
 * Glide calls applyOptions on its builder before it is built and registerComponents afterwards;
 * only the first does anything here.
 */
package com.mivorio.dev230101.app308857;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Use 32-bit ARGB images.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Four bytes per pixel with alpha; PREFER marks this as a preference rather than a
        // requirement.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
