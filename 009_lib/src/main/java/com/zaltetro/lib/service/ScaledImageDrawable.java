/*
 * Wraps another Drawable and draws it at its intrinsic width and height: setDrawable gives both
 * the wrapped drawable and this one those bounds, and draw hands the canvas to the wrapped
 * drawable, leaving this BitmapDrawable's own bitmap unused.
 */
package com.zaltetro.lib.service;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** BitmapDrawable that draws a wrapped drawable at its intrinsic size */
public class ScaledImageDrawable extends BitmapDrawable {
	final MyImageGetter imageGetter;
    private Drawable drawable;

    public ScaledImageDrawable(MyImageGetter imageGetter, Drawable drawable) {
            this.imageGetter = imageGetter;
            setDrawable(drawable);
    }

    /**
     * The wrapped drawable stays null until this runs, so draw depends on the constructor calling
     * it first.
     */
    @SuppressWarnings("deprecation") final void setDrawable(Drawable drawable) {
            this.drawable = drawable;
            
            this.drawable.setBounds(0, 0, this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
            this.setBounds(0, 0, this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
            drawable.draw(canvas);
    }
}
