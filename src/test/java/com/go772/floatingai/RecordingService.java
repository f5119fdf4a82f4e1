/*
 * Puts a recorder wherever the app looks up the running accessibility service. bind stores it in
 * the static instance field and reports the service as running; each setter override logs a line
 * instead of acting on a bar.
 */
package com.go772.floatingai;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.go772.floatingai.service.MyAccessibilityService;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A running MyAccessibilityService as the settings screens find it, recording what they push to
 * it instead of changing a floating bar.
 */
class RecordingService extends MyAccessibilityService {
    /**
     * One entry per call, in call order, made of the setting name and its value, such as size 4.
     * Tests match these strings exactly.
     */
    final List<String> pushed = new ArrayList<>();

    static RecordingService bind(Context context) {
        RecordingService service = new RecordingService();
        ReflectionHelpers.setStaticField(MyAccessibilityService.class, "mAIServiceInstance", service);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MyAccessibilityService.class);
        // Lists one running service whose component is MyAccessibilityService, so code that
        // queries running services finds it on.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service;
    }

    static void unbind() {
        // Robolectric does not reset static fields between tests, so this clears the recorder
        // before the next test.
        ReflectionHelpers.setStaticField(MyAccessibilityService.class, "mAIServiceInstance", null);
    }

    @Override
    public void setBarOrientation(int orientation) {
        pushed.add("orientation " + orientation);
    }

    @Override
    public void setMaxAppCount(int maxAppCount) {
        pushed.add("max apps " + maxAppCount);
    }

    @Override
    public void setScreenOnPopup(boolean isScreenOnPopup) {
        pushed.add("screen on popup " + isScreenOnPopup);
    }

    @Override
    public void setOutsideTouchClose(boolean outsideTouchClose) {
        pushed.add("outside touch close " + outsideTouchClose);
    }

    @Override
    public void setUsagePermission(boolean validUsagePermission) {
        pushed.add("usage " + validUsagePermission);
    }

    @Override
    public void setFloatingBarColor(int color) {
        pushed.add("color " + color);
    }

    @Override
    public void setFloatingBarSize(int sizeStep) {
        pushed.add("size " + sizeStep);
    }

    @Override
    public void reTrainAppData() {
        pushed.add("retrain");
    }
}
