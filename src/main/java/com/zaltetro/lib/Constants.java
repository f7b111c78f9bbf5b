package com.zaltetro.lib;

/**
 * Request codes of the simple chat app's picture sources; PickPictureTask and
 * PickPictureThread read 2 as the album and 3 as the camera.
 */
class Constants {

    static final int CODE_ALBUM_DATA = 2;
    static final int CODE_CAMERA_DATA = 3;
}
