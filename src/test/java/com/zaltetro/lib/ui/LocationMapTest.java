/*
 * Builds KFLocationMapActivity through its full setup with SupportMapFragment shadowed, so the
 * screen's own code runs against StandInMap and the test inspects that map afterwards. The
 * location extra must turn into exactly one marker, and asking for a screenshot must leave one PNG
 * file and a toast.
 */
package com.zaltetro.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.zaltetro.lib.ui.activity.KFLocationMapActivity;
import com.zaltetro.standin.ShadowSupportMapFragment;
import com.zaltetro.standin.StandInMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** a location row's "zaltetro_location:lat:lng" opens the map with a marker there; the screenshot is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSupportMapFragment.class, instrumentedPackages = "com.amap.api.maps")
public class LocationMapTest {

    @Test
    public void marksTheLocationAndSavesAScreenshot() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), KFLocationMapActivity.class);
        start.putExtra("location", "zaltetro_location:39.9:116.4");
        KFLocationMapActivity screen = Robolectric.buildActivity(KFLocationMapActivity.class, start).setup().get();

        // Setup makes the map, so the last one made is this screen's.
        StandInMap map = StandInMap.last;
        assertEquals(1, map.markers.size());
        LatLng at = map.markers.get(0).getPosition();
        // 39.9 and 116.4 are the second and third colon-separated fields of the extra; 1e-9 only
        // absorbs double rounding.
        assertEquals(39.9, at.latitude, 1e-9);
        assertEquals(116.4, at.longitude, 1e-9);
        assertTrue(map.zoomControlsEnabled);

        screen.getMapScreenShot(null);
        // Runs whatever the screenshot queued on the main thread, so the file and toast exist
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one match for the test_ prefix and .png suffix means one screenshot was written
        // to external storage.
        File[] shots = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("test_") && name.endsWith(".png"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // Expects the screen's success toast, 截屏成功 (screenshot succeeded), word for word.
        assertEquals("截屏成功", ShadowToast.getTextOfLatestToast());
    }
}
