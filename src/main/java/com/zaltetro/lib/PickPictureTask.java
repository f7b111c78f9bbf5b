package com.zaltetro.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Background thread that resolves the chosen picture's path, starts an upload of it and then
 * notifies a handler with that path. Request code 2 resolves the path from the intent and records
 * it in activity.savedText. Code 3 and any other code reuse whatever savedText already holds.
 */
class PickPictureTask extends Thread {

        final ChatActivity activity;

        private final int requestCode;
	private final Intent data;
	private final Handler handler;

	PickPictureTask(ChatActivity chatActivity, int i, Intent intent, Handler handler1) {
            super();
            activity = chatActivity;
            requestCode = i;
            data = intent;
            handler = handler1;
	}

    @Override
    public void run()
    {
        if(requestCode == 2)
        {
            Log.d(ChatActivity.TAG, "pick picture");
            // A gallery result with no intent ends the task without uploading or notifying.
            if (data == null)
            {
                return;
            }
            Uri selectedImage = data.getData();
            // Tries the file-URI mapping first and falls back to the media store query when that
            // gives an empty path.
            String theLarge = ImageUtils.getPathFromUri(selectedImage);
            if(Utils.isEmptyPath(theLarge)) {
                theLarge = ImageUtils.getPathFromActivityUri( activity, selectedImage );
            }

            activity.savedText = theLarge;

            String mediatype = MediaTypeMap.getMediaType( FileExtension.getFileExtension(theLarge)  );
            // Non-photo picks stop here, after savedText has already been overwritten.
            if(!"photo".equals(mediatype))
                return;
        }
        else if(requestCode == 3)
        {
            Log.d(ChatActivity.TAG, "take picture");
        }

        String theLarge = activity.savedText;
        Log.d(ChatActivity.TAG, " theLarge:" + theLarge);

        UploadFileTask uploadTask = new UploadFileTask(activity);
        uploadTask.execute(new String[]{ theLarge });

        // what 1 with the path as obj is the shape PhotoMessageHandler2 acts on.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = theLarge;
        handler.sendMessage(msg);
    }
}
