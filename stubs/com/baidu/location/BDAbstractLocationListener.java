// Stand-in for the Baidu Location SDK's listener: receives each fix a LocationClient hands on.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
