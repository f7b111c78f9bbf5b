/*
 * Stand-in for AMap's map renderer, which is native code (libAMapSDK_MAP) that the JVM of the
 * tests can't load. Under Robolectric, ShadowSupportMapFragment hands SupportMapFragment this
 * plain delegate, so that a screen's own code runs on top of the real AMap API classes: the map
 * keeps the markers and listeners it is given, and its print screen is a blank bitmap of the
 * map's size.
 */
package com.zaltetro.standin;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.autonavi.amap.mapcore.interfaces.IMapFragmentDelegate;
import com.autonavi.amap.mapcore.interfaces.IMarker;
import com.autonavi.amap.mapcore.interfaces.IUiSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMap {

    static final int WIDTH = 320;
    static final int HEIGHT = 480;

    /** The last map made, for the tests to look at. */
    public static StandInMap last;

    public final List<MarkerOptions> markers = new CopyOnWriteArrayList<MarkerOptions>();
    public AMap.OnMarkerClickListener markerClickListener;
    public AMap.OnCameraChangeListener cameraChangeListener;
    public boolean zoomControlsEnabled;

    private final IAMap map = proxy(IAMap.class, new InvocationHandler() {
        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("addMarker")) {
                final MarkerOptions options = (MarkerOptions) args[0];
                markers.add(options);
                // Unlike a real AMap marker, the one returned here knows only its position and
                // identity. Its title, visibility and other getters give null, false or zero even
                // when the options set them.
                return new Marker(proxy(IMarker.class, new InvocationHandler() {
                    @Override
                    public Object invoke(Object marker, Method m, Object[] a) {
                        if (m.getName().equals("getPosition")) {
                            return options.getPosition();
                        }
                        if (m.getName().equals("equalsRemote")) {
                            return a[0] == marker;
                        }
                        return plain(marker, m, a);
                    }
                }));
            }
            if (name.equals("getAMapUiSettings")) {
                return new UiSettings(proxy(IUiSettings.class, new InvocationHandler() {
                    @Override
                    public Object invoke(Object ui, Method m, Object[] a) {
                        if (m.getName().equals("setZoomControlsEnabled")) {
                            zoomControlsEnabled = (Boolean) a[0];
                        }
                        return plain(ui, m, a);
                    }
                }));
            }
            if (name.equals("setOnMarkerClickListener")) {
                markerClickListener = (AMap.OnMarkerClickListener) args[0];
            } else if (name.equals("setOnCameraChangeListener")) {
                cameraChangeListener = (AMap.OnCameraChangeListener) args[0];
            } else if (name.equals("getMapPrintScreen")) {
                Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                ((AMap.onMapPrintScreenListener) args[0]).onMapPrint(new BitmapDrawable(screen));
            } else if (name.equals("getMapWidth")) {
                // Fixed at 320 by 480 whatever size the view is laid out at, whereas a real map
                // reports its own size.
                return WIDTH;
            } else if (name.equals("getMapHeight")) {
                return HEIGHT;
            }
            // Every other map call is dropped and answers false, zero or null, whereas the real
            // map acts on it.
            return plain(self, method, args);
        }
    });

    StandInMap() {
        last = this;
    }

    /** What SupportMapFragment asks of its delegate: a view and the map. */
    IMapFragmentDelegate delegate() {
        return proxy(IMapFragmentDelegate.class, new InvocationHandler() {
            private View view;

            @Override
            public Object invoke(Object self, Method method, Object[] args) {
                if (method.getName().equals("getMap")) {
                    return map;
                }
                if (method.getName().equals("onCreateView")) {
                    if (view == null) {
                        view = new View(((android.view.LayoutInflater) args[0]).getContext());
                    }
                    return view;
                }
                if (method.getName().equals("isReady")) {
                    return true;
                }
                return plain(self, method, args);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** The answer of a call the stand-in has nothing to do for. */
    private static Object plain(Object self, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("equals")) {
            return self == args[0];
        }
        if (name.equals("hashCode")) {
            return System.identityHashCode(self);
        }
        if (name.equals("toString")) {
            return "StandInMap." + method.getDeclaringClass().getSimpleName();
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class || type == short.class || type == byte.class || type == char.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        return null;
    }
}
