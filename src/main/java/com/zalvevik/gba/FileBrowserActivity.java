package com.zalvevik.gba;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.platform.ListBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the folders and the ROM files of one folder. Started on its own it is a picker: the
 * chosen file goes back to the caller as the result's Uri.
 */
public class FileBrowserActivity extends ListBaseActivity {

    /**
     * Entry that leads to the parent folder; like the folder names it ends with a separator.
     */
    private static final String PARENT = ".." + File.separator;

    /**
     * Folder shown now; getFile and addFile resolve entry names against it.
     */
    private File currentDir;
    private ArrayAdapter adapter;
    private FileNameComparator comparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title extra is a string resource id; 0 keeps the activity's own title.
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0) {
            setTitle(title);
        }

        comparator = new FileNameComparator(this);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, new ArrayList());
        setListAdapter(adapter);

        // It opens the last file's folder, walking up to the nearest one that still exists.
        File dir = null;
        if (getLastPath() != null) {
            dir = new File(getLastPath()).getParentFile();
        }
        // Walks up past deleted folders; if none is left, dir ends null and external storage is
        // shown.
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        showFolder(dir == null ? Environment.getExternalStorageDirectory() : dir);
    }

    /**
     * Path of the file to start beside; the picker gets it from its caller.
     */
    protected String getLastPath() {
        return getIntent().getStringExtra("path");
    }

    protected String[] getFileExtensions() {
        return getResources().getStringArray(com.kdssa.sdk.R.drawable.appdownloader_action_bg);
    }

    /**
     * Returns the chosen file to the caller.
     */
    protected void onFileSelected(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Folders, the way up included, open in place; any other entry is the pick.
        File file = getFile(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            onFileSelected(file);
        }
    }

    protected ListView getFileListView() {
        return getListView();
    }

    /**
     * PARENT maps to the parent folder; it is only listed when that parent exists.
     */
    protected File getFile(int position) {
        String name = (String) adapter.getItem(position);
        return PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
    }

    /**
     * Lists a new file if it lies in the folder shown and is not listed yet.
     */
    protected void addFile(File file) {
        // getPosition compares names by equality, so the same name is never listed twice.
        if (currentDir.equals(file.getParentFile()) && adapter.getPosition(file.getName()) < 0) {
            adapter.add(file.getName());
            sortEntries();
        }
    }

    /**
     * Removes by plain name; a name that is not listed leaves the list as it is.
     */
    protected void removeFile(File file) {
        adapter.remove(file.getName());
    }

    private void showFolder(File dir) {
        currentDir = dir;
        // ArrayAdapter turns notify-on-change back on after each notifyDataSetChanged, so this
        // batches the adds into one refresh in sortEntries.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        // listFiles gives null for an unreadable folder; then only the way up is listed.
        File[] files = dir.listFiles();
        if (files != null) {
            String[] extensions = getFileExtensions();
            for (File file : files) {
                if (file.isDirectory()) {
                    // The trailing separator marks a folder for the comparator and keeps it apart
                    // from a file of the same name.
                    adapter.add(file.getName() + File.separator);
                } else if (hasExtension(file.getName(), extensions)) {
                    adapter.add(file.getName());
                }
            }
        }
        // A root has no parent, so it gets no way up.
        if (dir.getParentFile() != null) {
            adapter.add(PARENT);
        }
        sortEntries();
    }

    /**
     * Folders first, then files, by name; the way up stays on top.
     */
    private void sortEntries() {
        adapter.setNotifyOnChange(false);
        adapter.sort(comparator);
        // The comparator may sort PARENT below other entries; -1, at a root, leaves the list
        // alone.
        if (adapter.getPosition(PARENT) > 0) {
            adapter.remove(PARENT);
            adapter.insert(PARENT, 0);
        }
        // One refresh for the whole change; this also turns notify-on-change back on for later
        // adds.
        adapter.notifyDataSetChanged();
    }

    private static boolean hasExtension(String name, String[] extensions) {
        // Locale.US keeps lower-casing stable in every locale, e.g. "I" never becomes a dotless i.
        // The extensions must already be lower case.
        String lowerName = name.toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (lowerName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
