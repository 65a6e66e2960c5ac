/*
 * Builds a drawer list from two parallel string-array resources, titles and icons. Only indexes
 * present in availableMenusIndex are shown. menuIndexMapping links each shown row back to its
 * original array index, and a click reports that index to OnDrawerItemSelectedListener.
 * setAvailableMenusIndex must be called before onCreateView, which reads the set without a null
 * check.
 */
package com.vallenix.merchant.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VehicleOperationsDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView mDrawerList;
    private View root;
    private OnDrawerItemSelectedListener onDrawerItemSelectedListener;
    /**
     * Indexes into the title and icon arrays that may appear in the drawer.
     */
    private Set<Integer> availableMenusIndex;
    /**
     * Maps shown row to original array index; cleared and rebuilt on each onCreateView.
     */
    private Map<Integer,Integer> menuIndexMapping = new HashMap<Integer,Integer>();
    public void setAvailableMenusIndex(int[] availableMenusIndex) {
        this.availableMenusIndex = CollectionUtils.toSet(availableMenusIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Every shown row has a mapping entry, so the lookup finds a value for any row clicked.
        if(onDrawerItemSelectedListener!=null)
            onDrawerItemSelectedListener.onItemSelected(menuIndexMapping.get(i));
    }

    public interface OnDrawerItemSelectedListener{
        /**
         * Receives the original resource array index, not the row position.
         */
        void onItemSelected(int position);
    }

    public OnDrawerItemSelectedListener getOnDrawerItemSelectedListener() {
        return onDrawerItemSelectedListener;
    }

    public void setOnDrawerItemSelectedListener(OnDrawerItemSelectedListener onDrawerItemSelectedListener) {
        this.onDrawerItemSelectedListener = onDrawerItemSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_vehicle_operations, container,false);
        Context context = getActivity();
        String[] titles = context.getResources().getStringArray(R.array.vehicle_operations_array);
        String []icons = getResources().getStringArray(R.array.vehicle_operations_icon_array);
        mDrawerList = (ListView) root.findViewById(R.id.right_drawer);
        // Set the adapter for the list view
        int len = titles.length;
        List<String> withIconTitles = new ArrayList<String>();
        menuIndexMapping.clear();
        // For example, with five titles and available indexes {0,2,4}, rows 0, 1 and 2 map to 0, 2
        // and 4. The icons array must be at least as long as titles.
        for(int i=0;i<len;i++) {
            if (availableMenusIndex.contains(i)) {
                withIconTitles.add(icons[i]+" "+titles[i]);
                menuIndexMapping.put(withIconTitles.size() - 1, i);
            }
        }

        mDrawerList.setAdapter(new ArrayAdapter<String>(context,
                R.layout.drawer_list_item, withIconTitles));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(this);

        return root;
    }
}
