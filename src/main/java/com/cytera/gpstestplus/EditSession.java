package com.cytera.gpstestplus;

/**
 * The location editor's session: a saved edit changes the store, so the pages that show stored
 * locations are redrawn from it; a discarded edit leaves everything as it was.
 */
public class EditSession {
    public void save() {
        Settings.refreshRequired = true;
    }

    public void discard() {
    }
}
