/*
 * Orders strings so that names ending in the file separator, treated as directories, come first,
 * with case-insensitive order within each group. For example, "b/" sorts before "A.gba".
 */
package com.zalvevik.gba;

import java.io.File;
import java.util.Comparator;

/**
 * A file name comparator that sorts directory names first.
 */
class FileNameComparator implements Comparator {
  final FileBrowserActivity activity;

  FileNameComparator(FileBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public int compare(Object lhs, Object rhs) {
    return compareNames((String) lhs, (String) rhs);
  }

  public int compareNames(String name1, String name2) {
    boolean isDir1 = name1.endsWith(File.separator);
    boolean isDir2 = name2.endsWith(File.separator);
    return (isDir1 == isDir2) ? name1.compareToIgnoreCase(name2) : (isDir1 ? -1 : 1);
  }
}
