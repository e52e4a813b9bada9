/*
 * Serializable record of one blacklisted customer: identity and driving-card numbers, name, sex,
 * phone, user name, incident details and creation time, all strings.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 黑名单
 * 
 */
public class Blacklist implements Serializable {

	private static final long serialVersionUID = -2761000719949668942L;

	public String id_card_no;

	public String customer_id;

	public String customer_name;

	public String create_time;

	public String incident_desp;

	public String incident_date;

	public String drive_card_no;

	public String sex;

	public String user_name;

	public String customer_phone;
}
