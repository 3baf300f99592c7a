/*
 * Opens each of the nine Discover tools through Device.openTool and drives it with simulated
 * fixes, GNSS status, NMEA lines, map taps, sensor readings, cameras, a WebView and an audio
 * source. Results are read back from view text, from circles drawn onto a canvas, from toasts and
 * from the clipboard. Device.AddressGeocoder gives the picking tool a fixed address. The audio
 * source installed by the decibel test is cleared after every test.
 */
package com.obnotix.gpscsy.activity;

import static host.AccountDriver.await;
import static host.AccountDriver.idle;
import static host.AccountDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.GnssStatus;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.obnotix.gpscsy.Device;
import com.obnotix.gpscsy.R;

import host.ShadowLegacyGpsStatus;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The nine tools, each opened from the Discover tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLegacyGpsStatus.class, Device.AddressGeocoder.class})
public class ToolsTest {
    // Toast shown when a fix has no usable position.
    private static final String NO_FIX = "无法获取到位置信息，请检查网络或定位是否打开";

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speedShowsCurrentAndMaximumInKmhWithThePosition() throws Exception {
        Activity speed = Device.openTool(1);
        Device.fix(Device.location(39.915123, 116.403987, 50.4, 12.6f, 10f));
        await(() -> !text(speed, R.id.tvLatitude).equals("-"));
        // 10 m/s times 3.6 is 36.0 km/h. Latitude shows three decimals, altitude 50.4 is shown as
        // 50 and accuracy 12.6 as 13.
        assertEquals("36.0", text(speed, R.id.tvSpeed));
        assertEquals("36.0Km/h", text(speed, R.id.tvSpeedCurrent));
        assertEquals("36.0 Km/h", text(speed, R.id.tvSpeedMax));
        assertEquals("39.915", text(speed, R.id.tvLatitude));
        assertEquals("116.404", text(speed, R.id.tvLongitude));
        assertEquals("50米", text(speed, R.id.tvElevation));
        assertEquals("13米", text(speed, R.id.tvPrecision));

        Device.fix(Device.location(39.916, 116.404, 51, 5f, 5f));
        // The second fix at 5 m/s shows 18.0, while the maximum keeps 36.0.
        await(() -> text(speed, R.id.tvSpeed).equals("18.0"));
        assertEquals("36.0 Km/h", text(speed, R.id.tvSpeedMax));
        // No fix: longitude 0 only says so.
        Device.fix(Device.location(39.9, 0, 0, 5f, 20f));
        await(() -> NO_FIX.equals(ShadowToast.getTextOfLatestToast()));
        // The zero-longitude fix at 20 m/s changes neither the speed nor anything else shown; only
        // the toast appears.
        assertEquals("18.0", text(speed, R.id.tvSpeed));
    }

