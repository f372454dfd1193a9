/*
 * One table of a report page: the header cells, the data rows and the header background colour
 * as hex without '#'. A blank colour is left to the renderer's default.
 */
package kd.qmc.pqt.core.model.eightd;

import java.io.Serializable;

/**
 * @Description PPT表格
 */
public class PPTTables implements Serializable {
    private static final long serialVersionUID = -6709381910019616212L;
    private String[] columns;//表头
    private String[][] rows;//数据行
    private String firstRowBgColor;//表头背景色

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    public String[][] getRows() {
        return rows;
    }

    public void setRows(String[][] rows) {
        this.rows = rows;
    }

    public String getFirstRowBgColor() {
        return firstRowBgColor;
    }

    public void setFirstRowBgColor(String firstRowBgColor) {
        this.firstRowBgColor = firstRowBgColor;
    }
}
