// Stand-in for the Baidu Map SDK's BitmapDescriptor: an icon; only a view's is drawn (markers are plain dots).
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }
}
