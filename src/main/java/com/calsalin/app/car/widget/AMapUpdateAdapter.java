/*
 * Turns a list of OfflineMapCity entries into rows showing name, state with percentage, and size,
 * each with a hidden strip of actions. selectedPosition records the one expanded row. selectItem
 * toggles it, setCities clears it when the list shrinks past it, and the delete button clears it
 * before handing the city on. The buttons never act on the offline maps themselves; they call the
 * OnCityActionListener. Whether a city is running decides if the start button pauses everything or
 * starts that city.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.calsalin.app.car.CarOnlineApp;
import com.calsalin.app.car.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The AMap offline maps on the phone, downloaded or under way, for OfflineAMapActivity's update
 * tab. A tapped row (selectItem) opens its actions: start or pause, update (when the service has
 * found a newer map) and delete; each is handed to the listener.
 */
public class AMapUpdateAdapter extends BaseAdapter {

	/** What the rows' buttons ask OfflineAMapActivity to do. */
	public interface OnCityActionListener {
		/** Starts the city's download, or goes on with it. */
		void onDownloadCity(OfflineMapCity city);

		/** Pauses every download: the SDK pauses them together. */
		void onStopAll();

		/** Removes the city's map or download; the next waiting city goes on. */
		void onRemoveCity(OfflineMapCity city);

		/** Deletes the city's map and downloads it again, for the newer map. */
		void onUpdateCity(OfflineMapCity city);
	}

	private final Context context;
	private final LayoutInflater inflater;
	private List<OfflineMapCity> cities;
	private OnCityActionListener listener;
	/**
	 * -1 means no row shows its actions; at most one row can at a time.
	 */
	private int selectedPosition = -1;

	public AMapUpdateAdapter(Context context, List<OfflineMapCity> cities) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount and getItem work on empty input.
		this.cities = cities != null ? cities : new ArrayList<OfflineMapCity>();
	}

	public void setListener(OnCityActionListener listener) {
		this.listener = listener;
	}

	public void setCities(List<OfflineMapCity> cities) {
		this.cities = cities != null ? cities : new ArrayList<OfflineMapCity>();
		// This keeps the selection in range. For example, a selection of 5 with a new list of 3
		// cities becomes -1. A shorter list that still reaches the index keeps it, even if a
		// different city now sits there.
		if (selectedPosition >= this.cities.size()) {
			selectedPosition = -1;
		}
		notifyDataSetChanged();
	}

	/** Opens the actions of the row at position, or closes them when they are open already. */
	public void selectItem(int position) {
		// Tapping the open row again gives -1 and closes it; tapping another row moves the strip
		// there.
		selectedPosition = selectedPosition == position ? -1 : position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public OfflineMapCity getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are fully rebound below, including visibility and listeners, so nothing
		// from the previous city carries over.
		if (view == null) {
			view = inflater.inflate(R.layout.item_offline_update_bmap, parent, false);
		}
		final OfflineMapCity city = getItem(position);
		TextView nameView = (TextView) view.findViewById(R.id.lblListItem);
		TextView statusView = (TextView) view.findViewById(R.id.tv_status);
		TextView sizeView = (TextView) view.findViewById(R.id.tv_size);
		View actions = view.findViewById(R.id.offline_actions);
		Button startButton = (Button) view.findViewById(R.id.offline_btn_start);
		Button updateButton = (Button) view.findViewById(R.id.offline_btn_update);
		Button deleteButton = (Button) view.findViewById(R.id.offline_btn_delete);

		// States: 0 downloading, 1 unzipping, 2 waiting, 3 paused, 4 downloaded.
		int state = city.getState();
		String status = statusText(state);
		if (state != 4) {
			// For example, a paused city at 37% reads as the pause text followed by " 37%". A
			// downloaded city shows no percentage.
			status = status + " " + city.getcompleteCode() + "%";
		}
		nameView.setText(city.getCity());
		statusView.setText(status);
		// Sizes use the same formatting as BMapUpdateAdapter.
		sizeView.setText(BMapUpdateAdapter.formatSize(city.getSize()));

		actions.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
		// Downloading, unzipping and waiting count as running, so the button pauses. Paused or
		// unknown states make it start the city instead.
		final boolean running = state == 0 || state == 1 || state == 2;
		startButton.setVisibility(state == 4 ? View.GONE : View.VISIBLE);
		startButton.setText(running ? R.string.offline_bmap_pause : R.string.offline_bmap_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (running) {
						// This pauses all downloads, not just this city, because onStopAll is the
						// only pause the listener offers.
						listener.onStopAll();
					} else {
						listener.onDownloadCity(city);
					}
				}
			}
		});
		// Only a downloaded city can be updated, and only while CarOnlineApp.hasOfflineUpdate is
		// set.
		updateButton.setVisibility(state == 4 && CarOnlineApp.hasOfflineUpdate ? View.VISIBLE : View.GONE);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUpdateCity(city);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is cleared so the strip does not reopen on whichever row takes
				// this position. No notifyDataSetChanged is called here, so the strip stays
				// visible until the list is redrawn.
				selectedPosition = -1;
				if (listener != null) {
					listener.onRemoveCity(city);
				}
			}
		});
		return view;
	}

	private String statusText(int state) {
		switch (state) {
		case 0:
			return context.getString(R.string.status_downloading);
		case 1:
			return context.getString(R.string.status_unzip);
		case 2:
			return context.getString(R.string.status_wait_for_download);
		case 3:
			return context.getString(R.string.status_pause);
		case 4:
			return context.getString(R.string.status_downloaded);
		default:
			// An unknown state has no text, so its row reads only as a space and the percentage.
			return "";
		}
	}
}
