/*
 * Keeps the markers it added in a list so it can later remove exactly those, leaving every other
 * overlay on the shared map untouched. setData only stores the result; nothing is drawn until
 * addToMap, which first removes the previous markers, so calling it twice never doubles them. The
 * icon depends only on the keyword given at construction.
 */
package com.calsalin.app.car.map.baidu;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.calsalin.app.car.R;

import java.util.ArrayList;

/**
 * The places that one interest-point search found, drawn on a Baidu map with the icon of the
 * search's keyword (a category of CarOnlineApp.interestPointList). Each marker carries the extras
 * "type" = "overlay_poi" and "poiInfo" (the PoiInfo), which the map's marker listener reads.
 */
public class InterestPoiOverlay {

	private final BaiduMap baiduMap;
	private final String keyword;
	private PoiResult poiResult;
	/**
	 * Only the markers this instance added, in the order they were added.
	 */
	private final ArrayList<Overlay> markers = new ArrayList<Overlay>();

	public InterestPoiOverlay(BaiduMap baiduMap, String keyword) {
		this.baiduMap = baiduMap;
		this.keyword = keyword;
	}

	public void setData(PoiResult poiResult) {
		this.poiResult = poiResult;
	}

	/** Adds a marker for each place, first taking off the markers this overlay added before. */
	public void addToMap() {
		// This runs even when the result is empty, so setData(null) followed by addToMap just
		// clears this overlay's markers.
		removeFromMap();
		if (poiResult == null || poiResult.getAllPoi() == null) {
			return;
		}
		// One descriptor serves every marker of this result.
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIconRes(keyword));
		for (PoiInfo poi : poiResult.getAllPoi()) {
			// Entries without a location are skipped instead of stopping the loop.
			if (poi == null || poi.location == null) {
				continue;
			}
			Bundle info = new Bundle();
			info.putParcelable("poiInfo", poi);
			info.putString("type", "overlay_poi");
			// The anchor at (0.5, 1.0) puts the icon's bottom centre on the place, like a pin.
			MarkerOptions options = new MarkerOptions().position(poi.location).icon(icon)
					.draggable(false).anchor(0.5f, 1.0f).zIndex(8).extraInfo(info);
			markers.add(baiduMap.addOverlay(options));
		}
	}

	public void removeFromMap() {
		for (Overlay marker : markers) {
			marker.remove();
		}
		// Emptied so a second removeFromMap does nothing.
		markers.clear();
	}

	/**
	 * An exact string match against nine fixed keywords; any other keyword, null included, gets
	 * the empty icon.
	 */
	private static int getIconRes(String keyword) {
		if ("停车场".equals(keyword)) {
			return R.drawable.interestpoint_park;
		} else if ("加油站".equals(keyword)) {
			return R.drawable.ic_gas;
		} else if ("维修厂".equals(keyword)) {
			return R.drawable.ic_car_fix;
		} else if ("银行".equals(keyword)) {
			return R.drawable.interestpoint_bank;
		} else if ("厕所".equals(keyword)) {
			return R.drawable.interestpoint_toilet;
		} else if ("景点".equals(keyword)) {
			return R.drawable.interestpoint_spot;
		} else if ("餐饮".equals(keyword)) {
			return R.drawable.interestpoint_catering;
		} else if ("酒店".equals(keyword)) {
			return R.drawable.interestpoint_hotel;
		} else if ("服务区".equals(keyword)) {
			return R.drawable.interestpoint_service_area;
		}
		return R.drawable.interestpoint_empty;
	}
}
