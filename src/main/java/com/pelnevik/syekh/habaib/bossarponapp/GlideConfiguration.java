/*
 * Glide module that changes one decoding option and registers no extra components.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Makes Glide prefer full 32-bit ARGB_8888 bitmaps, with alpha, when decoding images.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
