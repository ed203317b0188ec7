/*
 * Stand-in for the business platform (kd.bos), which no registry serves: rows grouped by some
 * fields, with sums of others.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<String>();

    GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /** One row per distinct group, holding the group fields and the sums. */
    public DataSet finish() {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<List<Object>, DynamicObject>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<Object>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            DynamicObject group = groups.get(key);
            if (group == null) {
                group = new DynamicObject(null);
                for (String field : groupFields) {
                    group.set(field, row.get(field));
                }
                groups.put(key, group);
            }
            for (String field : sumFields) {
                group.set(field, group.getBigDecimal(field).add(row.getBigDecimal(field)));
            }
        }
        return new DataSet(new ArrayList<DynamicObject>(groups.values()));
    }
}
