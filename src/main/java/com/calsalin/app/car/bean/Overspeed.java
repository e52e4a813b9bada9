/*
 * Serializable overspeed setting made of an on/off flag and an int speed value.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class Overspeed implements Serializable{
	
	private static final long serialVersionUID = 2571387217314656458L;
	
	public boolean flag;
	
	public int speed;
	
}
