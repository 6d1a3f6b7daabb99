/*
 * Gives haptic feedback through a view's virtual-key feedback, which Compat uses on Eclair and
 * later.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

@TargetApi(Build.VERSION_CODES.ECLAIR)
class ViewHaptics implements Haptics {

    private final View view;

    ViewHaptics(View view) {
        this.view = view;
    }

    @Override
    public void performFeedback() {
        // Both flags make the request ignore the view's own haptic setting and the user's global
        // setting.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
}
