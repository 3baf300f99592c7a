/*
 * Shows live GNSS data for the device. A GnssStatus callback turns each satellite status update
 * into SatelliteNewInfo rows, sorts BeiDou satellites to the front and rebuilds the satellite list
 * with a used/signal/total count. A GPS LocationListener fills in position, speed, bearing, time
 * and accuracy, and an NMEA listener fills in mean-sea-level altitude and DOP values. initView
 * registers all three once through initLocation. The status callback is unregistered in onPause
 * and registered again in onResume, guarded by isRegisterGpsSatelliteCallback, while the location
 * and NMEA listeners stay active until onDestroy removes them.
 */
package com.obnotix.gpscsy.activity;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.bean.DilutionOfPrecision;
import com.obnotix.gpscsy.bean.GnssType;
import com.obnotix.gpscsy.bean.SatelliteNewInfo;
import com.obnotix.gpscsy.databinding.ActivitySatelliteStatusBinding;
import com.obnotix.gpscsy.dialog.DialogTextViewBuilder;
import com.obnotix.gpscsy.net.TimeUtils;
import com.obnotix.gpscsy.util.CarrierFreqUtils;
import com.obnotix.gpscsy.util.NmeaUtils;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.SpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SatelliteStatusActivity extends BaseActivity<ActivitySatelliteStatusBinding> {
    private LocationManager locationManager = null;
    private SatelliteCallBack satelliteCallBack = null;
    /**
     * Set to true once registerGnssStatusCallback has run, even below API 24 (N) where nothing is
     * registered; unregisterGnssStatusCallback clears it so the next onResume registers again.
     */
    private boolean isRegisterGpsSatelliteCallback;

    @Override
    protected int layoutId() {
        return R.layout.activity_satellite_status;
    }

    @Override
    protected void initView() {
        setNeedChargeType("Satellite");
        setTitle("空天卫星");
        // The first-visit dialog about outdoor reception is raised before any location listener is
        // registered.
        initTip();
        //开始定位
        initLocation();
    }

    /**
     * 初始化定位服务
     */
    private void initLocation() {
        // A non-null manager means setup already ran, and running it again would register every
        // listener a second time; the early return keeps each one registered once.
        if (locationManager != null) {
            return;
        }
        //开始定位
        // 初始化定位
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // All three registrations read locationManager, so it must be assigned before them.
        registerGnssStatusCallback();
        registerLocationListener();
        registerNmeaListener();
    }

    /**
     * 定位回调
     * locationListener：定位回调
     */
    private final LocationListener locationListener = new LocationListener() {
        // Delivered on the main looper given in registerLocationListener, so the views can be
        // updated directly here.
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 更新显示定位信息
     *
     * @param location
     */
    private void showLocation(@NonNull Location location) {
        // Latitude and longitude go through PublicUtil.round to 5 places; altitude, speed and
        // bearing use 1 place.
        viewBinding.tvLatitude.setText("" + PublicUtil.round(location.getLatitude(), 5));
        viewBinding.tvLongitude.setText("" + PublicUtil.round(location.getLongitude(), 5));//经度
        viewBinding.tvAltitude.setText(PublicUtil.round(location.getAltitude(), 1) + "m");//海拔
        viewBinding.tvSpeed.setText(PublicUtil.round(location.getSpeed(), 1) + "m/s");//速度
        // Speed and bearing accuracy getters exist only from API 26 (O); on older versions these
        // two labels keep their layout text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewBinding.tvSpeedAccuracy.setText(PublicUtil.round(location.getSpeedAccuracyMetersPerSecond(), 1) + "m/s");//速度精度
            viewBinding.tvDirectionAccuracy.setText(PublicUtil.round(location.getBearingAccuracyDegrees(), 1) + "°");//方向精度
        }
        // The fix time is shown as hours:minutes:seconds through TimeUtils.parse.
        viewBinding.tvTime.setText(TimeUtils.parse(location.getTime(), "HH:mm:ss"));//时间
        viewBinding.tvHVAccuracy.setText(formatAccuracy(location));//精度
        viewBinding.tvDirection.setText(PublicUtil.round(location.getBearing(), 1) + "°");//方向
    }

    /**
     * 格式化Accuracy
     *
     * @param location
     * @return
     */
    private String formatAccuracy(@NonNull Location location) {
        // With vertical accuracy (API 26+), horizontal and vertical are shown together, e.g. 4.26
        // and 6.0 give "4.3/6.0m"; with only horizontal accuracy it gives "4.3m"; with neither,
        // the empty string clears the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            return String.format("%1.1f/%2.1fm", location.getAccuracy(), location.getVerticalAccuracyMeters());
        } else if (location.hasAccuracy()) {
            return String.format("%1.1fm", location.getAccuracy());
        }
        return "";
    }

    /**
     * 用于记录卫星状态数据
     */
    class SatelliteCallBack extends android.location.GnssStatus.Callback {

        /**
         * Every status update rebuilds the whole satellite list through makeGnssStatus.
         */
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            makeGnssStatus(status);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
            // toSeconds truncates, so a first fix after 3500 ms shows "3 sec".
            viewBinding.tvTTFF.setText(TimeUnit.MILLISECONDS.toSeconds(ttffMillis) + " sec");
        }
    }

    /**
     * 创建卫星信息
     *
     * @param status
     */
    private void makeGnssStatus(@NonNull GnssStatus status) {
        //区分导航状态信息
        int satelliteCount = status.getSatelliteCount();
        // A satellite count of 0 leaves the list empty; setSatelliteData then clears the rows,
        // shows "0/0/0" and hides the divider.
        List<SatelliteNewInfo> list = new ArrayList<>();
        if (satelliteCount > 0) {
            for (int i = 0; i < satelliteCount; i++) {
                // Every GnssStatus getter is read with the same index i, so all fields of one bean
                // describe the same satellite.
                SatelliteNewInfo satelliteBean = new SatelliteNewInfo(
                        status.getSvid(i),//卫星ID
                        status.getConstellationType(i),//卫星类型
                        status.getElevationDegrees(i),//高度角
                        status.getAzimuthDegrees(i),//方向角
                        status.getCn0DbHz(i),//信噪比
                        status.hasAlmanacData(i),
                        status.hasEphemerisData(i),
                        status.usedInFix(i));

                // Carrier frequency is queried only on API 26+ and only when the status reports
                // one; otherwise the bean keeps its own defaults for these fields.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (status.hasCarrierFrequencyHz(i)) {
                        satelliteBean.setHasCarrierFrequencyHz(true);
                        satelliteBean.setCarrierFrequencyHz(status.getCarrierFrequencyHz(i));
                    }
                }

                // SBAS satellites get a system name from their svid, which getNationalFlag later
                // matches against "WAAS", "EGNOS" and the others.
                if (satelliteBean.getType() == GnssStatus.CONSTELLATION_SBAS) {
                    satelliteBean.setSbasType(GnssType.getSbasType(status.getSvid(i)));
                }

                list.add(satelliteBean);
            }
        }
        //根据中国是否在前面进行排序
        list.sort((o1, o2) -> {
            // BeiDou sorts before every other constellation and all other pairs compare equal;
            // List.sort is stable, so each group keeps the receiver's order, e.g. GPS 5, BeiDou
            // 12, Galileo 3, BeiDou 7 becomes BeiDou 12, BeiDou 7, GPS 5, Galileo 3.
            if (o1.getType() == GnssStatus.CONSTELLATION_BEIDOU && o2.getType() != GnssStatus.CONSTELLATION_BEIDOU) {
                return -1;
            }

            if (o1.getType() == GnssStatus.CONSTELLATION_BEIDOU && o2.getType() == GnssStatus.CONSTELLATION_BEIDOU) {
                return 0;
            }

            if (o1.getType() != GnssStatus.CONSTELLATION_BEIDOU && o2.getType() == GnssStatus.CONSTELLATION_BEIDOU) {
                return 1;
            }

            return 0;
        });

        setSatelliteData(list);
    }

    /**
     * 设置卫星数据
     *
     * @param list
     */
    private void setSatelliteData(List<SatelliteNewInfo> list) {
        // Old rows are removed first, so each update replaces the list instead of appending to it.
        viewBinding.llSatelliteList.removeAllViews();
        int usedCount = 0;
        int signalCount = 0;
        for (int i = 0; i < list.size(); i++) {
            SatelliteNewInfo satelliteBean = list.get(i);
            // A satellite counts as having a signal when its C/N0 is non-zero; used-in-fix is
            // counted separately.
            if (satelliteBean.getCn0DbHz() != 0) {
                signalCount++;
            }
            if (satelliteBean.isUsedInFix()) {
                usedCount++;
            }
            // Inflated with a null parent, so the layout_* attributes on the item's root are not
            // applied against llSatelliteList.
            View satelliteView = LayoutInflater.from(context).inflate(R.layout.item_satellite, null);
            setText(satelliteView,R.id.tvID,""+ satelliteBean.getSvid());
            ImageView ivNationalFlag = satelliteView.findViewById(R.id.ivNationalFlag);
            ivNationalFlag.setImageResource(getNationalFlag(satelliteBean));
            setText(satelliteView, R.id.tvCF, CarrierFreqUtils.getCarrierFrequencyValue(satelliteBean));
            // A zero C/N0 shows blank instead of "0.0".
            setText(satelliteView, R.id.tvNO, satelliteBean.getCn0DbHz()==0? "": "" + PublicUtil.round(satelliteBean.getCn0DbHz(), 1));
            setText(satelliteView, R.id.tvMarker, getMarker(satelliteBean));
            // Elevation and azimuth are rounded to one place, then trimZeros drops ".0": 45.0
            // shows as "45°" and 45.3 stays "45.3°".
            setText(satelliteView, R.id.tvHeightAngle, trimZeros(String.valueOf(PublicUtil.round(satelliteBean.getElevationDegrees(), 1))) + "°");
            setText(satelliteView, R.id.tvDirectionAngle, trimZeros(String.valueOf(PublicUtil.round(satelliteBean.getAzimuthDegrees(), 1))) + "°");
            viewBinding.llSatelliteList.addView(satelliteView);
        }
        // Shown as used/with signal/total, e.g. 5 used, 8 with signal and 12 seen gives "5/8/12".
        viewBinding.tvSatelliteCount.setText(usedCount + "/" + signalCount + "/" + list.size());
        // The divider line is shown only while at least one satellite is listed.
        viewBinding.line.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setText(View view, int id, String msg) {
        TextView textView = view.findViewById(id);
        textView.setText(msg);
    }

    private String trimZeros(String value) {
        // Each ".0" occurrence is removed, e.g. "10.0" becomes "10"; the second pass does the same
        // for a comma decimal separator.
        value = value.replace(".0", "");
        return value.replace(",0", "");
    }

    private String getMarker(SatelliteNewInfo satelliteBean) {
        // A:AlmanacData E:EphemerisData U:UsedInFix
        final char c1 = satelliteBean.isHasAlmanacData() ? 'A' : ' ';
        final char c2 = satelliteBean.isHasEphemerisData() ? 'E' : ' ';
        final char c3 = satelliteBean.isUsedInFix() ? 'U' : ' ';
        final char s[] = {c1, c2, c3};
        return new String(s);
    }

    /**
     * 获取图标
     * @param satelliteBean
     * @return
     */
    private int getNationalFlag(SatelliteNewInfo satelliteBean) {
        // Constellations not listed here, such as IRNSS or unknown, get the unknown flag.
        switch (satelliteBean.getType()) {
            case GnssStatus.CONSTELLATION_BEIDOU:
                return R.drawable.china_national_flag;
            case GnssStatus.CONSTELLATION_GALILEO:
                return R.drawable.european_union_national_flag;
            case GnssStatus.CONSTELLATION_GLONASS:
                return R.drawable.russia_national_flag;
            case GnssStatus.CONSTELLATION_QZSS:
                return R.drawable.japan_national_flag;
            case GnssStatus.CONSTELLATION_GPS:
                return R.drawable.america_national_flag;
            case GnssStatus.CONSTELLATION_SBAS:
                // An SBAS name not matched here leaves the inner switch, falls into default and
                // gets the unknown flag.
                switch (satelliteBean.getSbasType()) {
                    case "WAAS":
                        return R.drawable.america_national_flag;
                    case "EGNOS":
                        return R.drawable.european_union_national_flag;
                    case "MSAS":
                        return R.drawable.japan_national_flag;
                    case "BDSBAS":
                        return R.drawable.china_national_flag;
                    case "SDCM":
                        return R.drawable.russia_national_flag;
                }
            default:
                return R.drawable.unknown_national_flag;
        }
    }

    private void registerGnssStatusCallback() {
        if (locationManager == null) {
            return;
        }
        // While the flag is set, later calls such as the one from onResume after setup do nothing.
        if (isRegisterGpsSatelliteCallback) {
            return;
        }
        //监听卫星状态变化回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (satelliteCallBack == null) {
                satelliteCallBack = new SatelliteCallBack();
            }
            locationManager.registerGnssStatusCallback(satelliteCallBack);
        }
        isRegisterGpsSatelliteCallback = true;
    }

    private void unregisterGnssStatusCallback() {
        if (locationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(satelliteCallBack);
        }
        isRegisterGpsSatelliteCallback = false;
    }

    private void registerLocationListener() {
        // Uses the GPS provider only, at most one update per 1000 ms with no minimum distance,
        // delivered on the main looper; a failure such as a SecurityException when permission is
        // missing is printed, and the screen then gets no fixes.
        try {
            //系统GPS定位数据
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, context.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void removeLocationListener() {
        try {
            // Removes the same listener object that was passed to requestLocationUpdates; errors
            // are printed and ignored.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerNmeaListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // NMEA sentences arrive through a Handler on the main looper, so nmeaListener can
                // update views directly.
                locationManager.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(nmeaListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again the status callback that onPause removed.
        registerGnssStatusCallback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the GNSS status callback stops while paused; location and NMEA updates go on until
        // onDestroy.
        unregisterGnssStatusCallback();
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before super.onDestroy.
        removeLocationListener();
        removeNmeaListener();
        super.onDestroy();
    }

    private OnNmeaMessageListener nmeaListener = (message, timestamp) -> {
        // GGA and GNS sentences carry mean-sea-level altitude; a parsed 0 is treated as missing,
        // and the label keeps its last text.
        if (message.startsWith("$GPGGA") || message.startsWith("$GNGNS") || message.startsWith("$GNGGA")) {
            double altitudeMeanSeaLevel = NmeaUtils.getAltitudeMeanSeaLevel(message);
            if (altitudeMeanSeaLevel != 0) {
                viewBinding.tvAltitudeMSL.setText(altitudeMeanSeaLevel + "m");
            }
        }
        // GSA sentences carry DOP values; a null result leaves the labels unchanged, and H/V is
        // shown with one decimal each, e.g. 1.23 and 2.08 give "1.2/2.1".
        if (message.startsWith("$GNGSA") || message.startsWith("$GPGSA")) {
            DilutionOfPrecision dop = NmeaUtils.getDop(message);
            if (dop != null) {
                viewBinding.tvPDOP.setText(dop.getPositionDop() + "");
                viewBinding.tvHVDOP.setText(String.format("%1$.1f/%2$.1f", dop.getHorizontalDop(), dop.getVerticalDop()));
            }
        }
    };

    /**
     * 初始化提示功能
     */
    private void initTip() {
        // The flag defaults to true when it is absent. It is written as false before the dialog is
        // built, so the dialog appears only on the first visit.
        boolean tip = (boolean) SpUtils.get("IS_FIRST_SATELLITE_STATUS", true);
        if (tip) {
            SpUtils.put("IS_FIRST_SATELLITE_STATUS", false);
            new DialogTextViewBuilder.Builder(context, "卫星数据说明", "卫星信息状态在室外才能接收到信号，室内无法获取，请到室外空旷处查看！", "我知道了").build(false);
        }
    }
}
