/*
 * Measures the surrounding sound level with a start/stop button and shows the current, lowest,
 * highest and average reading. Each button press first asks for record-audio permission, and only
 * on consent does it flip isMeasure and then either start the recorder utility with the listener
 * or stop it. measureState restyles the button and, on start, clears the statistics so each run
 * begins fresh. Readings from the utility are moved onto the UI thread, where the statistics
 * fields and views are updated.
 */
package com.obnotix.gpscsy.activity;

import android.graphics.Color;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityDecibelBinding;
import com.obnotix.gpscsy.util.DecibelInAudioRecordUtil;
import com.obnotix.gpscsy.util.PermissionUtil;
import com.obnotix.gpscsy.util.PublicUtil;

public class DecibelActivity extends BaseActivity<ActivityDecibelBinding> {

    DecibelInAudioRecordUtil decibelInAudioRecordUtil;

    @Override
    protected int layoutId() {
        return R.layout.activity_decibel;
    }

    @Override
    protected void initView() {
        setNeedChargeType("Decibel");
        setTitle("分贝仪");
        decibelInAudioRecordUtil = new DecibelInAudioRecordUtil();
        viewBinding.tvSwitch.setOnClickListener(view -> PermissionUtil.requestPermission(this, PermissionUtil.recordAudioPermissionDescribe, PermissionUtil.recordAudioPermission, new PermissionUtil.OnGrantedListenerRealize() {
            @Override
            public void onConsent() {
                super.onConsent();
                // The state is toggled only inside the consent callback, so a refused permission
                // leaves it unchanged.
                isMeasure = !isMeasure;
                if (isMeasure) {
                    decibelInAudioRecordUtil.getNoiseLevel(context);
                    decibelInAudioRecordUtil.setListener(listener);
                } else {
                    decibelInAudioRecordUtil.stop();
                }
                measureState(isMeasure);
            }
        }));
    }

    boolean isMeasure;
    private double min, max;
    private double decibelTotal;
    private long decibelCount;

    /**
     * Each reading is handled inside runOnUiThread, so the statistics fields and views are changed
     * only on the UI thread.
     */
    final DecibelInAudioRecordUtil.Listener listener = decibelInDouble -> runOnUiThread(() -> {
        double decibel = PublicUtil.round(decibelInDouble, 1);
        // The reading is rounded to one decimal first; a negative value is dropped and does not
        // count toward the average.
        if (decibel < 0) return;
        // 0 marks min and max as unset, so the first reading sets both: a first reading of 42.3
        // makes min and max 42.3.
        if (decibel < min || min == 0) min = decibel;
        if (decibel > max || max == 0) max = decibel;
        decibelTotal = PublicUtil.add(decibel, decibelTotal);
        decibelCount += 1;
        viewBinding.tvMin.setText(min + "db");
        viewBinding.tvMax.setText(max + "db");
        // decibelCount is at least 1 here. For example, readings 40.0 and 50.0 give 90.0 / 2 = 45.0.
        viewBinding.tvAverage.setText(PublicUtil.div(decibelTotal, decibelCount, 1) + "db");
        viewBinding.decibelView.setData(decibel);
    });

    final void measureState(boolean check) {
        viewBinding.ivSoundWave.setImageResource(check ? R.drawable.sound_wave_on : R.drawable.sound_wave_off);
        viewBinding.tvSwitch.setText(check ? "结束" : "开始");
        viewBinding.tvSwitch.setTextColor(Color.parseColor(check ? "#3C7ED8" : "#FFFFFF"));
        viewBinding.tvSwitch.setBackgroundResource(check ? R.drawable.frame_theme_selector25 : R.drawable.oval_confirm_selector);
        if (check) {
            viewBinding.tvMin.setText("-");
            viewBinding.tvMax.setText("-");
            viewBinding.tvAverage.setText("-");
            // These are reset only when starting; stopping leaves the last run's numbers on
            // screen.
            min = 0;
            max = 0;
            decibelTotal = 0;
            decibelCount = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // The recorder is stopped before the activity is torn down, whether or not a measurement
        // was started.
        decibelInAudioRecordUtil.stop();
        super.onDestroy();
    }
}
