package com.mivorio.dev794332.app950418;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 gd) {
        // Decoded images prefer ARGB_8888, full color with alpha.
        gd.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
