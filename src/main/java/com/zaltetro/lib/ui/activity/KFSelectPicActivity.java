/*
 * Has no screen of its own: onCreate opens the gallery picker at once. onActivityResult turns the
 * chosen Uri into a file path through KFImageUtils and then finishes.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zaltetro.lib.utils.KFImageUtils;

/**
 * Picks a picture from the gallery and gives its path back to the chat screen as the extra
 * "photo_path" (KFQChatActivity.onActivityResult).
 */
public class KFSelectPicActivity extends Activity {

    private static final int PICK_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as a cancelled picker or a result without a Uri, reports
        // RESULT_CANCELED with no data.
        if (requestCode == PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String path = KFImageUtils.getAbsoluteImagePath(this, uri);
            Intent result = new Intent();
            result.putExtra("photo_path", path);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes in every case, so the caller always receives a result.
        finish();
    }
}
