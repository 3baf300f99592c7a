/*
 * Turns the phone's rear-camera torch on and off and keeps the screen in step with the torch's
 * real state. A tap calls toggleLight with the opposite of isFlashLightOn, and toggleLight asks
 * CameraManager to switch the first back-facing camera that has a flash unit. The UI does not
 * change at that point. It changes only when the system's torch callback reports a new state: the
 * callback stores that state in isFlashLightOn and redraws the views through flashlightState. The
 * callback is registered in initView on API 23+ and unregistered in onDestroy.
 */
package com.obnotix.gpscsy.activity;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityFlashlightBinding;
import com.obnotix.gpscsy.util.LogUtil;

/**
 * 手电筒
 *
 */
public class FlashlightActivity extends BaseActivity<ActivityFlashlightBinding> {
    /**
     * Holds the last torch state that the system callback reported, not the state last requested.
     * It starts false, so the first tap asks to turn the torch on.
     */
    private boolean isFlashLightOn;

    //声明一个CameraManager对象，专门用来管理摄像头
    private CameraManager mCameraManager;

    @Override
    protected int layoutId() {
        return R.layout.activity_flashlight;
    }

    @Override
    protected void initView() {
        setNeedChargeType("Flashlight");
        setTitle("手电筒");
        initCameraManager();

        // The new state is requested from the last reported state. If the request fails or is
        // ignored, isFlashLightOn keeps its old value and the next tap asks for the same thing
        // again.
        viewBinding.tvOppoAndClose.setOnClickListener(view -> {
            toggleLight(!isFlashLightOn);
        });
    }

    // 相机管理类初始化
    private void initCameraManager() {
        if (mCameraManager == null) {
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        }
        // Torch callbacks exist only from API 23 (M). Below that nothing is registered, so
        // isFlashLightOn and the views stay in the off state.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a null handler, callbacks are delivered on the Looper of the calling thread,
            // which here is the UI thread. That is why the callback can touch views directly.
            mCameraManager.registerTorchCallback(mTorchCallback, null);
        }
    }

    /**
     * The system calls this for every camera with a flash unit, including changes made by other
     * apps, so the screen follows whichever torch changed last. Right after registration it also
     * reports the current torch modes, which syncs the first display.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private final CameraManager.TorchCallback mTorchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            LogUtil.e("Flashlight", "onTorchModeChanged cameraId=" + cameraId + ";enabled=" + enabled);
            // The flag is written before the views are redrawn, so the next tap toggles from the
            // state the system actually reports.
            isFlashLightOn = enabled;
            flashlightState(enabled);
        }
    };

    /**
     * Maps one boolean onto the views: both images, the button's text and background, and the glow
     * image, which is shown only while the torch is on.
     */
    private void flashlightState(boolean isFlashlight) {
        viewBinding.ivFlashlight.setImageResource(isFlashlight ? R.drawable.flashlight_oppo : R.drawable.flashlight_close);
        viewBinding.ivFlashlightButton.setImageResource(isFlashlight ? R.drawable.flashlight_on_button : R.drawable.flashlight_off_button);
        viewBinding.tvOppoAndClose.setText(isFlashlight ? "关灯" : "开灯");
        viewBinding.tvOppoAndClose.setBackgroundResource(isFlashlight ? R.drawable.oval_off_selector : R.drawable.oval_confirm_selector);
        viewBinding.ivFlashlightBackground.setVisibility(isFlashlight ? View.VISIBLE : View.GONE);
    }

    /**
     * @param on true 为打开，false为关闭
     */
    public void toggleLight(boolean on) {
        boolean canOpenFlash;
        try {
            //获取当前手机所有摄像头信息
            String[] ids = mCameraManager.getCameraIdList();
            // The loop stops at the first camera that has a flash unit and faces backward. Front
            // cameras and cameras without a flash are skipped, and if no camera matches, nothing
            // happens.
            for (String id : ids) {
                //获取某一个摄像头
                CameraCharacteristics c = mCameraManager.getCameraCharacteristics(id);
                //判断闪光灯是否支持
                canOpenFlash = Boolean.TRUE.equals(c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                //获取是前置摄像头还是后置摄像头
                Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                //CameraCharacteristics.FLASH_INFO_AVAILABLE 闪光灯是否支持
                //CameraCharacteristics.LENS_FACING 获取是前置摄像头还是后置摄像头
                if (canOpenFlash && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    // setTorchMode needs API 23. On older devices the loop still breaks at the
                    // matching camera without changing anything.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //通过CameraManager 设置id拿到对应的相机，设置开关
                        mCameraManager.setTorchMode(id, on);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Camera access failures are only printed. No callback fires in that case, so the
            // screen keeps showing the previous state.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mCameraManager != null && mTorchCallback != null) {
                mCameraManager.unregisterTorchCallback(mTorchCallback);
            }
        }
    }
}
