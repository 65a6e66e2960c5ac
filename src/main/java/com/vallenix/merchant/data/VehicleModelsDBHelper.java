/*
 * Reads a bundled SQLite table, vehicle_models, to feed a step-by-step vehicle picker that goes
 * brand, then maker and series, then year group and sale name, then level id. Each query method
 * takes a VehicleModel holding the choices made so far and returns new VehicleModel objects with
 * those fields copied in and the next level filled. Every query opens a cursor on
 * getReadableDatabase(), copies its rows into plain objects and closes it before returning, so
 * callers never hold a cursor.
 */
package com.vallenix.merchant.data;

import android.content.Context;
import android.database.Cursor;

import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.utils.StringUtils;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 车型库帮助
 */
public class VehicleModelsDBHelper extends SQLiteAssetHelper {

	private static final String DATABASE_NAME = "vehicleModels.sqlite3";
	private static final int DATABASE_VERSION = 1;

	public VehicleModelsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// With SQLiteAssetHelper, a forced upgrade replaces the installed database with the asset
		// copy whenever DATABASE_VERSION is raised, instead of running upgrade scripts.
		setForcedUpgrade();
	}

	/**
	 * Returns one VehicleModel per distinct brand, with only the brand field set, ordered by the
	 * first pinyin letter of the brand.
	 */
	public List<VehicleModel> queryBrands() {
		List<VehicleModel> brands = new ArrayList<VehicleModel>();

		final String queryBrands = "SELECT DISTINCT brand FROM vehicle_models";

		Cursor cursor = getReadableDatabase().rawQuery(queryBrands,
				new String[] {});
		while (cursor.moveToNext()) {
			VehicleModel vm = new VehicleModel();
			vm.setBrand(cursor.getString(0));
			brands.add(vm);
		}
		cursor.close();

		// sort by brand
		Collections.sort(brands, new Comparator<VehicleModel>() {
			@Override
			public int compare(VehicleModel model, VehicleModel model2) {
				char f1 = StringUtils.getFirstLetterOfPinyin(model.getBrand());
				char f2 = StringUtils.getFirstLetterOfPinyin(model2.getBrand());
				// Only the first letter is compared, so brands with the same first letter compare
				// equal. Because Collections.sort is stable, such brands keep their query order;
				// two brands both starting with 'B' stay in database order.
				return (f1 == f2 ? 0 : (f1 > f2 ? 1 : -1));
			}
		});
		return brands;
	}

	/**
	 * Needs queryModel's brand. First fetches that brand's makers, then each maker's series, so
	 * the result is grouped by maker in maker order.
	 */
	public List<VehicleModel> querySeries(VehicleModel queryModel) {
		List<VehicleModel> series = new ArrayList<VehicleModel>();

		// Grouping by series gives one row per series, and DISTINCT then folds repeated makers
		// into one row, so each maker is queried only once below.
		final String queryMakers = "SELECT distinct(maker) FROM vehicle_models where brand=? group by series order by id ";

		Cursor makerCursor = getReadableDatabase().rawQuery(queryMakers,
				new String[] { queryModel.getBrand() });

		// sorted makers
		List<String> makers = new ArrayList<String>();
		while (makerCursor.moveToNext()) {
			makers.add(makerCursor.getString(0));
		}
		makerCursor.close();

		final String querySeries = "SELECT series FROM vehicle_models where brand=? and maker=? group by series ";

		// sorted series
		for (String maker : makers) {
			// A new cursor is opened for each maker and closed before the next one, so at most two
			// cursors are open at a time.
			Cursor cursor = getReadableDatabase().rawQuery(querySeries,
					new String[] { queryModel.getBrand(), maker });
			while (cursor.moveToNext()) {
				VehicleModel vm = new VehicleModel();
				vm.setSeries(cursor.getString(0));
				vm.setMaker(maker);
				vm.setBrand(queryModel.getBrand());
				series.add(vm);
			}
			cursor.close();
		}

		return series;
	}

	/**
	 * Needs brand, maker and series set on queryModel. Year groups come back newest first, and the
	 * sale names of each year group are appended in turn. With year groups "2015" and "2014",
	 * every 2015 sale name comes before every 2014 one.
	 */
	public List<VehicleModel> queryModels(VehicleModel queryModel) {
		List<VehicleModel> models = new ArrayList<VehicleModel>();

		final String queryYearGroups = "SELECT yearGroup FROM vehicle_models where brand=? AND maker=? AND series=? group by yearGroup order by yearGroup DESC";

		Cursor yearGroupCursor = getReadableDatabase().rawQuery(
				queryYearGroups,
				new String[] { queryModel.getBrand(), queryModel.getMaker(),
						queryModel.getSeries() });

		// sorted yearGroups
		List<String> yearGroups = new ArrayList<String>();
		while (yearGroupCursor.moveToNext()) {
			yearGroups.add(yearGroupCursor.getString(0));
		}
		yearGroupCursor.close();

		// sale names per year group
		for (String yearGroup : yearGroups) {
			// Grouping by saleName gives each sale name once per year group. yearGroup is fixed by
			// the filter, so the ORDER BY does not change the order inside a group.
			final String queryModels = "SELECT saleName FROM vehicle_models where brand=? AND maker=? AND series=? and yearGroup=? group by saleName order by yearGroup DESC";
			Cursor cursor = getReadableDatabase().rawQuery(
					queryModels,
					new String[] { queryModel.getBrand(), queryModel.getMaker(),
							queryModel.getSeries(), yearGroup });
			while (cursor.moveToNext()) {
				VehicleModel vm = new VehicleModel();
				vm.setSaleName(cursor.getString(0));
				vm.setSeries(queryModel.getSeries());
				vm.setMaker(queryModel.getMaker());
				vm.setBrand(queryModel.getBrand());
				vm.setYearGroup(yearGroup);
				models.add(vm);
			}
			cursor.close();
		}

		return models;
	}

	/**
	 * Returns a new model with levelId, yearGroup, saleName, brand and series. If no row matches,
	 * the loop never runs and an empty VehicleModel is returned instead of null.
	 */
	public VehicleModel queryVehicleModel(VehicleModel param) {
		VehicleModel model = new VehicleModel();
		// Descending order with LIMIT 0,1 keeps only the highest levelId, so the loop below runs
		// at most once.
		final String queryModel = "SELECT levelId FROM vehicle_models where brand=? AND maker=? AND series=? and yearGroup=? and saleName=? order by levelId desc limit 0,1";
		Cursor cursor = getReadableDatabase().rawQuery(queryModel,
				new String[] { param.getBrand(), param.getMaker(),
						param.getSeries(), param.getYearGroup(),
						param.getSaleName() });
		while (cursor.moveToNext()) {
			model.setLevelId(cursor.getString(0));
			model.setYearGroup(param.getYearGroup());
			model.setSaleName(param.getSaleName());
			model.setBrand(param.getBrand());
			model.setSeries(param.getSeries());
		}
		cursor.close();
		return model;
	}
}
