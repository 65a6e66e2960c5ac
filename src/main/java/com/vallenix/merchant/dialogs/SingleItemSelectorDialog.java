package com.vallenix.merchant.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.SingleItemSelectorAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Shows items in a grid. Picking one dismisses the dialog and reports the item together with the
 * caller's "type", so one listener can serve several selectors.
 */
public class SingleItemSelectorDialog extends KancheDialogFragment {
    private OnChoiceMadeListener listener;
    private List<Map<String, String>> items;
    private String type;

    public SingleItemSelectorDialog() {

    }

    public OnChoiceMadeListener getListener() {
        return listener;
    }

    public void setListener(OnChoiceMadeListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, to take effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        // type and listener come from the arguments. items come from setItems, which must run
        // before onCreateView, or from the "items" argument in a dialog rebuilt by the system
        // (which has no listener, so its choice only closes it). The listener is taken out of the
        // arguments once read, so saving state never serializes it; a dialog shown again keeps the
        // one it has.
        type = getArguments().getString("type");
        if (items == null) {
            items = (List<Map<String, String>>) getArguments().getSerializable("items");
        }
        if (getArguments().containsKey("listener")) {
            listener = (OnChoiceMadeListener) getArguments().getSerializable("listener");
            getArguments().remove("listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown as a plain fragment, so the transparent
        // background applies only in dialog mode.
        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        }

        View root = inflater.inflate(R.layout.dialog_single_item_selector, container);
        GridView view = (GridView) root.findViewById(R.id.grid_view);

        Button button = (Button) root.findViewById(R.id.cancel_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        view.setAdapter(new SingleItemSelectorAdapter(items, getActivity()));
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog is dismissed before the callback runs. The adapter must return a Map
                // from getItemAtPosition, or this cast fails.
                dismiss();
                Map<String, String> item = (Map<String, String>) adapterView.getItemAtPosition(position);
                if (listener != null) {
                    listener.onSelect(type, item);
                }
            }
        });
        return root;
    }

    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    /**
     * Serializable so the listener can travel in the arguments Bundle.
     */
    public interface OnChoiceMadeListener extends Serializable {
        void onSelect(String type, Map<String, String> item);
    }

}
