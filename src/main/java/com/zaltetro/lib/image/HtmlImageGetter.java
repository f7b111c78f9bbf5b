/*
 * Resolves images for HTML text by mapping each source to a file under the external storage
 * directory, in a folder named after the app package. If the file exists it is decoded and
 * returned. Otherwise a placeholder is returned at once and ImageLoadTask is started with the
 * target path and source.
 */
package com.zaltetro.lib.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Html.ImageGetter;
import android.widget.TextView;

import com.zaltetro.lib.utils.KFResUtil;

import java.io.File;

public class HtmlImageGetter implements ImageGetter {
	private Context context;
	TextView textView;

	public HtmlImageGetter(Context context, TextView textView) {
		this.context = context;
		this.textView = textView;
	}

	public Drawable getDrawable(String source) {

		String filename = ImageNames.getImageName(source);
		
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		
		String strArray[] = source.split("\\.");
		int size = strArray.length;
		String extension = strArray[size-1];

		String KefuSDCardDir = context.getPackageName();
		
		String filePath = sdcardPath + "/" + KefuSDCardDir + "/" + filename + "." + extension;
		
		File file = new File(filePath);
		
		if (file.exists())
		{
    		Drawable drawable = Drawable.createFromPath(filePath);

    		// createFromPath returns null when decoding fails, and that null is then returned to
    		// the caller.
    		if (drawable != null)
    		{
    			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
    				drawable.getIntrinsicHeight());
    		}

    		return drawable;
		}
		else
		{
			Resources res = context.getResources();
			
			// The default image is looked up by resource name through KFResUtil, and the
			// placeholder keeps a reference to this getter.
			PlaceholderDrawable defaultDrawable = new PlaceholderDrawable(this, res.getDrawable(KFResUtil.getResofR(context).getDrawable("zaltetro_default_image")));
			
			new ImageLoadTask(this, defaultDrawable).execute(filePath, source);
			
			return defaultDrawable;

		}
		
	}
}
