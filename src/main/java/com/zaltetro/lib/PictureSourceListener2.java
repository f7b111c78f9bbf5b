/*
 * Handles a choice in the picture source dialog. Item 0 starts the album picker and item 1 the
 * camera, with request codes 2 and 3 so the activity's result handling can tell the sources apart.
 * Any other item does nothing.
 */
package com.zaltetro.lib;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * The picture source dialog of ChatActivity: 0 picks from the album, 1 takes a photo.
 */
class PictureSourceListener2 implements DialogInterface.OnClickListener {

    final ChatActivity activity;

    PictureSourceListener2(ChatActivity chatActivity) {
        activity = chatActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(albumIntent, Constants.CODE_ALBUM_DATA);
        } else if (which == 1) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(cameraIntent, Constants.CODE_CAMERA_DATA);
        }
    }
}
