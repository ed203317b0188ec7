/*
 * Stand-in for the business platform (kd.bos), which no registry serves: an entry's rows, or the
 * rows of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** Appends a row whose seq is its place in the entry, from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
