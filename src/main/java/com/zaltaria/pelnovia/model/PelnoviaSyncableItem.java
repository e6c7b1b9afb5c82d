package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;

import java.util.UUID;

/**
 * An item of an AccountBook. The item's own record (params) holds its id, its parameters and
 * whatever else it keeps as keys; typed fields are read from and written to that record by the
 * subclasses. Changes reach the book only by logging the item.
 */
public abstract class PelnoviaSyncableItem implements SyncableItem {
	
	/** The record this item was last applied from, or null if it never was */
	SyncRecord info = null;
	
	/** The item's own record: id, timestamp, parameters */
	final SyncRecord params = new SyncRecord();
	
	private final AccountBook book;
	
	protected PelnoviaSyncableItem(AccountBook book) {
		this.book = book;
		params.put("id", UUID.randomUUID().toString());
	}
	
	public abstract String getSyncItemType();
	
	/** Reads the typed fields from the record that params was just replaced with */
	void readFields(SyncRecord r) {  }
	
	/** Writes the typed fields into r, which already holds a copy of params */
	void writeFields(SyncRecord r) {  }
	
	/** Called by the book after a record of this item was applied */
	void itemApplied(boolean isNew) {  }
	
	/** Called by the book when this item is removed */
	void itemRemoved() {  }
	
	void applyRecord(SyncRecord r) {
		info = r;
		// no clear(), so the id stays readable while the record is applied
		params.keySet().retainAll(r.keySet());
		params.putAll(r);
		readFields(r);
	}
	
	public void itemWillSync(SyncRecord r) {
		r.putAll(params);
		writeFields(r);
	}
	
	public long getSyncTimestamp() {
		return params.getLong("ts", 0);
	}
	
	public String getUUID() {
		return params.getString("id");
	}
	
	public AccountBook getBook() {
		return book;
	}
	
	/** The item this one is part of; stand-alone items are their own group object */
	public PelnoviaSyncableItem getGroupObject() {
		return this;
	}
	
	/** True if the book holds an item with this item's id */
	public boolean hasBeenSynced() {
		return book.itemForID(getUUID()) != null;
	}
	
	/** The item as it was last applied, or this item if it never was */
	public PelnoviaSyncableItem getOriginalItem() {
		if (info == null) {
			return this;
		}
		PelnoviaSyncableItem item = book.newItem(getSyncItemType());
		item.applyRecord(info.clone());
		return item;
	}
	
	/** An independent copy with the same id and book */
	public PelnoviaSyncableItem duplicate() {
		SyncRecord r = new SyncRecord();
		itemWillSync(r);
		PelnoviaSyncableItem item = book.newItem(getSyncItemType());
		item.applyRecord(r);
		return item;
	}
	
	/** Logs this item with its book, which applies it */
	public void syncItem() {
		book.logModifiedItem(this);
	}
	
	public String getParameter(String key) {
		return params.getString(key);
	}
	
	public String getParameter(String key, String defaultValue) {
		return params.getString(key, defaultValue);
	}
	
	public boolean getBooleanParameter(String key, boolean defaultValue) {
		return params.getBoolean(key, defaultValue);
	}
	
	/** A null value removes the parameter. The instance the book holds is logged at once. */
	public void setParameter(String key, String value) {
		String old = value == null ? params.remove(key) : params.put(key, value);
		if (value == null ? old != null : !value.equals(old)) {
			paramChanged();
		}
	}
	
	public void removeParameter(String key) {
		setParameter(key, null);
	}
	
	private void paramChanged() {
		if (book.itemForID(getUUID()) == this) {
			syncItem();
		}
	}
}
