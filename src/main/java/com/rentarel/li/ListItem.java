/*
 * Mutable holder pairing a text label with a count that starts at one.
 */
package com.rentarel.li;

public final class ListItem {
    public String label;
    public int count = 1;

    public ListItem(String label) {
        this.label = label;
    }

}
