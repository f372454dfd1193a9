package kd.ai.httpsse.core;
public class BlockingIterator<T> implements java.util.Iterator<T> { public void put(T item) {} public boolean hasNext() { return false; } public T next() { return null; } }
