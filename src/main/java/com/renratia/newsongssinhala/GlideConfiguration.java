package com.renratia.newsongssinhala;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers ARGB_8888 decoding: four bytes per pixel with alpha, using more memory than
		// 16-bit formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
