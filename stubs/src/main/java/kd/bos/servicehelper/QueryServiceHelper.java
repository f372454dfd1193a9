// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: flat row queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** Rows are keyed by the select items ("path" or "path alias"); see standin.DataStore#query. top <= 0: all. */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return DataStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new RowSet(DataStore.query(entityName, selectFields, filters, orderBys, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        return new RowSet(DataStore.query(entityName, selectFields, filters, orderBys, top));
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject obj : DataStore.select(entityName, filters, orderBys, 0, top)) {
            keys.add(obj.getPkValue());
        }
        return keys;
    }

    /** The DataSet: one cursor shared by hasNext/next and iterator(). */
    private static final class RowSet implements DataSet {

        private final List<DynamicObject> rows;
        private final Iterator<Row> cursor;

        RowSet(List<DynamicObject> rows) {
            this.rows = rows;
            this.cursor = rows.stream().<Row>map(FlatRow::new).iterator();
        }

        @Override
        public boolean hasNext() {
            return cursor.hasNext();
        }

        @Override
        public Row next() {
            return cursor.next();
        }

        @Override
        public Iterator<Row> iterator() {
            return cursor;
        }

        @Override
        public int count(String field, boolean distinct) {
            if (!distinct) {
                return rows.size();
            }
            HashSet<Object> values = new HashSet<>();
            rows.forEach(row -> values.add(row.get(field)));
            return values.size();
        }

        @Override
        public void close() {
            // nothing to release
        }
    }

    /** A Row over a flat query row; columns by select position or (case-insensitive) name. */
    private static final class FlatRow implements Row {

        private final DynamicObject row;

        FlatRow(DynamicObject row) {
            this.row = row;
        }

        private String name(int index) {
            List<String> names = new ArrayList<>(row.propertyNames());
            if (index < 0 || index >= names.size()) {
                throw new IndexOutOfBoundsException("No column " + index + " in " + names);
            }
            return names.get(index);
        }

        @Override
        public String getString(int index) {
            return getString(name(index));
        }

        @Override
        public String getString(String field) {
            return row.getString(field.trim());
        }

        @Override
        public Long getLong(int index) {
            return getLong(name(index));
        }

        @Override
        public Long getLong(String field) {
            return row.get(field.trim()) == null ? null : row.getLong(field.trim());
        }

        @Override
        public Integer getInteger(int index) {
            String field = name(index);
            return row.get(field) == null ? null : row.getInt(field);
        }
    }
}
