/*
 * Adapts the generic profile list to layout profiles kept in the layouts directory, handing
 * layouts.xml there to the base class. The selected profile is the "layoutProfile" preference,
 * "Default" when unset. Deleting a profile removes every file in that directory that
 * ProfileFileFilter accepts for it, and editing opens LayoutEditor with the name in the
 * "profile-name" extra.
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvevik.gba.GbaStorage;

import java.io.File;

public class LayoutsActivity extends ProfileListActivity {

    public LayoutsActivity() {
        super(new File(GbaStorage.getLayoutsDir(), "layouts.xml"));
    }

    public static String getProfileName(SharedPreferences preferences) {
        return preferences.getString("layoutProfile", "Default");
    }

    @Override
    protected String getSelectedProfile() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return getProfileName(preferences);
    }

    @Override
    protected void onProfileSelected(String profile) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the choice is stored before this returns.
        preferences.edit()
                .putString("layoutProfile", profile)
                .commit();
    }

    @Override
    protected void onProfileDeleting(String profile) {
        File[] files = GbaStorage.getLayoutsDir()
                .listFiles(new ProfileFileFilter(profile));
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    protected void onProfileEdit(String profile) {
        startActivity(
                new Intent(this, LayoutEditor.class)
                        .putExtra("profile-name", profile)
        );
    }
}
