/*
 * Feeds a vehicle picker whose level is set by type: brands, series or models. getView shows the
 * brand, series or sale name. getHeaderId and getHeaderView group rows under sticky headers: the
 * brand's first pinyin letter, the maker or the year group, with separate headers for the hot and
 * unlimited entries. The constructor runs getSections once to fill sectionPositions, indexSections
 * and sections, which getPositionForSection and getSectionForPosition read afterwards.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VehicleSelectorAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer
{
	private List<VehicleModel> mList;
	private Context mContext;
	// 0 = brand, 1 = series, 2 = model
	private int type;

	public VehicleSelectorAdapter(List<VehicleModel> list, int type, Context context)
	{
		this.type = type;
		this.mContext = context;
		this.mList = list;
		// The section index is built once, here, from this list. refresh() swaps the list but does
		// not rebuild sectionPositions, indexSections or sections.
		getSections();
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids come from the model's own id, not from its position.
		return mList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		Holder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(R.layout.vehicle_model_list_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}

		VehicleModel vehicleModel = (VehicleModel) getItem(position);
		String text = "";
		// A type other than 0, 1 or 2 leaves the title empty.
		switch (this.type) {
			case 0:
				text = vehicleModel.getBrand();
				break;
			case 1:
				text = vehicleModel.getSeries();
				break;
			case 2:
				text = vehicleModel.getSaleName();
				break;

		}

		holder.title.setText(text);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_section_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		}
		else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		String headerText = "";
		VehicleModel model = mList.get(position);

		// HOT_ID marks the hot brands, UNLIMITED_ID the "unlimited" entry
		if (type == 0 && model.getId() == VehicleModel.HOT_ID)
			headerText = "热门品牌";

		else if (type == 0)
			headerText = "" + StringUtils.getFirstLetterOfPinyin(model.getBrand());

		else if (type == 1)
			headerText = model.getMaker();

		else if (type == 2)
			headerText = model.getYearGroup();

		// Checked last, so the unlimited entry shows "#" whatever the type and overrides any
		// header chosen above.
		if (model.getId() == VehicleModel.UNLIMITED_ID)
			headerText = "#";

		holder.text.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position)
	{
		VehicleModel model = mList.get(position);

		// Consecutive rows with equal ids share one header. The hot brands share HOT_ID, a brand
		// gets its pinyin letter's numeric value, and makers and year groups use their string
		// hash. Unlike getHeaderView, there is no UNLIMITED_ID case, and any other type gives 0
		// for every row.
		long headerId = 0;

		if (type == 0 && model.getId() == VehicleModel.HOT_ID)
			headerId = VehicleModel.HOT_ID;

		else if (type == 0)
			headerId = StringUtils.getFirstLetterOfPinyin(model.getBrand());

		else if (type == 1)
			headerId = model.getMaker().hashCode();

		else if (type == 2)
			headerId = model.getYearGroup().hashCode();

		return headerId;

	}

	public class HeaderViewHolder
	{
		private TextView text;

	}

	public void refresh(List<VehicleModel> vehicleModels)
	{
		this.mList = vehicleModels;
		notifyDataSetChanged();
	}

	class Holder
	{
		private TextView title;
	}

	/**
	 * sectionPositions maps a section string to the first list position where it appears;
	 * indexSections maps a position to the ordinal of its section, counted in order of first
	 * appearance.
	 */
	private Map<String, Integer> sectionPositions = new HashMap<String, Integer>();
	private Map<Integer, Integer> indexSections = new HashMap<Integer, Integer>();

	@Override
	public Object[] getSections()
	{
		// Only brand lists fill the index. For series and models, sectionPositions and
		// indexSections stay empty and sections is an empty array.
		int len = mList.size();
		for (int i = 0; i < len; i++) {
			VehicleModel model = mList.get(i);

			String section = "";
			if (model.getId() != VehicleModel.UNLIMITED_ID) { // 其他品牌不需要排序
				if (this.type == 0) {
					if (model.getId() == VehicleModel.HOT_ID)
						section = "#";
					else
						section = StringUtils.getFirstPinyinLetterAsString(model.getBrand());
				}
				// 车系没有下标
				if (this.type != 1 && this.type != 2) {
					// Example: the hot entry, then brands starting A, A, B give sectionPositions
					// {#:0, A:1, B:3} and indexSections {0:0, 1:1, 2:1, 3:2}.
					if (!seenSections.contains(section)) {
						// 记录每个字母第一次出现的下标
						sectionPositions.put(section, i);
						seenSections.add(section);

					}
					// 记录每个下标对应的字母
					indexSections.put(i, seenSections.size() - 1);
				}
			}

		}
		sections = seenSections.toArray(new String[0]);
		// The ordinals in indexSections are fixed before this sort. getSectionForPosition returns
		// those ordinals, while getPositionForSection indexes the sorted array. The two agree when
		// the list already runs in section order, with "#" sorting ahead of letters.
		Arrays.sort(sections);

		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// There is no bounds check; sectionIndex must index sections, and the section must be
		// present in sectionPositions.
		return sectionPositions.get(this.sections[sectionIndex]);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Entries with id -200 have no section: they report the first one.
		Integer section = indexSections.get(position);
		return section == null ? 0 : section;
	}

	/**
	 * Assigned by getSections and read by getPositionForSection.
	 */
	private String[] sections;

	/**
	 * Insertion order is what makes seenSections.size() - 1 the ordinal of a newly seen section.
	 */
	private Set<String> seenSections = new LinkedHashSet<String>();

}
