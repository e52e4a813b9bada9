/*
 * Serializable bundle of a device's fence, area fence and overspeed settings, each null until
 * assigned.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

public class DeviceSetting implements Serializable{
	
	private static final long serialVersionUID = 8486506584026719451L;

	public Fence fence;
	
	public AreaFence areaFence;
	
	public Overspeed overspeed;
}
