/*
 * Lets the user edit a vehicle description, either by typing or by filling it from a grid of
 * template texts. Before the text is accepted it must pass three checks in order: no phone number,
 * a length within 15 to 500, and no word from a list loaded out of the "wl.txt" asset. Only when
 * all three pass is the trimmed text given to onDoneListener and the dialog dismissed. The caller
 * sets the starting text with setContent before the view is created.
 */
package com.vallenix.merchant.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;
import com.vallenix.merchant.utils.WordChecker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VehicleDescriptionEditDialog extends KancheDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    private EditText descTxt;
    private Button doneButton;
    private Button clearButton;
    private GridView gridView;


    /**
     * Holds the last check from the done button. It is read only in the same click.
     */
    private WordChecker.CheckResult result;
    /**
     * The singleton checker is shared across dialog instances, so words added here stay in it
     * after this dialog is closed.
     */
    private WordChecker checker = WordChecker.getInstance();
    /**
     * Adds each line of the asset as one word. It runs on every onCreateView, so the same lines
     * are added again each time. A read error is printed, and any words already added stay in
     * place.
     */
    private void addCheckWord(){
        try{
            InputStream fis = getResources().getAssets().open("wl.txt");
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(fis, Charset.forName("UTF-8")));
            String word = null;
            while((word=br.readLine())!=null){
                checker.addWord(word);
            }
            br.close();
        }catch(Exception e){
            System.out.println("read file error "+e.getMessage());
        }
    }




    private onDoneListener listener;

    /**
     * The starting text, shown when the view is created. Setting it later does not change an
     * EditText that already exists.
     */
    private String content;
    /**
     * Template texts, matched by index to the grid labels, so a tap at position i fills in
     * contents[i].
     */
    private String[] contents;


    public onDoneListener getListener() {
        return listener;
    }

    public void setListener(onDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.title_editor);

        View view = inflater.inflate(R.layout.dialog_vehicle_description_eiditor, container);


        descTxt = (EditText)view.findViewById(R.id.txt_desc);
        descTxt.setText(content);

        doneButton = (Button)view.findViewById(R.id.btn_action_done);
        doneButton.setOnClickListener(this);

        clearButton = (Button)view.findViewById(R.id.btn_action_clear);
        clearButton.setOnClickListener(this);

        gridView = (GridView)view.findViewById(R.id.grid_view);

        String[] labels = getResources().getStringArray(R.array.vehicle_desc_template_labels);
         contents = getResources().getStringArray(R.array.vehicle_desc_template_contents);

        gridView.setAdapter(new TemplateAdapter(getActivity(), R.layout.vehicle_desc_template_grid_item, labels));

        gridView.setOnItemClickListener(this);
        addCheckWord();

        return view;
    }

    /**
     * The last template cell gets the gray background. It is the item onItemClick treats
     * specially.
     */
    private class TemplateAdapter extends ArrayAdapter<String>{

        public TemplateAdapter(Context context, int resource) {
            super(context, resource);
        }

        private TemplateAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if(position==getCount()-1){
                v.setBackgroundResource(R.drawable.desc_template_grid_item_gray);
            }else{
                v.setBackgroundResource(R.drawable.desc_template_grid_item);
            }
            v.invalidate();
            return v;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Only the last template asks before replacing text, and only when the field is not blank.
        // For example, with five templates a tap on position 4 over existing text shows a confirm
        // dialog, while positions 0 to 3 replace the text at once.
        if(position==parent.getCount()-1&&StringUtils.hasText(descTxt.getText().toString())) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            descTxt.setText(contents[position]);
                        }
                    }).setTitle(R.string.msg_dialog_noctice)
                    .setMessage(R.string.msg_clear_content
                    )
                    .create();
            dialog.show();
        }else{
            descTxt.setText(contents[position]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_action_done:
                // The text is trimmed before all checks, and the trimmed form is what reaches the
                // listener.
                String desc = descTxt.getEditableText().toString().trim();
                result = checker.check(desc);
                // The phone-number pattern comes from a string resource and is checked first, so a
                // text that also has a bad length or a listed word reports only the phone number.
                Pattern p = Pattern.compile(getResources().getString(R.string.regula_phonenumber)); //按照电话号码规则匹配
                Matcher m = p.matcher(desc);
                if (m.find()) {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("温馨提示")
                            .setCancelable(false)
                            .setMessage("你输入的内容中包含联系方式:" + m.group() + "请删除后再继续")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    dialog.show();
                } else if(!StringUtils.isLengthBetween(desc,15,500)){
                    descTxt.setError(getString(R.string.error_desc_limit));
                }else if (!result.getOk()) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("你的描述中含有敏感词\"");
                    // Quotes the matched word, taken by the check's offset and length. For
                    // example, offset 3 and length 2 give characters 3 and 4.
                    stringBuffer.append(desc.substring(result.getOffset(), result.getOffset() + result.getLen()));
                    stringBuffer.append("\"请返回修改");
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("温馨提示")
                            .setCancelable(false)
                            .setMessage(stringBuffer.toString())
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    // The dialog closes on success even when no listener is set.
                    if (listener != null) {
                        listener.onDone(desc);
                    }
                    dismiss();
                }
                break;
            case R.id.btn_action_clear:
                // Clears the field without asking, unlike choosing the last template.
                descTxt.getText().clear();
                break;
            default:
                break;
        }
    }

    public interface onDoneListener{
        void onDone(String description);

    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
