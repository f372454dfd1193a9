// Stand-in for the host platform's kd.bos.db.tx.TX: a transaction bound to the calling thread, which the DB stand-in joins.
package kd.bos.db.tx;

public final class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Joins the thread's transaction, or begins one that commits or rolls back at close of its handle. */
    public static TXHandle required() {
        TXHandle outer = CURRENT.get();
        TXHandle handle = new TXHandle(outer);
        if (outer == null) {
            CURRENT.set(handle);
        }
        return handle;
    }

    /** The thread's transaction, or null outside one. */
    public static TXHandle current() {
        return CURRENT.get();
    }
}
