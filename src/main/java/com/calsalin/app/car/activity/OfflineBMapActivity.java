/*
 * Offline map manager screen using the same layout, backed by OfflineMapService: a city browser
 * with search, and a list of downloaded update elements with an update-all button. onCreate finds
 * views, builds adapters and wires listeners before it starts and binds the service. On
 * connection, the activity registers as the service's listener, and refreshData copies the
 * service's city list, id-keyed city map and update elements into the adapters. Adapter callbacks
 * (start, pause, delete, update) are forwarded to the service by city id, and onResult with code
 * 300 triggers another refresh.
 */
package com.calsalin.app.car.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.OfflineMapCity2;
import com.calsalin.app.car.service.OfflineMapService;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.car.widget.BMapCityExpandAdapter;
import com.calsalin.app.car.widget.BMapUpdateAdapter;
import com.calsalin.app.car.widget.BMapSearchAdapter;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.BaseService;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.framework.util.PrefUtils;

import java.util.ArrayList;

public class OfflineBMapActivity extends BaseActivity implements BMapUpdateAdapter.OnUpdateActionListener, BaseService.ResultCallback{
	private ClearEditView searchEdit;
	private ListView searchListView;
	private BMapSearchAdapter searchAdapter;
	/**
	 * Feeds the expandable list; replaced by the service's list in refreshData.
	 */
	private ArrayList<OfflineMapCity2> cities;
	/**
	 * The same cities indexed by city id, used by browse clicks, search and search-row clicks;
	 * replaced in refreshData.
	 */
	private SparseArray<OfflineMapCity2> cityMap;
	private ExpandableListView cityExpandableList;
	private ListView updateListView;
	private BMapUpdateAdapter updateAdapter;
	private BMapCityExpandAdapter expandAdapter;
	/**
	 * Downloaded elements shown on the update tab; their update flag decides whether update-all
	 * appears and which cities it restarts.
	 */
	private ArrayList<MKOLUpdateElement> updateElements;
	private OfflineMapService offlineService;
	private ImageButton backButton;
	private Button updateAllButton;
	private RelativeLayout cityListLayout;
	private RadioGroup tabGroup;
	private boolean fromFlag;
	/**
	 * Main-thread handler used for the delayed tab switch in onCreate.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isRestored()) {
			setContentView(R.layout.activity_offline);
			PrefUtils.init(OfflineBMapActivity.this);
			initViews();
			// initAdapters uses the views found by initViews, and setupListeners registers on the
			// adapters, so these three calls must stay in this order.
			initAdapters();
			setupListeners();
			Boolean SDCardIsExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (SDCardIsExist) {
				startService(new Intent(this, OfflineMapService.class));
				bindService(new Intent(this, OfflineMapService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_SHORT).show();
				finish();
			}
			tabGroup.check(R.id.titlebar_rbtn_right);
			if (fromFlag) {
				// Switches to the update tab after 400 ms and then shows update-all if
				// CarOnlineApp.hasOfflineUpdate is set. onTabChanged on its own shows the button
				// only when updateElements already holds a flagged element.
				handler.postDelayed(new Runnable() {
					public void run() {
						tabGroup.check(R.id.titlebar_rbtn_left);
						if (CarOnlineApp.hasOfflineUpdate) {
							updateAllButton.setVisibility(View.VISIBLE);
						}
					}
				}, 400);
			}
		}

	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			offlineService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			offlineService = ((OfflineMapService.OfflineMapBinder) service).getService();
			bindAndLoad();
		}
	};
	
	@Override
	public void onResult(int reqCode, Result result) {
		// Only request code 300 triggers a reload.
		if (reqCode == 300) {
			refreshData();
		}
	}
	
	private void bindAndLoad() {
		offlineService.setListener(this);
		refreshData();
	}
	
	private void initViews(){
		cityExpandableList = (ExpandableListView) findViewById(R.id.lvExp);
		updateListView = (ListView) findViewById(R.id.lv_update);
		tabGroup = (RadioGroup) findViewById(R.id.rGroup_update);
		searchListView = (ListView) findViewById(R.id.lv_search);
		searchEdit = (ClearEditView) findViewById(R.id.cte_search);
		cityListLayout = (RelativeLayout) findViewById(R.id.rl_city_list);
		backButton = (ImageButton) findViewById(R.id.left_button);
		updateAllButton = (Button) findViewById(R.id.update_all_btn);
	}
	
	private void initAdapters(){
		fromFlag = getIntent().getBooleanExtra("FROM", false);
		tabGroup.setVisibility(View.VISIBLE);
		cities = new ArrayList<OfflineMapCity2>();
		updateElements = new ArrayList<MKOLUpdateElement>();
		cityMap = new SparseArray<OfflineMapCity2>();
		cityExpandableList.setGroupIndicator(null);
		expandAdapter = new BMapCityExpandAdapter(OfflineBMapActivity.this,cities);
		cityExpandableList.setAdapter(expandAdapter);
		updateAdapter = new BMapUpdateAdapter(OfflineBMapActivity.this, updateElements);
		updateListView.setAdapter(updateAdapter);
		searchAdapter = new BMapSearchAdapter(OfflineBMapActivity.this);
		searchListView.setAdapter(searchAdapter);
		
	}
	
	private void setupListeners(){
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		updateAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Restarts every element with update set, then disables the button; nothing on
				// this screen enables it again.
				if (updateElements == null || updateElements.size() <= 0) {
		            return;
		        }
		        for (MKOLUpdateElement e : updateElements) {
		            if (e.update) {
		                updateCity(e.cityID);
		                updateAdapter.notifyDataSetChanged();
		            }
		        }
		        updateAllButton.setEnabled(false);
				
			}
		});
		updateAdapter.setListener(OfflineBMapActivity.this);
		expandAdapter.setOnCityClickListener(new BMapCityExpandAdapter.OnCityClickListener() {
			@Override
			public void onCityClick(int id) {
				OfflineMapCity2 city = cityMap.get(id);
				// 判断是否为真正的城市数据
				if (city != null && ((city.cityType == 2) || (city.cityType == 0))) {
					if (offlineService != null) {
						offlineService.downloadCityItem(city);//开始下载指定城市id
					}
				}
			}
		});
		updateListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BMapUpdateAdapter adapter = (BMapUpdateAdapter) updateListView.getAdapter();
				adapter.selectItem(position);
			}
		});
		tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabChanged(checkedId);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				// Lowercases the query and tests it as a substring of each cityName in cityMap,
				// walking entries in key order. An empty query, or no cities loaded, restores the
				// browse list and passes null to setResults.
				if (length > 0 && cityMap != null && cityMap.size() > 0) {
					ArrayList<OfflineMapCity2> searchResultList = new ArrayList<OfflineMapCity2>();
					for (int i = 0; i < cityMap.size(); i++) {
						int key = cityMap.keyAt(i);
						OfflineMapCity2 city = cityMap.get(key);
						if (city != null && city.cityName.contains(s.toString().toLowerCase())) {
							searchResultList.add(city);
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
					searchAdapter.setResults((ArrayList<OfflineMapCity2>) null);
				}
			}
		});
		searchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as a key into cityMap, so BMapSearchAdapter's getItemId must
				// return city ids; rows with id -1 are skipped.
				if (id != -1) {
					OfflineMapCity2 city = cityMap.get((int) id);
					if (city != null && offlineService != null) {
						offlineService.downloadCityItem(city);							
					}
				}
			}
		});
	}
	
	private void onTabChanged(int checkedId) {
		if (checkedId == R.id.titlebar_rbtn_left){
			cityListLayout.setVisibility(View.GONE);
			updateListView.setVisibility(View.VISIBLE);
			// Update-all is shown only if at least one element has update set; leaving the tab
			// hides it.
			if (updateElements != null && updateElements.size() > 0) {
				for (MKOLUpdateElement e : updateElements) {
		            if (e.update) {
		            	updateAllButton.setVisibility(View.VISIBLE);
		            	break;
		            }
		        }
			}
		} else {
			updateAllButton.setVisibility(View.GONE);
			cityListLayout.setVisibility(View.VISIBLE);
			updateListView.setVisibility(View.GONE);
			updateAllButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads all three collections from the service and pushes them to the adapters. It needs
	 * offlineService to be non-null and is reached only from bindAndLoad and onResult; the search
	 * list is renotified only while it is visible.
	 */
	private void refreshData() {
		cities = offlineService.getCityItems();
		cityMap = offlineService.getCityItemsById();
		updateElements = offlineService.getUpdateElements();
		updateAdapter.setElements(updateElements);
		expandAdapter.setCities(cities);
		if (searchListView.getVisibility() == View.VISIBLE) {
			searchAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The listener is cleared before unbinding; both steps are skipped when the service never
		// connected or has disconnected.
		if (offlineService != null) {
			offlineService.clearListener();
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	public void startDownload(int id) {
		if (offlineService != null) {
			offlineService.startDownload(id);
		}
	}

	@Override
	public void pauseDownload(int id) {
		if (offlineService != null) {
			offlineService.pauseDownload(id);
		}
	}

	@Override
	public void deleteCity(int id) {
		offlineService.removeCity(id);
	}

	@Override
	public void updateCity(int cityId) {
		if (offlineService != null) {
			offlineService.restartDownload(cityId);
		}
	}
}
