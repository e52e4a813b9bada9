/*
 * Runs numbered server calls for clients bound to this Android service, each through a
 * CarOnlineApi instance made in onCreate. Every runApi method takes the caller's callback id,
 * draws a request id (runApi1006Offset takes one from the caller instead) and returns it at once.
 * If the network check fails, the method sends a failure Result right away. Otherwise it queues a
 * task on the inherited executor that makes the CarOnlineApi call, stamps the call's number on the
 * Result and sends it. Results reach the caller only through the inherited sendResult, tagged with
 * both ids, and clients reach the service through LocalBinder.
 */
package com.calsalin.app.car.appWidget;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.service.CarOnlineApi;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.NetworkUtils;

import java.util.ArrayList;

public class AppWidgetCarOnlineAppService extends BaseService {
	
	/**
	 * One binder per service instance, handed to every client that binds, so all clients talk to
	 * the same service object.
	 */
	protected final IBinder binder = new LocalBinder();
	
	/**
	 * Assigned in onCreate and read only inside queued tasks, so every runApi method relies on
	 * onCreate having run first.
	 */
	private CarOnlineApi api;
	
	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created after super.onCreate, with the service itself passed in; Android runs onCreate
		// before onBind, so no client holds the binder before this assignment.
		api = new CarOnlineApi(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The intent is not read: every bind, whatever it carries, gets the same LocalBinder.
		return binder;
	}
	
