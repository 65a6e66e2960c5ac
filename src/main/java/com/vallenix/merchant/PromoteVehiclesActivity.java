/*
 * Shows vehicles in a two-page ViewPager, online at position 0 and offline at position 1. Both
 * pages are OnlineVehiclesFragment instances that receive an "offline" flag and the "substituted"
 * flag read from the launching intent. Page titles append counts taken from the user's vehicle
 * statistics stored in preferences, and the substituted flag decides which counts appear. The
 * options menu inflates the main menu but hides its add and done items.
 */
package com.vallenix.merchant;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.Consts;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.fragments.OnlineVehiclesFragment;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;

public class PromoteVehiclesActivity extends BaseActivity {
	private ViewPager pager;
	private TitlePageIndicator indicator;
	private PagerTabStrip pagerTab;
	private CharSequence mTitle;
	/**
	 * Read once in onCreate (default false) before initPager, so the adapter sees the final value
	 * when it builds fragments and titles.
	 */
	private boolean substituted;
	private ValleNixDBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gather_vehicles);
		dbHelper = new ValleNixDBHelper(this);
		substituted = getIntent().getBooleanExtra("substituted", false);
		if (substituted) {
			setTitle(R.string.title_substituted_vehicles);
		}
		// setTitle is overridden below to write straight to the action bar, which the substituted
		// branch above relies on.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		initPager();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	/**
	 * With only two pages, an offscreen limit of 1 keeps both alive at once. The indicator is
	 * bound only after the adapter is set.
	 */
	public void initPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(new ListSlidePagerAdapter(getSupportFragmentManager()));
		pagerTab = (PagerTabStrip) findViewById(R.id.pagerTab);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		pagerTab.setTabIndicatorColorResource(R.color.vallenix_green);
		pagerTab.setDrawFullUnderline(true);
	}

	public void updateCounts() {

	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * FragmentStatePagerAdapter may destroy and recreate page fragments, so getItem builds fresh
	 * arguments on every call.
	 */
	private class ListSlidePagerAdapter extends FragmentStatePagerAdapter {

		public static final int ONLINE = 0;
		public static final int OFFLINE = 1;

		public ListSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Both cases use the same fragment class and differ only in the "offline" argument. Any
		 * other position would return null, but getCount limits positions to 0 and 1.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
				case ONLINE:
					Bundle args = new Bundle();
					args.putBoolean("offline", false);
					args.putBoolean("substituted", substituted);
					fragment = new OnlineVehiclesFragment();
					fragment.setArguments(args);
					break;
				case OFFLINE:
					args = new Bundle();
					args.putBoolean("offline", true);
					args.putBoolean("substituted", substituted);
					fragment = new OnlineVehiclesFragment();
					fragment.setArguments(args);
					break;
			}

			return fragment;
		}

		/**
		 * Titles are recomputed on each call from the stored user, so the counts reflect whatever
		 * statistics preferences currently hold.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
				case ONLINE:
					title = getString(R.string.online) + getOnlineCount();
					break;
				case OFFLINE:
					title = getString(R.string.offline) + getOfflineCount();
					break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * In substituted mode this shows substituteOffline; otherwise it shows offline minus
	 * substituteOffline. For example, offline 10 with substituteOffline 3 gives "(3)" or "(7)".
	 */
	private String getOfflineCount() {
		User user = PreferencesUtils.readUser(getContext());
		return substituted ? "("
				+ user.getVehicleStatistics().getSubstituteOffline() + ")"
				: "(" + (user.getVehicleStatistics().getOffline() - user.getVehicleStatistics().getSubstituteOffline()) + ")";
	}

	/**
	 * Same split for online, using occupiedPosition: online 12 with occupiedPosition 5 gives "(5)"
	 * in substituted mode and "(7)" otherwise.
	 */
	private String getOnlineCount() {
		User user = PreferencesUtils.readUser(getContext());
		return substituted ? "("
				+ user.getVehicleStatistics().getOccupiedPosition() + ")"
				: "(" + (user.getVehicleStatistics().getOnline() - user.getVehicleStatistics().getOccupiedPosition()) + ")";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem menuItemAdd = menu.findItem(R.id.action_new_vehicle);
		MenuItem menuItemDone = menu.findItem(R.id.action_done);
		menuItemAdd.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_plus).build());
		menuItemDone.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
		// Both icons are built but the items are hidden, so this screen shows neither action.
		menuItemDone.setVisible(false);
		menuItemAdd.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Logs the quick-add analytics event, then opens the first vehicle-editor step for a
		// result under Consts.EDIT_VEHICLE, with a slide-in-from-bottom transition.
		if (id == R.id.action_new_vehicle) {

			MobclickAgent.onEvent(this, getString(R.string.Event_QuickAdd));

			Intent intent = new Intent(this, VehicleEditorStep1Activity.class);
			startActivityForResult(intent, Consts.EDIT_VEHICLE);
			overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
