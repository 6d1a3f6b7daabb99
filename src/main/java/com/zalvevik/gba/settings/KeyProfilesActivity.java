package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.GbaStorage;

import java.io.File;

/**
 * Profile list for key mappings, kept in keyprofiles.xml in the layouts directory. The chosen
 * profile is stored under "keyProfile", with "Default" as the fallback; each profile's keys are
 * in the file KeyMappingSettings.profileFile names.
 */
public class KeyProfilesActivity extends ProfileListActivity {

    public KeyProfilesActivity() {
        // The list shares the layouts folder; key files end in ".properties", so layout filters
        // skip them.
        super(new File(GbaStorage.getLayoutsDir(), "keyprofiles.xml"));
    }

    public static String readProfileName(SharedPreferences preferences) {
        // "Default" applies when no profile has been chosen yet.
        return preferences.getString("keyProfile", "Default");
    }

    @Override
    protected String getSelectedProfile() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return readProfileName(preferences);
    }

    @Override
    protected void onProfileSelected(String profile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes at once, so the new name is stored before the flag below is set.
        preferences.edit()
                .putString("keyProfile", profile)
                .commit();
        // KeyboardInput rebuilds its key map only when this flag is set.
        KeyMappingSettings.profilesChanged = true;
    }

    @Override
    protected void onProfileDeleting(String profile) {
        // A failed delete is ignored, as for layout files.
        KeyMappingSettings.profileFile(profile).delete();
    }

    @Override
    protected void onProfileEdit(String profile) {
        // KeyMappingSettings reads the profile from this extra.
        startActivity(
                new Intent(this, KeyMappingSettings.class)
                        .putExtra("profile-name", profile)
        );
    }
}
