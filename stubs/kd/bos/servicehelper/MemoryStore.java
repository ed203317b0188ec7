/*
 * Stand-in for the business platform (kd.bos), which no registry serves: the one in-memory store of
 * every entity's records, keyed by id, that the stand-in's service helpers read and write.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static Map<Long, DynamicObject> records = new LinkedHashMap<Long, DynamicObject>();
    private static long sequence;

    private MemoryStore() {
    }

    /** A new id for an object without one; its fields are written over its record. */
    public static synchronized void save(DynamicObject object) {
        if (object.get("id") == null) {
            object.set("id", ++sequence);
        }
        Long id = object.getPkValue();
        DynamicObject record = records.get(id);
        if (record == null) {
            record = new DynamicObject(object.getDataEntityType().getName());
            records.put(id, record);
        }
        for (Map.Entry<String, Object> field : object.values().entrySet()) {
            record.set(field.getKey(), stored(field.getValue()));
        }
        record.set("id", id);
    }

    /** A referenced object is stored as its id, entry rows with their record. */
    private static Object stored(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(copy(row, null));
            }
            return rows;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static synchronized void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            DynamicObject record = byId(pk);
            if (record != null && entity.equals(record.getDataEntityType().getName())) {
                records.remove(record.getPkValue());
            }
        }
    }

    public static synchronized DynamicObject byId(Object id) {
        BigDecimal pk = number(id);
        return pk == null ? null : records.get(pk.longValue());
    }

    /** The records of the entity that pass every filter, ordered by "field ASC|DESC" when given. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<DynamicObject>();
        for (DynamicObject record : records.values()) {
            if (entity.equals(record.getDataEntityType().getName()) && matches(record, filters)) {
                found.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            int sign = order.length > 1 && "DESC".equalsIgnoreCase(order[1]) ? -1 : 1;
            found.sort((a, b) -> sign * compare(a.get(order[0]), b.get(order[0])));
        }
        return found;
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.test(record)) {
                return false;
            }
        }
        return true;
    }

    /** A copy holding id and the named fields, or every field when names is null. */
    public static DynamicObject copy(DynamicObject record, List<String> names) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType().getName());
        copy.set("id", record.get("id"));
        for (String name : names == null ? new ArrayList<String>(record.values().keySet()) : names) {
            copy.set(name, stored(record.get(name)));
        }
        return copy;
    }

    public static List<String> columns(String cols) {
        List<String> names = new ArrayList<String>();
        for (String col : cols.split(",")) {
            names.add(col.trim());
        }
        return names;
    }

    /**
     * A flat row per record, keyed by the columns as written; a column of an entry gives a row per
     * entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String cols, QFilter[] filters) {
        List<String> names = columns(cols);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : find(entity, filters, null)) {
            String entry = null;
            for (String name : names) {
                int dot = name.indexOf('.');
                if (dot > 0 && record.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = name.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty()
                ? Arrays.asList((DynamicObject) null) : entryRows) {
                DynamicObject row = new DynamicObject(entity);
                for (String name : names) {
                    boolean ofEntry = entry != null && name.startsWith(entry + ".");
                    row.set(name, !ofEntry ? resolve(record, name)
                        : entryRow == null ? null : resolve(entryRow, name.substring(entry.length() + 1)));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A field, or a path through stored references; x.id over an empty reference is 0. */
    public static synchronized Object resolve(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return record.get(path);
        }
        Object reference = record.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if ("id".equals(rest)) {
            return reference == null ? Long.valueOf(0L) : reference;
        }
        DynamicObject target = byId(reference);
        return target == null ? null : resolve(target, rest);
    }

    /** The value as a number, or null when it does not read as one. */
    public static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Numbers as numbers, dates by time, an empty value as 0, else the texts. */
    public static int compare(Object a, Object b) {
        BigDecimal x = comparable(a);
        BigDecimal y = comparable(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal comparable(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof Date ? BigDecimal.valueOf(((Date) value).getTime()) : number(value);
    }

    /** A copy of every record, to put back on rollback. */
    public static synchronized Map<Long, DynamicObject> snapshot() {
        Map<Long, DynamicObject> copy = new LinkedHashMap<Long, DynamicObject>();
        for (Map.Entry<Long, DynamicObject> record : records.entrySet()) {
            copy.put(record.getKey(), copy(record.getValue(), null));
        }
        return copy;
    }

    public static synchronized void restore(Map<Long, DynamicObject> snapshot) {
        records = snapshot;
    }
}
