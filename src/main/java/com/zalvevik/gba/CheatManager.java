/*
 * Keeps the cheat list for one ROM, read lazily from an XML file, and mirrors it onto every
 * attached Console. A console holds cheats as a flat run of codes, so each cheat starts at the sum
 * of the code counts before it. Enabling a cheat toggles those positions, while removals and code
 * changes clear and re-add everything. The list must be loaded through getCheats, or through
 * attach, before addCheat, removeCheat, setEnabled, updateCheat or save use it. Changes reach disk
 * only when save is called.
 */
package com.zalvevik.gba;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class CheatManager {
    
    /**
     * Consoles currently receiving cheats; each one has its cheats cleared when it is detached.
     */
    private final ArrayList consoles = new ArrayList();
    private final File file;
    /**
     * Stays null until getCheats first reads the file; after that it is the source for every
     * console reload and for save.
     */
    private List cheats;
    
    public CheatManager(String romName) {
        // The file name is the ROM name plus .cht, so "game" becomes game.cht inside
        // GbaStorage.cheatDirectory().
        this.file = new File(GbaStorage.cheatDirectory(), romName + ".cht");
    }
    
    public void attach(Console console) {
        consoles.add(console);
        // Attaching applies the full current list to the new console, loading the list from disk
        // on first use.
        reloadConsole(console);
    }
    
    public void detach(Console console) {
        // Cheats are cleared on the console before it is dropped, so a detached console keeps none
        // of them.
        console.clearCheats();
        consoles.remove(console);
    }
    
    public void detachAll() {
        for (Object o : this.consoles) {
            ((Console)o).clearCheats();
        }
        consoles.clear();
    }
    
    public boolean hasConsoles() {
        return consoles.size() > 0;        
    }
    
    public List getCheats() {

        if (cheats == null) {
            // readCheats never returns null, so even an empty result is kept and the file is read
            // at most once per manager.
            cheats = readCheats(file);
        }

        return cheats;
    }
    
    public void save() {
        // An empty list deletes the file instead of writing it; see writeCheats.
        writeCheats(file, cheats);
    }
    
    /**
     * Adds a cheat to the saved data and all active consoles.
     * @return The cheat support flags for the cheat type.
     */
    public int addCheat(Cheat cheat) {
        
        // The new cheat is appended, which matches its codes being added after all existing
        // positions on each console.
        cheats.add(cheat);
        
        int flags = 0;
        for (Object o : this.consoles) {
            Console console = (Console)o;
            // Flags from every console are ORed together, so a bit set by any console appears in
            // the result.
            flags |= applyCheat(console, cheat);
        }
        
        return flags;
    }
    
    public void removeCheat(int index) {
        
        // Removal shifts the code offsets of all later cheats, so each console is cleared and
        // rebuilt rather than patched.
        cheats.remove(index);
        
        for (Object o : this.consoles) {
            Console console = (Console)o;
            reloadConsole(console);
        }
    }
    
    public void setEnabled(int index, boolean enabled) {

        Cheat cheat = (Cheat)cheats.get(index);
        
        // Nothing is sent to the consoles when the flag already has the requested value.
        if (cheat.enabled != enabled) {
            
            cheat.enabled = enabled;
            
            for (Object o : this.consoles) {
                Console console = (Console)o;
                // Only this cheat's own positions are toggled, starting at the offset that
                // offsetOf computes.
                enableCheat(console, index, cheat);
            }
        }
    }
    
    /**
     * Replaces the name and codes of the target cheat. The name doesn't affect
     * the real cheat other than in the list and when written to disk.
     */
    public void updateCheat(int index, Cheat updatedCheat) {
        
        Cheat cheat = (Cheat)cheats.get(index);
        // The name is copied unconditionally, and because equals ignores names, a change to the
        // name alone never reloads the consoles.
        cheat.name = updatedCheat.name;
        
        // The type or codes differ, so the code count and the positions of later cheats may
        // change, and every console is rebuilt.
        if (!cheat.equals(updatedCheat)) {
            
            cheat.type = updatedCheat.type;
            cheat.codes = updatedCheat.codes;
            
            for (Object o : this.consoles) {
                Console console = (Console)o;
                reloadConsole(console);
            }
        }
    }
    
    /**
     * Sums the code counts of the cheats before index to get that cheat's first console position.
     * For cheats with 2 and 3 codes, index 2 starts at 5, and index 0 is always at 0.
     */
    private int offsetOf(int index) {
        
        int offset = 0;
        
        for (int i = 0; i < index; i++) {
            offset += ((Cheat)cheats.get(i)).codes.length;
        }
        
        return offset;
    }
    
    private int applyCheat(Console console, Cheat cheat) {

        int flags = 0;
        
        for (int i = 0; i < cheat.codes.length; i++) {
            // Each code is added separately, in order, with the cheat's type and enabled state, so
            // one cheat fills consecutive positions.
            flags |= console.addCheat(cheat.codes[i], cheat.type, cheat.enabled);
        }
        
        return flags;
    }
    
    private void enableCheat(Console console, int index, Cheat cheat) {
        
        int offset = offsetOf(index);
            
        for (int i = 0; i < cheat.codes.length; i++) {
            console.enableCheat(offset + i, cheat.enabled);
        }
    }
    
    private void reloadConsole(Console console) {
        
        // Clearing first keeps console positions aligned with offsetOf after the rebuild.
        console.clearCheats();

        List cheats = getCheats();
        for (int i = 0; i < cheats.size(); i++) {
            applyCheat(console, (Cheat)cheats.get(i));
        }
    }
    
    private static void writeCheats(File file, List cheats) {

        // Deleting on empty means a later read finds no file and starts with an empty list.
        if (cheats.size() == 0) {
            file.delete();
            return;
        }

        OutputStream out = null;

        try {

            out = new BufferedOutputStream(new FileOutputStream(file));

            XmlSerializer serial = Xml.newSerializer();
            try {
                // Indentation is optional; a serializer that rejects the feature still writes the
                // same elements.
                serial.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignored) {
                // doesn't have to be indented
            }
            serial.setOutput(out, "UTF-8");

            serial.startDocument(null, null);
            serial.startTag(null, "cheats");

            for (int i = 0; i < cheats.size(); i++) {
                
                Cheat cheat = (Cheat)cheats.get(i);

                serial.startTag(null, "cheat");
                // The name is written only when non-empty and enabled only when false, which
                // readCheats reads back as the same values.
                serial.attribute(null, "type", cheat.type);

                if (cheat.name != null && cheat.name.length() > 0) {
                    serial.attribute(null, "name", cheat.name);
                }

                if (!cheat.enabled) {
                    serial.attribute(null, "enabled", "false");
                }

                for (int j = 0; j < cheat.codes.length; j++) {
                    serial.startTag(null, "code").text(cheat.codes[j]).endTag(null, "code");
                }

                serial.endTag(null, "cheat");
            }

            serial.endTag(null, "cheats");
            serial.endDocument();

        } catch (Exception ex) {
            // Any failure while writing is only printed; save returns normally and the stream is
            // still closed in finally.
            ex.printStackTrace();

        } finally {

            try {

                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static List readCheats(File file) {

        List cheats = new ArrayList();

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // cheat files need no document type declarations or external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // not supported by every parser
            }

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xml = builder.parse(file);
            Element root = xml.getDocumentElement();
            // getElementsByTagName searches all descendants, so cheat elements are collected at
            // any depth under the root, in document order.
            NodeList nodes = root.getElementsByTagName("cheat");

            for (int i = 0; i < nodes.getLength(); i++) {

                Element e = (Element)nodes.item(i);

                Cheat cheat = new Cheat();
                // Only the exact value "false" disables a cheat; a missing attribute reads as an
                // empty string and therefore counts as enabled.
                cheat.enabled = !"false".equals(e.getAttribute("enabled"));
                cheat.type = e.getAttribute("type");
                cheat.name = e.getAttribute("name");

                NodeList codes = e.getElementsByTagName("code");
                cheat.codes = new String[codes.getLength()];

                for (int j = 0; j < cheat.codes.length; j++) {
                    // An element with no text, such as a code saved empty, reads as "".
                    cheat.codes[j] = codes.item(j).getTextContent();
                }

                // Cheats with no code element are dropped, so every loaded cheat has a codes[0]
                // for toString.
                if (cheat.codes.length > 0) {
                    cheats.add(cheat);
                }
            }

        } catch (FileNotFoundException ignored) {
            // it's ok if this one doesn't exist

        } catch (Exception ex) {
            // Other errors are printed, and the cheats gathered so far are returned; the list is
            // empty when parsing itself failed.
            ex.printStackTrace();
        }

        return cheats;
    }
}
