/*
 * Manages offline map downloads on a screen with two tabs: a list of cities already known to the
 * service (the update list) and a province/city browser with a text search. When external storage
 * is mounted, it starts and binds OfflineAMapService. Once connected, the activity registers
 * itself as the service's result listener and pulls province and city lists from it; these feed
 * the expandable list, the update list and the search results. The service triggers a reload
 * through onResult, and updateAdapter reports user actions through the OnCityActionListener
 * methods, which are forwarded to the service. Views are built in onCreate, before the connection
 * callback arrives, which matters because refreshData writes into updateAdapter.
 */
package com.calsalin.app.car.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.service.OfflineAMapService;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.car.widget.AMapUpdateAdapter;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineAMapActivity extends BaseActivity implements AMapUpdateAdapter.OnCityActionListener, BaseService.ResultCallback{
	/**
	 * Province tree from the service, replaced on each refreshData and read by cityAdapter and the
	 * search watcher; it starts empty so the expandable list shows no groups before the service
	 * connects.
	 */
	private List<OfflineMapProvince> provinceList = new ArrayList<OfflineMapProvince>();
	private ListView updateListView;
	private AMapUpdateAdapter updateAdapter;
	private RadioGroup tabGroup;
	private ExpandableListView cityExpandableList;
	private OfflineAMapService offlineService;
	/**
	 * Taken from the "FROM" intent extra in initViews; when true, the screen opens on the left
	 * (update list) tab.
	 */
	private boolean fromFlag;
	private RelativeLayout cityListLayout;
	private ListView searchListView;
	/**
	 * Reused buffer for search hits, cleared and refilled on each non-empty query; searchAdapter
	 * keeps this same instance as its results.
	 */
	private ArrayList<OfflineMapCity> searchResultList = new ArrayList<OfflineMapCity>();
	private ClearEditView searchEdit;
	private SearchAdapter searchAdapter;
	/**
	 * Cities for the update tab; it is reassigned to the service's list on each reload, so
	 * updateAdapter has to be handed the new reference through setCities.
	 */
	private List<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();
	private Context context;
	/**
	 * Holds the return value of the most recent downloadCity call made from the browse list.
	 */
	private boolean isStart = false;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup happens only on a fresh start; when BaseActivity reports a restored state, no
		// views are found and the service is not bound here.
		if (!isRestored()) {
			context = this;
			// Called for its side effect of creating the amapsdk/offlineMap folders; the returned
			// path is not used.
			getOfflineMapDir(context);
			setContentView(R.layout.activity_offline);
			Boolean SDCardIsExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (SDCardIsExist) {
				// Starting the service before binding means it is not stopped when onDestroy
				// unbinds, since a started service runs until it is stopped explicitly.
				startService(new Intent(this, OfflineAMapService.class));
				bindService(new Intent(this, OfflineAMapService.class), connection, Context.BIND_AUTO_CREATE);
			} else {
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_SHORT).show();
				finish();
			}
			initViews();
			
			// Checking the right tab fires onTabChanged, which shows the browse layout; when
			// fromFlag is set, the second check switches to the update list. fromFlag is already
			// valid here because initViews has read it.
			tabGroup.check(R.id.titlebar_rbtn_right);
			if (fromFlag) {
				tabGroup.check(R.id.titlebar_rbtn_left);
			}
		}
	}

	private void initViews() {
		fromFlag = getIntent().getBooleanExtra("FROM", false);
		updateListView = (ListView) findViewById(R.id.lv_update);// 在更新listview上设置点击事件
		updateListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AMapUpdateAdapter adapter = (AMapUpdateAdapter) updateListView.getAdapter();
				// The position indexes the adapter's own city list, which is the list last passed
				// to setCities.
				adapter.selectItem(position);
			}
		});
		tabGroup = (RadioGroup) findViewById(R.id.rGroup_update);
		tabGroup.setVisibility(View.VISIBLE);
		tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabChanged(checkedId);
			}
		});
		cityListLayout = (RelativeLayout) findViewById(R.id.rl_city_list);// 主RelativeLayout
		backButton = (ImageButton) findViewById(R.id.left_button);// 返回按钮
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();// 返回
			}
		});
		searchListView = (ListView) findViewById(R.id.lv_search);// 搜索结果列表
		searchAdapter = new SearchAdapter(context);// 新建搜索适配器
		searchListView.setAdapter(searchAdapter); // 搜素结果列表	
		searchEdit = (ClearEditView) findViewById(R.id.cte_search);/* 搜索框开始 */  
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Scans every city of every province on each edit, using a case-sensitive
				// substring test on the city name. If nothing matches, the box is empty, or no
				// provinces are loaded yet, the expandable list is shown instead of the search
				// list.
				int length = s.length();
				if (length > 0 && provinceList != null && provinceList.size() > 0) {
					searchResultList.clear();
					for (int i = 0; i < provinceList.size(); i++) {// 遍历省份列表
						// This local variable shadows the cityList field, so the search leaves the
						// update tab's data untouched.
						List<OfflineMapCity> cityList = provinceList.get(i).getCityList();// 获取省份下的城市列表
						if (cityList != null && cityList.size() > 0) {// 判断此省份是否有城市
							for (int j = 0; j < cityList.size(); j++) {// 遍历此省份下的城市列表
								OfflineMapCity city = cityList.get(j);
								if (city != null && city.getCity().contains(s.toString())) {
									searchResultList.add(city);
								}
							}
						}
					}
					searchAdapter.setResults(searchResultList);
					if (searchResultList.size() < 1) {
						cityExpandableList.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.GONE);
					} else {
						cityExpandableList.setVisibility(View.GONE);
						searchListView.setVisibility(View.VISIBLE);
					}
				} else {
					cityExpandableList.setVisibility(View.VISIBLE);
					searchListView.setVisibility(View.GONE);
				}
			}
		});/* 搜索框结束 */
		cityExpandableList = (ExpandableListView) findViewById(R.id.lvExp);// 更多分组列表
		// Null removes the built-in group indicator; getGroupView draws its own expand/collapse
		// image instead.
		cityExpandableList.setGroupIndicator(null);// 去掉比较丑比较屌的默认样式
		cityExpandableList.setAdapter(cityAdapter);// 更多分组适配器
		// The adapter starts with the still-empty field list; refreshData later replaces it with
		// the service's list.
		updateAdapter = new AMapUpdateAdapter(context, cityList);// 新建更新适配器
		updateListView.setAdapter(updateAdapter);
		updateAdapter.setListener(OfflineAMapActivity.this);
	}
	
	/**
	 * Delivers the service instance; bindAndLoad runs only after offlineService is set because it
	 * calls into the service. On disconnect the reference is cleared, and onDestroy checks it for
	 * null before unbinding.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			offlineService = ((OfflineAMapService.OfflineAMapBinder) service).getService();
			bindAndLoad();
		}
		public void onServiceDisconnected(ComponentName arg0) {
			offlineService = null;
		}
	};
	
	@Override
	public void onResult(int reqCode, Result result) {
		// Only request code 100 triggers a reload. The expandable list is notified here because
		// refreshData pushes data only to updateAdapter.
		if (reqCode == 100) {
			refreshData();
			((BaseExpandableListAdapter) cityAdapter).notifyDataSetChanged();
		}
	}
	
	private void bindAndLoad() {
		offlineService.setListener(this);//在service中注册对service的监听
		refreshData();//刷新数据
	}


	/**
	 * Pulls fresh province and city lists and hands the city list to updateAdapter. It needs
	 * offlineService to be non-null and is reached only from bindAndLoad and onResult.
	 */
	private void refreshData() {
		provinceList = offlineService.getProvinces();
		cityList.clear();
		cityList = offlineService.getCities();
		updateAdapter.setCities(cityList);
	}
	
	/**
	 * Groups are provinces and children are their cities, both read directly from provinceList, so
	 * a reassignment in refreshData appears after notifyDataSetChanged. Ids are plain positions,
	 * reported as stable.
	 */
	final ExpandableListAdapter cityAdapter = new BaseExpandableListAdapter() {
		@Override
		public int getGroupCount() {
			return provinceList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return  provinceList.get(groupPosition).getProvinceName();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Group positions outside the current provinceList report no children instead of
			// throwing.
			if (provinceList == null || groupPosition >= provinceList.size()) {
				return 0;
			}
			OfflineMapProvince mapProvince = provinceList.get(groupPosition);
			if (mapProvince != null) {
				return mapProvince.getCityList().size();
			}
			return 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return provinceList.get(groupPosition).getCityList().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (RelativeLayout) RelativeLayout.inflate(getBaseContext(), R.layout.offlinemap_group, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.group_text);
			ImageView image = (ImageView) convertView.findViewById(R.id.group_image);
			text.setText(provinceList.get(groupPosition).getProvinceName());
			// Expanded groups show the collapse icon and collapsed groups show the expand icon.
			if (isExpanded) {
				image.setImageDrawable(getResources().getDrawable(R.drawable.group_indicator_collapse));
			} else {
				image.setImageDrawable(getResources().getDrawable(R.drawable.group_indicator_expand));
			}
			return convertView;
		}
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				final boolean isLastChild, View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.xlist_amap_item, null);
			}
			// A fresh holder is built on every bind, so the row's views are looked up by id each
			// time.
			final CityViewHolder holder = new CityViewHolder(view);
			final OfflineMapCity city = provinceList.get(groupPosition).getCityList().get(childPosition);
			holder.nameView.setText(city.getCity());
			long lenselfth = city.getSize();
			// The raw byte size is shown through formatSize, for example 1572864 bytes as "1.5M".
			holder.sizeView.setText(formatSize(lenselfth));
			holder.actionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// download obj
					if (city.getState() != 4) {// 判断下载状态
						holder.statusView.setVisibility(View.VISIBLE);
						holder.statusView.setText(getString(R.string.status_downloading));
						try {
							if (groupPosition ==0 || groupPosition ==1 || groupPosition ==2) {
								isStart = offlineService.downloadCity(city);
							} else {
								if (childPosition == 0) {
									isStart = offlineService.downloadCity(city);
								} else {
									if (childPosition > 0) {
										isStart = offlineService.downloadCity(city);
									}
								}
							}
						} catch (AMapException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reloads the field from the service after the call; updateAdapter
						// receives the new list on the next refreshData or left-tab switch.
						cityList.clear();
						cityList = offlineService.getCities();
					}
				}
			});
			// Rows are recycled, so the status is reset before the state check; states outside 0
			// to 4 leave the status hidden.
			holder.statusView.setVisibility(View.GONE);
			// update state
			if (city.getState() == 4) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(getString(R.string.status_downloaded));
			} else if (city.getState() == 0) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(getString(R.string.status_downloading));
			} else if (city.getState() == 1) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(getString(R.string.status_unzip));
			} else if (city.getState() == 2) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(getString(R.string.status_wait_for_download));
			} else if (city.getState() == 3) {
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView.setText(getString(R.string.status_pause));
			}
			return view;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	};
	
	/**
	 * Looks up the four row views by id. Both the browse list and SearchAdapter use it, so both
	 * row layouts must contain these ids.
	 */
	class CityViewHolder {
		TextView nameView;
		TextView statusView;
		TextView sizeView;
		ImageButton actionButton; 

		public CityViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.lblListItem);
			statusView = (TextView) view.findViewById(R.id.tv_status);
			sizeView = (TextView) view.findViewById(R.id.tv_size);
			actionButton = (ImageButton) view.findViewById(R.id.ibtn_indicator);
		}
	}
	
	/**
	 * Lists the cities matched by the search box, holding the list passed to setResults by
	 * reference.
	 */
	private class SearchAdapter extends BaseAdapter {
		private ArrayList<OfflineMapCity> results = null;
		private Context context = null;
		private LayoutInflater inflater = null;
		
		public SearchAdapter(Context context){
			this.context = context;
			results = new ArrayList<OfflineMapCity>();
			inflater = LayoutInflater.from(context);
		}
	
		public void setResults(ArrayList<OfflineMapCity> array) {
			if (array == null) {
				new ArrayList<OfflineMapCity>();
			} else {
				results = array;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return results.size();
		}
	
		@Override
		public OfflineMapCity getItem(int id) {
			return getCityAt(id);
		}
		
		@Override
		public long getItemId(int id) {
			return id;
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = inflater.inflate(R.layout.xlist_amap_serch__item, null);
			}
			final CityViewHolder holder = new CityViewHolder(view);
			holder.nameView.setText(getItem(position).getCity());
			holder.statusView.setVisibility(View.GONE);
			// The bracketed code is written into a view that was hidden just above, so a row shows
			// only the name and size.
			holder.statusView.setText("(" + getItem(position).getCode() + ")");
				
			// State 4 shows downloaded plus "100%". State 0 shows "0%" until getcompleteCode is
			// non-zero, then the downloading text. Every other state shows "0%".
			if (getItem(position).getState() == 4) {
				holder.sizeView.setText(getString(R.string.status_downloaded) + "100%");
			}else if (getItem(position).getState() == 0){
				if(getItem(position).getcompleteCode() == 0){
					holder.sizeView.setText("0%");
				}else{
					holder.sizeView.setText(getString(
					R.string.status_downloading));
				}
			}else{
				holder.sizeView.setText("0%");
			}		
			holder.actionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Starts the download for this result and marks the row as downloading; an
						// AMapException is only printed.
						offlineService.downloadCity(getItem(position));
						holder.sizeView.setText(getString(
								R.string.status_downloading));
					} catch (AMapException e) {
						e.printStackTrace();
					}
				}
			});
			return view;
		}
		
		public OfflineMapCity getCityAt(int position) {
			return results.get(position);
		}
	}
	
	/**
	 * Sizes below 1 MiB (1048576 bytes) are whole kilobytes, truncated: 1536 bytes gives "1K" and
	 * 512000 gives "500K". From 1 MiB up, sizes are megabytes with one decimal: 1572864 gives
	 * "1.5M".
	 */
	public String formatSize(long byteSise) {
		long kb = 1024;
		long mb = kb * 1024;
		if (byteSise < mb) {
			return String.format("%dK", byteSise / kb);
		} else {
			return String.format("%.1fM", byteSise / (double) mb);
		}
	}
	
	/**
	 * Creates the folder on external storage one level at a time, because mkdir does not create
	 * parents. Returns the path with a trailing slash, or an empty string when storage is not
	 * mounted.
	 */
	private String getOfflineMapDir(Context context){
		Boolean SDCardIsExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String path = "";
		if (SDCardIsExist) {
			File sdDir = Environment.getExternalStorageDirectory();//获取根目录
			File directory = new File(sdDir, "amapsdk"); 
			if (!directory.exists()) { 
				directory.mkdir(); 
			}
			
			File f = new File(directory, "offlineMap");
			if (!f.exists()) { 
				f.mkdir(); 
			}
			path = f.toString()+"/";
		}
		return path;
	}
	
	@Override
	protected void onDestroy() {
		// The listener is cleared before unbinding; both steps are skipped when offlineService is
		// null, meaning the service never connected or has already disconnected.
		if(offlineService != null){
			offlineService.clearListener();
			if(connection != null){
				unbindService(connection);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDownloadCity(OfflineMapCity city) {
		try {
			offlineService.downloadCity(city);
		} catch (AMapException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStopAll() {
		offlineService.pauseDownload();
	}


	@Override
	public void onRemoveCity(OfflineMapCity mapcity) {
		offlineService.removeCity(mapcity);
	}

	@Override
	public void onUpdateCity(OfflineMapCity city) {
		try {
			offlineService.redownloadCity(city);
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The left tab reloads cities when the service is connected and shows the update list; any
	 * other id shows the browse layout. This also runs during onCreate, before the service
	 * connects, when only visibility changes.
	 */
	private void onTabChanged(int checkedId) {
		if (checkedId == R.id.titlebar_rbtn_left) {
			if(offlineService != null){
				cityList.clear();
				cityList = offlineService.getCities();
				updateAdapter.setCities(cityList);
				updateAdapter.notifyDataSetChanged();
			}
			cityListLayout.setVisibility(View.GONE);
			updateListView.setVisibility(View.VISIBLE);
		} else {
			cityListLayout.setVisibility(View.VISIBLE);
			updateListView.setVisibility(View.GONE);
		}
	}
	
}
