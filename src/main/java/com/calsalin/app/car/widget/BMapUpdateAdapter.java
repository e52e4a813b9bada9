/*
 * Shows one row per MKOLUpdateElement with its name, its status with progress, its server size and
 * a hidden action bar. selectedPosition is the state shared by selectItem, setElements, getView
 * and the delete click. getView opens the bar only on that row, so at most one row shows its
 * actions. Each button click reads the element bound to its row when the row was bound and reports
 * that cityID to the listener set with setListener; with no listener, clicks do nothing.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calsalin.app.car.R;
import com.calsalin.app.framework.util.StringUtils;

import java.util.ArrayList;

/**
 * The Baidu offline maps on the phone, downloaded or under way, for OfflineBMapActivity's download
 * tab. A tapped row (selectItem) opens its actions: start or pause, update (when the SDK reports
 * a newer map) and delete; each is handed to the listener with the city id.
 */
public class BMapUpdateAdapter extends BaseAdapter {

	public interface OnUpdateActionListener {
		void startDownload(int id);

		void pauseDownload(int id);

		void deleteCity(int id);

		void updateCity(int cityId);
	}

	private final Context context;
	private final LayoutInflater inflater;
	private ArrayList<MKOLUpdateElement> elements;
	private OnUpdateActionListener listener;
	/**
	 * -1 means no row is open; any other value is an index into elements.
	 */
	private int selectedPosition = -1;

	public BMapUpdateAdapter(Context context, ArrayList<MKOLUpdateElement> elements) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		this.elements = elements != null ? elements : new ArrayList<MKOLUpdateElement>();
	}

	public void setListener(OnUpdateActionListener listener) {
		this.listener = listener;
	}

	public void setElements(ArrayList<MKOLUpdateElement> elements) {
		this.elements = elements != null ? elements : new ArrayList<MKOLUpdateElement>();
		// The selection is kept by index: an index past the end of the new list is cleared, and
		// one still in range stays open on the element now at that index.
		if (selectedPosition >= this.elements.size()) {
			selectedPosition = -1;
		}
		notifyDataSetChanged();
	}

	/** Opens the actions of the row at position, or closes them when they are open already. */
	public void selectItem(int position) {
		// For example, with row 3 open, selectItem(3) closes it, and selectItem(5) opens row 5 and
		// closes row 3.
		selectedPosition = selectedPosition == position ? -1 : position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public MKOLUpdateElement getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return elements.get(position).cityID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row still carries the previous element's text, visibility and click
		// listeners, so everything below is set again on each call.
		if (view == null) {
			view = inflater.inflate(R.layout.item_offline_update_bmap, parent, false);
		}
		final MKOLUpdateElement e = getItem(position);
		TextView nameView = (TextView) view.findViewById(R.id.lblListItem);
		TextView statusView = (TextView) view.findViewById(R.id.tv_status);
		TextView sizeView = (TextView) view.findViewById(R.id.tv_size);
		View actions = view.findViewById(R.id.offline_actions);
		Button startButton = (Button) view.findViewById(R.id.offline_btn_start);
		Button updateButton = (Button) view.findViewById(R.id.offline_btn_update);
		Button deleteButton = (Button) view.findViewById(R.id.offline_btn_delete);

		nameView.setText(e.cityName);
		String status = StringUtils.getStatusText(context, e.status);
		// For example, a map halfway through shows the status text followed by " 50%"; a finished
		// map shows no percentage.
		if (e.status != MKOLUpdateElement.FINISHED) {
			status = status + " " + e.ratio + "%";
		}
		if (e.update) {
			status = status + " " + context.getString(R.string.offline_bmap_has_update);
		}
		statusView.setText(status);
		sizeView.setText(formatSize(e.serversize));

		actions.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
		// running is captured when the row is bound and picks both the label and whether a click
		// pauses or starts. A click therefore acts on what the row showed at its last refresh.
		final boolean running = e.status == MKOLUpdateElement.DOWNLOADING
				|| e.status == MKOLUpdateElement.WAITING;
		startButton.setVisibility(e.status == MKOLUpdateElement.FINISHED ? View.GONE : View.VISIBLE);
		startButton.setText(running ? R.string.offline_bmap_pause : R.string.offline_bmap_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					if (running) {
						listener.pauseDownload(e.cityID);
					} else {
						listener.startDownload(e.cityID);
					}
				}
			}
		});
		updateButton.setVisibility(e.update ? View.VISIBLE : View.GONE);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.updateCity(e.cityID);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is cleared without notifyDataSetChanged, so the open bar closes at
				// the next refresh, such as a later setElements.
				selectedPosition = -1;
				if (listener != null) {
					listener.deleteCity(e.cityID);
				}
			}
		});
		return view;
	}

	/** Bytes as whole KiB under 1 MiB ("512K"), else as MiB to one decimal ("1.5M"). */
	static String formatSize(long bytes) {
		// Integer division truncates: 1536 bytes give "1K" and anything under 1024 gives "0K".
		// Exactly 1048576 bytes take the second branch as "1.0M", and 1572864 give "1.5M".
		long kb = 1024;
		long mb = kb * 1024;
		if (bytes < mb) {
			return String.format("%dK", bytes / kb);
		}
		return String.format("%.1fM", bytes / (double) mb);
	}
}
