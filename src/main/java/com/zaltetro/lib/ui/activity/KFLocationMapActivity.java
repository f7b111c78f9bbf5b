/*
 * Shows one point on an AMap map and can save a screenshot of it. onCreate parses the intent's
 * location extra into latLng before calling initMap. initMap finds the map fragment and gets its
 * map, and when KFAMapUtil.checkReady accepts the map, addMarker drops a default marker at latLng
 * and turns on zoom controls. The activity handles marker clicks itself. getMapScreenShot asks the
 * map for a rendered image and writes it to external storage as a PNG.
 */
package com.zaltetro.lib.ui.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zaltetro.lib.utils.KFAMapUtil;
import com.zaltetro.lib.utils.KFResUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KFLocationMapActivity extends FragmentActivity implements AMap.OnMarkerClickListener {


    /**
     * Shared by all instances and gives a 14-digit timestamp with one-second resolution, so two
     * screenshots taken in the same second get the same file name and the later one overwrites the
     * earlier.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);


    private static final String TAG = KFLocationMapActivity.class.getSimpleName();
    private AMap map;
    private String location = "";
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Built in onCreate from the parsed pair and read by addMarker, so it must be set before
     * initMap runs.
     */
    private LatLng latLng;
    /**
     * Kept so onMarkerClick can tell this marker apart from any other marker on the map.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_location_map"));

        // Expects "name:latitude:longitude"; "zaltetro_location:39.9:116.4" gives latitude 39.9 and
        // longitude 116.4. Fewer than three parts or non-numeric parts throw here.
        location = getIntent().getStringExtra("location");
        // A missing extra leaves location null, and this split then throws.
        String[] locations = location.split(":");

        // Parts after the third are ignored. A name holding its own colon shifts the numbers:
        // "a:b:39.9:116.4" tries to parse "b" as the latitude and throws.
        latitude = Double.valueOf(locations[1]);
        longitude = Double.valueOf(locations[2]);

        Log.d(TAG, "location:" + location + " latitude:" + latitude + " longtitude:" + longitude);
        latLng = new LatLng(latitude, longitude);

        initMap();
    }

    private void initMap() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(KFResUtil.getResofR(this).getId("map"));

            map = mapFragment.getMap();

            // If the check fails, no marker is added and no click listener is registered, so the
            // map shows without the point.
            if (KFAMapUtil.checkReady(this, map)) {
                addMarker();
            }

        }
    }

    private void addMarker() {
        marker = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker()));
        UiSettings mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        map.setOnMarkerClickListener(this);
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(this.marker)) {

        }
        // Returning false leaves the click unconsumed, so the map still runs its own default
        // marker handling.
        return false;
    }

    public void getMapScreenShot(View view) {
        map.getMapPrintScreen(
                new AMap.onMapPrintScreenListener() {
                    @Override
                    public void onMapPrint(Drawable drawable) {
                        // The cast assumes the map delivers a BitmapDrawable; any other Drawable
                        // type throws here.
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                        FileOutputStream fos;
                        try {
                            // The file goes at the root of external storage, named test_ plus the
                            // timestamp plus .png. If it can't be opened, the catch below skips
                            // the compress and the toast.
                            fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/test_" + dateFormat.format(new Date()) + ".png");
                            // PNG is lossless, so the quality of 100 has no effect; b is false if
                            // compression fails.
                            boolean b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            try {
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The toast shows only when compress reported success; flush and close
                            // errors are printed but don't block it.
                            if (b) Toast.makeText(KFLocationMapActivity.this, "截屏成功", Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
