/*
 * Stand-in for AMap's native map renderer under Robolectric (see StandInMap): SupportMapFragment
 * gets a plain delegate instead of the one that drives libAMapSDK_MAP. Tests that open a map
 * screen name it in @Config(shadows) with instrumentedPackages "com.amap.api.maps".
 */
package com.zaltetro.standin;

import android.content.Context;

import com.amap.api.maps.SupportMapFragment;
import com.autonavi.amap.mapcore.interfaces.IMapFragmentDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private IMapFragmentDelegate delegate;

    @Implementation
    protected IMapFragmentDelegate getMapFragmentDelegate(Context context) {
        if (delegate == null) {
            delegate = new StandInMap().delegate();
        }
        return delegate;
    }
}
