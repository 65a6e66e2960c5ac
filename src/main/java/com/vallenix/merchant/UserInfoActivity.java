/*
 * Shows the signed-in merchant user's profile as a list of editable items, validates the edits and
 * sends them to the server. On create it fetches the user by the id stored in preferences, then
 * builds item configs that an ItemsAdapter renders. Tapping the area or avatar item starts another
 * screen, and the result comes back through onActivityResult. The avatar passes through a
 * pre-shrink, a square crop and an upload before the item's value becomes the returned path. The
 * done action collects item values into a new User, marks invalid items with error messages, and
 * submits only when every check passes; with the forGuide extra, the back key and the home item
 * are ignored.
 */
package com.vallenix.merchant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.vallenix.merchant.adpaters.ItemsAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.ui.ItemConfig;
import com.vallenix.merchant.utils.CollectionUtils;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.ImageUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * 用户信息
 */
public class UserInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Created on the first populateConfigs call and reused afterwards; saveUserInfo reads the
	 * edited values back from it.
	 */
	private ItemsAdapter adapter;
	/**
	 * Profile loaded from the server; saveUserInfo does nothing while it is null, and it is
	 * cleared after a successful update.
	 */
	private User user;
	/**
	 * File URI the crop writes to; it is set before the crop starts, read when the crop result
	 * arrives, and reset after a successful upload.
	 */
	private Uri target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		setTitle(R.string.title_user_info);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// A new instance starts with user null, so the profile is fetched and the list is built in
		// the load callback.
		if (user == null) {
			loadUserInfo();
		} else {
			populateConfigs();
		}
	}

	/**
	 * Builds one item per profile field in display order; the keys set here are the ones
	 * saveUserInfo and onItemClick match on. The user and its address must be non-null. The
	 * address item keeps the three codes as extras so that an unchanged area still passes
	 * validation on save.
	 */
	private void populateConfigs() {
		List<ItemConfig> items = new ArrayList<>();
		items.add(new ItemConfig.Builder().key("avatar").label(getString(R.string.avatar_label)).hint(getString(R.string.avatar_hint)).value(user.getAvatar())
				.buildAvatarConfig());
		// Mobile is shown read-only, and saveUserInfo has no case for it, so it is never sent.
		items.add(new ItemConfig.Builder().key("mobile").label(getString(R.string.user_mobile_label)).value(user.getMobile()).editable(false).buildEditTextConfig());
		items.add(new ItemConfig.Builder().key("address").label(getString(R.string.user_address_label)).hint(getString(R.string.user_address_label))
				.addExtra("provinceCode", user.getAddress().getProvinceCode()).addExtra("cityCode", user.getAddress().getCityCode())
				.addExtra("districtCode", user.getAddress().getDistrictCode()).displayValue(user.getAddress().getFullAddress()).buildSelectorConfig());
		// The filter caps typing at 10 characters; saving narrows this further to 2 to 4 Chinese
		// characters.
		items.add(new ItemConfig.Builder().key("name").label(getString(R.string.user_name_label)).hint(getString(R.string.user_name_label)).value(user.getName())
				.inputFilters(new InputFilter[] { new InputFilter.LengthFilter(10) }).buildEditTextConfig());
		// Pairs the gender key array with the label array; the spinner's stored value is the key.
		List<Map<String, String>> genders = CollectionUtils.toMapList(getResources().getStringArray(R.array.genders_keys), getResources().getStringArray(R.array.genders_labels));
		items.add(new ItemConfig.Builder().key("gender").label(getString(R.string.user_gender_label)).hint(getString(R.string.user_gender_label)).spinnerData(genders).value(user.getGender())
				.buildSpinnerConfig());
		items.add(new ItemConfig.Builder().key("publicPhone").label(getString(R.string.user_public_phone_label)).hint(getString(R.string.user_public_phone_label)).inputType(InputType.TYPE_CLASS_NUMBER)
				.value(user.getPublicPhone()).buildEditTextConfig());
		items.add(new ItemConfig.Builder().key("companyName").label(getString(R.string.user_company_name_label)).hint(getString(R.string.user_company_name_label)).value(user.getCompanyName())
				.buildEditTextConfig());
		items.add(new ItemConfig.Builder().key("companyAddress").label(getString(R.string.user_company_address_label)).hint(getString(R.string.user_company_address_label)).value(user.getCompanyAddress())
				.buildEditTextConfig());
		if (adapter == null) {
			adapter = new ItemsAdapter(items, this);
			listView.setAdapter(adapter);
		} else {
			adapter.refresh(items);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_info_menu, menu);
		MenuItem item = menu.findItem(R.id.action_done);
		item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
		// Outside the guide flow the up arrow is turned off.
		if (!forGuide()) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setHomeButtonEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// In the guide flow the back key is swallowed, so the screen moves on only through the
		// done action.
		if (!forGuide()) {
			super.onBackPressed();
		}
	}

	/**
	 * 判断是否为向导服务的 Activity, 主要用来判断后续按键事件
	 */
	private boolean forGuide() {
		// Defaults to false when the extra is absent.
		return getIntent().getBooleanExtra("forGuide", false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done and a guide-mode home press are reported as handled; every other item defers to the
		// base class.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_done:
			saveUserInfo();
			break;
		// In guide mode home is consumed without navigating.
		case android.R.id.home:
			if (!forGuide()) {
				handled = super.onOptionsItemSelected(item);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Builds a partial User holding the id plus only the fields that pass validation. Every item
	 * is checked even after a failure, so all bad fields get their messages at once. Nothing
	 * happens while user is null.
	 */
	private void saveUserInfo() {
		if (user != null) {
			User updated = new User();
			updated.setId(user.getId());
			List<ItemConfig> items = adapter.getData();
			boolean hasError = false;
			for (ItemConfig item : items) {
				String key = item.getKey();
				String value = item.getValue();
				// An empty avatar is left unset rather than cleared.
				if ("avatar".equals(key) && StringUtils.hasText(value)) {
					updated.setAvatar(value);
				}
				if ("name".equals(key)) {
					// The trimmed value must have 2 to 4 characters and pass
					// StringUtils.isChinese; for example, a single character or five characters
					// fail.
					if (!StringUtils.hasText(value) || !StringUtils.isChinese(value.trim()) || value.trim().length() < 2 || value.trim().length() > 4) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_user_name));
					} else {
						updated.setName(value.trim());
					}
				}
				if ("gender".equals(key)) {
					if (!StringUtils.hasText(value)) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_gender));
					} else {
						updated.setGender(value);
					}
				}
				if ("publicPhone".equals(key)) {
					// Validity here rests entirely on isValidMobile, with no trimming; the value
					// is stored as typed.
					if (value == null || StringUtils.isValidMobile(value) == false) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_msg_invalid_mobile));
					} else {
						updated.setPublicPhone(value);
					}
				}
				if ("companyName".equals(key)) {
					// Length is checked on the trimmed value but the untrimmed value is stored, so
					// "  AB  " passes as length 2 and is sent with its spaces.
					if (!StringUtils.hasText(value) || value.trim().length() > 30 || value.trim().length() < 2) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_company_name));
					} else {
						updated.setCompanyName(value);
					}
				}
				if ("companyAddress".equals(key)) {
					if (!StringUtils.hasText(value) || value.trim().length() > 60 || value.trim().length() < 2) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_company_address));
					} else {
						updated.setCompanyAddress(value);
					}
				}
				if ("address".equals(key)) {
					Map<String, Object> extra = item.getExtra();
					// Only the province code is required; city and district codes may be null and
					// are passed on as they are.
					if (extra == null || !extra.containsKey("provinceCode") || !StringUtils.hasText((String) extra.get("provinceCode"))) {
						hasError = true;
						item.setErrorMessage(getString(R.string.error_user_area));
					} else {
						Vehicle.Address address = new Vehicle.Address();
						address.setProvinceCode((String) extra.get("provinceCode"));
						address.setCityCode((String) extra.get("cityCode"));
						address.setDistrictCode((String) extra.get("districtCode"));
						updated.setAddress(address);
					}
				}
			}
			// Refreshing redraws the items so the error messages set above appear; no request is
			// sent.
			if (hasError) {
				adapter.refresh(items);
			} else {
				updateUserInfo(updated);
			}
		}
	}

	private void loadUserInfo() {
		// The dialog is dismissed in both callbacks; a null result leaves the list unbuilt.
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();

		Map<String, String> parameters = new HashMap<>();
		parameters.put("id", PreferencesUtils.getUserId(getContext()));
		getMerchantService().getUserInfo(parameters, new retrofit.Callback<User>() {
			@Override
			public void success(User result, Response response) {
				dialog.dismiss();
				if (result != null) {
					user = result;
					populateConfigs();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				Guard.handleError(UserInfoActivity.this, error);
			}
		});
	}

	private void updateUserInfo(User userToBeUpdated) {
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.sending));
		dialog.show();
		getMerchantService().updateUserInfo(userToBeUpdated, new retrofit.Callback<User>() {
			@Override
			public void success(User result, Response response) {
				dialog.dismiss();
				// Only the avatar is copied into the user cached in preferences; the other edited
				// fields are not written locally.
				User localUser = PreferencesUtils.readUser(getContext());
				localUser.setAvatar(result.getAvatar());
				PreferencesUtils.writeUser(getContext(), localUser);
				Toast.makeText(UserInfoActivity.this, "更新成功", Toast.LENGTH_LONG).show();
				// In the guide flow the caller receives RESULT_OK with forGuide true; otherwise no
				// result is set.
				boolean forGuide = forGuide();
				if (forGuide) {
					Intent intent = new Intent();
					intent.putExtra("forGuide", forGuide);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
				// Clearing user makes any later saveUserInfo on this instance do nothing.
				user = null;
			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				Guard.handleError(UserInfoActivity.this, error);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the address and avatar items open another screen; other keys are ignored here.
		ItemConfig config = (ItemConfig) parent.getItemAtPosition(position);
		if ("address".equals(config.getKey())) {
			Intent intent = new Intent(this, AreaSelectorActivity.class);
			// Request code 100 is matched in onActivityResult for the area result.
			startActivityForResult(intent, 100);
		}
		if ("avatar".equals(config.getKey())) {
			Intent intent = new Intent(this, GalleryChooserActivity.class);
			// The gallery is limited to one picture; request code 101 is matched in
			// onActivityResult.
			intent.putExtra("limitation", 1);
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * Uploads the cropped JPEG and puts the server's "result" path into the avatar item; the new
	 * avatar reaches the profile only when the user saves.
	 */
	private void uploadPhoto(final File photoFile) {
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.uploading));
		dialog.show();
		TypedFile file = new TypedFile("image/jpeg", photoFile);
		getMerchantService().uploadAvatar(file, "origin", new retrofit.Callback<Map<String, String>>() {
			@Override
			public void success(Map<String, String> map, Response response) {
				dialog.dismiss();
				String path = map.get("result");
				adapter.updateValueForKey("avatar", path);
				try {
					// File.delete reports failure by returning false, so the catch only sees
					// runtime errors such as a SecurityException.
					photoFile.delete();
					target = null;
				} catch (Exception e) {
					MobclickAgent.reportError(getContext(), e);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				dialog.dismiss();
				Guard.handleError(getContext(), error);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For an avatar pick, the single returned path is shrunk into a sibling file, which is
		// then handed to the crop screen.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			ArrayList<CharSequence> paths = data.getCharSequenceArrayListExtra("paths");
			if (paths != null && paths.size() == 1) {
				CharSequence path = paths.get(0);
				String pathStr = path.toString();
				Uri source = Uri.fromFile(new File(pathStr));
				// The suffix goes before the last dot, so "/sdcard/a.jpg" becomes
				// "/sdcard/a_new.jpg"; the path must contain a dot, or lastIndexOf gives -1 and
				// substring throws.
				String sourceNew = pathStr.substring(0, pathStr.lastIndexOf(".")) + "_new" + pathStr.substring(pathStr.lastIndexOf("."), pathStr.length());
				// A null file means there is nowhere to write the crop, so the flow stops before
				// cropping.
				File targetFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				if (targetFile == null) {
					Guard.showMessage(this, "无法保存照片，请检查存储卡");
					return;
				}
				target = Uri.fromFile(targetFile);
				// The picture is first reduced with 500 by 500 limits into sourceNew; only if that
				// succeeds does the square crop start, capped at 500 by 500 and written to target.
				if (ImageUtils.cropImage(source.getPath(), sourceNew, 500, 500, false)) {
					new Crop(Uri.fromFile(new File(sourceNew))).output(target).asSquare().withMaxSize(500, 500).start(this);
				} else {
					Toast.makeText(this, "图片处理错误!", Toast.LENGTH_LONG).show();
				}
			}
		}
		// A finished crop triggers the upload of the file at target.
		if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
			uploadPhoto(new File(target.getPath()));
		}
		// For the area result, all six values are stored as extras and the item's value is set to
		// an empty string. The display text joins the names, skipping a null city or district, so
		// province "A" with city "B" shows "AB".
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			String provinceName = data.getStringExtra("provinceName");
			String provinceCode = data.getStringExtra("provinceCode");
			String cityName = data.getStringExtra("cityName");
			String cityCode = data.getStringExtra("cityCode");
			String districtName = data.getStringExtra("districtName");
			String districtCode = data.getStringExtra("districtCode");
			Map<String, Object> extras = new HashMap<>();
			extras.put("provinceName", provinceName);
			extras.put("provinceCode", provinceCode);
			extras.put("cityName", cityName);
			extras.put("cityCode", cityCode);
			extras.put("districtName", districtName);
			extras.put("districtCode", districtCode);
			String msg = provinceName;
			msg += (cityName == null ? "" : cityName);
			msg += (districtName == null ? "" : districtName);
			adapter.updateValueForKey("address", "", msg, extras);
		}
		// The base class still receives every result after the cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null before loading finishes and after a successful save.
	 */
	public User getUserInfo() {
		return user;
	}

	public static void setUser(User user) {
	}

}
