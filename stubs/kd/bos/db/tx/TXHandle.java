/*
 * Stand-in for the business platform (kd.bos), which no registry serves: a handle on this thread's
 * transaction; closing the outermost handle puts the store back as it was at its start when the
 * transaction was marked for rollback.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class TXHandle implements AutoCloseable {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<TXHandle>();

    private final Map<Long, DynamicObject> start = MemoryStore.snapshot();
    private boolean rollback;
    int depth;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        CURRENT.remove();
        if (rollback) {
            // Rollback puts back the whole store, undoing other threads' writes too, which a
            // database rollback does not.
            MemoryStore.restore(start);
        }
    }
}