    @Test
    public void satelliteStatusListsBeidouFirstWithCountsLocationTtffAndNmea() throws Exception {
        Activity status = Device.openTool(2);
        // The arguments after the azimuth are ephemeris, almanac, used-in-fix,
        // has-carrier-frequency, frequency, then two baseband values.
        shadowOf(Device.locationManager()).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40.25f, 60f, 120.5f, true, true, true, true, 1575.42e6f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_SBAS, 131, 0f, 30f, 200f, false, false, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 12, 35f, 45f, 90f, true, false, false, true, 1561.098e6f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 8, 28.04f, 10.5f, 300f, false, true, false, true, 1176.45e6f, false, 0f)
                .build());
        idle();
        ViewGroup rows = status.findViewById(R.id.llSatelliteList);
        assertEquals(4, rows.getChildCount());
        // BeiDou is listed first, then the rest in given order. The band follows the frequency
        // (1561.098 MHz is B1, 1575.42 is L1, 1176.45 is E5a), and C/N0 has one decimal (40.25
        // gives 40.3). The marker holds A, E and U in fixed places, with spaces for absent flags:
        // the GPS row has all three, giving "AEU".
        assertEquals("12|china_national_flag|B1|35.0| E |45°|90°", row(rows.getChildAt(0)));
        assertEquals("5|america_national_flag|L1|40.3|AEU|60°|120.5°", row(rows.getChildAt(1)));
        // SBAS has no carrier frequency and no flags, so band and C/N0 are empty and the marker is
        // three spaces.
        assertEquals("131|america_national_flag|||   |30°|200°", row(rows.getChildAt(2)));
        assertEquals("8|european_union_national_flag|E5a|28.0|A  |10.5°|300°", row(rows.getChildAt(3)));
        // One satellite is used in the fix, four are listed, and three of them have ephemeris or
        // almanac data.
        assertEquals("1/3/4", text(status, R.id.tvSatelliteCount));

        Location location = Device.location(39.915123, 116.403987, 50.44, 3.2f, 1.5f);
        location.setVerticalAccuracyMeters(5f);
        location.setSpeedAccuracyMetersPerSecond(0.3f);
        location.setBearing(45.25f);
        location.setBearingAccuracyDegrees(2f);
        Device.fix(location);
        assertEquals("39.91512", text(status, R.id.tvLatitude));
        assertEquals("1.5m/s", text(status, R.id.tvSpeed));
        assertEquals("0.3m/s", text(status, R.id.tvSpeedAccuracy));
        assertEquals("2.0°", text(status, R.id.tvDirectionAccuracy));
        // Horizontal and vertical accuracy are joined with a slash; the bearing 45.25 is shown as
        // 45.3.
        assertEquals("3.2/5.0m", text(status, R.id.tvHVAccuracy));
        assertEquals("45.3°", text(status, R.id.tvDirection));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(location.getTime()), text(status, R.id.tvTime));

        shadowOf(Device.locationManager()).simulateGnssStatusFirstFix(2500);
        shadowOf(Device.locationManager()).simulateNmeaMessage("$GPGGA,123519,3954.907,N,11624.239,E,1,08,0.9,45.6,M,-8.2,M,,*47", 0);
        shadowOf(Device.locationManager()).simulateNmeaMessage("$GNGSA,A,3,05,12,,,,,,,,,,,1.8,1.0,1.5*2B", 0);
        idle();
        // A time to first fix of 2500 ms is shown in whole seconds, as "2 sec".
        assertEquals("2 sec", text(status, R.id.tvTTFF));
        // MSL altitude comes from the GGA sentence's 45.6 M field. PDOP, HDOP and VDOP come from
        // the GSA sentence's last three fields: 1.8, 1.0 and 1.5.
        assertEquals("45.6m", text(status, R.id.tvAltitudeMSL));
        assertEquals("1.8", text(status, R.id.tvPDOP));
        assertEquals("1.0/1.5", text(status, R.id.tvHVDOP));
    }

    private static String row(View row) {
        ImageView flag = row.findViewById(R.id.ivNationalFlag);
        // The flag is identified by the name of the resource its drawable was created from.
        String flagName = row.getResources().getResourceEntryName(shadowOf(flag.getDrawable()).getCreatedFromResId());
        return String.join("|", text(row, R.id.tvID), flagName, text(row, R.id.tvCF), text(row, R.id.tvNO),
                text(row, R.id.tvMarker), text(row, R.id.tvHeightAngle), text(row, R.id.tvDirectionAngle));
    }

    private static void tap(MapView map, float dx, float dy) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up event at the map's centre plus (dx, dy) pixels make one tap.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy, 0));
        }
        idle();
    }

    /** Dots the map draws: markers and the device's location. */
    private static int dots(MapView map) {
        // Each call draws onto a fresh bitmap, so the circle count covers only this one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    @Test
    public void coordinatePickingCentresOnTheFixShowsAndCopiesTheTappedPoint() throws Exception {
        Activity picking = Device.openTool(3);
        MapView map = picking.findViewById(R.id.mMapView);
        Device.fix(Device.location(39.915123, 116.403987, 50, 10f, 0f));
        // The fix centres the map on it at zoom 14; its location dot is the only circle.
        await(() -> map.getMap().getMapStatus().zoom == 14f);
        assertEquals("39.915123,116.403987", map.getMap().getMapStatus().target.latitude + "," + map.getMap().getMapStatus().target.longitude);
        assertEquals(1, dots(map));
        picking.findViewById(R.id.tvCopy).performClick();
        // Copying before any tap is refused with a toast.
        assertEquals("请先点击地图获取坐标", ShadowToast.getTextOfLatestToast());

        tap(map, 0, 0);
        // A tap at the centre picks the fix's point. 39.915123 is 39°, then 0.915123×60 = 54.907′,
        // then 0.907×60 gives 54.44″.
        assertEquals("39°54′54.44″", text(picking, R.id.tvLatitude));
        assertEquals("116°24′14.35″", text(picking, R.id.tvLongitude));
        assertEquals(2, dots(map));
        await(() -> text(picking, R.id.tvLocation).equals(Device.ADDRESS));
        picking.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) picking.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text puts longitude before latitude and adds the geocoded address.
        assertEquals("坐标：116.403987,39.915123\n地址：" + Device.ADDRESS, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("坐标和地址内容复制成功", ShadowToast.getTextOfLatestToast());
        // A new tap moves the one marker.
        tap(map, 50, 50);
        assertEquals(2, dots(map));

        // Ten zoom-ins and twenty zoom-outs are enough to reach each limit, and the zoom is
        // clamped there.
        for (int i = 0; i < 10; i++) {
            picking.findViewById(R.id.ivMapNear).performClick();
        }
        assertEquals(map.getMap().getMaxZoomLevel(), map.getMap().getMapStatus().zoom, 0f);
        for (int i = 0; i < 20; i++) {
            picking.findViewById(R.id.ivMapFar).performClick();
        }
        assertEquals(map.getMap().getMinZoomLevel(), map.getMap().getMapStatus().zoom, 0f);
    }

    @Test
    public void rangingAddsPointsRemovesTheLastFromItsWindowAndClears() throws Exception {
        Activity line = Device.openTool(4);
        MapView map = line.findViewById(R.id.mMapView);
        Device.fix(Device.location(39.915123, 116.403987, 50, 10f, 0f));
        // Longitude and latitude are shown to two decimals with trailing zeros dropped.
        await(() -> text(line, R.id.tvLatLongitude).equals("116.4, 39.92"));

        // At zoom 15 a pixel spans 360 / 2^23 degrees: 100 px east here is 366 m, 300 px north 1431 m.
        tap(map, 0, 0);
        // The dots are the location and the first point.
        assertEquals(2, dots(map));
        tap(map, 100, 0);
        assertEquals("366.0 M", text(line, R.id.tvDistance));
        tap(map, 100, -300);
        // 366 m plus the 1431 m leg north gives 1797 m, shown as "1.8 KM".
        assertEquals("1.8 KM", text(line, R.id.tvDistance));
        assertEquals(4, dots(map));
        // The last point's window sits just above it.
        tap(map, 100, -325);
        // Tapping the last point's window removes that point, bringing back the first leg's
        // distance with a label in front.
        assertEquals("距离长：366.0 M", text(line, R.id.tvDistance));
        assertEquals(3, dots(map));

        line.findViewById(R.id.tvClear).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否清除当前线路测量数据？", text(ask.getWindow().getDecorView(), R.id.tvContent));
        // tvOne confirms the clear, which leaves 0.0 KM and only the location dot.
        ask.findViewById(R.id.tvOne).performClick();
        idle();
        assertEquals("0.0 KM", text(line, R.id.tvDistance));
        assertEquals(1, dots(map));
    }

    /** Lying face up, tilted by pitch and roll degrees. */
    private static void tilt(double pitch, double roll) {
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        // The field is sent first, then gravity split by pitch and roll: tilt(30.5, 0) sends about
        // (0, 4.98, 8.45).
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        Device.send(Sensor.TYPE_ACCELEROMETER, (float) (-9.81 * Math.sin(r) * Math.cos(p)), (float) (9.81 * Math.sin(p)),
                (float) (9.81 * Math.cos(r) * Math.cos(p)));
    }

    @Test
    public void levelShowsTheLargerTilt() throws Exception {
        Activity level = Device.openTool(5);
        tilt(30.5, 0);
        // The tilt is shown without its fraction: 30.5 gives 30.
        assertEquals("30°", text(level, R.id.tvData));
        tilt(10.5, 20.5);
        // With a pitch of 10.5 and a roll of 20.5, the larger of the two, 20, is shown.
        assertEquals("20°", text(level, R.id.tvData));
    }

    @Test
    public void magneticShowsAxesStrengthAndItsRange() throws Exception {
        Activity magnetic = Device.openTool(6);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 40f, 0f);
        assertEquals("30.0 uT", text(magnetic, R.id.tvXMagnetic));
        assertEquals("40.0 uT", text(magnetic, R.id.tvYMagnetic));
        assertEquals("0.0 uT", text(magnetic, R.id.tvZMagnetic));
        // The strength is the vector length: (30, 40, 0) gives 50.
        assertEquals("50", text(magnetic, R.id.tvData));
        assertEquals("检测中", text(magnetic, R.id.tvStatus));
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 3f, 4f, 12f);
        Device.send(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, 0f);
        // The readings 50, 13 and 20 leave the last one shown, and the extremes kept as 50 for the
        // maximum and 13 for the minimum.
        assertEquals("20", text(magnetic, R.id.tvData));
        assertEquals("50.0 uT", text(magnetic, R.id.tvMaxMagnetic));
        assertEquals("13.0 uT", text(magnetic, R.id.tvMinMagnetic));
    }

    @Test
    public void flashlightSwitchesTheFirstBackCameraWithAFlash() throws Exception {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // A front camera with a flash, a back one without, then one with.
        int[] facing = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_BACK};
        for (int i = 0; i < 3; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing[i]);
            // Only camera 1, the back camera, lacks a flash, so camera 2 is the first back camera
            // that has one.
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, i != 1);
            shadowOf(cameras).addCamera("" + i, characteristics);
        }
        Activity flashlight = Device.openTool(7);
        flashlight.findViewById(R.id.tvOppoAndClose).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("2"));
        assertEquals("关灯", text(flashlight, R.id.tvOppoAndClose));
        assertEquals(View.VISIBLE, flashlight.findViewById(R.id.ivFlashlightBackground).getVisibility());
        flashlight.findViewById(R.id.tvOppoAndClose).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("2"));
        assertEquals("开灯", text(flashlight, R.id.tvOppoAndClose));
        assertEquals(View.GONE, flashlight.findViewById(R.id.ivFlashlightBackground).getVisibility());
    }

    @Test
    public void weatherLoadsThePageAndFollowsOnlyWebLinks() throws Exception {
        Activity weather = Device.openTool(8);
        WebView web = (WebView) ((ViewGroup) weather.findViewById(R.id.llWebView)).getChildAt(0);
        // The page loads on start, and a link counts as followed when shouldOverrideUrlLoading
        // returns false and the WebView loads it itself.
        assertEquals("https://map.baidu.com/weatherv4", shadowOf(web).getLastLoadedUrl());
        assertTrue(followed(web, "https://map.baidu.com/weatherv4/beijing"));
        // A non-web scheme is overridden rather than loaded.
        assertFalse(followed(web, "baidumap://map/weather"));
    }

    private static boolean followed(WebView web, String url) {
        // The proxy answers every WebResourceRequest method with the Uri, so getUrl returns the
        // link under test.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void decibelAsksForTheMicrophoneOnEachTapAndMeasures() throws Exception {
        // Buffers of amplitude 100 (40 dB), silence, and 1000 (60 dB), then nothing more.
        ConcurrentLinkedQueue<Short> amplitudes = new ConcurrentLinkedQueue<>(Arrays.asList((short) 100, (short) 0, (short) 1000));
        // Each read takes the next amplitude and fills the whole requested range with it; once the
        // queue is empty, reads return 0.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Short amplitude = amplitudes.poll();
                if (amplitude == null) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, amplitude);
                return size;
            }
        });
        Activity decibel = Device.openTool(9);
        decibel.findViewById(R.id.tvSwitch).performClick();
        // Each tap requests the microphone again; after a denial the switch stays at "开始".
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Device.answerPermissions(decibel, PackageManager.PERMISSION_DENIED));
        assertEquals("开始", text(decibel, R.id.tvSwitch));
        decibel.findViewById(R.id.tvSwitch).performClick();
        Device.answerPermissions(decibel, PackageManager.PERMISSION_GRANTED);
        assertEquals("结束", text(decibel, R.id.tvSwitch));

        await(() -> text(decibel, R.id.tvMax).equals("60.0db"));
        assertEquals("40.0db", text(decibel, R.id.tvMin));
        // The silent buffer counts toward neither the minimum nor the average: 40 is the minimum
        // and (40 + 60) / 2 = 50 the average.
        assertEquals("50.0db", text(decibel, R.id.tvAverage));
        View meter = decibel.findViewById(R.id.decibelView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888));
        meter.draw(canvas);
        // The meter's first drawn text is the latest level.
        assertEquals("60.0", shadowOf(canvas).getDrawnTextEvent(0).text);
        decibel.findViewById(R.id.tvSwitch).performClick();
        assertEquals("开始", text(decibel, R.id.tvSwitch));
        // Stopping keeps the measured average on screen.
        assertEquals("50.0db", text(decibel, R.id.tvAverage));
    }
}
