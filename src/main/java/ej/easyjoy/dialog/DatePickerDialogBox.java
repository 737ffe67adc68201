/*
 * Shows three DatePickerView wheels for year, month and day inside a BaseDialogBox, starting at
 * the date passed to the constructor. Once setDialogBoxListener has installed the handler,
 * pressing the select button closes the dialog and sends the listener the wheels' values as a
 * zero-padded year-month-day string. release must be called when the dialog is finished with, to
 * end each wheel's background thread.
 */
package ej.easyjoy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ej.easyjoy.easysender.cn.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogBox extends BaseDialogBox {
	private DatePickerView datePickerYear;
	private DatePickerView datePickerMonth;
	private DatePickerView datePickerDate;
	private RelativeLayout rootMain;
	private RelativeLayout titleArea;
	private Button selectDate;

	public DatePickerDialogBox(Context contex, Date date) {
		super(contex, date);
	}

	@Override
	protected View createDialogView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.date_picker_view, null);
		rootMain = (RelativeLayout) view.findViewById(R.id.day_root_main);
		titleArea = (RelativeLayout) view.findViewById(R.id.date_view_title_area);
		selectDate = (Button) view.findViewById(R.id.select_date_button);
		datePickerYear = (DatePickerView) view.findViewById(R.id.date_select_year);
		datePickerMonth = (DatePickerView) view.findViewById(R.id.date_select_month);
		datePickerDate = (DatePickerView) view.findViewById(R.id.date_select_date);

		// c supplies today's year as the top of the year wheel, while cal holds the date to
		// preselect.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		// Years run from 1950 to the current year; the selection is only stored here and is
		// applied when each wheel is measured.
		datePickerYear.setInitDate(year, 1950,context.getResources().getString(R.string.date_of_year),cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, hence the +1 to match the 1 to 12 wheel.
		datePickerMonth.setInitDate(12, 1,context.getResources().getString(R.string.date_of_month),cal.get(Calendar.MONTH)+1);
		// The day wheel offers 1 to 31 whatever the month.
		datePickerDate.setInitDate(31, 1, context.getResources().getString(R.string.date_of_day),cal.get(Calendar.DAY_OF_MONTH));

		rootMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		// Giving the title a click listener makes it clickable, so taps on it stop there instead
		// of reaching rootMain and closing the dialog.
		titleArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		return view;
	}

	@Override
	protected void onDismissDialog() {
		
	}
	
	/**
	 * Ends the wheels' threads; call when the dialog is no longer used.
	 */
	public void release() {
		datePickerYear.quit();
		datePickerMonth.quit();
		datePickerDate.quit();
	}

	public void setDate(Date date) {
		
	}
	
	public void setDialogBoxListener(final DatePickerClickListener listener) {
		selectDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				// Single digits get a leading zero: 2000, 3 and 7 give "2000-03-07".
				listener.pickerDate(getNumString(datePickerYear.getCurrentNum()) + "-" + getNumString(datePickerMonth.getCurrentNum())
						+ "-" + getNumString(datePickerDate.getCurrentNum()));
			}
		});
	}
	
	private String getNumString(int num) {
		return num < 10 ? "0"+num : String.valueOf(num);
	}

	public interface DatePickerClickListener {
		void pickerDate(String date);
	}

}
