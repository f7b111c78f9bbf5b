/*
 * Wraps a replaceable inner drawable and always paints that instead of any bitmap of its own. Its
 * outer bounds follow the inner drawable's intrinsic size, so replacing the placeholder also
 * changes the space it reserves.
 */
package com.zaltetro.lib.image;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PlaceholderDrawable extends BitmapDrawable {
  private Drawable drawable;
  final HtmlImageGetter imageGetter;

  public PlaceholderDrawable(HtmlImageGetter imageGetter, Drawable placeHolderDrawable) {
    this.imageGetter = imageGetter;
    setDrawable(placeHolderDrawable);
  }

  /**
   * Sets the drawable that is drawn and uses its intrinsic size as bounds.
   */
  final void setDrawable(Drawable placeHolderDrawable) {
    drawable = placeHolderDrawable;
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
 }

  @Override
  public void draw(Canvas canvas) {
    // Only the inner drawable is painted.
    drawable.draw(canvas);
  }
}
