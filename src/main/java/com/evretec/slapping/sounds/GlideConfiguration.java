package com.evretec.slapping.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that passes PREFER_ARGB_8888 to the builder.
 */
public class GlideConfiguration implements GlideModule {
  @Override public final void a(GlideBuilder builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
