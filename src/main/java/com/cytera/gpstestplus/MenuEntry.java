/*
 * Describes one menu line by its state and a text source. A line built from a String leaves
 * stringRes 0; one built from a resource leaves text null, and PopupMenu uses that to pick the
 * source.
 */
package com.cytera.gpstestplus;

/**
 * One line of a PopupMenu: state 0 is plain, 1 ticked, 2 opens a submenu. Its text is the string
 * resource, or text when that is set.
 */
public class MenuEntry {
    public int state;
    public int stringRes;
    public String text;

    public MenuEntry(int state, int stringRes) {
        this.state = state;
        this.stringRes = stringRes;
    }

    public MenuEntry(int state, String text) {
        this.state = state;
        this.text = text;
    }
}
