/*
 * Builds a settings-style menu screen. onCreate assembles a fixed list of KVItem rows keyed by
 * string resource IDs and shows them through MoreMenuAdapter. Taps go to jumpNow, which picks by
 * label ID among opening another screen, running the update check, clearing the image cache,
 * opening feedback or showing the share dialog. The update check sends the installed versionName
 * to the merchant service and compares it with the returned version to decide whether to offer an
 * upgrade dialog. A separate logout button asks for confirmation, then clears local user and
 * session state and returns to the login screen.
 */
package com.vallenix.merchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.SocialShareDialog;
import com.vallenix.merchant.domain.AppVersion;
import com.vallenix.merchant.domain.ui.KVItem;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoreMenuActivity extends BaseActivity {

	private ListView listView;
	private IWXAPI wexinApi;
	/**
	 * Opened in onCreate and closed in onDestroy; logout also writes through it, so it must still
	 * be open when the confirm button is pressed.
	 */
	private ValleNixDBHelper dbHelper;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_menu);

		dbHelper = new ValleNixDBHelper(getContext());
		wexinApi = MerchantService.ThirdParty.createWeixin(this);

		Button logoutButton = (Button) findViewById(R.id.logout_btn);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		listView = (ListView) findViewById(R.id.menu_list_view);

		// The order of the add calls is the on-screen order. Each row's label resource ID is what
		// jumpNow switches on, so a new row needs a matching case there or tapping it does
		// nothing.
		List<KVItem> items = new ArrayList<>();
		items.add(KVItem.create(R.string.more_bind_accounts, null));
		items.add(KVItem.create(R.string.more_change_password, null));
		items.add(KVItem.create(R.string.more_help, null));
		items.add(KVItem.create(R.string.more_about, null));
		items.add(KVItem.create(R.string.user_args, null));
		// The update row carries the installed version as its right-hand value: versionName
		// "2.1.0" with versionCode 15 gives "2.1.0-15(PROD)", shown instead of the chevron. If the
		// package lookup throws, the row is left out of the list entirely.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName + "-" + pInfo.versionCode + "(PROD)";
			items.add(KVItem.create(R.string.more_check_update, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		items.add(KVItem.create(R.string.more_clean_cache, null));
		items.add(KVItem.create(R.string.more_feedback, null));
		items.add(KVItem.create(R.string.more_share, null));

		listView.setAdapter(new MoreMenuAdapter(getContext(), items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's getItem result, so the cast holds as
				// long as the adapter is built from KVItems.
				KVItem item = (KVItem) parent.getItemAtPosition(position);
				jumpNow(item);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}


	/**
	 * Dispatch is by label resource ID, not by position, so reordering rows in onCreate needs no
	 * change here.
	 */
	private void jumpNow(KVItem item) {
		Intent intent = null;
		switch (item.getLabelResourceId()) {
			case R.string.more_about:
				intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;
			case R.string.more_bind_accounts:
				intent = new Intent(getContext(), ShareAccountsExpandableListActivity.class);
				startActivity(intent);
				break;
			case R.string.more_change_password:
				intent = new Intent(this, ChangePasswordActivity.class);
				startActivity(intent);
				break;
			case R.string.more_check_update:
				checkUpdate();
				break;
			case R.string.more_clean_cache:
				// Only the direct children of the image cache directory are deleted. File.delete
				// fails on a non-empty subdirectory and its return value is ignored. The
				// confirmation message is shown whatever the individual results were.
				File cacheDir = StorageUtils.getCacheDirectory(getContext());
				File[] files = cacheDir.listFiles();
				for (File f : files) {
					f.delete();
				}
				Guard.showMessage(getContext(), R.string.cache_cleaned);
				break;
			case R.string.more_feedback:
				FeedbackAgent agent = new FeedbackAgent(getContext());
				agent.startFeedbackActivity();
				break;
			case R.string.more_help:
				// Both web entries pass the page address and the screen title to WebViewActivity
				// under the extra keys "url" and "title".
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", "https://app.merchant.example/help");
				intent.putExtra("title", getString(R.string.title_help));
				startActivity(intent);
				break;
			case R.string.more_share:
				share();
				break;
			case R.string.user_args:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", "https://app.merchant.example/userMenu");
				intent.putExtra("title", getString(R.string.user_args));
				startActivity(intent);
				break;
		}
	}

	/**
	 * Sends the device type and the installed versionName. If the local package lookup fails, the
	 * error is reported to analytics and the request goes out without a version.
	 */
	private void checkUpdate() {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("device", "android");
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			parameters.put("version", pInfo.versionName);
		} catch (Exception e) {
			MobclickAgent.reportError(getContext(), e);
		}

		// Copied into a final local so the anonymous callback can read it.
		final PackageInfo finalPInfo = pInfo;
		getMerchantService().retrieveSystemInfo(parameters, new retrofit.Callback<AppVersion>() {
			@Override
			public void success(final AppVersion appVersion, Response response) {
				// Missing local package info, an empty response or a blank remote version are all
				// reported to the user as "no new version" rather than as an error.
				if (finalPInfo == null || appVersion == null || !StringUtils.hasText(appVersion.getVersion())) {
					Guard.showMessage(getContext(), R.string.no_new_version);
					return;
				}

				// Plain string equality, not an ordering: a remote "1.9" against an installed
				// "2.0" still counts as different and offers the upgrade.
				if (finalPInfo.versionName.equals(appVersion.getVersion())) {
					Guard.showMessage(getContext(), R.string.no_new_version);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
							.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									try {
										// Opens the URL from the response with whatever app
										// handles ACTION_VIEW. A parse failure or no matching
										// handler is reported to analytics and not shown to the
										// user.
										Uri uri = Uri.parse(appVersion.getUrl());
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
									} catch (Exception e) {
										MobclickAgent.reportError(getContext(), e);
									}

								}
							})
							.setTitle(getString(R.string.msg_app_upgrade_title) + appVersion.getVersion());

					if (StringUtils.hasText(appVersion.getSummary())) {
						builder.setMessage(appVersion.getSummary());
					}else{
						builder.setMessage(R.string.msg_app_upgrade_body);
					}
					// A forced update gets no "later" button, and setCancelable(false) blocks back
					// and outside taps, so the upgrade button is the only way to close the dialog.
					if (!appVersion.isForceUpdate()) {
						builder.setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
					builder.setCancelable(false);
					builder.create().show();

				}
			}

			@Override
			public void failure(RetrofitError error) {
				// Network and HTTP failures are passed to Guard.handleError.
				Guard.handleError(getContext(), error);
			}
		});
	}


	/**
	 * The SHARE_APP action argument selects what SocialShareDialog shares. The dialog is shown
	 * through the support fragment manager under the tag "socialShareDialog".
	 */
	private void share() {
		SocialShareDialog socialShareDialog = new SocialShareDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("action", SocialShareDialog.SHARE_APP);
		socialShareDialog.setArguments(bundle);
		socialShareDialog.show(getSupportFragmentManager(), "socialShareDialog");
	}


	/**
	 * Renders each KVItem as a label on the left and, on the right, either its value or a chevron
	 * glyph.
	 */
	public static class MoreMenuAdapter extends BaseAdapter {
		private Context mContext;
		private List<KVItem> mList;

		public MoreMenuAdapter(Context context, List<KVItem> list) {
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the ID; the list is not changed after construction.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// View-holder pattern: a row is inflated once and its two TextViews are cached in the
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.more_menu_item, null);
				holder.left = (TextView) convertView.findViewById(R.id.left_txt);
				holder.right = (TextView) convertView.findViewById(R.id.right_txt);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			KVItem item = (KVItem) getItem(position);
			holder.left.setText(item.getLabelResourceId());
			if (item.hasValue()) {
				holder.right.setText(item.getValue());
			} else {
				// The chevron comes from a string resource, rendered as an icon-font glyph by the
				// row's TextView.
				holder.right.setText(R.string.fa_chevron_right);
			}
			return convertView;
		}

		private class Holder {
			public TextView left;
			public TextView right;
		}
	}

	/**
	 * Nothing is cleared until the user confirms; the cancel button only closes the dialog.
	 */
	protected void logout() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The database logout runs first, using the user ID read from preferences,
						// before the stored auth response and preference session entries are
						// removed.
						dbHelper.logout(PreferencesUtils.getUserId(getContext()));
						PreferencesUtils.deleteAuthResponse(getApplication());
						PreferencesUtils.logout(getContext());
						Intent intent = new Intent(getContext(), LoginOrRegisterSwitcherActivity.class);
						// NEW_TASK with CLEAR_TOP starts the login screen; the application-level
						// and chat-service logouts run after the intent is started, and finish
						// then closes this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						getMerchantApplication().logout();
						EMChatManager.getInstance().logout();
						finish();
					}
				}).setTitle(R.string.logout).setMessage(R.string.logout_message).create();
		alertDialog.show();
	}
}
