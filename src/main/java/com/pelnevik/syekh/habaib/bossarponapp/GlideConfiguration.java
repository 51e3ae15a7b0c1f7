package com.pelnevik.syekh.habaib.bossarponapp;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// Images are decoded as ARGB_8888 instead of the default format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
