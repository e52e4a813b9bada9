/*
 * Sends one signed POST query for a car-info string and returns the raw response text, or the
 * empty string if building or sending the request throws.
 */
package com.ixvavo.api.client.config;

import com.ixvavo.api.client.http.HttpUtil;
import com.ixvavo.api.client.json.ApiRequest;
import com.ixvavo.api.client.util.SignUtil;

import java.net.URLEncoder;

/**
 * 查询工具
 *
 */
public final class TaskQuery {

	/**
	 * 代理查询
	 * @param carInfo 车辆信息
	 * @return 结果
	 */
	public static String queryTask(String carInfo) {
			
		String resStr = "";
		
		//计算时间戳
		long ts = System.currentTimeMillis();
		//计算签名
		String sign = SignUtil.sign(SignUtil.appId + carInfo + ts + SignUtil.appKey);
			
		// The same ts value goes into both the signature and the timestamp field. carInfo is
		// signed unencoded but sent URL-encoded as UTF-8.
		try {
			
			//构造请求正文
			String content = "car_info=" + URLEncoder.encode(carInfo, "utf-8")
				      	   + "&sign=" + sign
				      	   + "&timestamp=" + ts
				      	   + "&app_id=" + SignUtil.appId
						   + "&app_sdk=1";
			
			//创建请求类
			ApiRequest req = new ApiRequest();
			req.setCharset("utf-8");
			req.setUrl("http://www.weizhang-api.example/api/weizhang/query_task?");
			req.setMethod("POST");
			req.setBody(content);
			
			//请求数据
			resStr = HttpUtil.request(req);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		//返回结果
		return resStr;
		
	}
	
}
