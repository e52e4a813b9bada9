/*
 * Lists search results as rows of name, download state and size. The indicator is only decoration:
 * clicks are left to the list's item click, which gets the city id through getItemId. setResults
 * swaps in the whole list and redraws it.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.OfflineMapCity2;
import com.calsalin.app.framework.util.StringUtils;

import java.util.ArrayList;

/**
 * The cities that OfflineBMapActivity's search found. A row's id is its city id, which the
 * screen's item click downloads.
 */
public class BMapSearchAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * The list starts empty, so it can be shown before any search has run.
	 */
	private ArrayList<OfflineMapCity2> results = new ArrayList<OfflineMapCity2>();

	public BMapSearchAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/** Shows these cities; null empties the list. */
	public void setResults(ArrayList<OfflineMapCity2> results) {
		this.results = results != null ? results : new ArrayList<OfflineMapCity2>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public OfflineMapCity2 getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// An out-of-range position or a null entry gives -1 instead of throwing; for example,
		// position 2 of two results returns -1.
		OfflineMapCity2 city = position >= 0 && position < results.size() ? results.get(position) : null;
		return city != null ? city.cityId : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.xlist_amap_serch__item, parent, false);
		}
		OfflineMapCity2 city = getItem(position);
		TextView nameView = (TextView) view.findViewById(R.id.lblListItem);
		TextView statusView = (TextView) view.findViewById(R.id.tv_status);
		TextView sizeView = (TextView) view.findViewById(R.id.tv_size);
		ImageButton indicator = (ImageButton) view.findViewById(R.id.ibtn_indicator);
		nameView.setText(city.cityName);
		String status = StringUtils.getStatusText(context, city.status);
		// As in the city tree, status 0 and FINISHED show no percentage. Any other status with
		// ratio 80 gets " 80%" appended.
		if (city.status != 0 && city.status != MKOLUpdateElement.FINISHED) {
			status = status + " " + city.ratio + "%";
		}
		statusView.setText(status);
		// An empty status hides the line, so the row keeps no blank space.
		statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		sizeView.setText(BMapUpdateAdapter.formatSize(city.size));
		// The whole row is the button: the list's item click starts the download.
		indicator.setImageResource(R.drawable.icon_down);
		indicator.setClickable(false);
		// A finished city's icon is INVISIBLE rather than GONE, so the row's layout stays
		// unchanged.
		indicator.setVisibility(city.status == MKOLUpdateElement.FINISHED ? View.INVISIBLE
				: View.VISIBLE);
		return view;
	}
}
