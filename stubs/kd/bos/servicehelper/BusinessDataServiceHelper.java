/*
 * Stand-in for the business platform (kd.bos), which no registry serves: new objects, and loads
 * from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /** Objects holding id and the listed columns only; stored references come back as bare ids. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        List<String> names = MemoryStore.columns(selectProperties);
        List<DynamicObject> objects = new ArrayList<DynamicObject>();
        for (DynamicObject record : MemoryStore.find(entityName, filters, orderBy)) {
            objects.add(MemoryStore.copy(record, names));
        }
        return objects.toArray(new DynamicObject[objects.size()]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /** Every field, one object per distinct pk that the store holds for this type. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<DynamicObject>();
        for (Object pk : new LinkedHashSet<Object>(Arrays.asList(pks))) {
            DynamicObject record = MemoryStore.byId(pk);
            if (record != null && type.getName().equals(record.getDataEntityType().getName())) {
                objects.add(MemoryStore.copy(record, null));
            }
        }
        return objects.toArray(new DynamicObject[objects.size()]);
    }
}
