/*
 * Presents a flat list of OfflineMapCity2 groups to an ExpandableListView. Each group becomes one
 * of three row types: a header showing only its label, an expandable province whose childCities
 * are its children, or a single city row. Single-city groups and every child share bindCity, which
 * shows name, size and download state. bindCity sends both the row tap and the button tap to the
 * listener with the city's id. The group type depends on cityType and on whether childCities holds
 * any entries.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calsalin.app.car.R;
import com.calsalin.app.car.bean.OfflineMapCity2;
import com.calsalin.app.framework.util.StringUtils;

import java.util.ArrayList;

/**
 * The city tree of OfflineBMapActivity, as OfflineMapService lists it: section headers (city type
 * 3, showing their label), provinces (their cities are the children) and single cities. Tapping a
 * city, or its download button, hands its id to the OnCityClickListener.
 */
public class BMapCityExpandAdapter extends BaseExpandableListAdapter {

	public interface OnCityClickListener {
		void onCityClick(int id);
	}

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_PROVINCE = 1;
	private static final int TYPE_CITY = 2;

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * The list is never null, because a null input becomes an empty list.
	 */
	private ArrayList<OfflineMapCity2> cities;
	private OnCityClickListener listener;

	public BMapCityExpandAdapter(Context context, ArrayList<OfflineMapCity2> cities) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.cities = cities != null ? cities : new ArrayList<OfflineMapCity2>();
	}

	public void setOnCityClickListener(OnCityClickListener listener) {
		this.listener = listener;
	}

	public void setCities(ArrayList<OfflineMapCity2> cities) {
		this.cities = cities != null ? cities : new ArrayList<OfflineMapCity2>();
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return cities.size();
	}

	@Override
	public OfflineMapCity2 getGroup(int groupPosition) {
		return cities.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<OfflineMapCity2> children = getGroup(groupPosition).childCities;
		// A null childCities counts as no children, which makes the group a single city.
		return children == null ? 0 : children.size();
	}

	@Override
	public OfflineMapCity2 getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).childCities.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so the list cannot rely on them across data changes.
		return false;
	}

	@Override
	public int getGroupTypeCount() {
		// This must match the three values getGroupType returns, 0 to 2, so a recycled view is
		// only reused for its own row type.
		return 3;
	}

	@Override
	public int getGroupType(int groupPosition) {
		OfflineMapCity2 city = getGroup(groupPosition);
		// cityType 3 takes precedence over children, so a header that has childCities is still
		// drawn as a header.
		if (city.cityType == 3) {
			return TYPE_HEADER;
		}
		// For example, a province with 12 child cities is TYPE_PROVINCE, while an entry with an
		// empty or null list is TYPE_CITY.
		return getChildrenCount(groupPosition) > 0 ? TYPE_PROVINCE : TYPE_CITY;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		OfflineMapCity2 city = getGroup(groupPosition);
		int type = getGroupType(groupPosition);
		if (type == TYPE_CITY) {
			// City groups use the city layout; the separate type keeps them out of the group
			// layout's recycling.
			return bindCity(city, convertView, parent);
		}
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.offlinemap_group, parent, false);
		}
		TextView text = (TextView) view.findViewById(R.id.group_text);
		ImageView image = (ImageView) view.findViewById(R.id.group_image);
		if (type == TYPE_HEADER) {
			text.setText(city.label);
			image.setVisibility(View.GONE);
		} else {
			text.setText(city.cityName);
			image.setVisibility(View.VISIBLE);
			// The indicator follows isExpanded, so it flips each time the group is toggled.
			image.setImageResource(isExpanded ? R.drawable.group_indicator_collapse
					: R.drawable.group_indicator_expand);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return bindCity(getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View bindCity(final OfflineMapCity2 city, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.xlist_amap_item, parent, false);
		}
		TextView nameView = (TextView) view.findViewById(R.id.lblListItem);
		TextView statusView = (TextView) view.findViewById(R.id.tv_status);
		TextView sizeView = (TextView) view.findViewById(R.id.tv_size);
		ImageButton downloadButton = (ImageButton) view.findViewById(R.id.ibtn_indicator);
		nameView.setText(city.cityName);
		sizeView.setText(BMapUpdateAdapter.formatSize(city.size));
		String status = StringUtils.getStatusText(context, city.status);
		// Status 0 and FINISHED show no percentage. Any other status, say with ratio 45, reads as
		// its text plus " 45%".
		if (city.status != 0 && city.status != MKOLUpdateElement.FINISHED) {
			status = status + " " + city.ratio + "%";
		}
		statusView.setText(status);
		// An empty status hides the line completely, so the row keeps no blank space.
		statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		downloadButton.setImageResource(R.drawable.icon_down);
		// INVISIBLE rather than GONE keeps the row's layout the same for finished cities.
		downloadButton.setVisibility(city.status == MKOLUpdateElement.FINISHED ? View.INVISIBLE
				: View.VISIBLE);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCityClick(city.cityId);
				}
			}
		};
		downloadButton.setOnClickListener(click);
		// The row and its button send the same id, so when a finished city's button is hidden,
		// tapping the row still reaches the listener.
		view.setOnClickListener(click);
		return view;
	}
}
