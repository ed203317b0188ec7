/*
 * Stand-in for the business platform (kd.bos), which no registry serves: a condition on a record's
 * field ("=", "<=", ">=" or "in"), with the conditions and-ed to it.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<QFilter>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record passes this condition and every one and-ed to it. */
    public boolean test(DynamicObject record) {
        for (QFilter filter : ands) {
            if (!filter.test(record)) {
                return false;
            }
        }
        Object field = MemoryStore.resolve(record, property);
        switch (cp) {
            case "=":
                return MemoryStore.compare(field, value) == 0;
            case "<=":
                return MemoryStore.compare(field, value) <= 0;
            case ">=":
                return MemoryStore.compare(field, value) >= 0;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                for (Object one : values) {
                    if (MemoryStore.compare(field, one) == 0) {
                        return true;
                    }
                }
                return false;
            default:
                // Other operators the platform accepts, such as "!=" or "like", throw here.
                throw new IllegalArgumentException("QFilter: " + cp);
        }
    }
}
