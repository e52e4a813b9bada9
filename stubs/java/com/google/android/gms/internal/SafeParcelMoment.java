/*
 * Stand-in for Google Play services (Google+ moments come from the Google Play services app): a
 * moment that travels as a parcel (the rows of a SafeParcelMomentBuffer hold these). The parcel
 * holds the set field ids, id, start date and type, and whether a result and a target are there.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.plus.momentbuffer.BufferedMoment;

import java.util.HashSet;
import java.util.Set;

public class SafeParcelMoment extends MomentEntity implements BufferedMoment, Parcelable {
    public static final Parcelable.Creator<SafeParcelMoment> CREATOR =
            new Parcelable.Creator<SafeParcelMoment>() {
                @Override
                public SafeParcelMoment createFromParcel(Parcel in) {
                    int count = in.readInt();
                    Set<Integer> ids = new HashSet<Integer>();
                    for (int i = 0; i < count; i++) {
                        ids.add(in.readInt());
                    }
                    String id = in.readString();
                    ItemScopeEntity result = in.readInt() != 0 ? new ItemScopeEntity() : null;
                    String startDate = in.readString();
                    ItemScopeEntity target = in.readInt() != 0 ? new ItemScopeEntity() : null;
                    String type = in.readString();
                    return new SafeParcelMoment(ids, id, result, startDate, target, type);
                }

                @Override
                public SafeParcelMoment[] newArray(int size) {
                    return new SafeParcelMoment[size];
                }
            };

    public SafeParcelMoment(Set<Integer> fieldIds, String id, ItemScopeEntity result,
            String startDate, ItemScopeEntity target, String type) {
        super(fieldIds, id, result, startDate, target, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(fieldIds.size());
        for (Integer fieldId : fieldIds) {
            out.writeInt(fieldId);
        }
        out.writeString(id);
        out.writeInt(result != null ? 1 : 0);
        out.writeString(startDate);
        out.writeInt(target != null ? 1 : 0);
        out.writeString(type);
    }
}
