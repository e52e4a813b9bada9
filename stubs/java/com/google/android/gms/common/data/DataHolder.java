/*
 * Stand-in for Google Play services (its data buffers carry rows that the Google Play services
 * app sends): a table of rows, by column name, with a metadata bundle. Rows are kept in memory as
 * handed over.
 */
package com.google.android.gms.common.data;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class DataHolder {
    private final List<String> columns;
    private final Object[][] rows;
    private final Bundle metadata;

    public DataHolder(String[] columns, Object[][] rows, Bundle metadata) {
        this.columns = Arrays.asList(columns.clone());
        this.rows = rows.clone();
        this.metadata = metadata;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public String getString(String column, int row) {
        Object value = value(column, row);
        return value == null ? null : value.toString();
    }

    public byte[] getByteArray(String column, int row) {
        return (byte[]) value(column, row);
    }

    public boolean hasNull(String column, int row) {
        return value(column, row) == null;
    }

    private Object value(String column, int row) {
        int index = columns.indexOf(column);
        if (index < 0) {
            throw new IllegalArgumentException("No such column: " + column);
        }
        if (row < 0 || row >= rows.length) {
            throw new IndexOutOfBoundsException("row " + row + " of " + rows.length);
        }
        Object[] values = rows[row];
        return index < values.length ? values[index] : null;
    }
}
