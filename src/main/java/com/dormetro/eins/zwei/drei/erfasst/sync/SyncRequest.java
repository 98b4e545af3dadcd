/*
 * Holds the parameters of one synchronization job: a sync name, a table name, an item limit, and
 * the last-change counter and date. It also declares an enum of the states a sync can end in.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync;

import java.util.Date;

/**
 * Definiert ein Synchronisationsauftrag.
 * 
 */
public class SyncRequest {
	public enum SYNC_STATE {
		Synchronizing, Success, Sucks, Edited, Old, WaitingForGPS,

		NoConnection, // kein netz
		Failed_to_Connect, // netz aber kein Server
		Failed_to_Sync, // onperform schlägt fehl
		Failed_to_Login, // Login schlägt fehl
		Failed_to_locate_GPS // Fehler bei GPS ( OFF )
	};

	public String SyncName;
	public String TableName;
	public int MaxItemCount = 200;
	public long LastChangeCount = 0;
	public Date LastChangeDate;

	public SyncRequest() {

	}

	public SyncRequest(final String syncName, final String tableName, int maxItemCount, long lastChangeCount, Date lastChange) {
		this.SyncName = syncName;
		this.TableName = tableName;
		this.MaxItemCount = maxItemCount;
		this.LastChangeCount = lastChangeCount;
		setDate(lastChange);
	}

	/**
	 * MaxItemCount keeps its field default of 200 here.
	 */
	public SyncRequest(final String syncName, final String tableName, long lastChangeCount, Date lastChange) {
		this.SyncName = syncName;
		this.TableName = tableName;
		this.LastChangeCount = lastChangeCount;
		setDate(lastChange);
	}

	/**
	 * Overwrites SyncName and returns this, so the call can be chained onto a constructor.
	 */
	public SyncRequest setType(String syncTerminalUpload) {
		SyncName = syncTerminalUpload;
		return this;
	}

	public String getTableType() {
		return TableName;
	}

	public Date getDate() {
		if (LastChangeDate == null)
			return null;
		else
			return LastChangeDate;
	}

	/**
	 * Stores a clone, so later changes to the caller's Date do not alter this request; null clears
	 * the date.
	 */
	public void setDate(Date date) {
		if (date == null)
			LastChangeDate = null;
		else
			LastChangeDate = (Date) date.clone();
	}

	@Override
	public String toString() {
		// Only name, table and item limit appear, e.g. {SyncName: a, TableName: b, MaxItems: 200};
		// the change count and date are left out.
		return String.format("{SyncName: %s, TableName: %s, MaxItems: %d}", SyncName, TableName, MaxItemCount);
	}

}
