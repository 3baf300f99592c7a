// Stand-in for the Baidu Map SDK's BitmapDescriptor: an icon, as a drawable resource id or a view.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final int resourceId;
    final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }
}
