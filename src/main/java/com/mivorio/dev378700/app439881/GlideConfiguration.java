package com.mivorio.dev378700.app439881;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Trades extra bitmap memory for full colour depth and alpha.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Always decode to 32-bit ARGB
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
