/*
 * Runs a bound Android service that turns each server API call into an asynchronous request
 * identified by an integer id. A client in the same process binds, gets the service through
 * LocalBinder, and calls a requestApi method. Most of these take a fresh id from nextRequestId,
 * check connectivity, and then either report a no-network Result at once or queue a task on the
 * inherited executor. Each task calls the matching CarOnlineApi method, stamps the Result with the
 * API code, and passes it to sendResult with the request id and the caller's userId. The apiClient
 * created in onCreate is shared by all tasks, so onCreate must have run before any request is
 * made.
 */
package com.calsalin.app.car.service;

import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.log.LogUploadInfo;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.NetworkUtils;

import java.util.ArrayList;

/**
 * The nextRequestId, executor and sendResult members used by the request methods come from
 * BaseService and are not declared in this class.
 */
public class CarOnlineAppService extends BaseService {

	/**
	 * onBind returns an instance of this class, and getService returns the enclosing service
	 * object itself rather than a proxy. A client can therefore only cast the IBinder back to
	 * LocalBinder and call the service directly when it runs in the same process.
	 */
	public class LocalBinder extends Binder{
		public CarOnlineAppService getService(){
			return CarOnlineAppService.this;
		}
	}
	
	/**
	 * Assigned once in onCreate and then shared by every queued task, so all API traffic from this
	 * service goes through this one instance.
	 */
	private CarOnlineApi apiClient; 
	
	/**
	 * Created with the service, so every call to onBind hands out the same binder object.
	 */
	protected final IBinder binder = new LocalBinder();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned here, after the framework has attached the service's context, rather than in
		// the field initializer. The request methods depend on this having happened before their
		// tasks run.
		apiClient = new CarOnlineApi(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The Intent is not examined, so every binding client receives the same LocalBinder.
		return this.binder;
	}
	
	
	
