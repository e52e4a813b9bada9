/*
 * Serializable province with an id, a name and an ArrayList of its City entries, null until
 * assigned.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Province implements Serializable {

	private static final long serialVersionUID = -1270319084497960333L;
	
	public String provinceId;
	
	public String name;
	
	public ArrayList<City> cities;
	
}
