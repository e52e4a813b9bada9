/*
 * A plain holder for one offline-map download row: city ID and name, download state, size, ratio
 * and an update flag, filled through the six-argument constructor or the setters and read back
 * through the getters.
 */
package com.calsalin.app.car.bean;

public class OfflineMapDownloadItem {
	
	private int cityId;
	private String cityName;
	private int downloadState;
	private int size;
	private int ratio;
	private boolean hasUpdate;

	@Override
	public String toString() {
		// Builds a one-line text of every field for logging.
		return "OfflineMapItem [cityId=" + cityId + ", cityName=" + cityName + ", downloadState=" + downloadState + ", size=" + size + ", ratio=" + ratio + ", hasUpdate=" + hasUpdate + "]";
	}

	/**
	 * The argument order differs from the field order: hasUpdate comes before size and ratio, so
	 * swapping the two trailing int arguments still compiles but mixes up size and ratio.
	 */
	public OfflineMapDownloadItem(int cityId, String cityName, int downloadState, boolean hasUpdate,int size,int ratio) {
		super();
		this.cityId = cityId;
		this.cityName = cityName;
		this.downloadState = downloadState;
		this.hasUpdate = hasUpdate;
		this.size = size;
		this.ratio = ratio;
	}

	public OfflineMapDownloadItem() {
		super();
	}

	public int getRatio() {
		return ratio;
	}

	public void setRatio(int ratio) {
		this.ratio = ratio;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

}
