package com.mivorio.dev391844.app447748;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Decoded bitmaps prefer 32-bit ARGB over smaller formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
