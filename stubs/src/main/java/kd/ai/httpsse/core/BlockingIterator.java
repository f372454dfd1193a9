// Stand-in for the AI framework's SSE queue (kd.ai.httpsse): put() feeds it, the host drains it with hasNext()/next() until close().
package kd.ai.httpsse.core;
import java.util.NoSuchElementException; import java.util.concurrent.LinkedBlockingQueue;
public class BlockingIterator<T> implements java.util.Iterator<T> {
  private static final Object END = new Object();
  private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
  private volatile boolean closed;
  private Object head; // taken by hasNext(), not yet returned by next(); one reader
  /** Ignored once closed, and for null. */
  public void put(T item) { if (!closed && item != null) queue.add(item); }
  /** Ends the iteration after the items already put. */
  public void close() { closed = true; queue.add(END); }
  /** Blocks until an item is there or the iterator is closed. */
  public boolean hasNext() {
    if (head == null) {
      try { head = queue.take(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }
    return head != END;
  }
  @SuppressWarnings("unchecked")
  public T next() {
    if (!hasNext()) throw new NoSuchElementException();
    T item = (T) head;
    head = null;
    return item;
  }
}
