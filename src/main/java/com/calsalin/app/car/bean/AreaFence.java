/*
 * Serializable record of an on/off flag, an id, and a province, city and district name triple.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class AreaFence implements Serializable {

	private static final long serialVersionUID = -5777882719260133841L;

	public boolean flag;
	
	public String id;
	
	public String province;
	
	public String city;
	
	public String district;
	
}
