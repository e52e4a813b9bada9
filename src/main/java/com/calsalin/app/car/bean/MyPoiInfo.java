/*
 * Serializable point of interest with id, name, address and telephone, all stored as strings.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class MyPoiInfo implements Serializable {
	
	private static final long serialVersionUID = -5767972331000025016L;

	public String poiId;
	
	public String poiName;
	
	public String poiAddress;
	
	public String poiTel;

}
