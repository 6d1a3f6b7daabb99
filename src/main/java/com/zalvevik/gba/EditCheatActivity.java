package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import gba.xl.kdyg.jgs00000.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Creates or modifies a cheat.
 */
public class EditCheatActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    
    /**
     * The index of the cheat to edit.
     */
    private int cheatIndex;

    /** List of cheat types.
     */
    private ListPreference typePreference;

    /**
     * Cheat name.
     */
    private EditTextPreference namePreference;

    /**
     * Cheat code.
     */
    private EditTextPreference codePreference;

    /**
     * Dialog shown when an invalid code is specified.
     */
    private static final int DIALOG_INVALID_CODE = 1;

    /**
     * Flag set if something in the activity was modified.
     */
    private boolean modified;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine if we're editing or not
        Intent startIntent = getIntent();
        // -1 means a new cheat. Any index of 0 or more means an existing cheat is being edited.
        cheatIndex = startIntent.getIntExtra("cheatIndex", -1);
        setTitle(cheatIndex >= 0 ? R.string.edit_cheat : R.string.new_cheat);

        addPreferencesFromResource(com.kdssa.sdk.R.color.appdownloader_detail_download_blue);

        // Get the preferences
        typePreference = (ListPreference)findPreference("cheatType");
        namePreference = (EditTextPreference)findPreference("cheatName");
        codePreference = (EditTextPreference)findPreference("cheatCode");

        // Set initial values
        if (savedInstanceState != null) {
            // Saved state takes precedence over the start intent, so unsaved edits and the
            // modified flag survive recreation.
            modified = savedInstanceState.getBoolean("cheatModified");
            typePreference.setValue(savedInstanceState.getString("cheatType"));
            namePreference.setText(savedInstanceState.getString("cheatName"));
            codePreference.setText(savedInstanceState.getString("cheatCode"));
        } else if (cheatIndex >= 0) {
            typePreference.setValue(startIntent.getStringExtra("cheatType"));
            namePreference.setText(startIntent.getStringExtra("cheatName"));
            // Codes arrive as an array and are shown one per line for editing.
            codePreference.setText(joinCodes(startIntent.getStringArrayExtra("cheatCode")));
        }
        // Summaries are set only after the values are in place. Empty values show the "not set"
        // text.
        showSummary(typePreference, typePreference.getEntry());
        showSummary(namePreference, namePreference.getText());
        showSummary(codePreference, codePreference.getText());

        // Set change listeners
        typePreference.setOnPreferenceChangeListener(this);
        namePreference.setOnPreferenceChangeListener(this);
        codePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current field texts, including edits that have not been saved yet.
        outState.putBoolean("cheatModified", modified);
        outState.putString("cheatType", typePreference.getValue());
        outState.putString("cheatName", namePreference.getText());
        outState.putString("cheatCode", codePreference.getText());
    }

    /**
     * Creates the action bar menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.new_cheat, menu);
        return true;
    }

    /**
     * Called when an item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // saveCheat can leave the activity open by showing the invalid-code dialog. Discard
        // finishes with the default canceled result.
        case R.id.menu_save:
            saveCheat();
            break;
        case R.id.menu_discard:
            finish();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Creates a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_INVALID_CODE:
            dialog = new AlertDialog.Builder(this)
                .setTitle(com.kdssa.sdk.R.dimen.notification_big_circle_margin)
                .setMessage(R.string.cheat_code_invalid)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Invoked when the user modifies a preference value.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // If this is the cheat type, display the friendly name
        if (pref == typePreference) {
            // The stored value is the internal type key. Its index selects the matching display
            // name from the entries.
            int index = typePreference.findIndexOfValue((String)value);
            showSummary(pref, typePreference.getEntries()[index]);
        } else {
            showSummary(pref, (String)value);
        }
        // Any accepted change counts, even one that restores the original text.
        modified = true;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Before API level 5 there is no onBackPressed(), so the back
        // key is handled here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK) {
            saveCheat();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        saveCheat();
    }

    /**
     * Helper function to add a summary string to a page.
     */
    private void showSummary(Preference pref, CharSequence value) {
        pref.setSummary(value == null || value.length() == 0
            ? getString(R.string.field_not_set)
            : value);
    }

    /**
     * Saves the cheat and exits the activity.  A sanity check on the input
     * is performed before the cheat is saved.  If the input is invalid
     * then a dialog is shown.
     */
    private void saveCheat() {
        // With nothing changed the activity closes without a result, so the caller sees
        // RESULT_CANCELED.
        if (!modified) {
            finish();
            return;
        }

        // Get the cheat name and code
        String name = namePreference.getText();
        String codes = codePreference.getText();

        // Parse the codes
        String type = typePreference.getValue();
        String[] parsedCodes = null;
        // An empty code field leaves parsedCodes null and is rejected. "auto" is replaced by the
        // detected type, which is what gets returned. Detection can yield null, which matches no
        // parser.
        if (codes != null) {
            // Automatically determine the code prefix
            if ("auto".equals(type))
                type = detectCodeType(codes);

            // Parse the codes as appropriate
            if ("raw".equals(type)) {
                parsedCodes = parseRawCodes(codes);
            } else if ("gs1".equals(type) || "gs3".equals(type)) {
                // GS1 and GS3 codes are 8 + 8 hex digits, and CB codes are 8 + 4.
                parsedCodes = parseSplitCodes(codes, 8, 8);
            } else if ("cb".equals(type)) {
                parsedCodes = parseSplitCodes(codes, 8, 4);
            }
        }

        // Don't save if the code is invalid
        if (parsedCodes == null) {
            // The activity stays open so the user can correct the code.
            showDialog(DIALOG_INVALID_CODE);
            return;
        }
        
        // Save the changes
        setResult(RESULT_OK, new Intent()
            .putExtra("cheatIndex", cheatIndex)
            .putExtra("cheatType", type)
            .putExtra("cheatName", name)
            .putExtra("cheatCode", parsedCodes));
        finish();
    }

    /**
     * Joins an array of cheat codes with newlines.
     */
    public static String joinCodes(String[] codes) {
        String result;
        // An empty array gives null, which the summary shows as "not set". For example, {"A", "B"}
        // gives "A\nB".
        if (codes.length == 0) {
            result = null;
        } else if (codes.length == 1) {
            result = codes[0];
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(codes[0]);
            for (int index=1; index<codes.length; index++) {
                sb.append("\n");
                sb.append(codes[index]);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Returns true if a character is a hex digit, false otherwise.
     */
    private static boolean isHexDigit(char ch) {
        // Only uppercase letters are accepted, so callers uppercase their input first.
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F');
    }

    /**
     * Returns true if a string is a hex value, false otherwise.
     */
    private static boolean isHexString(String string) {
        // An empty string counts as hex.
        for (int index=0; index<string.length(); index++) {
            if (!isHexDigit(string.charAt(index)))
                return false;
        }
        return true;
    }

    /**
     * Determines the type of a cheat by attempting to identify the codes'
     * format.  Currently supported types are raw (8+2, 8+4 or 8+8),
     * gs3 (8+8) and cb (8+4).
     */
    private static String detectCodeType(String codes) {
        // Tokens are split on whitespace, and only the first one or two tokens are inspected.
        StringTokenizer st = new StringTokenizer(codes);
        try {
            switch (st.nextToken().length()) {
            // A separate 8-character address is classified by the length of the next token. 8
            // means gs3, 4 means cb and 2 means raw.
            case 8:
                switch (st.nextToken().length()) {
                case 8:
                    return "gs3";
                case 4:
                    return "cb";
                case 2:
                    return "raw";
                }
                break;
            case 10:
            // Joined raw forms: 10 is 8+2, while 11, 13 and 17 are 8 digits, a colon, then 2, 4 or
            // 8 digits.
            case 11:
            case 13:
            case 17:
                return "raw";
            // Joined 12- and 16-character tokens are classified as cb and gs3, even though the raw
            // parser also accepts those lengths.
            case 12:
                return "cb";
            case 16:
                return "gs3";
            }
        } catch (NoSuchElementException e) {
        }
        // Returned when there are no tokens, when an 8-character address has no second token, or
        // when a length is not listed.
        return null;
    }

    /**
     * Attempts to parse a raw code.
     */
    private static String[] parseRawCodes(String codes) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(codes);
    
        String left;
        String right;
        String csLeft;
        String csRight;
        while (st.hasMoreTokens()) {
            left = st.nextToken();
    
            // Handle the left code
            switch (left.length()) {
            // Joined form without a colon. For example, "0200000012" splits into "02000000" and
            // "12".
            case 10:
            case 12:
            case 16:
                // Split the code after the address
                right = left.substring(8);
                left = left.substring(0, 8);
                break;
            // Split form, where the right token must be 2, 4 or 8 characters long.
            case 8:
                // There needs to be a right half
                if (!st.hasMoreTokens())
                    return null;
    
                // Get the right token
                right = st.nextToken();
                switch (right.length()) {
                case 2:
                case 4:
                case 8:
                    break;
                default:
                    return null;
                }
    
                break;
            // Colon form. For example, "02000000:12" splits into "02000000" and "12". Only
            // position 8 is checked for the colon.
            case 11:
            case 13:
            case 17:
                // Make sure there's a colon
                if (left.charAt(8) != ':')
                    return null;
    
                // The code is valid - split in half
                right = left.substring(9);
                left = left.substring(0, 8);
                break;
            default:
                return null;
            }
    
            // Get the code strings
            csLeft = left.toUpperCase(Locale.US);
            csRight = right.toUpperCase(Locale.US);
            // Lowercase input is accepted because the check runs after uppercasing. Each code is
            // stored as "LEFT RIGHT" with one space. A single bad token rejects the whole input
            // rather than being skipped.
            if (!isHexString(csLeft) || !isHexString(csRight))
                return null;
    
            // Encode the code as a string and add to the list
            list.add(csLeft + " " + csRight);
        }
    
        // Return null if the list is empty
        if (list.size() == 0)
            return null;
    
        // Convert the list to a string array
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Attempts to parse a cheat code where the left and right codes can either
     * be specified as a single token, or split into two tokens.
     *
     * @param codes Cheat codes to parse.
     * @param leftSize The size of the left code.
     * @param rightSize The size of the right code.
     */
    private static String[] parseSplitCodes(String codes,
            int leftSize, int rightSize) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(codes);
    
        String left, right;
        while (st.hasMoreTokens()) {
            // Each code is either one token of leftSize + rightSize characters or two tokens.
            // For CB, "0200000012AB" and "02000000 12AB" are equivalent.
            left = st.nextToken();
    
            // Handle the left code
            if (left.length() == leftSize + rightSize) {
                // Split the code into its left and right parts
                right = left.substring(leftSize);
                left = left.substring(0, leftSize);
            } else if (left.length() == leftSize) {
                // There needs to be a right half
                if (!st.hasMoreTokens())
                    return null;
    
                // Get the right token
                right = st.nextToken();
                // The right half must match rightSize exactly.
                if (right.length() != rightSize)
                    return null;
            } else {
                return null;
            }
    
            // Get the code string
            left = left.toUpperCase(Locale.US);
            right = right.toUpperCase(Locale.US);
            if (!isHexString(left) || !isHexString(right))
                return null;
    
            // Encode the code as a string and add to the list
            list.add(left + " " + right);
        }
    
        // Return null if the list is empty
        if (list.size() == 0)
            return null;
    
        // Convert the list to a string array
        return (String[])list.toArray(new String[0]);
    }
}
