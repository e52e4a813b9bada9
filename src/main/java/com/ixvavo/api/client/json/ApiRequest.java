/*
 * Mutable holder for one call's address, method, form-encoded body and charset, read by
 * HttpUtil.request; method starts as GET and charset as utf-8, while url and body start as null.
 */
package com.ixvavo.api.client.json;

//------------------------------------------------------
//接口请求
//------------------------------------------------------
/**
 * One call to the service, as HttpUtil.request sends it: the address, GET or POST, the
 * form-encoded body and the charset of body and answer.
 */
public class ApiRequest {

	//请求地址
	private String url;
	//请求方式(GET/POST)
	private String method = "GET";
	//请求正文
	private String body;
	//字符集
	private String charset = "utf-8";

	//---------Get/Set方法----------
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		// No check is made here, but HttpUtil.request needs a non-null url before it can build the
		// connection.
		this.url = url;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}

}
