/*
 * Serializable pair of a city id and a city name.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class City implements Serializable {

	private static final long serialVersionUID = -4199032349283504226L;
	
	public String cityId;
	
	public String name;
	
}
