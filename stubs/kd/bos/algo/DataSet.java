/*
 * Stand-in for the business platform (kd.bos), which no registry serves: the rows of a query, read
 * once.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet {
    private final List<DynamicObject> rows;
    private final Iterator<DynamicObject> next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
        this.next = rows.iterator();
    }

    public boolean hasNext() {
        return next.hasNext();
    }

    public Row next() {
        return new Row(next.next());
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows, groupFields);
    }

    /**
     * Empty here; the platform's close frees the query's resources.
     */
    public void close() {
    }
}
