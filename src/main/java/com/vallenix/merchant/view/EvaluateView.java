/*
 * A three-star rating control. Each star button carries its index as a tag, and onClick turns a
 * tap into a new star count. setStarnum then redraws the stars, shows the matching star_value
 * label and colours the title. After that the listener hears the new count, and the count from
 * before the tap is kept for setOldStarnum.
 */
package com.vallenix.merchant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenix.merchant.R;

/**
 * 查看评价的自定义控件
 */
public class EvaluateView extends FrameLayout implements View.OnClickListener {

	private ImageButton[] checkArrays = new ImageButton[3];
	private int[] checkID = { R.id.evaluatestar_1, R.id.evaluatestar_2,
			R.id.evaluatestar_3 };
	private TextView module_title;
	private TextView module_content;
	private int starnum;
	/**
	 * Count before the latest tap; only one step back is kept.
	 */
	private int starnumOld;
	/**
	 * Indexed by star count 0 to 3, so it needs at least four entries.
	 */
	private String[] stringValue;
	private OnStarChangeListener onStarChangeListener;

	public EvaluateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.evaluate, this);

		stringValue = getResources().getStringArray(R.array.star_value);
		initView();
	}

	private void initView() {
		module_title = (TextView) findViewById(R.id.module_title);
		module_content = (TextView) findViewById(R.id.module_content);
		for (int i = 0; i < checkArrays.length; i++) {
			checkArrays[i] = (ImageButton) findViewById(checkID[i]);
			checkArrays[i].setTag(i);
			checkArrays[i].setOnClickListener(this);

		}

	}

	public void setTitle(String title) {
		module_title.setText(title);
	}

	@Override
	public void onClick(View v) {
		int select = (Integer) v.getTag();
		starnumOld = starnum;
		// A star below the highest lit one trims the count to it, the highest lit star turns
		// itself off, and a higher star lights up to it. Example: with 2 lit, tapping index 1
		// leaves 1, and tapping index 2 gives 3.
		if (select + 1 < starnum) {
			for (int i = select + 1; i < starnum; i++) {
				checkArrays[i].setImageResource(R.drawable.star_normal);
			}
			starnum = select + 1;
		} else if (select + 1 == starnum) {
			checkArrays[select].setImageResource(R.drawable.star_normal);
			starnum = select;
		} else if (select + 1 > starnum) {
			for (int i = starnum; i <= select; i++) {
				checkArrays[i].setImageResource(R.drawable.star_pressed);
			}
			starnum = select + 1;
		}
		// Redraws all three stars, the label and the title colour before the listener is told.
		setStarnum(starnum);
		if (onStarChangeListener != null) {
			onStarChangeListener.onStarChange(this, starnum);
		}
	}

	/**
	 * 该控件中有3个星形状态按钮, 设置按钮每隔按钮对应的值
	 */
	public void setStarnum(int starnum) {
		this.starnum = starnum;
		for (int i = 0; i < 3; i++) {

			if (i < starnum) {
				checkArrays[i].setImageResource(R.drawable.star_pressed);
			} else {
				checkArrays[i].setImageResource(R.drawable.star_normal);
			}

		}
		module_content.setText(stringValue[starnum]);
		if (starnum > 0) {
			module_title.setTextColor(getResources().getColor(
					R.color.vehicle_description_edit));
		} else {
			module_title.setTextColor(getResources().getColor(
					R.color.evaluate_view_gray));
		}

	}

	/**
	 * 设置成原本的值
	 */
	public void setOldStarnum() {
		setStarnum(starnumOld);
		starnum = starnumOld;
		
	}

	public void setOnStarChangeListener(
			OnStarChangeListener onStarChangeListener) {
		this.onStarChangeListener = onStarChangeListener;
	}

	/**
	 * 星形按钮监听
	 */
	public interface OnStarChangeListener {
		public void onStarChange(View v, int starnum);
	}

}
