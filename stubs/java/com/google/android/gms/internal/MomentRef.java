/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): a
 * moment read from one row of a DataHolder, by the columns "id", "startDate" and "type"; a field
 * counts as set when its column holds a value. Rows carry no result or target.
 */
package com.google.android.gms.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.plus.moments.ItemScope;
import com.google.android.gms.plus.moments.Moment;

public class MomentRef implements Moment {
    protected final DataHolder dataHolder;
    protected final int row;

    public MomentRef(DataHolder dataHolder, int row) {
        this.dataHolder = dataHolder;
        this.row = row;
    }

    @Override
    public String getId() {
        return dataHolder.getString("id", row);
    }

    @Override
    public ItemScope getResult() {
        return null;
    }

    @Override
    public String getStartDate() {
        return dataHolder.getString("startDate", row);
    }

    @Override
    public ItemScope getTarget() {
        return null;
    }

    @Override
    public String getType() {
        return dataHolder.getString("type", row);
    }

    @Override
    public boolean hasId() {
        return !dataHolder.hasNull("id", row);
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean hasStartDate() {
        return !dataHolder.hasNull("startDate", row);
    }

    @Override
    public boolean hasTarget() {
        return false;
    }

    @Override
    public boolean hasType() {
        return !dataHolder.hasNull("type", row);
    }
}
