/*
 * Stand-in for the business platform (kd.bos), which no registry serves: deletes from the in-memory
 * store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {
    public static void delete(DynamicObjectType type, Object[] pks) {
        MemoryStore.delete(type.getName(), pks);
    }
}
