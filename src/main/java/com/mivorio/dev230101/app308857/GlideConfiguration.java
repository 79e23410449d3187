package com.mivorio.dev230101.app308857;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Use 32-bit ARGB images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses 4 bytes per pixel, keeping alpha and full color depth at twice the memory
        // of RGB_565.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
