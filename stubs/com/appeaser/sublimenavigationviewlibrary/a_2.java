/*
 * Stand-in for SublimeNavigationView's OnNavigationMenuEventListener (obfuscated name
 * com.appeaser.sublimenavigationviewlibrary.a_2; no registry serves the library): told when a
 * menu item is clicked, or checked or unchecked (switch and checkbox items).
 */
package com.appeaser.sublimenavigationviewlibrary;

public interface a_2 {
    /** onNavigationMenuEvent */
    boolean a(a_3 event, d item);

    /** Event */
    enum a_3 {
        CLICKED,
        CHECKED,
        UNCHECKED
    }
}
