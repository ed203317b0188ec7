/*
 * Stand-in for the business platform (kd.bos), which no registry serves: an entity's name and its
 * field values, held in memory.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The fields as set, for the stand-in's store. */
    public Map<String, Object> values() {
        return values;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        BigDecimal value = MemoryStore.number(get(name));
        return value == null ? 0L : value.longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** An amount never set reads 0, as the platform's decimal fields do. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = MemoryStore.number(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The object as set, or a bare id wrapped as an object whose id it is. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject reference = new DynamicObject(null);
        reference.set("id", value);
        return reference;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            set(name, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    public Long getPkValue() {
        Object id = get("id");
        return id == null ? null : Long.valueOf(getLong("id"));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
