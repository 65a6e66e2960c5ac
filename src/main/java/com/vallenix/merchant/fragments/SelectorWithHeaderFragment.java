/*
 * A list fragment that shows SelectorItem rows under sticky section headers for one level of a
 * nested selector, and reports each tap to a listener together with that level. The level comes
 * from the arguments in onCreate. It picks the panel width and is also passed to the adapter.
 * Items may be supplied before or after the view exists: before, they are only stored and then
 * handed to the adapter built in onCreateView; after, they are pushed into that adapter through
 * refresh.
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

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.SelectorAdapter;
import com.vallenix.merchant.domain.ui.SelectorItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectorWithHeaderFragment extends Fragment implements AdapterView.OnItemClickListener, Serializable {

    private LinearLayout container;
    private StickyListHeadersListView listView;
    /**
     * Starts as an empty list and setItems ignores null, so the adapter built in onCreateView
     * never receives a null list.
     */
    private List<SelectorItem> items;
    private SelectorAdapter adapter;
    /**
     * Nesting depth; 1 and 2 narrow the panel, and any other value keeps the layout params from
     * the inflated layout.
     */
    private int level;
    private ItemSelectedListener itemSelectedListener;


    public static SelectorWithHeaderFragment create() {
        return new SelectorWithHeaderFragment();
    }

    public SelectorWithHeaderFragment() {
        items = new ArrayList<SelectorItem>();
        level = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle with "level" and "listener", and replaces any listener set
        // through the setter before onCreate. A missing "level" reads as 0. The listener is taken
        // out of the arguments once read, so saving state never serializes it; a fragment added
        // again keeps the one it has.
        level = getArguments().getInt("level");
        if (getArguments().containsKey("listener")) {
            itemSelectedListener = (ItemSelectedListener) getArguments().getSerializable("listener");
            getArguments().remove("listener");
        }
    }

    public List<SelectorItem> getItems() {
        return items;
    }

    /**
     * A null argument keeps the previous list. Before onCreateView the adapter is still null, so
     * the list is only stored until the view is built.
     */
    public void setItems(List<SelectorItem> items) {
        if(items != null) {
            this.items = items;
            if (adapter != null) {
                adapter.refresh(items);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(inflater, root, savedInstanceState);
        container = (LinearLayout) inflater.inflate(R.layout.fragment_selector_with_header, root, false);

        // Width is a fraction of the parent's current width, pinned to the right: a 1080 px parent
        // gives round(810.0) = 810 for level 1 and round(594.0) = 594 for level 2. A parent that
        // is not laid out yet has width 0, which gives a 0-wide panel.
        if(level == 1)
            container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(root.getWidth() * 0.75f), root.getHeight(), Gravity.RIGHT));

        if(level == 2)
            container.setLayoutParams(new FrameLayout.LayoutParams(Math.round(root.getWidth() * 0.55f), root.getHeight(), Gravity.RIGHT));

        listView = (StickyListHeadersListView) container.findViewById(R.id.stickyHeaderListView);

        // The adapter gets the level and the same list object that this fragment holds.
        adapter = new SelectorAdapter(level, items, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return container;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The cast expects every row item to be a SelectorItem; with no listener set the tap is
        // dropped.
        SelectorItem item = (SelectorItem) adapterView.getItemAtPosition(i);
        if(itemSelectedListener != null) {
            itemSelectedListener.onItemClick(level, item);
        }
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

    /**
     * Extends Serializable so that an implementation can be put into the arguments Bundle under
     * "listener".
     */
    public interface ItemSelectedListener extends Serializable {
        public void onItemClick(int lvl, SelectorItem item);
    }
}
