/*
 * Serializable command entry with id, name, numeric type and a check flag.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class Command implements Serializable {
	
	public int id;
	
	public String name;
	
	public int type;
	
	public boolean check;
	
}
