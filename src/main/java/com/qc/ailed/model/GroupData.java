/*
 * Serializable holder for a list of Option entries and a list of device groups, where each group
 * is a list of BleDevice; both are null until set.
 */
package com.qc.ailed.model;

import java.io.Serializable;
import java.util.List;

public class GroupData implements Serializable {
    private List<Option> items;


    public List<Option> getItems() {
        return items;
    }

    public void setItems(List<Option> items) {
        this.items = items;
    }

    public List<List<BleDevice>> getGroups() {
        return groups;
    }

    public void setGroups(List<List<BleDevice>> groups) {
        this.groups = groups;
    }

    private List<List<BleDevice>> groups;
}
