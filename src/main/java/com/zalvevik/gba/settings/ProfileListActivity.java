/*
 * Manages a list of profile names shown as a single-choice list and saved to the XML file given at
 * construction. The adapter holds the list in memory; every change goes through it, and
 * saveProfiles then rewrites the whole file from it. The checked row marks the current profile.
 * Subclasses supply the stored selection and react to select, edit and delete through the abstract
 * hooks. Row 0 is treated as the default profile, so delete is disabled for it.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import gba.xl.kdyg.jgs00000.R;

import com.zalvevik.gba.platform.ListBaseActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * A list of named profiles, persisted as XML.
 */
public abstract class ProfileListActivity extends ListBaseActivity {

  private final File profilesFile;
  /**
   * Created in onCreate, so the other methods rely on onCreate having run; it is also the source
   * that saveProfiles writes.
   */
  ArrayAdapter adapter;

  public ProfileListActivity(final File profilesFile) {
    this.profilesFile = profilesFile;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final ArrayList profiles = loadProfileNames();
    // A missing, empty or unreadable file still yields one row, although that row is only written
    // to the file at the next save.
    if (profiles.isEmpty()) {
      profiles.add("Default");
    }
    
    adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, profiles);
    setListAdapter(adapter);

    final ListView listView = getListView();
    listView.setOnCreateContextMenuListener(this);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(new ProfileClickListener(this));

    String selectedProfile = getSelectedProfile();
    int position = indexOfProfile(selectedProfile);
    // If the stored name isn't in the list, row 0 is checked and the subclass is told that
    // "Default" is selected.
    if (position < 0) {
      position = 0;
      selectedProfile ="Default";
      onProfileSelected(selectedProfile);
    }
    listView.setItemChecked(position, true);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.profiles, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // disable the delete option for the default
    final MenuItem deleteItem = menu.findItem(R.id.menu_delete_profile);
    // getCheckedItemPosition returns INVALID_POSITION (-1) when nothing is checked, so delete is
    // disabled then as well.
    deleteItem.setEnabled(getListView().getCheckedItemPosition() > 0);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Edit and delete act on the checked row and do nothing when no row is checked.
    final int position = getListView().getCheckedItemPosition();
    switch (item.getItemId()) {
    case R.id.menu_new_profile: {
      final DialogFragment dialog = new NewProfileDialog();
      dialog.show(getSupportFragmentManager(), null);
      break;
    }

    case R.id.menu_edit_profile:
      if (position != AdapterView.INVALID_POSITION) {
        onProfileEdit(adapter.getItem(position).toString());
      }
      break;

    case R.id.menu_delete_profile:
      if (position != AdapterView.INVALID_POSITION) {
        deleteProfile(position);
      }
      break;

    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.profiles_context, menu);
    final MenuItem deleteMenu = menu.findItem(R.id.menu_delete_profile);
    // don't allow deleting the default profile
    deleteMenu.setEnabled(info.position > 0);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    switch (item.getItemId()) {
    case R.id.menu_edit_profile:
      // The context menu acts on the long-pressed row, not the checked one.
      onProfileEdit(adapter.getItem(info.position).toString());
      return true;
    case R.id.menu_delete_profile:
      deleteProfile(info.position);
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Collects the name attribute of every profile element under the root, in document order. A
   * missing file gives an empty list without logging; other failures are logged and leave the list
   * as read so far.
   */
  private ArrayList loadProfileNames() {
    final ArrayList profiles = new ArrayList();
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // refuse DOCTYPE declarations, so no external entities get resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (final ParserConfigurationException ignored) {
      }
      // If setting the feature failed above, parsing goes on without it.
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document doc = builder.parse(profilesFile);
      final NodeList profileNodes = doc.getDocumentElement().getElementsByTagName("profile");
      for (int i = 0; i < profileNodes.getLength(); ++i) {
        final Element profileNode = (Element) profileNodes.item(i);
        profiles.add(profileNode.getAttribute("name"));
      }
    } catch (final FileNotFoundException ignore) {
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return profiles;
  }

