package com.calsalin.app.car.bean;

/**
 * 日志与配置上传的服务器地址；为空表示不上传
 */
public class DomainAdd {

	/** 日志上传地址 */
	public String domainLog;

	/** 配置上传地址 */
	public String domainCfg;

}
