/*
 * TreeListAdapter calls getConvertView for each visible TreeNode, and this fills the row: expand
 * icon, name, selected background and left padding by the node's level. It uses the base class's
 * mInflater and isSelected. It keeps per-row state in a ViewHolder on the view's tag.
 */
package com.calsalin.app.car.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.app.car.R;
import com.tree.list.adapter.TreeListAdapter;
import com.tree.list.adapter.TreeNode;

import java.util.List;

/**
 * The account tree above the car list: the login account and its sub-accounts, each row indented
 * by its depth. A row with sub-accounts under it shows icon_up while expanded and icon_down while
 * collapsed; the selected account's row is drawn on light_blue. A row shows the account's shown
 * name, or its login name when it has none.
 */
public class SubAccountTreeAdapter<T> extends TreeListAdapter<T> {

	/** Extra left padding per level of depth, in dp. */
	private static final int INDENT_DP = 16;

	/**
	 * INDENT_DP in pixels, rounded to the nearest: at density 1.5 it is 24 px.
	 */
	private final int indentPx;

	public SubAccountTreeAdapter(ListView tree, Context context, List<T> datas,
			int defaultExpandLevel) throws IllegalAccessException {
		super(tree, context, datas, defaultExpandLevel);
		indentPx = (int) (INDENT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public View getConvertView(TreeNode node, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_test_layout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image1);
			holder.nameText = (TextView) convertView.findViewById(R.id.text1);
			holder.extraText = (TextView) convertView.findViewById(R.id.text2);
			// The layout's own background and left padding are saved once, so a recycled row can
			// go back to them after it was given a selected colour or a deeper indent.
			holder.background = convertView.getBackground();
			holder.paddingLeft = convertView.getPaddingLeft();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (node.isLeaf()) {
			// INVISIBLE rather than GONE keeps the icon's space, so leaf names line up with their
			// siblings'.
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(node.isExpanded() ? R.drawable.icon_up : R.drawable.icon_down);
		}

		String name = node.getShowName();
		if (TextUtils.isEmpty(name)) {
			name = node.getName();
		}
		holder.nameText.setText(name);
		// text2 is always left empty by this adapter.
		holder.extraText.setText("");

		if (isSelected(node)) {
			convertView.setBackgroundResource(R.color.light_blue);
		} else {
			convertView.setBackgroundDrawable(holder.background);
		}
		// Built from the saved padding, not the current one, so indents do not add up on recycled
		// rows. For example, level 2 with 10 px of padding and 24 px per level gives 58 px.
		convertView.setPadding(holder.paddingLeft + node.getLevel() * indentPx,
				convertView.getPaddingTop(), convertView.getPaddingRight(),
				convertView.getPaddingBottom());
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView extraText;
		Drawable background;
		int paddingLeft;
	}
}
