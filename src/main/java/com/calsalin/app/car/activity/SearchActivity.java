/*
 * Lists the current sub-account's devices as an expandable list grouped by group, with All, Online
 * and Offline tabs and a name-or-number filter. The device data comes from the shared
 * AppUtils.devicesByGroup map, keyed by AppUtils.currentSubAccount.id, and is copied into the
 * devices field, which holds the current tab's list. The adapter regroups whatever list it is
 * given. A tapped row is matched by IMEI back to its index in the full list, and that index
 * becomes AppUtils.loginState. Every exit, including back and the title button, goes through
 * exitToHome. exitToHome may first launch a monitor activity picked by map type, then sends the
 * user to the launcher home screen.
 */
package com.calsalin.app.car.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalin.app.car.AppUtils;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Device;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.framework.util.StringUtils;
import com.calsalin.app.framework.util.TimeFormatUtils;
import com.calsalin.app.framework.widget.ObservableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Device list with a name/number filter and all/online/offline tabs. Choosing a device sets
 * AppUtils.loginState, updates the widget and leaves to the home screen.
 */
public class SearchActivity extends Activity implements
        TextWatcher , View.OnClickListener, ExpandableListView.OnChildClickListener {
	/** 标题栏 */
	private TextView titleText; // 标题
	private ImageButton leftButton; // 左侧按钮
	private LinearLayout allDeviceLayout;
	private LinearLayout onlineDeviceLayout;
	private LinearLayout offlineDeviceLayout;
	private TextView allCountText;
	private TextView onlineCountText;
	private TextView offlineCountText;

	private ObservableListView resultList;
	private DeviceListAdapter adapter;
	private ClearEditView searchEdit;
	private InputMethodManager inputManager;
	/**
	 * Holds the list for the selected tab. The text filter searches this list, so a search on the
	 * Online tab only finds online devices.
	 */
	private ArrayList<Device> devices = new ArrayList<Device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
	}

	/**
	 * Order matters here. Groups can only be expanded after setDevices has filled the adapter,
	 * because getGroupCount is 0 before that.
	 */
	void initViews() {
		inputManager=(InputMethodManager)getSystemService(SearchActivity.INPUT_METHOD_SERVICE);
		titleText = (TextView) findViewById(R.id.title_text);
	    titleText.setText(R.string.car_list);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);

		allCountText = (TextView) findViewById(R.id.tv_allDeviceVew_sub);
        onlineCountText = (TextView) findViewById(R.id.tv_allDeviceOnVew_sub);
        offlineCountText = (TextView) findViewById(R.id.tv_allDeviceOffVew_sub);
        
    	allDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceVew);
        onlineDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceOnVew);
        offlineDeviceLayout = (LinearLayout) findViewById(R.id.allDeviceOffVew);
        
        allDeviceLayout.setOnClickListener(this);
        onlineDeviceLayout.setOnClickListener(this);
        offlineDeviceLayout.setOnClickListener(this);
        
        // All starts selected, to match loadDevicesAndCounts filling devices with the unfiltered
        // list.
        allDeviceLayout.setSelected(true);
        onlineDeviceLayout.setSelected(false);
        offlineDeviceLayout.setSelected(false);
        
		searchEdit = (ClearEditView) findViewById(R.id.search_ev);
		searchEdit.addTextChangedListener(this);

		adapter = new DeviceListAdapter(this);
		resultList = (ObservableListView) findViewById(R.id.result_lv);
		resultList.setAdapter(adapter);
		resultList.setOnChildClickListener(this);
		loadDevicesAndCounts();
		adapter.setDevices(devices);
		
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			resultList.expandGroup(i);
		}

	}

	@Override
	public void onBackPressed() {
		exitToHome();
	}


	/**
	 * Counts always come from the full list loaded here, so they do not change when tabs switch.
	 * Online uses states 0 or 1 and offline uses everything else, so the two always add up to all.
	 * For example, 5 devices with 3 in state 0 or 1 show (5), (3) and (2). Any exception is
	 * swallowed, which can leave the count labels unset.
	 */
	private void loadDevicesAndCounts() {
	    try {
	      // Without a map or a current sub-account, devices stays empty and the counts show (0).
	      if(AppUtils.devicesByGroup !=null && AppUtils.currentSubAccount !=null){
	        ArrayList<Device> TempDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
	         if (TempDevices != null){
	             devices.addAll(TempDevices);
	         }
	      }
	        String all = Integer.toString(devices.size());
	        allCountText.setText("("+all+")");
	        
	        String online = Integer.toString(filterOnline(devices).size());
	        onlineCountText.setText("("+online+")");
	        
	        String offline = Integer.toString(filterOffline(devices).size());
	        offlineCountText.setText("("+offline+")");
	    } catch (Exception e) {
	       
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Matching is a case-insensitive substring test on name or number. For example, "ab"
		// matches a device numbered "CAB-1". Groups are re-expanded only when something matched.
		if (s.length() > 0 && devices != null && devices.size() > 0) {
			ArrayList<Device> results = new ArrayList<Device>();
			for (Device d : devices) {
				if (d.name.toLowerCase().contains(s.toString().toLowerCase())
						|| d.number.toLowerCase()
								.contains(s.toString().toLowerCase())) {
					results.add(d);
				}
			}
			adapter.setDevices(results);
			if (results.size() > 0) {
				int groupCount = adapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					resultList.expandGroup(i);
				}
			}
		} else {
			// Empty text restores the tab's list only when the field's hint contains the
			// search_key string. The soft keyboard is hidden in either case.
			if (searchEdit.getHint().toString().contains(getString(R.string.search_key))) {
				adapter.setDevices(devices);
				int groupCount = adapter.getGroupCount();
				for (int i = 0; i < groupCount; i++) {
					resultList.expandGroup(i);
				}
			}
			inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),1);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (adapter != null) {
			// Adapter positions are translated back to an index in the account's full device list
			// by matching IMEI. That index is what goes into loginState.
			Device d = adapter.getDevice(groupPosition, childPosition);
			// With no full list for the current sub-account there is nothing to map the tap onto,
			// so the click is left unhandled.
			if (AppUtils.devicesByGroup == null || AppUtils.currentSubAccount == null
              || AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id) == null) {
        return false;
      }
      if (d != null) {
        // A linear scan that stops at the first IMEI match. For example, a filtered row at group
        // 1, child 0 whose IMEI sits at index 4 of the full list sets loginState to 4. If nothing
        // matches, nothing changes and the screen stays open.
        for (int ii = 0; ii < AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).size(); ii ++) {
          Device dd = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id).get(ii);
          if (dd != null && dd.imei.equals(d.imei)) {
            AppUtils.loginState = ii;
            AppUtils.sendWidgetUpdate(SearchActivity.this, 0);
            exitToHome();
            break;
          }
        }
      }
		}
		return false;
	}


	@Override
	public void onClick(View v) {
		
		// Each tab acts only when it is not already selected. Clearing the search text fires
		// afterTextChanged with the old list before devices is refilled, and the setDevices call
		// that follows replaces that.
		if (v == leftButton) {
			exitToHome();
		}else if(v == allDeviceLayout){
			if(!allDeviceLayout.isSelected()){
				allDeviceLayout.setSelected(true);
				onlineDeviceLayout.setSelected(false);
				offlineDeviceLayout.setSelected(false);
		    	            
		    	searchEdit.setText("");
		    	devices.clear();
		    	if(AppUtils.devicesByGroup !=null && AppUtils.currentSubAccount !=null){
		            ArrayList<Device> TempDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
		             if (TempDevices != null){
		                 devices.addAll(TempDevices);
		             }
		         }
		    	adapter.setDevices(devices);
			}
		}else if(v == onlineDeviceLayout){
		   if(!onlineDeviceLayout.isSelected()){
			   allDeviceLayout.setSelected(false);
			   onlineDeviceLayout.setSelected(true);
			   offlineDeviceLayout.setSelected(false);
	              
	            searchEdit.setText("");
	            devices.clear();
	            if(AppUtils.devicesByGroup !=null && AppUtils.currentSubAccount !=null){
	                ArrayList<Device> TempDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
	                 if (TempDevices != null){
	                    devices.addAll(filterOnline(TempDevices));
	                 }
	            }
	            adapter.setDevices(devices);
			}
		}else if(v == offlineDeviceLayout){
		   if(!offlineDeviceLayout.isSelected()){
			   allDeviceLayout.setSelected(false);
			   onlineDeviceLayout.setSelected(false);
			   offlineDeviceLayout.setSelected(true);
	              
	            searchEdit.setText("");
	            devices.clear();
	            if(AppUtils.devicesByGroup !=null && AppUtils.currentSubAccount !=null){
	                ArrayList<Device> TempDevices = AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id);
	                 if (TempDevices != null){
	                    devices.addAll(filterOffline(TempDevices));
	                 }
	            }
	            adapter.setDevices(devices);
			}     
		}
	}

	/**
	 * States 0 and 1 count as online, and every other state counts as offline. A device with a
	 * null state counts as offline.
	 */
	private static ArrayList<Device> filterOffline(ArrayList<Device> received) {
    	ArrayList<Device> offLineDevices = new ArrayList<Device>();
		try {
        	for(Device state : received){
        		if(state.state != null && (state.state.getState() == 0 || state.state.getState() == 1)){
        			continue;
        		}
        		offLineDevices.add(state);
        	}
		} catch (Exception e) {}
    	return offLineDevices;
    }
    
    private static ArrayList<Device> filterOnline(ArrayList<Device> received){
        ArrayList<Device> onLineDevices = new ArrayList<Device>();
        try {
            for(Device state : received){
                // A device counts as online only when it has a state and that state is 0 or 1. If
                // an exception is thrown partway, the devices collected so far are returned.
                if(state.state != null && (state.state.getState() == 0 || state.state.getState() == 1)){
                    onLineDevices.add(state);
                }
            }
        } catch (Exception e) {}
        return onLineDevices;
    }

    
    /**
     * Rebuilds one group per distinct group_id, with groups in the order their ids are first seen.
     * For example, ids 7, 3, 7 give groups [d1, d3] and [d2]. Group and child positions are plain
     * list indexes.
     */
    public class DeviceListAdapter extends BaseExpandableListAdapter {

    	private LayoutInflater inflater;
    	private ArrayList<Device> devices;
    	private ArrayList<ArrayList<Device>> groups;

    	private Resources resources;
    	
    	private SparseArray<ArrayList<Device>> groupMap;

	    private int selectedGroup = -1;
	    private int selectedChild = -1;

    	public DeviceListAdapter(Context context) {

    		inflater = LayoutInflater.from(context);
    		groups = new ArrayList<ArrayList<Device>>();
    		devices = new ArrayList<Device>();
    		groupMap = new SparseArray<ArrayList<Device>>();
    		resources = context.getResources();

    	}

	    /**
	     * Used by getChildView to highlight one row. The starting value of -1 matches no row.
	     */
	    public void setSelectedPosition(int group, int child) {
	    	selectedGroup = group;
	    	selectedChild = child;
	    }

    	/**
    	 * A null list is ignored. The given devices are added into the adapter's own list, so the
    	 * caller may clear its list later, as the tab handlers do, without emptying the adapter.
    	 * The rebuild runs under a lock on that internal list, and the redraw is requested after
    	 * the lock is released.
    	 */
    	public void setDevices(List<Device> devices) {
    		if (devices != null) {
    			synchronized (this.devices) {
    				this.devices.clear();
    				groups.clear();
    				groupMap.clear();
    				this.devices.addAll(devices);
    				for (Device d : this.devices) {
    					ArrayList<Device> al = groupMap.get(d.group_id);
    					if (al == null) {
    						al = new ArrayList<Device>();
    						groups.add(al);
    						groupMap.put(d.group_id, al);
    					}
    					al.add(d);
    				}
    			}
    			notifyDataSetChanged();
    		}
    	}

	    /**
	     * Positions are adapter positions, not full-list indexes. The device at that position must
	     * have a non-null state.
	     */
	    public void setDeviceAddress(int group, int child, String addr) {
	    	ArrayList<Device> devices = groups.get(group);
	    	Device device = devices.get(child);
	    	device.state.address = addr;
	    	notifyDataSetChanged();
	    }

    	@Override
    	public int getGroupCount() {
    		return groups.size();
    	}

    	@Override
    	public int getChildrenCount(int groupPosition) {
    		return groups.get(groupPosition).size();
    	}

    	@Override
    	public Object getGroup(int groupPosition) {
    		return getGroupDevices(groupPosition);
    	}

    	public ArrayList<Device> getGroupDevices(int groupPosition) {
    		return groups.get(groupPosition);
    	}

    	@Override
    	public Object getChild(int groupPosition, int childPosition) {
    		return getDevice(groupPosition, childPosition);
    	}

    	public Device getDevice(int groupPosition, int childPosition) {
    		return groups.get(groupPosition).get(childPosition);
    	}

    	/**
    	 * Ids are just positions, and hasStableIds returns false to match.
    	 */
    	@Override
    	public long getGroupId(int groupPosition) {
    		return groupPosition;
    	}

    	@Override
    	public long getChildId(int groupPosition, int childPosition) {
    		return childPosition;
    	}

    	@Override
    	public boolean hasStableIds() {
    		return false;
    	}

    	@Override
    	public View getGroupView(int groupPosition, boolean isExpanded,
    			View convertView, ViewGroup parent) {
    		GroupViewHolder holder;
    		if (convertView == null) {
    			holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.group_test_layout, null, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.image1);
				holder.groupName = (TextView) convertView.findViewById(R.id.text1);
				holder.countText = (TextView) convertView.findViewById(R.id.text2);
    			convertView.setTag(holder);
    		} else {
    			holder = (GroupViewHolder) convertView.getTag();
    		}
			if (isExpanded) {
				holder.icon.setImageResource(R.drawable.icon_up);
			} else {
				holder.icon.setImageResource(R.drawable.icon_down);
			}
			// Every group holds at least one device, because a group list is created only when a
			// device is added to it. Reading the first device's group_name is therefore always
			// possible. An empty name falls back to default_group.
			String groupName = groups.get(groupPosition).get(0).group_name;
			if (TextUtils.isEmpty(groupName)) {
				holder.groupName.setText(resources.getString(R.string.default_group));
			} else {
				holder.groupName.setText(groupName);
			}
			int count = getChildrenCount(groupPosition);
			holder.countText.setText("("+count+")");
    		return convertView;
    	}

    	@Override
    	public View getChildView(int groupPosition, int childPosition,
    			boolean isLastChild, View convertView, ViewGroup parent) {
    		DeviceViewHolder holder = null;
    		if (convertView == null) {
    			holder = new DeviceViewHolder();
    			convertView = inflater.inflate(R.layout.search_device_item, null,
    					false);
    			holder.icon = (ImageView) convertView.findViewById(R.id.image1);
    			holder.statusIcon = (ImageView) convertView
    					.findViewById(R.id.image2);
    			holder.nameText = (TextView) convertView
    					.findViewById(R.id.text1);
    			holder.stateText = (TextView) convertView
    					.findViewById(R.id.text2);
    			holder.numberText = (TextView) convertView.findViewById(R.id.text3);
	            holder.addressText = (TextView) convertView.findViewById(R.id.carlist_address);
	            holder.groupText = (TextView) convertView.findViewById(R.id.textgroup);
				holder.fullLayout = convertView.findViewById(R.id.fullLayoutView);
    			convertView.setTag(holder);
    		}
    		else {
    			holder = (DeviceViewHolder) convertView.getTag();
    		}
    		Device d = groups.get(groupPosition).get(childPosition);
    		holder.nameText.setText(d.name);
	        holder.stateText.setText(resources.getString(R.string.car_state_stop));
	        holder.numberText.setText(d.number);
  		    // Defaults are set on every bind because row views are reused. A device with no state
  		    // keeps the stop text with the online icon.
  		    holder.icon.setImageResource(R.drawable.car_online1);

            if(selectedGroup ==groupPosition && childPosition ==selectedChild){
                convertView.setBackgroundColor(resources.getColor(R.color.light_blue));
            }else{
                convertView.setBackgroundColor(resources.getColor(android.R.color.transparent));
            }

			String groupName = groups.get(groupPosition).get(0).group_name;
			if (TextUtils.isEmpty(groupName)) {
				holder.groupText.setText(resources.getString(R.string.default_group));
			} else {
				holder.groupText.setText(groupName);
			}

    		// Inside this branch the static icon is the default. A state outside 0 to 4 keeps that
    		// icon next to the default stop text.
    		if(d.state != null){
    			holder.icon.setImageResource(R.drawable.car_static1);
    			switch(d.state.getState()){
				case (0): {
					holder.icon.setImageResource(R.drawable.car_online1);
					holder.stateText.setText(R.string.car_state_runing);
					break;
				}
				case (1): {
					holder.stateText.setText(R.string.car_state_stop);
					holder.icon.setImageResource(R.drawable.car_online1);
					break;
				}
				case (2): {
					holder.stateText.setText(R.string.car_state_offline);
					holder.icon.setImageResource(R.drawable.car_static1);
					break;
				}
				case (3): {
					holder.stateText.setText(R.string.car_state_disable);
					holder.icon.setImageResource(R.drawable.car_notonline1);
					break;
				}
				case (4): {
					// A seconds value of 0, or a duration that formats to an empty string, shows
					// only the car_state_expire text. Otherwise the formatted duration is appended
					// in parentheses after that text.
					if(d.state.seconds == 0){
						holder.stateText.setText(getString(R.string.car_state_expire));
					}else{	
						String strRemainTime = TimeFormatUtils.formatDuration(SearchActivity.this, d.state.seconds);
						if(StringUtils.isEmpty(strRemainTime)){
							holder.stateText.setText(getString(R.string.car_state_expire));
						}else{
							String remainTime = String.format("(%1$s)", strRemainTime);
							holder.stateText.setText(getString(R.string.car_state_expire)+remainTime);
						}
					}	
					holder.icon.setImageResource(R.drawable.car_invalid1);
					break;
				}
    			}
    		}
    		return convertView;
    	}

    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		return true;
    	}
	    private class GroupViewHolder {
			public ImageView icon;
    		public TextView groupName;
			public TextView countText;
	    }

	    private class DeviceViewHolder {
            public ImageView icon;
            public ImageView statusIcon;
            public TextView nameText;
            public TextView stateText;
            public TextView numberText;
	        public TextView addressText;
	        public TextView groupText;
			public View fullLayout;
        }

    }
    
    
    private void placeholder() {
      
    }

  /**
   * Map type 3 opens GMonitorActivity, 4 opens AMonitorActivity, 5 opens TMonitorActivity, and any
   * other value opens BMonitorActivity. The intent carries the current sub-account's devices and
   * states, all sub-accounts, and the login account and token.
   */
  private void openMonitor() {
    Intent intent = new Intent();
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (CarOnlineApp.getMapType() == 3) {
      intent.setClass(SearchActivity.this, GMonitorActivity.class);
    } else if (CarOnlineApp.getMapType() == 4) {
      intent.setClass(SearchActivity.this, AMonitorActivity.class);
    } else if (CarOnlineApp.getMapType() == 5) {
      intent.setClass(SearchActivity.this, TMonitorActivity.class);
    } else {
      intent.setClass(SearchActivity.this, BMonitorActivity.class);
    }
    
    // This assumes devicesByGroup, deviceStatesByGroup and currentSubAccount are non-null, and it does no
    // checks of its own.
    intent.putExtra("DEVICES", AppUtils.devicesByGroup.get(AppUtils.currentSubAccount.id));
    intent.putExtra("STATES", AppUtils.deviceStatesByGroup.get(AppUtils.currentSubAccount.id));
    intent.putExtra("SUBACCOUNTS", AppUtils.subAccounts);
    intent.putExtra("level_set", 20);
    intent.putExtra("isFromAppWidget", true);
    intent.putExtra("account", CarOnlineApp.account);
    intent.putExtra("token", CarOnlineApp.token);
    startActivity(intent);
  }
  
    /**
     * Whatever the result of the check, the launcher home intent is sent and this activity
     * finishes. When isAppInBackground is true, the monitor is started before that.
     */
    private void exitToHome() {
      // 点击到APP没有开启会开启APP，否则不会开启
      if (isAppInBackground()) {
        openMonitor();
      }
      
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      startActivity(intent);
      finish();
    }
  
  /**
   * Looks at up to 100 running tasks. It returns false as soon as a task based on this package has
   * more than one activity. It returns true otherwise, including when the list is null.
   */
  private boolean isAppInBackground() {
    ActivityManager activtyManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = activtyManager.getRunningTasks(100);
    
    if (runningTaskInfos != null) {
      for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
        if (runningTaskInfo.numActivities > 1
            && runningTaskInfo.baseActivity.getPackageName().equals(getPackageName())) {
          return false;
        }
      }
    }
    return true;
  }
    
}
