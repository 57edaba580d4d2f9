/*
 * Stand-in for SublimeNavigationView's OnNavigationMenuEventListener (no registry serves the
 * library): told when a menu item is clicked, or checked or unchecked (switch and checkbox items).
 */
package com.appeaser.sublimenavigationviewlibrary;

public interface OnNavigationMenuEventListener {
    boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem item);

    enum Event {
        CLICKED,
        CHECKED,
        UNCHECKED
    }
}
