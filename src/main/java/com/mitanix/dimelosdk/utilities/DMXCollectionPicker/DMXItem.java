/*
 * Mutable picker entry holding an id, its shown text, and a selection flag that starts false.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

public class DMXItem {
    public String uuid;
    public String text;
    public boolean isSelected;

    public DMXItem(String uuid, String text) {
        this.uuid = uuid;
        this.text = text;
    }
}
