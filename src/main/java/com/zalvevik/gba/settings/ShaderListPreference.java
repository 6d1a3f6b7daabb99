/*
 * List preference whose choices are read, each time the dialog opens, from the "shaders" and
 * "shader_names" array resources of a separate shader pack package, always led by a "none" entry.
 * When only "none" is available, the dialog gains a neutral install-shaders button wired to
 * InstallShadersListener.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

import gba.xl.kdyg.jgs00000.R;

public class ShaderListPreference extends ListPreference {
    public ShaderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        populateEntries();
        if (getEntries().length == 1) {
            builder.setNeutralButton(
                    R.string.install_shaders,
                    new InstallShadersListener(this)
            );
        }
        super.onPrepareDialogBuilder(builder);
    }

    private void populateEntries() {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        CharSequence[] shaders;
        CharSequence[] shaderNames;
        try {
            // A missing package ends the same way as a package without the arrays: only "none" is
            // offered.
            Resources shaderRes = packageManager.getResourcesForApplication("com.zalvevik.shaderpack");

            int shadersId = shaderRes.getIdentifier("shaders", "array", "com.zalvevik.shaderpack");
            shaders = shadersId != 0 ? shaderRes.getTextArray(shadersId) : null;

            int shaderNamesId = shaderRes.getIdentifier("shader_names", "array", "com.zalvevik.shaderpack");
            shaderNames = shaderNamesId != 0 ? shaderRes.getTextArray(shaderNamesId) : null;
        } catch (PackageManager.NameNotFoundException e) {
            shaders = null;
            shaderNames = null;
        }

        CharSequence[] entryValues;
        CharSequence[] entries;
        if (shaders == null) {
            entryValues = new CharSequence[]{"none"};
            entries = new CharSequence[]{context.getText(R.string.shader_none)};
        } else {
            // Names are used only when they pair one-to-one with the values; otherwise the raw
            // values double as display names.
            if (shaderNames == null || shaderNames.length != shaders.length) {
                shaderNames = shaders;
            }

            // Index 0 is "none" in both arrays and the pack entries shift up by one, keeping
            // entries and values aligned.
            entryValues = new CharSequence[shaders.length + 1];
            entryValues[0] = "none";
            System.arraycopy(shaders, 0, entryValues, 1, shaders.length);

            entries = new CharSequence[shaderNames.length + 1];
            entries[0] = context.getText(R.string.shader_none);
            System.arraycopy(shaderNames, 0, entries, 1, shaderNames.length);
        }

        setEntryValues(entryValues);
        setEntries(entries);
    }
}
