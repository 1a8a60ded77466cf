// Stand-in for the platform class kd.bos.db.tx.TXHandle: one open transaction scope (see TX).
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    final TXHandle root;
    final Map<String, Runnable> undo = new LinkedHashMap<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.root = joined == null ? this : joined;
    }

    /** Marks the whole transaction (the joined one too) for rollback. */
    public void markRollback() {
        root.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.OPEN.get().remove(this);
        if (root == this && rollback) {
            synchronized (kd.bos.db.MemoryStore.class) {
                List<Runnable> steps = new ArrayList<>(undo.values());
                Collections.reverse(steps);
                steps.forEach(Runnable::run);
            }
        }
    }
}
