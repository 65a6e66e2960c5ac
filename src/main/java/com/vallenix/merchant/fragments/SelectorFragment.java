/*
 * A single level of a nested picker: it shows items through SelectorAdapter and reports each tap,
 * with its level, to an ItemSelectedListener. The level comes from the arguments. Levels 1 and 2
 * are narrower panels aligned right within a frame parent, and setItems works both before and
 * after the view exists.
 */
package com.vallenix.merchant.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.SelectorAdapter;
import com.vallenix.merchant.domain.ui.SelectorItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectorFragment extends Fragment implements AdapterView.OnItemClickListener, Serializable {

    private ItemSelectedListener itemSelectedListener;
    private SelectorAdapter adapter;
    /**
     * Level 0 keeps the width from the layout; 1 and 2 are narrower.
     */
    private int level = 0;
    /**
     * The adapter receives this same list in onCreateView. setItems replaces it.
     */
    private List<SelectorItem> items = new ArrayList<SelectorItem>();


    public static SelectorFragment create(){
        return new SelectorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required. "level" defaults to 0, and "listener" must be a serialized
        // ItemSelectedListener or null. The listener is taken out of the arguments once read, so
        // saving state never serializes it; a fragment added again keeps the one it has.
        level = getArguments().getInt("level");
        if (getArguments().containsKey("listener")) {
            itemSelectedListener= (ItemSelectedListener) getArguments().getSerializable("listener");
            getArguments().remove("listener");
        }
    }

    public List<SelectorItem> getItems() {
        return items;
    }

    public void setItems(List<SelectorItem> items) {
        // A null list is ignored and the previous items stay.
        if(items!=null){
            this.items = items;
            // Before onCreateView the adapter is null, and the stored list is passed to the
            // adapter there.
            if (adapter != null) {
                adapter.refresh(items);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(inflater, root, savedInstanceState);
        LinearLayout container = (LinearLayout)inflater.inflate(R.layout.fragment_selector,root,false);
        // The width is a fraction of the parent's current width. For example, a 1000 px parent
        // gives 750 px at level 1 and 550 px at level 2, at full height. root must be non-null,
        // and the parent must accept FrameLayout parameters.
        if(level ==1){
            container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(root.getWidth()*0.75f), root.getHeight(), Gravity.RIGHT));
        }
        if(level ==2){
            container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(root.getWidth()*0.55f), root.getHeight(), Gravity.RIGHT));
        }
        ListView listView = (ListView) container.findViewById(R.id.listView);
        adapter = new SelectorAdapter(level, items, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return container;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SelectorItem item = (SelectorItem)adapterView.getItemAtPosition(position);
        // Taps are ignored when no listener is set.
        if(itemSelectedListener!=null){
            itemSelectedListener.onItemClick(level, item);
        }
    }

    public interface ItemSelectedListener {
        void onItemClick(int level, SelectorItem item);
    }

    public ItemSelectedListener getItemSelectedListener() {
        return itemSelectedListener;
    }

    public void setItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