	/**
	 * Pattern shared by the runApi methods: callbackRequestId is the caller's own tag and is only
	 * passed back, while requestId is drawn here; both go into sendResult so the caller can match
	 * the result to its request. For example, runApi1022(7, starCode, mobiles) returns the drawn
	 * id, and the Result of callApi1022 later goes to sendResult with apiCode 1022, that id and 7.
	 */
	public int runApi1022(int callbackRequestId, final String starCode, final String mobiles){
		final int requestId = nextRequestId();
		
		// The network check runs on the calling thread before anything is queued; when it reports
		// no network, no task is created and CarOnlineApi is not called for this request.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// In the offline case the failure Result is sent inside this call, before requestId is
			// returned, so a listener can receive it before the caller has stored the id.
			reportFailure(callbackRequestId, requestId, 1022);
		} else {
			// The task captures the parameters along with requestId and callbackRequestId; they
			// are final or effectively final, which lets the anonymous class use them.
			Runnable r = new Runnable() {

				public void run() {
					// The network check is not repeated here, so this call still runs if the
					// network has dropped since the check.
					Result result = api.callApi1022(starCode, mobiles);
					// Set after the call returns, so it replaces any apiCode the Result already
					// had; listeners tell results apart by this value.
					result.apiCode = 1022;
					// Sent from inside the task, so the listener gets it on whatever thread the
					// executor runs tasks on, not on the thread that called runApi1022.
					sendResult(result, requestId, callbackRequestId);

				}
			};
			// Only queues the task; the method goes on to return without waiting for the call or
			// its result.
			executor.execute(r);
		}
				
		
		// The same id is returned whether the request was queued or failed at once.
		return requestId;
	}
	
	/**
	 * Takes a single starCode; failure and success are both reported under 1023.
	 */
	public int runApi1023(int callbackRequestId, final String starCode){
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1023);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1023(starCode);
					result.apiCode = 1023;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The four strings reach callApi1021 in the order received and are held by the task until it
	 * runs.
	 */
	public int runApi1021(int callbackRequestId, final String phoneNo, final String accNo, final String accPwd, final String vCode){
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1021);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1021(phoneNo, accNo, accPwd, vCode);
					result.apiCode = 1021;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * Same steps as the others, with 1084 used for both the failure report and the stamped code.
	 */
	public int runApi1084(int callbackRequestId, final String phoneNo, final String nickname, final String password) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1084);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1084(phoneNo, nickname, password);
					result.apiCode = 1084;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * password and confPassword are passed through as given; this class does not compare them.
	 */
	public int runApi1024(int callbackRequestId, final String starCode, final String password, final String confPassword){
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1024);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1024(starCode, password, confPassword);
					result.apiCode = 1024;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * startTime and endTime stay strings here and are handed on unparsed.
	 */
	public int runApi1025(int callbackRequestId, final String taskId, final String pointId, final String startTime, final String endTime){
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1025);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1025(taskId, pointId, startTime, endTime);
					result.apiCode = 1025;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * Single-argument request keyed by taskId, reported under 1032.
	 */
	public int runApi1032(int callbackRequestId, final String taskId) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1032);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1032(taskId);
					result.apiCode = 1032;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * mobiles and nickNames are handed on as single strings; any splitting is left to the api
	 * layer.
	 */
	public int runApi1033(int callbackRequestId, final String taskId, final String mobiles, final String nickNames) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1033);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1033(taskId, mobiles, nickNames);
					result.apiCode = 1033;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * mobile, starId, nickname, vin and timeStamp are fixed when this method is called; only the
	 * registration id is read later, inside the task.
	 */
	public int runApi1001(int callbackRequestId, final String mobile, final String starId, final String nickname, final String vin, final long timeStamp) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1001);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					
					// CarOnlineApp.gpnsRegId is read when the task runs, not when the call is made, so
					// a value set in between is the one sent.
					Result result = api.callApi1001(mobile, starId, nickname, CarOnlineApp.gpnsRegId, vin, timeStamp);
					result.apiCode = 1001;
					sendResult(result, requestId, callbackRequestId);
				}
			};
			executor.execute(r);
		}
		
		return requestId;
	}
	
	/**
	 * Builds a fresh Result for the no-network case; -10 is the only statusCode this class sets
	 * itself, and every other status comes from a CarOnlineApi call. It is protected and takes
	 * apiCode, so each runApi method reports under its own number and subclasses can reuse it; it
	 * sends on the calling thread.
	 */
	protected void reportFailure(int callbackRequestId, int requestId, int apiCode) {
		Result result = new Result();
		result.statusCode = -10;
		result.apiCode = apiCode;
		sendResult(result, requestId, callbackRequestId);
	}
	
	/**
	 * regAddress is the last of four strings passed to callApi1005 in the order received.
	 */
	public int runApi1005(int callbackRequestId, final String phoneNo, final String password
			, final String vCode, final String regAddress) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1005);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1005(phoneNo, password, vCode, regAddress);
					result.apiCode = 1005;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The images array is captured by reference, so changes the caller makes to its elements
	 * before the task runs are what callApi1003 sees.
	 */
	public int runApi1003(int callbackRequestId, final String[] images, final String imgAddress
			, final String taskId, final String cmd) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1003);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1003(images, imgAddress, taskId, cmd);
					result.apiCode = 1003;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}

	/**
	 * The three long times and the int reviewResult go to callApi1004 in the same order as this
	 * method's parameters.
	 */
	public int runApi1004(int callbackRequestId, final String traceMsg, final String startPoint
			, final String endPoint, final long startTime, final long arrivalTime
			, final long motionTime, final String poiCode, final int reviewResult) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1004);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					
					Result result = api.callApi1004(traceMsg, startPoint, endPoint, startTime, arrivalTime, motionTime, poiCode, reviewResult);
					result.apiCode = 1004;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
		
		return requestId;
	}
	
	/**
	 * longitude and latitude are doubles here and are passed unchanged, longitude first.
	 */
	public int runApi1006(int callbackRequestId, final String address, final double longitude, final double latitude, final String destAddr, final String coId) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1006);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					
					Result result = api.callApi1006(address, longitude, latitude, destAddr, coId);
					result.apiCode = 1006;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
		
		return requestId;
	}
	
	/**
	 * Unlike the others, this method takes requestId from the caller and never draws a new one, so
	 * a caller can send a fresh 1006 request under an id it already holds and have the listener
	 * match the result to it. The returned value is the requestId passed in.
	 */
	public int runApi1006Offset(int callbackRequestId, int requestId, final String address, final double longitude, final double latitude, final String destAddr, final String coId) {
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// The offline failure is reported under the caller's id as well.
			reportFailure(callbackRequestId, requestId, 1006);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					
					Result result = api.callApi1006(address, longitude, latitude, destAddr, coId);
					result.apiCode = 1006;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
		
		return requestId;
	}
	
	/**
	 * mileage and start_at are strings and are passed on as given, in the same order.
	 */
	public int runApi1020(int callbackRequestId, final String location, final String poi_code
			, final String start_at, final String mileage, final String destination, final String address) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1020);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					
					Result result = api.callApi1020(location, poi_code, start_at, mileage, destination, address);
					result.apiCode = 1020;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
		
		return requestId;
	}
	
	/**
	 * newPassword and verificationCode go to callApi1002 in the order received, after phoneNo.
	 */
	public int runApi1002(int callbackRequestId, final String phoneNo, final String newPassword, final String verificationCode) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1002);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1002(phoneNo, newPassword, verificationCode);
					result.apiCode = 1002;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The Location object is captured by reference and read only when the task calls callApi1007,
	 * so if the caller keeps updating that same object, later values may be sent.
	 */
	public int runApi1007(int callbackRequestId, final String starCode, final String regId, 
			final String officeId, final Location location) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1007);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1007(starCode, regId, officeId, location);
					result.apiCode = 1007;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * statCode is the last parameter here but is passed second below.
	 */
	public int runApi1008(int callbackRequestId, final String phoneNo, 
			final String msgCode, final String nickname, final String statCode) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1008);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					// The api receives (phoneNo, statCode, msgCode, nickname), not this method's
					// parameter order; a change to either signature has to keep this mapping.
					Result result = api.callApi1008(phoneNo, statCode, msgCode, nickname);
					result.apiCode = 1008;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * latitude is the last parameter here but the second argument to callApi1009.
	 */
	public int runApi1009(int callbackRequestId, final String code
			, final int city_id, final String longitude, final int width
			, final String poiCode, final String extra
			, final String latitude) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1009);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					// For example, with code "c" and latitude "31.2" the api receives ("c",
					// "31.2", city_id, longitude, width, poiCode, extra).
					Result result = api.callApi1009(code, latitude, city_id, longitude, width, poiCode, extra);
					result.apiCode = 1009;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * city_id is a String here, while runApi1009 takes it as an int.
	 */
	public int runApi1015(int callbackRequestId, final String code, final String city_id
			, final int width, final String poi_code
			, final String latitude, final String longitude) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1015);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					// longitude moves to second place and latitude to last, so callApi1015 sees
					// (code, longitude, city_id, width, poi_code, latitude).
					Result result = api.callApi1015(code, longitude, city_id, width, poi_code, latitude);
					result.apiCode = 1015;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The four strings reach callApi1010 in the order received.
	 */
	public int runApi1010(int callbackRequestId, final String phoneNo, 
			final String password, final String nickname, final String msgCode) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1010);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1010(phoneNo, password, nickname, msgCode);
					result.apiCode = 1010;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * All nine values, including the int status and the long time, reach callApi1011 in the order
	 * received.
	 */
	public int runApi1011(int callbackRequestId, final String username, final String cardId
			, final String city_id, final int status, final String areaid, final String tags
			, final long time, final String poi_code, final String cityName) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1011);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1011(username, cardId, city_id, status, areaid, tags, time, poi_code, cityName);
					result.apiCode = 1011;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * username, cardId, tags and poi_code are passed to callApi1012 in the order received.
	 */
	public int runApi1012(int callbackRequestId, final String username
			, final String cardId
			, final String tags
			, final String poi_code) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1012);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1012(username, cardId, tags, poi_code);
					result.apiCode = 1012;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * latitude and longitude are strings here, passed latitude first.
	 */
	public int runApi1014(int callbackRequestId, final String starCode, 
			final String latitude, final String longitude, final String tags, 
			final String nickname) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1014);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1014(starCode, latitude, longitude, tags,
							nickname);
					result.apiCode = 1014;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * cities is handed on as one string, after statCode, keyword and geotabCode.
	 */
	public int runApi1013(int callbackRequestId, final String statCode, 
			final String keyword, final String geotabCode, final String cities) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1013);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1013(statCode, keyword, geotabCode, cities);
					result.apiCode = 1013;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The five strings reach callApi1016 in the order received; failure and success are both
	 * reported under 1016.
	 */
	public int runApi1016(int callbackRequestId, final String starCode, 
			final String regId, final String sessionId, final String iconUrl, 
			final String mileage) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1016);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1016(starCode, regId, sessionId, iconUrl, mileage);
					result.apiCode = 1016;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * Reads CarOnlineApp.regId when the task runs and reports under 1016 too, so a listener can
	 * only tell its results from runApi1016's by request id, not by apiCode.
	 */
	public int runApi1016Alt(int callbackRequestId, final String starCode, 
			final String regId) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1016);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1016WithAppRegId(starCode, regId, CarOnlineApp.regId);
					result.apiCode = 1016;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The icons list is captured by reference and read inside the task, so items added or removed
	 * before the task runs change what is sent.
	 */
	public int runApi1017(int callbackRequestId, final String mile, 
			final String speed, final ArrayList<String> icons) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1017);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1017(mile, speed, icons);
					result.apiCode = 1017;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * star_id, address and name reach callApi1018 in that order.
	 */
	public int runApi1018(int callbackRequestId, final String star_id
			, final String address, final String name) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1018);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1018(star_id, address, name);
					result.apiCode = 1018;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The parameters l, v and p, like the rest, are passed to callApi1019 unchanged and in the
	 * same positions.
	 */
	public int runApi1019(int callbackRequestId, final String l, final String v
			, final String poiCode, final boolean p, final int rcw
			, final int rch, final String addrCode
			, final boolean reviveFlag, final boolean resetRadius) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1019);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1019(l, v, poiCode, p, rcw, rch, addrCode, reviveFlag, resetRadius);
					result.apiCode = 1019;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The seven doubles and poiCode reach callApi1034 in the order received; callbackRequestId is
	 * declared final only here, which changes nothing, since the other methods' callback ids are
	 * effectively final.
	 */
	public int runApi1034(final int callbackRequestId, final double xIn, final double xOut, final double yMax,
			final double yUp, final double p, final double zHShiftD,
			final double zHShiftU, final String poiCode) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1034);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1034(xIn, xOut, yMax, yUp, p, zHShiftD, zHShiftU, poiCode);
					result.apiCode = 1034;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * starCode and regId are handed to callApi1065 as given.
	 */
	public int runApi1065(int callbackRequestId, final String starCode
			, final String regId) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1065);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1065(starCode, regId);
					result.apiCode = 1065;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * starCode, nickname and username reach callApi1066 in that order.
	 */
	public int runApi1066(int callbackRequestId, final String starCode
			, final String nickname, final String username) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1066);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1066(starCode, nickname, username);
					result.apiCode = 1066;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * The four strings, token last, reach callApi1818 in the order received.
	 */
	public int runApi1818(int callbackRequestId, final String starCode,
			final String regId, final String status, final String token) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 1818);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi1818(starCode, regId, status, token);
					result.apiCode = 1818;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	/**
	 * Single-argument request keyed by starCode, reported under 2280.
	 */
	public int runApi2280(int callbackRequestId, final String starCode) {
		final int requestId = nextRequestId();
		
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			reportFailure(callbackRequestId, requestId, 2280);
		} else {
			Runnable r = new Runnable() {

				public void run() {
					Result result = api.callApi2280(starCode);
					result.apiCode = 2280;
					sendResult(result, requestId, callbackRequestId);

				}
			};
			executor.execute(r);
		}
				
		
		return requestId;
	}
	
	
	// Class used for the client Binder
	public class LocalBinder extends Binder {
		/**
		 * Returns this service itself, so a client that casts the IBinder from onBind to
		 * LocalBinder calls the runApi methods directly on this object; the cast works only when
		 * the client runs in the same process.
		 */
		public AppWidgetCarOnlineAppService getService() {
			return AppWidgetCarOnlineAppService.this;
		}
	}

}
