/*
 * Stand-in for the business platform (kd.bos), which no registry serves: transactions over the
 * in-memory store.
 */
package kd.bos.db.tx;

public class TX {
    /** Joins this thread's open transaction, or opens one. */
    public static TXHandle required(String tag) {
        TXHandle open = TXHandle.CURRENT.get();
        if (open == null) {
            open = new TXHandle();
            TXHandle.CURRENT.set(open);
        }
        open.depth++;
        return open;
    }
}
