/*
 * Lets a merchant build a vehicle description from seven star ratings plus free text, and pick
 * highlight tags. Each star change looks up a ready-made sentence for that rating and count. It
 * then rebuilds the whole editor text from those sentences, asking first if the user appears to
 * have typed their own text. Highlight buttons in the grid switch selected flags in highlightList
 * directly. On submit the trimmed text must pass a length check, a phone-number check and a
 * sensitive-word check (words loaded from asset wl.txt at startup); only then are the text and
 * both lists returned under result code 301.
 */
package com.vallenix.merchant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.VehicleDescHighlight;
import com.vallenix.merchant.domain.VehicleDescIndividual;
import com.vallenix.merchant.utils.StringUtils;
import com.vallenix.merchant.utils.WordChecker;
import com.vallenix.merchant.view.EvaluateView;
import com.vallenix.merchant.view.MerchantGridView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleDescriptionEditActivity extends BaseActivity implements EvaluateView.OnStarChangeListener {
	
	/**
	 * Passed to setResult only when the description passes every check; the caller reads extras
	 * "newcontent", "newindividual" and "newhighlight".
	 */
	public static final int RESULT_CODE_DESCRIPTION = 301;

	/**
	 * Index i lines up with evaluatestarId, arrayID, starTitle, star_title_key and individualList;
	 * onCreate reads individualList.get(i) for all seven, so a passed-in list needs at least seven
	 * entries.
	 */
	private EvaluateView[] evaluatestarViews = new EvaluateView[7];
	
	private int[] evaluatestarId = new int[]{
			R.id.evaluateview_1,
			R.id.evaluateview_2,
			R.id.evaluateview_3,
			R.id.evaluateview_4,
			R.id.evaluateview_5,
			R.id.evaluateview_6,
			R.id.evaluateview_7
			};  //记录evaluateStar的下标索引

	private EditText txt_desc;
	private String[] starTitle; //评分各项标题
	/**
	 * Keyed by star_title_key entries; the value is the sentence chosen for that rating's current
	 * mark.
	 */
	private Map<String, String> star_content; // 评分各项内容的KEY-VALUE对应
	private String[] highlight_array;
	private String[] highlight_key;
	
	private String[] star_title_key; // 评分各项标题所对应的KEY
	
	/**
	 * Holds the text last generated from the sentences; its length is the baseline the text
	 * watcher compares against to detect manual typing.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * When true, a star change asks for confirmation before replacing the editor text; the confirm
	 * button and the clear button both reset it.
	 */
	private boolean isUserEdit; // 是否手动编辑过内容,区分哪里文案编辑过、哪里没有
	
	private TextView tv_word_count;
	private String oldDesc;
	/**
	 * Set on every submit, before the length check, and read only when the phone check finds
	 * nothing.
	 */
	private WordChecker.CheckResult result; 
	private WordChecker checker = WordChecker.getInstance();
	
	private MerchantGridView grid_view_highligh;
	private List<VehicleDescHighlight> highlightList;
	
	private List<VehicleDescIndividual> individualList;
	
	/**
	 * One String[] per rating, indexed by star count; index 0 is the unrated sentence, so each
	 * array needs an entry for every count a view can report.
	 */
	private List<String[]> arrayStarContent = new ArrayList<String[]>();
	private int[] arrayID = new int[]{
			R.array.star_content_waiguan,
			R.array.star_content_neishi,
			R.array.star_content_dongli,
			R.array.star_content_caokong,
			R.array.star_content_youhao,
			R.array.star_content_shushixing,
			R.array.star_content_kongjian
			};  
	
	/**
	 * Set in onStarChange and read later by appendStrToView and the cancel callback, because the
	 * dialog answers after onStarChange returns.
	 */
	private int tag = 0; // 记录操作的是哪一个evaluateview
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_description_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle("车辆说明");
		
		// Words must be loaded before the first check on submit.
		addCheckWord();
		
		Intent intent = getIntent();
		String content = intent.getStringExtra("content"); // 读取传入的描述内容
		
		starTitle = getResources().getStringArray(R.array.star_title);
		star_content = new HashMap<String, String>();
		star_title_key = getResources().getStringArray(R.array.star_title_key);

		highlight_array = getResources().getStringArray(R.array.highlight_array);
		highlight_key = getResources().getStringArray(R.array.highlight_key);
		
		// Lists from the caller are edited in place and sent back on submit.
		individualList=(List<VehicleDescIndividual>) intent.getSerializableExtra("individualList");
		highlightList=(List<VehicleDescHighlight>) intent.getSerializableExtra("highlightList");
		
		// Default: one entry per rating key, mark 0.
		if(individualList==null || individualList.isEmpty()){
			individualList=new ArrayList<VehicleDescIndividual>();
			for(int i=0;i<star_title_key.length;i++){
				VehicleDescIndividual individual=new VehicleDescIndividual();
				individual.setName(star_title_key[i]);
				individual.setMark(0);
				individualList.add(i, individual);
			}
		}
		
		if(highlightList==null || highlightList.isEmpty()){
			highlightList=new ArrayList<VehicleDescHighlight>();
			for(int i=0;i<highlight_key.length;i++){
				VehicleDescHighlight highlight=new VehicleDescHighlight();
				highlight.setName(highlight_key[i]);
				highlight.setSelected(false);
				
				highlightList.add(i, highlight);
			}
		}
		
		for (int i = 0; i < arrayID.length; i++) {
			arrayStarContent.add(getResources().getStringArray(arrayID[i]));
		}
		
		for (int i = 0; i < evaluatestarViews.length; i++) {
			evaluatestarViews[i] = (EvaluateView)findViewById(evaluatestarId[i]);
			evaluatestarViews[i].setTag(i); // 设置标准数据tag,记录操作的是哪一个evaluateview
			evaluatestarViews[i].setStarnum(individualList.get(i).getMark()); // 给一个默认值
			// For example, a mark of 3 on the first view stores star_content_waiguan[3] under
			// star_title_key[0].
			star_content.put(star_title_key[i], arrayStarContent.get(i)[individualList.get(i).getMark()]); // 记住各项默认设置的状态
			evaluatestarViews[i].setTitle(starTitle[i]);
			evaluatestarViews[i].setOnStarChangeListener(this); // 提供星星数字改变的接口
		}
		
		
		txt_desc = (EditText) findViewById(R.id.txt_desc);
		txt_desc.setText(content);
		
		tv_word_count=(TextView)findViewById(R.id.tv_word_count);
		
		grid_view_highligh=(MerchantGridView)findViewById(R.id.grid_view_highligh);
		grid_view_highligh.setAdapter(new GridHighlighAdapter());
		
		findViewById(R.id.btn_action_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertdialog = new AlertDialog.Builder(VehicleDescriptionEditActivity.this)
					.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface method, int which) {}
					})
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface method, int which) {
							// Resets text and every mark to 0, with star_content back to the
							// index-0 sentences; sb and the highlight selections are left as they
							// were.
							txt_desc.getText().clear();
							
							for (int i = 0; i < evaluatestarViews.length; i++) {
								evaluatestarViews[i].setStarnum(0);
								individualList.get(i).setMark(0);
								star_content.put(star_title_key[i], arrayStarContent.get(i)[individualList.get(i).getMark()]);
							}
							isUserEdit = false;
						}
					})
					.setTitle(R.string.msg_dialog_noctice)
					.setMessage(R.string.msg_clear_content).create();
				alertdialog.show();
			}
		});
		
		// 监听手动编辑的内容
		txt_desc.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Raw character count shown against 300, the upper bound used on submit.
				tv_word_count.setText(s.toString().length()+"/300");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				/**
				 * 暂时还不能监听插入的中间位置,和删除内容,会错误判定这些操作也是用户手动编辑造成的,
				 * 所以有时候会多弹出一次警示框
				 */
				// 注意 s是当前最新的文本内容。 s.length() = sb.toString().length()+n n是手动输入增加的字符数
				oldDesc = txt_desc.getText().toString();
				// Only growth past the generated length counts as typing: with sb at 40
				// characters, typing 2 gives 42 > 40 and sets the flag. Text set by
				// appendStrToView has exactly sb's length, so it never sets it.
				if(sb.toString().length() < oldDesc.length()){
					isUserEdit = true; // 判定为手动编辑的内容
				}
			}
		});
		
		// Builds the default text without touching the editor, so the passed-in text can be
		// compared against it.
		sb.setLength(0); // 初始化只是显示，并未赋值给StringBuffer
		for (int i = 0; i < individualList.size(); i++) {
			sb.append(star_content.get(star_title_key[i])); // 默认加入
		}
		/**传入内容比默认文案长时，判定为手动编辑过*/
		if(content.length() > sb.toString().length()){
			isUserEdit = true;
		}
		
		tv_word_count.setText(txt_desc.length()+"/300");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editor, menu);
		MenuItem item = menu.findItem(R.id.action_next_step);
		item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_next_step:
			// The trimmed text is what gets checked and returned.
			String desc = txt_desc.getEditableText().toString().trim();
			result = checker.check(desc);
			
			// Length bounds 15 and 300 are applied by StringUtils; on failure an error is shown on
			// the field and nothing is returned.
			if(!StringUtils.isLengthBetween(desc, 15, 300)){
				txt_desc.setError(getString(R.string.error_desc_limit));
				break;
			}
			
			// 在提交文本时，在进行一次手机号校验
			String mobileNum = StringUtils.findPhoneNumber(VehicleDescriptionEditActivity.this, desc);
			// A phone number is reported before any sensitive word; both dialogs only inform, and
			// the user stays on the screen.
			if (!TextUtils.isEmpty(mobileNum)) { // 有电话号码
				new AlertDialog.Builder(VehicleDescriptionEditActivity.this)
				.setTitle("温馨提示")
				.setCancelable(false)
				.setMessage(
						"你输入的内容中包含联系方式:" + mobileNum + "请删除后再继续")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
			} else{
				if (!result.getOk()) {
					// The check's offset and length cut the matched word out of the same trimmed
					// desc that was checked.
					String stb = new StringBuffer().append("你的描述中含有敏感词\"").append(desc.substring(result.getOffset(), result.getOffset()+result.getLen())).append("\"请返回修改").toString();
					new AlertDialog.Builder(VehicleDescriptionEditActivity.this)
					.setTitle("温馨提示")
					.setCancelable(false)
					.setMessage(
							stb)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();

				}else{
					// Both lists go back as Serializable together with the text.
					Intent intent = new Intent();
					intent.putExtra("newcontent", desc);
					intent.putExtra("newindividual",(Serializable)individualList);
					intent.putExtra("newhighlight",(Serializable)highlightList);
					
					setResult(RESULT_CODE_DESCRIPTION, intent);
					finish();
				}
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onStarChange(View view, final int starnum) {
		tag = (Integer) view.getTag();
		// Confirm clears the flag and applies the new count; cancel restores the view's previous
		// stars and leaves data untouched.
		if(isUserEdit){
			new AlertDialog.Builder(VehicleDescriptionEditActivity.this)
			.setTitle("温馨提示")
			.setCancelable(false)
			.setMessage("所选文案会将您之前手动添加的文字全部覆盖，是否确认修改?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isUserEdit = false;
					appendStrToView(starnum);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					evaluatestarViews[tag].setOldStarnum(); // 取消后恢复为之前的星星数
				}
			})
			.create().show();
		} else {
			appendStrToView(starnum);
		}
	}
	
	/**
	 * 向各描述字段文本框追加内容
	 * @param starnum 当前评分项选中的星数
	 */
	private void appendStrToView(int starnum){
		// Updates the mark and sentence for the tagged rating, then regenerates the whole text in
		// star_title_key order, replacing anything typed. Missing sentences become "".
		individualList.get(tag).setMark(starnum);
		star_content.put(star_title_key[tag], arrayStarContent.get(tag)[starnum]);

		sb.setLength(0);  // 清空StringBuffer
		for (int i = 0; i < star_title_key.length; i++) { // star_title_key的长度和星级的数目是一样的
			sb.append(star_content.get(star_title_key[i])==null?"":star_content.get(star_title_key[i])); // sb重新追加
		}
		txt_desc.setText(sb.toString());
		tv_word_count.setText(txt_desc.length()+"/300");
	}
	
	private void addCheckWord() {
        try {
        	// Reads one word per line as UTF-8; on an exception it only prints, keeping whatever
        	// words were already added.
        	InputStream fis = getResources().getAssets().open("wl.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis,Charset.forName("UTF-8")));
            String word = null;
            while ((word = br.readLine()) != null) {
                /**
                 * 加入敏感词去做检测
                 */
                checker.addWord(word);
            }
            br.close();
        } catch (Exception e) {
            System.out.println("read file error " + e.getMessage());
         }
    }
	
	
	/**
	 * Grid adapter over highlightList; labels come from highlight_array at the same position, so
	 * both must have matching order and length.
	 */
	private class GridHighlighAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return highlightList.size();
		}

		@Override
		public Object getItem(int position) {
			return highlightList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are restyled and given a new click listener on every bind, so they
			// show the selection state of their current position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.highligh_view, null);
			}
			final Button bt_highligh = ((Button) convertView.findViewById(R.id.bt_highligh));
			final ImageView choose_img = ((ImageView) convertView.findViewById(R.id.choose_img));
			bt_highligh.setText(highlight_array[position]);
			
			if(highlightList.get(position).isSelected()){
				bt_highligh.setTextColor(Color.parseColor("#1bab6c"));
				bt_highligh.setBackgroundColor(Color.parseColor("#d3f3e3"));
				choose_img.setVisibility(View.VISIBLE);
			}else{
				bt_highligh.setTextColor(Color.parseColor("#525459"));
				bt_highligh.setBackgroundColor(Color.parseColor("#ececec"));
				choose_img.setVisibility(View.GONE);
			}

			bt_highligh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click flips the selected flag and restyles this row in place, without
					// notifying the adapter.
					if (highlightList.get(position).isSelected()) { // 是否已经选择
						bt_highligh.setTextColor(Color.parseColor("#525459"));
						bt_highligh.setBackgroundColor(Color.parseColor("#ececec"));
						choose_img.setVisibility(View.GONE);
						highlightList.get(position).setSelected(false);
					} else {
						bt_highligh.setTextColor(Color.parseColor("#1bab6c"));
						bt_highligh.setBackgroundColor(Color.parseColor("#d3f3e3"));
						choose_img.setVisibility(View.VISIBLE);
						highlightList.get(position).setSelected(true);
					}
					
				}
			});
			return convertView;
		}
	}
}
