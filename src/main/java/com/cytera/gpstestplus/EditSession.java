/*
 * Saving re-reads the attached location list, when one is set, and raises the shared refresh flag;
 * discarding changes nothing.
 */
package com.cytera.gpstestplus;

/**
 * The location editor's session: a saved edit changes the store, so the list of locations is read
 * again and the pages that show stored locations are redrawn from it; a discarded edit leaves
 * everything as it was.
 */
public class EditSession {
    public LocationStore list;

    public void save() {
        if (list != null) list.refresh();
        Settings.refreshRequired = true;
    }

    public void discard() {
    }
}
