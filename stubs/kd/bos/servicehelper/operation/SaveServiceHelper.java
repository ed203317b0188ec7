/*
 * Stand-in for the business platform (kd.bos), which no registry serves: saves into the in-memory
 * store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            MemoryStore.save(object);
        }
    }
}
