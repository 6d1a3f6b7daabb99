/*
 * Holds one cheat entry: an optional display name, an enabled flag, a type string and one or more
 * code strings. toString gives the list label, and equals compares only type and codes in order.
 */
package com.zalvevik.gba;

public final class Cheat {
    
    String name;
    boolean enabled;
    String type;
    String[] codes;
    
    @Override
    public String toString() {

        String text;
        
        if (this.name != null && this.name.length() > 0) {
            text = this.name;
            
        } else {
            
            // With no name, the first code becomes the label, and " ..." is appended when more
            // codes follow; codes {"A","B"} show as "A ...".
            text = this.codes[0];
            if (codes.length > 1) {
                text += " ...";
            }
        }
        
        return text;
    }
    
    @Override
    public boolean equals(Object o) {
        
        boolean eq = false;
        Cheat c = (Cheat)o;
        
        if (type.equals(c.type) && codes.length == c.codes.length) {
            
            eq = true;
            
            for (int i = 0; i < codes.length; i++) {
                if (!codes[i].equals(c.codes[i])) {
                    eq = false;
                    break;
                }
            }
        }
        
        return eq;
    }
}
