/*
 * Activity that shows the capture settings screen: onCreate goes fullscreen, inflates the layout
 * and has CaptureConfigHelper fill every section, then collapses the advanced section.
 * toggleAdvancedHeader later opens and closes that section with the slide animations, keeping the
 * header arrow in step. The constructor records the newest instance in a static field for
 * getInstance.
 */
package com.fennomex.capture;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.datatype.CaptureConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;

public class CapturePreferenceActivity extends FennoMexBaseActivity {
    private static final String TAG = "CapturePrefActivity";
    /**
     * Null until the first construction; each new activity replaces it.
     */
    private static CapturePreferenceActivity instance;

    public static CapturePreferenceActivity getInstance() {
        return instance;
    }

    public CapturePreferenceActivity() {
        instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.i(TAG, "Starting onCreate...");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.appType = FennoMexBaseActivity.AppType.capture;
            setContentView(R.layout.capture_settings);
            CaptureConfigHelper captureConfigHelper = new CaptureConfigHelper(this, getSharedPreferencesHelper());
            captureConfigHelper.initGenericConfigs();
            RelativeLayout advancedLayout = findViewById(R.id.advancedSettingsCollapsibleLayout);
            // The advanced section starts collapsed, which matches the down arrow
            // set below.
            if (advancedLayout != null) {
                advancedLayout.setVisibility(View.GONE);
            }
            TextView advancedHeaderTextView = findViewById(R.id.advancedHeader);
            advancedHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        } catch (ViolinException e) {
            // Failures are logged rather than rethrown, so the screen stays open with whatever was
            // set up before the error; other exceptions are wrapped first so logError always
            // receives a ViolinException.
            logError(TAG, e, "OnCreate");
        } catch (Exception e) {
            logError(TAG, new ViolinException("Exception while initializing capture", e), "OnCreate");
        }
    }

    public void toggleAdvancedHeader(View view) {
        RelativeLayout advancedLayout = findViewById(R.id.advancedSettingsCollapsibleLayout);
        TextView advancedHeaderTextView = findViewById(R.id.advancedHeader);
        if (advancedLayout != null) {
            // isShown is true only if this view and all its ancestors are visible, so a hidden
            // parent makes the click expand the section.
            if (advancedLayout.isShown()) {
                slide_up(this, advancedLayout);
                advancedLayout.setVisibility(View.GONE);
                advancedHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                return;
            }
            // The view is made visible before the slide-down starts, since a GONE view draws no
            // animation.
            advancedLayout.setVisibility(View.VISIBLE);
            slide_down(this, advancedLayout);
            advancedHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
        }
    }

    public static void slide_down(Context ctx, View v) {
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
        if (animation != null) {
            // Resetting the animation and clearing any running one first lets rapid toggles
            // restart the slide instead of overlapping.
            animation.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }

    public static void slide_up(Context ctx, View v) {
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
        if (animation != null) {
            animation.reset();
            if (v != null) {
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }

    @Override
    public VConfig getVConfig() {
        // CaptureConfigHelper casts this result to CaptureConfig, so it must stay the
        // CaptureConfig singleton.
        return CaptureConfig.getInstance();
    }
}