	/**
	 * This is the pattern shared by the request methods below. The id is taken first so that both
	 * branches report under it. When no network is available, the error Result is delivered on the
	 * caller's thread before this method returns. Otherwise the API call is queued and the id
	 * comes back at once. For example, if nextRequestId yields 7 while offline, a Result with
	 * statusCode -10 and apiCode 1022 is sent under id 7, and then 7 is returned.
	 */
	public int requestApi1022(final int userId, final String regId, final String url) {
		final int requestId = nextRequestId();
		// Connectivity is checked only once, at request time. If the network drops after this
		// point, this check does not catch it, and the outcome depends on what callApi1022
		// returns.
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1022);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					// This call runs on an executor thread, not on the thread that called
					// requestApi1022. regId and url are read from the captured final parameters.
					Result r = apiClient.callApi1022(regId, url);
					// apiCode is assigned after the call and overwrites any value the client put
					// there. Receivers can then tell which API a Result belongs to when several
					// requests are pending.
					r.apiCode = 1022;
					// userId only addresses the reply. requestId lets the receiver match this
					// Result with the value that requestApi1022 returned.
					sendResult(r, requestId, userId);
				}
			};
			// The task is queued, not run, so it may still be pending when the id is returned.
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Only mobileOs reaches the server. The int userId is used solely to route the Result back.
	 */
	public int requestApi1023(final int userId, final String mobileOs) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1023);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1023(mobileOs);
					r.apiCode = 1023;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * password, mobileNumber, routeName and routeAddress are forwarded in the same order they are
	 * declared.
	 */
	public int requestApi1021(final int userId, final String password, final String mobileNumber, final String routeName, final String routeAddress) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1021);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1021(password, mobileNumber, routeName, routeAddress);
					r.apiCode = 1021;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * phone, deviceId and mobileOs are forwarded unchanged, in declaration order.
	 */
	public int requestApi1084(final int userId, final String phone, final String deviceId, final String mobileOs) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1084);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1084(phone, deviceId, mobileOs);
					r.apiCode = 1084;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * The call passes routeName, mobileNumber and password in declaration order. All three are
	 * Strings, so swapping two of them in the call would still compile.
	 */
	public int requestApi1024(final int userId, final String routeName, final String mobileNumber, final String password) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1024);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1024(routeName, mobileNumber, password);
					r.apiCode = 1024;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * The arguments match requestApi1024 with country added at the end. The order of the String
	 * arguments in the call is kept the same as in the parameter list.
	 */
	public int requestApi1025(final int userId, final String routeName, final String mobileNumber, final String password, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1025);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1025(routeName, mobileNumber, password, country);
					r.apiCode = 1025;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * The single phone number string is the only value sent. The reply is addressed by userId and
	 * the returned id.
	 */
	public int requestApi1032(final int userId, final String userPhoneNo) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1032);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1032(userPhoneNo);
					r.apiCode = 1032;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Both the current and the new password are sent in one call. Nothing in this method checks
	 * either value for null or emptiness before queuing.
	 */
	public int requestApi1033(final int userId, final String phone, final String password, final String newPassword) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1033);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1033(phone, password, newPassword);
					r.apiCode = 1033;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	
	
	/**
	 * Both the regId argument and CarOnlineApp.gpnsRegId are forwarded. expiredTime is a long and
	 * is passed through without conversion.
	 */
	public int requestApi1001(final int userId, final String regId, final String password, final String userPhoneNo, final String verCode, final long expiredTime) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1001);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					// CarOnlineApp.gpnsRegId is read when the task runs on the worker thread, not when
					// requestApi1001 is called. A change made in between is what gets sent. The
					// regId parameter is passed separately, alongside it.
					Result r = apiClient.callApi1001(regId, password, userPhoneNo, CarOnlineApp.gpnsRegId, verCode, expiredTime);
					r.apiCode = 1001;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * Builds a Result that never touched the server and sends it through the same sendResult path
	 * as a real reply. Callers can then handle the offline case and server outcomes in one place.
	 * It runs on whichever thread called the request method.
	 */
	protected void reportError(final int userId, final int requestId, int apiCode) {
		Result r = new Result();
		// -10 marks the no-network case. No other place in this file sets statusCode.
		r.statusCode = -10;
		r.apiCode = apiCode;
		this.sendResult(r, requestId, userId);
	}
	
	/**
	 * userId and userId2 are not interchangeable here. The int is never sent to the server, and
	 * the String is never used for routing.
	 */
	public int requestApi1005(final int userId, final String userPhoneNo, final String userId2, final String phoneNo, final String verCode) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1005);
		}else{
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1005(userPhoneNo, userId2, phoneNo, verCode);
					r.apiCode = 1005;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * userPhoneNo is an array captured by reference. Any element the caller changes before the
	 * task runs is what callApi1003 receives.
	 */
	public int requestApi1003(final int userId, final String[] userPhoneNo, final String userPassword, final String geoIndex, final String recommendCode) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1003);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1003(userPhoneNo, userPassword, geoIndex, recommendCode);
					r.apiCode = 1003;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * percentMsg, percentPhone and percentTraffic are longs and doWork is an int, all forwarded in
	 * declaration order. As in requestApi1005, userId2 goes to the server while userId only routes
	 * the Result.
	 */
	public int requestApi1004(final int userId, final String userPhoneNo, final String userPassword, final String verCode, final long percentMsg, final long percentPhone, final long percentTraffic, final String userId2, final int doWork) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1004);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1004(userPhoneNo, userPassword,  verCode, percentMsg, percentPhone, percentTraffic, userId2, doWork);
					r.apiCode = 1004;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * version is not declared final but is read inside the anonymous Runnable. It must stay
	 * effectively final, or the class will not compile.
	 */
	public int requestApi1006(final int userId, final String regId, final double latitude, final double longitude, String version, final String userPhoneNo) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1006);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1006(regId, latitude, longitude, version, userPhoneNo);
					r.apiCode = 1006;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	// Reports under the caller's request id instead of allocating a new one
	public int requestApi1006Indexed(final int userId, final int requestId, final String regId, final double latitude, final double longitude, String version, final String userPhoneNo) {
		// No id is allocated here, so the caller must ensure uniqueness. If an id still in flight
		// is reused, two Results arrive under the same id and cannot be told apart by id alone.
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			// The offline Result carries apiCode 1006, the same as the non-indexed variant. Both
			// methods therefore look identical to a receiver apart from the id.
			reportError(userId, requestId, 1006);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1006(regId, latitude, longitude, version, userPhoneNo);
					r.apiCode = 1006;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		// Returns the id the caller passed in, unchanged.
		return requestId;
	}
	
	/**
	 * The six String values are forwarded in declaration order. oldMobileNumber comes before
	 * newMobileNumber, and a swap would not be caught by the compiler.
	 */
	public int requestApi1020(final int userId, final String password, final String authDeviceStr, final String oldMobileNumber, final String newMobileNumber, final String verCode, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1020);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1020(password, authDeviceStr, oldMobileNumber, newMobileNumber, verCode, country);
					r.apiCode = 1020;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * regId, verCode and country are forwarded in declaration order.
	 */
	public int requestApi1002(final int userId, final String regId, final String verCode, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1002);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1002(regId, verCode, country);
					r.apiCode = 1002;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * location is a Location object captured by reference. If the caller keeps updating the same
	 * object, the values sent are those it holds when the task runs, not when the request was
	 * made.
	 */
	public int requestApi1007(final int userId, final String regId, final String deviceId, final String routeName, final Location location) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1007);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1007(regId, deviceId, routeName, location);
					r.apiCode = 1007;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Four Strings are forwarded to callApi1008. Check that method's parameter order before
	 * editing this call, because the compiler cannot detect swapped Strings.
	 */
	public int requestApi1008(final int userId, final String regId, final String password, final String userPhoneNo, final String verCode) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1008);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1008(regId, verCode, password, userPhoneNo);
					r.apiCode = 1008;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	

	/**
	 * userPhoneNo is declared last here but is passed second, right after regId, in the call
	 * below. status and level are ints and the rest are Strings.
	 */
	public int requestApi1009(final int userId, final String regId, final int status, final String deviceId, final int level, final String routeName, final String authCode, final String userPhoneNo) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1009);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1009(regId, userPhoneNo, status, deviceId, level, routeName, authCode);
					r.apiCode = 1009;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * As in requestApi1009, userPhoneNo moves to second position in the call. status is an int
	 * placed between routeName and authCode.
	 */
	public int requestApi1015(final int userId, final String regId, final String routeName, final int status, final String authCode, final String deviceId, final String userPhoneNo) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1015);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1015(regId, userPhoneNo, routeName, status, authCode, deviceId);
					r.apiCode = 1015;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * regId, userPhoneNo, authCode and deviceId are forwarded in declaration order.
	 */
	public int requestApi1010(final int userId, final String regId, final String userPhoneNo, final String authCode, final String deviceId) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1010);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1010(regId, userPhoneNo, authCode, deviceId);
					r.apiCode = 1010;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * mealType is an int and expiredTime a long, and the other values are Strings. All are passed
	 * after userId in declaration order.
	 */
	public int requestApi1011(final int userId,final String regId,final String userPhoneNo, final String authCode, final int mealType, final String mealKeyType, final String mealId, final long expiredTime, final String reginQM, final String deviceId) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1011);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1011(regId, userPhoneNo, authCode, mealType, mealKeyType, mealId, expiredTime, reginQM, deviceId);
					r.apiCode = 1011;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * expiredTime is a long. vid and lacCid are Strings forwarded as given, without parsing.
	 */
	public int requestApi2575(final int userId, final String regId, final String token, final long expiredTime, final String deviceId, final String vid, final String lacCid) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2575);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi2575(regId, token, expiredTime, deviceId, vid, lacCid);
					r.apiCode = 2575;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * lbsLati and lbsLongi are Strings here, unlike the double coordinates that requestApi1006 and
	 * requestApi1034 take. Any formatting of them happens before this call.
	 */
	public int requestApi2576(final int userId, final String regId, final String token, final long expiredTime, final String deviceId, final int status, final int level, final String authCode, final String lbsLati, final String lbsLongi) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2576);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi2576(regId, token, expiredTime, deviceId, status, level, authCode, lbsLati, lbsLongi);
					r.apiCode = 2576;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	
	/**
	 * regId, userPhoneNo, verCode and country are forwarded in declaration order.
	 */
	public int requestApi1012(final int userId, final String regId, final String userPhoneNo, final String verCode, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1012);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1012(regId, userPhoneNo, verCode, country);
					r.apiCode = 1012;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * id is a String sent to the server. It is separate from the int userId, which only routes the
	 * reply.
	 */
	public int requestApi1014(final int userId, final String regId, final String password, final String id, final String phone, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1014);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1014(regId, password, id, phone, country);
					r.apiCode = 1014;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Unlike most requests here, this one takes no regId, and job is the first value sent.
	 */
	public int requestApi1013(final int userId, final String job, final String strPhone, final String authCode, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1013);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1013(job, strPhone, authCode, country);
					r.apiCode = 1013;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Two overloads share API code 1016, so a receiver cannot tell from apiCode which one produced
	 * a Result. This overload takes regId from its caller.
	 */
	public int requestApi1016(final int userId, final String regId, final String newPcgMobile, final String pswdMD5, final String mobileNo, final String country) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1016);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1016(regId,newPcgMobile, pswdMD5, mobileNo, country);
					r.apiCode = 1016;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * This overload takes no regId parameter. callApi1016WithAppRegId receives CarOnlineApp.regId
	 * as read when the task runs, so a change made between the call and the run is what gets sent.
	 */
	public int requestApi1016(final int userId, final String oldPcgMobile, final String newPcgMobile) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1016);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1016WithAppRegId(oldPcgMobile, newPcgMobile, CarOnlineApp.regId);
					r.apiCode = 1016;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * PcgMobile is an ArrayList captured by reference. Entries added or removed by the caller
	 * before the task runs change what is sent.
	 */
	public int requestApi1017(final int userId, final String MobileNo, final String PswdMD5, final ArrayList<String> PcgMobile) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1017);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1017(MobileNo, PswdMD5, PcgMobile);
					r.apiCode = 1017;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * regId, authCode and oldMobile are forwarded in declaration order.
	 */
	public int requestApi1018(final int userId, final String regId, final String authCode, final String oldMobile) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1018);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1018(regId, authCode, oldMobile);
					r.apiCode = 1018;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * Three booleans and two ints are mixed in with Strings. The call keeps the declaration order,
	 * so a new parameter must be added at the same position in both places.
	 */
	public int requestApi1019(final int userId, final String REGID, final String AuthCodeStr, final String OldmobileNo,final boolean UpdateNumber, final int AtType, final int EnableProtection,final String NewmobileNo, final boolean CheckRouter, final boolean SetAuthInfo) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1019);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1019(REGID, AuthCodeStr, OldmobileNo, UpdateNumber, AtType, EnableProtection, NewmobileNo, CheckRouter, SetAuthInfo);
					r.apiCode = 1019;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
	
	/**
	 * The six coordinates form three latitude and longitude pairs, and conformRadius is also a
	 * double. Because they share a type, a swapped pair compiles without warning.
	 */
	public int requestApi1034(final int userId,final double tLatitude,final double tLongitude,final double start_latitude,final double start_longitude,final double mylatitude, final double mylongitude, final double conformRadius, final String language) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1034);
		}else {
			Runnable runnable = new Runnable()  {
				@Override
				public void run() {
					Result r = apiClient.callApi1034(tLatitude, tLongitude, start_latitude, start_longitude, mylatitude, mylongitude, conformRadius, language);
					r.apiCode = 1034;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * Only regId and mobileNumber are sent.
	 */
	public int requestApi1065(final int userId, final  String regId,final String mobileNumber ) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1065);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1065(regId,mobileNumber );
					r.apiCode = 1065;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * regId, pcgMobile and mobileNumber are forwarded in declaration order.
	 */
	public int requestApi1066(final int userId, final String regId, final String pcgMobile,final String mobileNumber ) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1066);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1066(regId,pcgMobile ,mobileNumber);
					r.apiCode = 1066;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * regId, mobileNumber and vid are forwarded in declaration order.
	 */
	public int requestApi1067(final int userId, final String regId,final String mobileNumber,final String vid ) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1067);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1067(regId,mobileNumber ,vid);
					r.apiCode = 1067;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * result is an int argument sent to the server. It is distinct from the Result object built
	 * inside the task.
	 */
	public int requestApi1068(final int userId, final String regId,final boolean isFamily,final int result,final String pcgMobile,final String login ) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1068);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1068(regId,isFamily,result,pcgMobile ,login);
					r.apiCode = 1068;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * regId, newPcgMobile and login are forwarded in declaration order.
	 */
	public int requestApi1069(final int userId, final String regId,final String newPcgMobile ,final String login) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1069);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1069(regId, newPcgMobile, login);
					r.apiCode = 1069;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * phoneNo and MobileNumber are two separate Strings, and both are forwarded, with fromLogin as
	 * a boolean between regId and phoneNo.
	 */
	public int requestApi1070(final int userId, final String regId, final boolean fromLogin,final String phoneNo,final String deviceId,final String MobileNumber ) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1070);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1070(regId,fromLogin,phoneNo,deviceId ,MobileNumber);
					r.apiCode = 1070;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * isFamily is a boolean placed between Phone and MobileNumber, matching the order of the call.
	 */
	public int requestApi1071(final int userId, final String regId, final String Phone,final boolean isFamily, final String MobileNumber,final String vid) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1071);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1071(regId,Phone,isFamily, MobileNumber ,vid);
					r.apiCode = 1071;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * timestamp is a long forwarded as given, and no clock is read here. The coordinates are
	 * doubles.
	 */
	public int requestApi1256(final int userId, final double currentLati, final double currentLongi, final long timestamp, final String vid) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1256);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1256(currentLati,currentLongi,timestamp,vid);
					r.apiCode = 1256;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * oldMobileNumber precedes newMobileNumber in both the parameter list and the call.
	 */
	public int requestApi1072(final int userId, final String regId,final  String PcgMobile, final String oldMobileNumber, final String newMobileNumber) {
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1072);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1072(regId,PcgMobile, oldMobileNumber, newMobileNumber);;
					r.apiCode = 1072;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * No regId or phone number is passed. The request is described by two int types, the departure
	 * coordinates and two address strings.
	 */
	public int requestApi1512(final int userId, final int orderType, final int requestTaxiType, final double depLatitude, final double depLongitude, final String depAddress, final String desAddress){
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1512);
		}else {
			Runnable runnable = new Runnable() {
		
				@Override
				public void run() {
					Result r = apiClient.callApi1512(orderType,requestTaxiType, depLatitude, depLongitude, depAddress, desAddress);
					r.apiCode = 1512;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * orderId and orderCancelState are both Strings and are forwarded as given.
	 */
	public int requestApi1513(final int userId, final String orderId, final String orderCancelState){
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1513);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1513(orderId,orderCancelState);
					r.apiCode = 1513;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}


	/**
	 * Takes the same arguments as requestApi1512 plus bookTime, an int appended last. The two
	 * methods report under different API codes.
	 */
	public int requestApi1514(final int userId, final int orderType, final int requestTaxiType, final double depLatitude, final double depLongitude, final String depAddress, final String desAddress, final int bookTime){
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1514);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1514(orderType,requestTaxiType, depLatitude, depLongitude, depAddress, desAddress, bookTime);
					r.apiCode = 1514;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * regId, phoneNo and deviceId are forwarded in declaration order.
	 */
	public int requestApi1768(final int userId, final String regId, final String phoneNo, final String deviceId){
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1768);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1768(regId, phoneNo, deviceId);
					r.apiCode = 1768;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * Takes nothing but the routing userId. The id allocation, the network check and the -10
	 * offline Result still apply.
	 */
	public int requestApi2024(final int userId){
		final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2024);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi2024();
					r.apiCode = 2024;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * APPID, imgCode, sessionId and mobile are forwarded in declaration order.
	 */
	public int requestApi1818(final int userId, final String APPID, final String imgCode,  final String sessionId, final String mobile){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1818);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1818(APPID, imgCode, sessionId, mobile);
					r.apiCode = 1818;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * func is an int forwarded last, after five Strings.
	 */
	public int requestApi1833(final int userId, final String modifyMobile, final String rM5, final String sessionId, final String mobileId, final String language, final int func){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1833);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1833(modifyMobile, rM5, sessionId, mobileId, language, func);
					r.apiCode = 1833;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * APPID, REGID, MD5 and mobileId are forwarded in declaration order.
	 */
	public int requestApi1819(final int userId, final String APPID, final String REGID, final String MD5, final String mobileId){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1819);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1819(APPID, REGID, MD5, mobileId);
					r.apiCode = 1819;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * APPID, REGID and mobileId are forwarded in declaration order.
	 */
	public int requestApi1851(final int userId, final String APPID, final String REGID, final String mobileId){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 1851);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi1851(APPID, REGID, mobileId);
					r.apiCode = 1851;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * APPID is the only value sent to the server.
	 */
	public int requestApi2280(final int userId, final String APPID){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2280);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi2280(APPID);
					r.apiCode = 2280;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * startDate is an int and is passed through without conversion.
	 */
	public int requestApi2281(final int userId, final String appId, final String mobileNumber, final int startDate){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2281);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi2281(appId, mobileNumber, startDate);
					r.apiCode = 2281;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * logInfo is captured by reference. Fields the caller changes before the task runs are what
	 * callApi2282 sees.
	 */
	public int requestApi2282(final int userId, final LogUploadInfo logInfo){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2282);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi2282(logInfo);
					r.apiCode = 2282;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * APPID is the only value sent, as in requestApi2280, but this request reports under API code
	 * 2284.
	 */
	public int requestApi2284(final int userId, final String APPID){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2284);
		}else {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					Result r = apiClient.callApi2284(APPID);
					r.apiCode = 2284;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}

	/**
	 * This request also captures logInfo by reference, like requestApi2282, but reports under API
	 * code 2283.
	 */
	public int requestApi2283(final int userId, final LogUploadInfo logInfo){
	final int requestId = nextRequestId();
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			reportError(userId, requestId, 2283);
		}else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Result r = apiClient.callApi2283(logInfo);
					r.apiCode = 2283;
					sendResult(r, requestId, userId);
				}
			};
			this.executor.execute(runnable);
		}
		return requestId;
	}
}
