package com.cytera.gpstestplus;

/**
 * One line of a PopupMenu: state 0 is plain, 1 ticked, 2 opens a submenu.
 */
public class MenuEntry {
    public int state;
    public int stringRes;

    public MenuEntry(int state, int stringRes) {
        this.state = state;
        this.stringRes = stringRes;
    }
}
