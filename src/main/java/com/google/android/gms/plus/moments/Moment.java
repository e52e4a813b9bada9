/*
 * Declares the read side of a moment (id, result, start date, target and type, each with a
 * presence check) and a builder for it. The builder collects values and records which field ids
 * were set, then hands both to MomentEntity in build. Setters return the builder so calls can be
 * chained.
 */
package com.google.android.gms.plus.moments;

import com.google.android.gms.common.data.DataEntry;
import com.google.android.gms.internal.ItemScopeEntity;
import com.google.android.gms.internal.MomentEntity;

import java.util.HashSet;
import java.util.Set;

public interface Moment extends DataEntry<Moment> {

	public static class Builder {
		
		// Ids of the fields that have been set on this builder
		private final Set<Integer> fieldIds = new HashSet();
		private String id;
		private ItemScopeEntity result;
		private String startDate;
		private ItemScopeEntity target;
		private String type;

		public Moment build() {
			// Fields never set pass as null. The id set records which were set, including any
			// explicitly set to null.
			return new MomentEntity(fieldIds, id, result, startDate, target, type);
		}
		
		public Builder setId(String id) {
			this.id = id;
			// Each setter adds its own fixed id. Calling a setter twice leaves one entry, because
			// the set ignores duplicates.
			fieldIds.add(Integer.valueOf(2));
			return this;
		}
		
		public Builder setResult(ItemScope itemScope) {
			// Only ItemScopeEntity is accepted. Any other ItemScope implementation throws
			// ClassCastException here.
			this.result = (ItemScopeEntity) itemScope;
			fieldIds.add(Integer.valueOf(4));
			return this;
		}
		
		public Builder setStartDate(String startDate) {
			this.startDate = startDate;
			fieldIds.add(Integer.valueOf(5));
			return this;
		}
		
		public Builder setTarget(ItemScope itemScope) {
			this.target = (ItemScopeEntity) itemScope;
			fieldIds.add(Integer.valueOf(6));
			return this;
		}
		
		public Builder setType(String type) {
			this.type = type;
			fieldIds.add(Integer.valueOf(7));
			return this;
		}
		
	}

	public abstract String getId();

	public abstract ItemScope getResult();

	public abstract String getStartDate();

	public abstract ItemScope getTarget();

	public abstract String getType();

	public abstract boolean hasId();

	public abstract boolean hasResult();

	public abstract boolean hasStartDate();

	public abstract boolean hasTarget();

	public abstract boolean hasType();
}
