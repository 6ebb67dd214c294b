/*
 * An image view that loads a raw GIF resource through Glide and sets how many times it plays once
 * the drawable is ready.
 */
package com.belrelin.Util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * An image view that plays a GIF.
 */
public class GifViewService extends AppCompatImageView {

    public GifViewService(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Plays the GIF of res/raw at rawId, over and over when loop is set and once otherwise.
     */
    public void loadGIFResource(Context context, int rawId, boolean loop) {
        // asGif() makes the request decode a GifDrawable, so the listener can change its loop
        // count before it is shown.
        Glide.with(context).asGif().load(rawId).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide as usual.
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // A count of 1 plays the animation once.
                resource.setLoopCount(loop ? GifDrawable.LOOP_FOREVER : 1);
                // false lets Glide still put the drawable into this view itself.
                return false;
            }
        }).into(this);
    }
}
