/*
 * Searches a blacklist by name and shows the matches in a list; tapping a row opens
 * BlacklistDetailActivity with that entry as a serializable extra. A search is triggered by the
 * keyboard's search action or Enter. It calls DeviceService.searchBlacklist, stores the returned
 * requestId and shows a loading dialog with a 30-second timeout. onResult accepts only a reply
 * whose apiCode is 1768 and whose id matches the stored requestId. Cancelling or timing out sets
 * requestId to -1, so the abandoned search's reply no longer matches. The adapter reads the
 * blacklists field directly, so assigning that field and calling notifyDataSetChanged is how the
 * list refreshes.
 */
package com.calsalin.app.car.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.Blacklist;
import com.calsalin.app.car.service.DeviceService;
import com.calsalin.app.car.widget.ClearEditView;
import com.calsalin.app.framework.app.BaseActivity;
import com.calsalin.app.framework.app.Result;
import com.calsalin.app.car.c.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class BlacklistActivity extends BaseActivity implements
		View.OnClickListener, DeviceService.FenceCallback {
	
	private ImageButton leftButton;
	private TextView titleView;
	private ClearEditView searchEdit;
	private ListView listView;
	private View emptyView;
	
	
	/**
	 * Set from each successful search reply; it is null until the first one, and the adapter then
	 * shows no rows.
	 */
	private ArrayList<Blacklist> blacklists;
	private BlacklistAdapter adapter;
	
	private DeviceService blacklistService;
	/**
	 * Id of the latest search; set to -1 on cancel or timeout so that search's reply is dropped.
	 */
	private int requestId;
	
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isRestored()) {
			// Records an analytics event through MobclickAgent when the page opens.
			HashMap<String, String> event = new HashMap<String, String>();  
            event.put("ev_function", "黑名单查询页面");  
     		MobclickAgent.onEvent(this, "ev_function", event); 
			
			setContentView(R.layout.activity_blacklist);
			// The adapter is created before initViews, which attaches it to the list.
			adapter = new BlacklistAdapter(this);
			initViews();
			blacklistService = new DeviceService(this, this);
			blacklistService.start();
		}
	}
	
	protected void initViews() {
		
		titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.blacklist_search);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);
		leftButton.setOnClickListener(this);

		searchEdit = (ClearEditView) findViewById(R.id.search_ev);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// Fires on the IME search action or an Enter key event; event can be null for IME
				// actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Blank or whitespace-only input shows a prompt and returns true, which
					// consumes the action without searching.
					if(searchEdit.getText().toString() == null || searchEdit.getText().toString().trim().isEmpty()){
						Toast.makeText(BlacklistActivity.this, 
								getString(R.string.query_not_null), Toast.LENGTH_SHORT).show();
						handled = true;
						return handled;
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			        // Hides the soft keyboard so it does not cover the results.
			        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

					HashMap<String, String> event2 = new HashMap<String, String>();  
		            event2.put("ev_function", "黑名单查询");  
		     		MobclickAgent.onEvent(BlacklistActivity.this, "ev_function", event2); 
					// The untrimmed text is sent, so leading and trailing spaces reach the
					// request.
					search(searchEdit.getText().toString());

					handled = true;
				}

				return handled;
			}
		});
		
		emptyView = findViewById(R.id.empty);

		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Returning false leaves the long press unconsumed, so it does nothing here.
				return false;
			}
		});

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null for an out-of-range position, and then no detail screen
				// opens.
				Blacklist blacklist = (Blacklist) adapter.getItem(position);
				if (blacklist != null) {
					Intent intent = new Intent(BlacklistActivity.this,
							BlacklistDetailActivity.class);
					intent.putExtra("blacklist", blacklist);
					startActivity(intent);
				}
			}
		});
		
		
	}
	

	@Override
	public void onClick(View v) {

		if (v == leftButton) {
			finish();
		}
		
	}
	
	private void search(String custName){
		// The returned id is kept so onResult can ignore replies to older searches.
		requestId = blacklistService.searchBlacklist(custName, CarOnlineApp.account, CarOnlineApp.token.access_token);
		// 30 * 1000 = 30000 ms; when it expires, requestId is cleared and a failure toast is
		// shown.
		loadingDialog = LoadingDialog.create(this, "", getString(R.string.loading),
				true, 30 * 1000, new LoadingDialog.OnDialogCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						requestId = -1;
					}

					@Override
					public void onTimeout(DialogInterface arg0) {
						requestId = -1;
						Toast.makeText(BlacklistActivity.this,
								R.string.request_fail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onServiceReady() {

	}

	@Override
	public void onResult(int requestId, Result result) {
		// This early return skips the dialog dismiss at the end of the method.
		if(result.statusCode == -10){
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Both checks must pass: 1768 marks a blacklist search reply, and the id must belong to
		// the latest search. Any other reply only dismisses the dialog.
		if (result.apiCode == 1768
				&& requestId == this.requestId) {
			if (result.statusCode == 1) {
				// Unchecked cast: for this apiCode, mResult is used as an ArrayList of Blacklist.
				blacklists = (ArrayList<Blacklist>) result.mResult;
				// A null or empty result swaps the list for the empty view; a non-empty result
				// shows the list.
				if (blacklists != null && blacklists.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Needed because the adapter reads blacklists directly and only picks up the new
				// reference on this refresh.
				adapter.notifyDataSetChanged();
			}
		}

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		if(blacklistService != null){
			blacklistService.stop();
		}
		if(blacklists != null){
			blacklists.clear();
		}
	}
	
	private class BlacklistAdapter extends BaseAdapter {
		private Context context;

		public BlacklistAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {

			// A null list counts as zero rows, so the list is valid before any search.
			return blacklists == null ? 0 : blacklists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a null list or for a position outside 0 to size-1.
			return blacklists == null || position < 0
					|| position >= blacklists.size() ? null : blacklists
					.get(position);
		}

		@Override
		public long getItemId(int index) {
			// The row position doubles as the id, so ids are not stable between searches.
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			// A row is inflated only when no recycled view is given; its two TextViews are cached
			// in a ViewHolder tag so reused rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHolder();
				LayoutInflater layoutInflater = getLayoutInflater();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_blacklist, null, false);
				vh.nameView = (TextView) convertView.findViewById(R.id.name_tv);
				vh.desView = (TextView) convertView.findViewById(R.id.des_tv);
				convertView.setTag(vh);
			}

			vh = (ViewHolder) convertView.getTag();

			// Reads the list directly rather than through getItem, relying on getCount to keep
			// position in range.
			Blacklist blacklist = blacklists.get(position);
			vh.nameView.setText(blacklist.user_name);
			vh.desView.setText(blacklist.incident_desp);

			return convertView;
		}

		class ViewHolder {
			public TextView nameView;
			public TextView desView;
		}
	}
	
	
	
}
