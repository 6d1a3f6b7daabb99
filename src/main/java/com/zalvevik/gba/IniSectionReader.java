package com.zalvevik.gba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Retrieves a section from an INI file.
 */
public class IniSectionReader {
  /**
   * Returns the properties of the first section whose name is a prefix of
   * the given name, or null if there is none.
   */
  public static Properties readSection(InputStream input, String name) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    try {
      String line;
      // Search for section header
      while ((line = reader.readLine()) != null) {
        // Headers must start in column 0. A header matches when its name is a prefix of the given
        // name, so "[ABC]" matches "ABCD".
        if ((line.length() < 2) || (line.charAt(0) != '[')) {
          continue;
        }
        int end = line.indexOf(']');
        if ((end >= 0) && name.startsWith(line.substring(1, end))) {
          break;
        }
      }
      if (line != null) {
        Properties section = new Properties();
        // Read lines up to next section header
        while ((line = reader.readLine()) != null) {
          // Body lines are trimmed. Lines without '=' or with an empty key or value are ignored,
          // and a repeated key keeps its last value.
          final String trimmed = line.trim();
          if ((trimmed.length() == 0) || (trimmed.charAt(0) == '#')) {
            // Empty line or comment line
            continue;
          }
          if (trimmed.charAt(0) == '[') {
            // Next section; we're done
            break;
          }
          final int split = trimmed.indexOf('=');
          if (split >= 0) {
            String key = trimmed.substring(0, split).trim();
            String value = trimmed.substring(split + 1).trim();
            if ((key.length() > 0) && (value.length() > 0)) {
              section.setProperty(key, value);
            }
          }
        }
        return section;
      }
    } catch (IOException ex) {
      // On a read error the result is null, even if part of a section was read. The input is
      // closed either way.
      ex.printStackTrace();
    } finally {
      try {
        reader.close();
      } catch (IOException ex) {}
    }
    return null;
  }
}
