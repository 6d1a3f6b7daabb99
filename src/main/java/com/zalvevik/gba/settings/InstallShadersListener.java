/*
 * Click handler that starts a view intent for a store URI, launched through the preference's own
 * context.
 */
package com.zalvevik.gba.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the shader pack.
 */
class InstallShadersListener implements DialogInterface.OnClickListener {

    final ShaderListPreference preference;

    InstallShadersListener(ShaderListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button given this listener opens the same page.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.zalvevik.shaderpack"));
        preference.getContext().startActivity(intent);
    }
}