  /**
   * Writes a profiles root holding one profile element per adapter row, in list order. Errors are
   * logged, not thrown, and the adapter is not changed back.
   */
  private void saveProfiles() {
    BufferedOutputStream st = null;
    try {
      st = new BufferedOutputStream(new FileOutputStream(profilesFile));
      final XmlSerializer serializer = Xml.newSerializer();
      try {
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      } catch (final IllegalStateException ignored) {
      }
      serializer.setOutput(st, "UTF-8");
      serializer.startDocument(null, null);

      serializer.startTag(null, "profiles");

      final int count = adapter.getCount();
      for (int i = 0; i < count; ++i) {
        serializer.startTag(null, "profile");
        serializer.attribute(null, "name", adapter.getItem(i).toString());
        serializer.endTag(null, "profile");
      }

      serializer.endTag(null, "profiles");
      serializer.endDocument();
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      // Closing also flushes the buffered stream, so the bytes reach the file only here; it runs
      // even after a failure.
      try {
        if (st != null) {
          st.close();
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Uses an exact, case-sensitive equals match and returns -1 when the name is absent.
   */
  private int indexOfProfile(final String profile) {
    final int count = adapter.getCount();
    for (int i = 0; i < count; ++i) {
      if (adapter.getItem(i).equals(profile)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Trims the name first, so "  Race " becomes "Race", then appends it, saves, checks the new row,
   * and calls onProfileSelected before onProfileEdit. Returns false after a toast for an empty or
   * duplicate name, with nothing changed.
   */
  boolean createProfile(final String profile) {
    final String trimmedProfile = profile.trim();
    if (trimmedProfile.length() == 0) {
      // must not be empty
      Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
      return false;
    }

    // Duplicates are checked after trimming, so " A" clashes with an existing "A".
    final int existingIndex = indexOfProfile(trimmedProfile);
    if (existingIndex >= 0) {
      // cannot duplicate
      Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
      return false;
    }

    adapter.add(trimmedProfile);
    saveProfiles();

    // The new row is last because ArrayAdapter.add appends.
    final int index = adapter.getCount() - 1;
    getListView().setItemChecked(index, true);

    // automatically switch to the newly created profile
    onProfileSelected(trimmedProfile);

    // finally, begin the customization
    onProfileEdit(trimmedProfile);

    return true;
  }

  /**
   * Lets the subclass act while the profile is still listed, then removes it, saves, and moves the
   * check so the same profile stays current unless it was the one deleted.
   */
  private void deleteProfile(final int position) {
    // retrieve the name of the profile being deleted
    final String profileName = adapter.getItem(position).toString();
    onProfileDeleting(profileName);

    final ListView listView = getListView();
    // Read before removal, because this position refers to the old list.
    final int currentProfileIndex = listView.getCheckedItemPosition();

    // delete it and persist the list
    adapter.remove(profileName);
    saveProfiles();

    // Example: with rows A, B, C, D and C checked at 2, deleting B at 1 moves the check to 1;
    // deleting D at 3 leaves it at 2.
    final int profileIndex;
    if (currentProfileIndex == position) {
      // we deleted the current profile - revert to the first one
      profileIndex = 0;
    } else if (currentProfileIndex > position) {
      // adjust the position
      profileIndex = currentProfileIndex - 1;
    } else {
      profileIndex = currentProfileIndex;
    }
    listView.setItemChecked(profileIndex, true);
    // The subclass is told the selection even when the current profile did not change.
    onProfileSelected( adapter.getItem(profileIndex).toString());
  }

  /**
   * Called when a profile becomes current: on a tap, after creation, after a delete, and when the
   * stored profile is missing.
   */
  protected abstract void onProfileSelected(String profile);

  /**
   * Called before the named profile is removed from the list and the file.
   */
  protected abstract void onProfileDeleting(String profile);

  /**
   * Called to customise a profile, from either menu and right after creation.
   */
  protected abstract void onProfileEdit(String profile);

  /**
   * Returns the current profile's name, which onCreate matches exactly against the list.
   */
  protected abstract String getSelectedProfile();
}
