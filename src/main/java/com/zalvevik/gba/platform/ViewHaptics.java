package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(5)
class ViewHaptics implements Haptics {

    private final View view;

    ViewHaptics(View view) {
        this.view = view;
    }

    @Override
    public void performFeedback() {
        // Constant 1 is HapticFeedbackConstants.VIRTUAL_KEY; flags 3 ignore the view and global
        // haptic settings.
        view.performHapticFeedback(1, 3);
    }
}
