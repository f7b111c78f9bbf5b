/*
 * Downloads a URL to a file path on a background thread and decodes the file into a Drawable. On
 * the main thread it puts the drawable into the placeholder and sets the text again so the view
 * redraws. The params are given as (filePath, url).
 */
package com.zaltetro.lib.image;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.zaltetro.lib.utils.KFNetworkUtils;

import java.io.File;

/**
 * Downloads an image that HtmlImageGetter found missing (execute(filePath, url)), stores it at
 * filePath, then shows it in place of the placeholder.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

    private final HtmlImageGetter imageGetter;
    private final PlaceholderDrawable placeholder;

    public ImageLoadTask(HtmlImageGetter imageGetter, PlaceholderDrawable placeholder) {
        this.imageGetter = imageGetter;
        this.placeholder = placeholder;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String filePath = params[0];
        File file = new File(filePath);
        // Creates missing parent directories; the result is ignored, so a failure here shows up as
        // a failed download.
        file.getParentFile().mkdirs();
        if (!KFNetworkUtils.downloadToFile(params[1], file)) {
            return null;
        }
        return Drawable.createFromPath(filePath);
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (drawable != null) {
            placeholder.setDrawable(drawable);
            // Setting the same text again makes the TextView lay out and draw the placeholder with
            // its new image; a failed download or decode leaves the placeholder as it was.
            imageGetter.textView.setText(imageGetter.textView.getText());
        }
    }
}
