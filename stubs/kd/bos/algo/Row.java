/*
 * Stand-in for the business platform (kd.bos), which no registry serves: one row of a DataSet.
 */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.getBigDecimal(field);
    }
}
