/*
 * Date picker dialog that shows only year and month: the day spinner is hidden by reflection. It
 * applies optional minimum and maximum dates and adds a "清空" (clear) button. The initial date
 * comes from the setters or updateDate, called before showing, with zero meaning today. A chosen
 * date goes to onDateSelected, and the clear button calls onDateClean.
 */
package com.vallenix.merchant.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * 日期选择控件<br>
 * 
 */
public class DatePickerFragment extends KancheDialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private static final String TAG = "Merchant:DatePickerFragment";

	/**
	 * Receives either a chosen date, with a zero-based month, or a request to clear the date. Both
	 * calls are skipped when no listener is set.
	 */
	public static interface OnDateSelectedListener {
		
		public void onDateClean();
		/**
		 * 用户选定日期回调
		 * @param view
		 * @param year
		 * @param month
		 * @param day
		 */
		public void onDateSelected(DatePicker view, int year, int month,
				int day);
	}

	private int year;
	private int month;
	private int day;

	/**
	 * 最大日期, 0表示不设置
	 */
	private long maxDate = 0;

	/**
	 * 最小日期, 0表示不设置
	 */
	private long minDate = 0;

	public long getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(long maxDate) {
		this.maxDate = maxDate;
	}

	public long getMinDate() {
		return minDate;
	}

	public void setMinDate(long minDate) {
		this.minDate = minDate;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * 设置日期
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	public void updateDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	private OnDateSelectedListener onDateSelectedListener;

	public OnDateSelectedListener getOnDateSelectedListener() {
		return onDateSelectedListener;
	}

	public void setOnDateSelectedListener(
			OnDateSelectedListener onDateSelectedListener) {
		this.onDateSelectedListener = onDateSelectedListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();

		// Zero means unset, and the field falls back to today. Month is zero-based, so it counts as
		// unset only together with an unset day; an explicit January (0) stays.
		if (year == 0) {
			year = c.get(Calendar.YEAR);
		}
		if (month == 0 && day == 0) {
			month = c.get(Calendar.MONTH);
		}
		if (day == 0) {
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
				this, year, month, day) {
			// The empty override skips DatePickerDialog's own onStop handling entirely.
			@Override
			protected void onStop() {}
		};
		// Replaces the negative button. Pressing it reports onDateClean and closes the dialog
		// without calling onDateSet.
		datePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, "清空", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onDateSelectedListener != null) {
					onDateSelectedListener.onDateClean();
				}
			}
		});
		DatePicker dp = datePickerDialog.getDatePicker();
		// Bounds are epoch milliseconds; zero leaves the picker without that bound.
		if (maxDate != 0) {
			dp.setMaxDate(maxDate);
		}
		if (minDate != 0) {
			dp.setMinDate(minDate);
		}

		// Only fields declared on the concrete DatePicker class are searched. If neither name
		// exists nothing is hidden, and any exception is reported to MobclickAgent while the
		// dialog is still returned. Even when hidden, the day value is still passed to onDateSet.
		try {
			Field[] datePickerFields = dp.getClass().getDeclaredFields();

			for (Field datePickerField : datePickerFields) {
				if ("mDaySpinner".equals(datePickerField.getName())
						|| "mDaySpinnerInput".equals(datePickerField.getName())) {
					datePickerField.setAccessible(true);
					Object dayPicker = datePickerField.get(dp);

					((View) dayPicker).setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			MobclickAgent.reportError(getActivity(), ex);
		}
		return datePickerDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// On the first attach the dialog is not built yet and this is skipped. It matters only
		// when the fragment is reattached with an existing dialog, which then receives the stored
		// date.
		if (this.getDialog() != null) {
			DatePicker dp = ((DatePickerDialog) this.getDialog()).getDatePicker();
			if (dp != null) {
				dp.updateDate(year, month, day);
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (onDateSelectedListener != null) {
			onDateSelectedListener.onDateSelected(view, year, month, day);
		}
	}
}
