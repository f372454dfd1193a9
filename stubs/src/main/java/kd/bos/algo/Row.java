// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet, read by column position or name.
package kd.bos.algo;

public interface Row {

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);
}
