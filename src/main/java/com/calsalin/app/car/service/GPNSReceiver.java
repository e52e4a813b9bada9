/*
 * Handles two push broadcasts: a channel-id broadcast, whose id is kept in CarOnlineApp and saved
 * to preferences, and a notification-opened broadcast, which starts FilterActivity with the
 * message extras. When an id arrives and login and binding data are all set, the receiver stores
 * the context in a field and runs registerTask on a new thread. registerTask passes the account,
 * password, id, provider and server time to CarOnlineApi and then sets isRegistered.
 */
package com.calsalin.app.car.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.activity.FilterActivity;
import com.calsalin.app.framework.util.StringUtils;

public class GPNSReceiver extends BroadcastReceiver {
	/**
	 * Set just before registerTask's thread starts, because the task reads it to build
	 * CarOnlineApi.
	 */
	private Context context;
  
  @Override
  public void onReceive(Context context, Intent intent) {
	  
	  Bundle bundle=intent.getExtras();
	  
	  if(intent.getAction().equals("com.garroria.gpns.intent.CHANNEL_ID")){	  
	      CarOnlineApp.gpnsRegId=bundle.getString("channelId");
	      SharedPreferences sharedPref = context.getSharedPreferences("GPNS_REG_ID",0);
	      SharedPreferences.Editor editor = sharedPref.edit();
	      editor.putString("GPNS_REG_ID", CarOnlineApp.gpnsRegId);
	      editor.commit();	
	      
	      // Only a logged-in user with non-empty account, password and provider triggers
	      // registration; otherwise the id is just stored.
	      if(CarOnlineApp.isLoggedIn && !StringUtils.isEmpty(CarOnlineApp.bindAccount) && !StringUtils.isEmpty(CarOnlineApp.bindPassword) && !StringUtils.isEmpty(CarOnlineApp.pushProvider)){
			  this.context=context;
			  System.out.println("GpnsReceiver token----------");
			  new Thread(registerTask).start();   
	      }	      
	      
	  }else if (intent.getAction().equals("com.garroria.gpns.intent.NOTIFICATION_OPENED")) { /** The Intent of Notification opened.*/
		  String gnpsMsg = bundle.getString("gnpsPushMsg");
		  String sameMsg = bundle.getString("content");
		  Intent filterIntent = new Intent(context, FilterActivity.class);
		  filterIntent.putExtra("gnps_msg", gnpsMsg);
		  filterIntent.putExtra("same_msg", sameMsg);
		  // A receiver's context is not an activity, so starting an activity from it needs a new
		  // task.
		  filterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  context.startActivity(filterIntent);
	  }	  
	  
  }


  // Registers the push channel for the logged-in account off the main thread.
  Runnable registerTask=new Runnable()
  { 
      public void run() {

        // Registration also needs the server time and host (API 2280), checked when the thread runs.
        if(CarOnlineApp.serverTime!=0&&!StringUtils.isEmpty(CarOnlineApp.serverHost))
        {
        	   new CarOnlineApi(context).callApi1001(CarOnlineApp.bindAccount, CarOnlineApp.bindPassword, "account", CarOnlineApp.gpnsRegId, CarOnlineApp.pushProvider, CarOnlineApp.serverTime);           
                   CarOnlineApp.isRegistered=true;
        }      
           
         
       }  
     } ;

    
}
