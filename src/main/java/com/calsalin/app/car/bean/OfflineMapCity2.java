/*
 * Holds one offline-map entry, a city or a province, taken from a Baidu MKOLSearchRecord, plus
 * download details copied in later from an MKOLUpdateElement. The constructor that takes a
 * SparseArray builds the child list through that map, keyed by city ID, so a child ID met under
 * more than one parent resolves to one shared object. reset clears the download details and
 * updateFromElement fills them; neither touches name, ID, type, size or children.
 */
package com.calsalin.app.car.bean;

import android.util.SparseArray;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.model.inner.GeoPoint;

import java.util.ArrayList;

public class OfflineMapCity2 {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_PROVINCE = 2;
	public static final int STATE_IDLE = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_VERIFYING = 3;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_INSTALLED = 4;
	public static final int STATE_UPDATING = 5;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_PENDING = 6;
	public static final int STATE_FAILED = 7;
	public static final int STATE_STOPPED = 8;
	public static final int STATE_CANCELLED = 9;
	public String label;
	public String cityName;
	public int groupId;
	public int cityId;
	public int cityType;
	public int size; // 包大小
	public ArrayList<OfflineMapCity2> childCities;
	public GeoPoint geoPoint; // 城市经纬度
	public int level; // 级别
	public int ratio;
	public int serverSize; // 服务器侧包大小
	public int updateSize;
	public int status; // 状态
	public boolean update; // 是否有更新

	public OfflineMapCity2() {

	}

	/**
	 * Copies only name, ID, type and size; childCities stays null, so children are never expanded
	 * from this constructor.
	 */
	public OfflineMapCity2(MKOLSearchRecord r) {
		this.label = "";
		this.cityName = r.cityName;
		this.cityId = r.cityID;
		this.cityType = r.cityType;
		this.size = r.size;
	}
	
	public OfflineMapCity2(MKOLSearchRecord r, SparseArray<OfflineMapCity2> map) {
		this.label = "";
		this.cityName = r.cityName;
		this.cityId = r.cityID;
		this.cityType = r.cityType;
		this.size = r.size;
		// With null or empty children, childCities stays null rather than empty, so readers must
		// check for null.
		if (r.childCities != null && r.childCities.size() > 0) {
			childCities = new ArrayList<OfflineMapCity2>();
			OfflineMapCity2 d = null;
			for (MKOLSearchRecord r2 : r.childCities) {
				// indexOfKey is negative when the ID is absent. Example: for children 131 and 289
				// with 131 already in the map, the stored 131 object is reused and a new 289
				// object is built and added to the map.
				int index = map.indexOfKey(r2.cityID);
				if (index < 0) {
					// Built with the one-argument constructor, so a child's own children are not
					// followed.
					d = new OfflineMapCity2(r2);
					map.put(d.cityId, d);
				} else {
					d = map.get(r2.cityID);
				}
				childCities.add(d);
			}
		}
	}
	
	/**
	 * Only the fields set by updateFromElement are cleared.
	 */
	public void reset() {
		geoPoint = null;
		level = 0;
		ratio = 0;
		serverSize = 0;
		updateSize = 0;
		status = 0;
		update = false;
	}
	
	public void updateFromElement(MKOLUpdateElement e) {
		// Latitude is passed first, as the GeoPoint constructor takes it. This throws if e.geoPt
		// is null.
		geoPoint = new GeoPoint(e.geoPt.latitude, e.geoPt.longitude);
		level = e.level;
		ratio = e.ratio;
		serverSize = e.serversize;
		// updateSize comes from e.size, while serverSize comes from e.serversize.
		updateSize = e.size;
		status = e.status;
		update = e.update;
	}

	@Override
	public String toString() {
		return "OfflineMapItem [label=" + label + ", cityName=" + cityName + ", groupId=" + groupId + ", cityId=" + cityId + ", cityType=" + cityType + ", size=" + size + ", geoPt=" + geoPoint + ", level=" + level + ", ratio=" + ratio
				+ ", serversize=" + serverSize + ", updateSize=" + updateSize + ", status=" + status + ", update=" + update + "]";
	}
}
