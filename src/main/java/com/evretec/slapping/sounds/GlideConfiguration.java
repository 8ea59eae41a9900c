/*
 * Configures Glide as a module so that images are decoded preferring 32-bit ARGB_8888 bitmaps.
 */
package com.evretec.slapping.sounds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /** The app adds no model loaders of its own. */
  @Override public void registerComponents(Context context, Glide glide) {
  }
}
