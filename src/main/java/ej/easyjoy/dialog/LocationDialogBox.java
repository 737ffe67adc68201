/*
 * Shows a list of place names in a BaseDialogBox and reports the tapped name through a
 * LocationSelectAdapter callback. setLocationListAdapter must come first: setLocationCallBack only
 * logs an error without an adapter, and setIndex uses the adapter directly. Tapping the background
 * closes the dialog.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import ej.easyjoy.easysender.cn.R;

import java.util.List;

public class LocationDialogBox extends BaseDialogBox {
	private LinearLayout rootMain;
	private ListView locationListView;
	private LocationSelectAdapter adapter;

	public LocationDialogBox(Context contex) {
		super(contex);
	}

	@Override
	protected View createDialogView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.location_dialog_box, null);
		rootMain = (LinearLayout) view.findViewById(R.id.day_root_main);
		locationListView = (ListView) view.findViewById(R.id.location_list_select);

		rootMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		return view;
	}

	@Override
	protected void onDismissDialog() {
		
	}
	
	public void setLocationListAdapter(List<String> locationList, int select) {
		// A new adapter replaces any earlier one, dropping its callback, and inflates rows with
		// the application context.
		adapter = new LocationSelectAdapter(context.getApplicationContext(),locationList,select);
		locationListView.setAdapter(adapter);
	}
	
	public void setLocationCallBack(LocationSelectAdapter.LocationSelectCallback callback) {
		if (adapter != null) {
			adapter.setLocationSelectCallback(callback);
		} else {
			Log.e("LocationDialogBox", "please setLocationListAdapter first");
		}
	}
	
	public void setIndex(int select) {
		// Scrolls the list to that row and moves the mark there without calling the callback.
		locationListView.setSelection(select);
		adapter.setSelect(select);
	}

}
