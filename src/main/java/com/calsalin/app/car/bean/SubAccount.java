/*
 * Serializable sub-account with its own id, a parent id, a name and a display name.
 */
package com.calsalin.app.car.bean;

import java.io.Serializable;

/**
 * 子账户类
 * 
 */
public class SubAccount implements Serializable {

	private static final long serialVersionUID = 2208477659079082732L;

	/**
	 * 子账号ID，注：用户在该API中认证，并且在后面的API调用过程中使用
	 */
	public String id;

	/**
	 * 父账号ID
	 */
	public String pid;

	/**
	 * 子账号名称
	 */
	public String name;

	/**
	 * 子账号显示名称
	 */
	public String showname;

	/**
	 * 复制子账号
	 * 
	 * @param account
	 */
	public void copySubAccount(SubAccount account) {
		// A null argument leaves this object unchanged; otherwise all four fields are overwritten,
		// nulls included, since the strings are copied by reference.
		if (account != null) {
			id = account.id;
			pid = account.pid;
			name = account.name;
			showname = account.showname;
		}
	}
}
