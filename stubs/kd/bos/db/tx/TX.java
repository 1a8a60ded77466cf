// Stand-in for the platform class kd.bos.db.tx.TX: transaction scopes over the in-memory store. Writes made while a
// scope is open are logged with their undo and undone when its root closes after markRollback().
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the current transaction, or starts one. */
    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = new TXHandle(open.isEmpty() ? null : open.peek().root);
        open.push(h);
        return h;
    }

    /** Starts a transaction independent of any open one. */
    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null);
        OPEN.get().push(h);
        return h;
    }

    /**
     * Before a store write: in a transaction, records the undo made by the supplier the first time the key is written
     * in it; outside any, the write stays (stand-in internal).
     */
    public static void log(String key, Supplier<Runnable> undo) {
        Deque<TXHandle> open = OPEN.get();
        if (!open.isEmpty() && !open.peek().root.undo.containsKey(key)) {
            open.peek().root.undo.put(key, undo.get());
        }
    }
}
