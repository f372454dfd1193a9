// Stand-in for the host platform's kd.bos.algo.DataSet: a forward-only cursor over query rows.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    int count(String field, boolean distinct);

    @Override
    void close();
}
