/*
 * Stand-in for the business platform (kd.bos), which no registry serves: flat queries over the
 * in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        // orderBys is ignored, so rows stay in store order rather than sorted.
        return new DataSet(query(entityName, selectFields, filters));
    }
}
