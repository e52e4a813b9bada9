/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): a
 * moment built by Moment.Builder. It keeps the values and the ids of the fields that were set
 * (2 id, 4 result, 5 start date, 6 target, 7 type); hasX() tells whether field X was set.
 */
package com.google.android.gms.internal;

import com.google.android.gms.plus.moments.ItemScope;
import com.google.android.gms.plus.moments.Moment;

import java.util.HashSet;
import java.util.Set;

public class MomentEntity implements Moment {
    final Set<Integer> fieldIds;
    final String id;
    final ItemScopeEntity result;
    final String startDate;
    final ItemScopeEntity target;
    final String type;

    public MomentEntity(Set<Integer> fieldIds, String id, ItemScopeEntity result, String startDate,
            ItemScopeEntity target, String type) {
        this.fieldIds = new HashSet<Integer>(fieldIds);
        this.id = id;
        this.result = result;
        this.startDate = startDate;
        this.target = target;
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ItemScope getResult() {
        return result;
    }

    @Override
    public String getStartDate() {
        return startDate;
    }

    @Override
    public ItemScope getTarget() {
        return target;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean hasId() {
        return fieldIds.contains(2);
    }

    @Override
    public boolean hasResult() {
        return fieldIds.contains(4);
    }

    @Override
    public boolean hasStartDate() {
        return fieldIds.contains(5);
    }

    @Override
    public boolean hasTarget() {
        return fieldIds.contains(6);
    }

    @Override
    public boolean hasType() {
        return fieldIds.contains(7);
    }
}
