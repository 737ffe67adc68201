/*
 * Backs a ListView of strings in which one position, selectNumber, shows a mark image. Rows are
 * recycled through ViewHolder tags. Tapping a row makes it the selected one, redraws the list and
 * passes its text to the callback if one is set. setSelect moves the mark from code without
 * calling the callback.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.easysender.cn.R;

import java.util.List;

public class LocationSelectAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mDatas;
	private LocationSelectCallback callback;
	/**
	 * Position showing the mark; a value outside the list marks no row.
	 */
	private int selectNumber;

	public LocationSelectAdapter(Context context, List<String> datas, int selectNumber) {
		this.mInflater = LayoutInflater.from(context);
		mDatas = datas;
		this.selectNumber = selectNumber;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its views cached in its tag; a recycled row reuses the cached
		// views.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.user_select_item, parent, false);
			viewHolder.linearLayout = (LinearLayout)convertView.findViewById(R.id.user_select_layout);
			viewHolder.mImg = (ImageView) convertView.findViewById(R.id.user_select_image);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.user_select_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.textView.setText(mDatas.get(position));
		if (selectNumber == position) {
			viewHolder.mImg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so the text lines up in every
			// row.
			viewHolder.mImg.setVisibility(View.INVISIBLE);
		}
		// Set on every bind because a recycled row may now show a different position.
		viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNumber = position;
				Log.d("Holiday", "clickIndex" + position);
				// Redraws all rows so the old mark is hidden and the new one shown.
				notifyDataSetChanged();
				if (null != callback) {
					callback.locationSelect(mDatas.get(position));
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		LinearLayout linearLayout;
		ImageView mImg;
		TextView textView;
	}

	public void setLocationSelectCallback(LocationSelectCallback callback) {
		this.callback = callback;
	}

	public interface LocationSelectCallback {
		void locationSelect(String location);
	}
	
	public void setSelect(int select) {
		this.selectNumber = select;
		this.notifyDataSetChanged();
	}

}
