package com.zaltetro.lib.image;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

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
        try {
            File file = new File(filePath);
            file.getParentFile().mkdirs();
            InputStream in = new URL(params[1]).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return Drawable.createFromPath(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (drawable != null) {
            placeholder.setDrawable(drawable);
            imageGetter.textView.setText(imageGetter.textView.getText());
        }
    }
}
