/*
 * Stores vehicle records locally in an SQLite database shipped as an asset and opened through
 * SQLiteAssetHelper. While an account is signed in, its rows live in the "vehicles" table. Logout
 * runs a backup statement into "vehicles_<userId>"; login restores from that table when it exists,
 * or otherwise makes sure "vehicles" exists. The SQL for these table steps comes from string
 * resources, with the table name filled in by String.format. Reads map cursor columns onto the
 * nested parts of Vehicle through small extract helpers that fall back to defaults when a column
 * is absent from the projection.
 */
package com.vallenix.merchant.data;

import android.content.Context;
import android.database.Cursor;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ValleNixDBHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "vallenix.sqlite3";
    /**
     * The schema version passed to the helper; changing it makes the helper run its upgrade
     * handling the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Used only to load the SQL templates from string resources.
     */
    private final Context context;
    private static final String TABLE_VEHICLES = "vehicles";

    public ValleNixDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The backup table name is "vehicles_" plus the id, so user "42" gives "vehicles_42". Each
     * getWritableDatabase call hands back the same open database, so the begin, execute,
     * mark-successful and end calls all act on one transaction.
     */
    public void logout(String userId) {
        final String table_name = TABLE_VEHICLES + "_" + userId;
        String sql = context.getString(R.string.sql_backup_vehicles_table);
        sql = String.format(sql, table_name);

        getWritableDatabase().beginTransaction();
        getWritableDatabase().execSQL(sql);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * Runs the sql_drop_table template with the given name filled in.
     */
    public void dropTable(String tableName) {
        String sql = context.getString(R.string.sql_drop_table);
        sql = String.format(sql, tableName);
        getWritableDatabase().beginTransaction();
        getWritableDatabase().execSQL(sql);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * When a backup for this user exists, the current "vehicles" table is dropped first,
     * discarding any rows in it, and then the restore template runs against "vehicles_<userId>".
     * Without a backup, an existing "vehicles" table is kept as it is, and only a missing one is
     * created.
     */
    public void login(String userId) {
        final String table_name = TABLE_VEHICLES + "_" + userId;

        boolean isExist = isTableExists(table_name);
        if (isExist) {
            if (isTableExists(TABLE_VEHICLES)) {
                dropTable(TABLE_VEHICLES);
            }
            String sql = context.getString(R.string.sql_restore_vehicles_table);
            sql = String.format(sql, table_name);

            getWritableDatabase().beginTransaction();
            getWritableDatabase().execSQL(sql);
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
        } else {
            if (!isTableExists(TABLE_VEHICLES)) {
                createTableVehicles();
            }
        }
    }

    /**
     * The create template is not formatted with a name, so the table name is fixed inside the
     * resource text.
     */
    private void createTableVehicles() {
        String sql = context.getString(R.string.sql_create_vehicles_table);
        getWritableDatabase().beginTransaction();
        getWritableDatabase().execSQL(sql);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * Counts as existing only when the query returns a row whose first column is 1; no row or any
     * other value gives false, and the cursor is closed before returning.
     */
    private boolean isTableExists(String tableName) {
        String sql = context.getString(R.string.sql_check_exist_of_the_table);
        sql = String.format(sql, tableName);
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        boolean exists = cursor.moveToNext() && cursor.getInt(0) == 1;
        cursor.close();
        return exists;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertVehicle(Vehicle vehicle) {
        return getWritableDatabase().insert(TABLE_VEHICLES, null, vehicle.toContentValues());
    }

    /**
     * Creates the table first if it is missing, so a fresh install gets an empty list instead of a
     * query error. The ordering is written into the selection text, which the query places right
     * after WHERE. Only rows whose id is null come back, in descending updateAt order. The _list
     * projection leaves out most columns, so those fields arrive as "", 0 or false from the
     * extract helpers.
     */
    public List<Vehicle> findAllLocalVehicles() {
        if (!isTableExists(TABLE_VEHICLES)) {
            createTableVehicles();
        }
        List<Vehicle> vehicles = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_VEHICLES, VehicleColumns._list, "id is null order by updateAt desc", null, null, null, null);
        while (cursor.moveToNext()) {
            vehicles.add(extractVehicleFromCursor(cursor));
        }
        cursor.close();

        return vehicles;
    }

    /**
     * Empties the table but keeps it; returns the number of rows deleted.
     */
    public int removeAllVehicles() {
        return getWritableDatabase().delete(TABLE_VEHICLES, null, null);
    }

    /**
     * Deletes the vehicle's local photo files before its row, treating any photo uri that
     * StringUtils.isHttpPath rejects as a file path. A failure on one photo moves on to the next.
     * Any other failure, such as a null vehicle for an unknown row id, is printed and the row
     * delete still runs. The result is the number of rows deleted.
     */
    public int removeVehicle(long rowId) {
        try {
            final Vehicle vehicle = findVehicleByRowId(rowId);
            Gallery gallery = vehicle.getGallery();
            List<Photo> photos = gallery.getPhotos();
            for (Photo photo : photos) {
                try {
                    if (!StringUtils.isHttpPath(photo.getUri())) {
                        new File(photo.getUri()).delete();
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getWritableDatabase().delete(TABLE_VEHICLES, VehicleColumns.rowId + "=?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Stamps updateAt on the caller's object before saving, so the stored row and the caller's
     * object both carry the new time; returns the number of rows updated.
     */
    public int updateVehicle(long rowId, Vehicle vehicle) {
        vehicle.setUpdateAt(DateUtils.now());
        return getWritableDatabase().update(TABLE_VEHICLES, vehicle.toContentValues(), VehicleColumns.rowId + "=?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Reads with the full _all projection; returns null when no row matches.
     */
    public Vehicle findVehicleByRowId(long rowId) {
        Vehicle vehicle = null;
        Cursor cursor = getReadableDatabase().query(TABLE_VEHICLES, VehicleColumns._all, VehicleColumns.rowId + "=?", new String[]{String.valueOf(rowId)}, null, null, null, null);
        if (cursor.moveToNext()) {
            vehicle = extractVehicleFromCursor(cursor);
        }
        cursor.close();
        return vehicle;
    }

    /**
     * These helpers return "", 0, false or 0.0f when the column is not in the cursor's projection,
     * because getColumnIndex then gives -1. A column that is present but NULL gives null for
     * strings and 0 for numbers.
     */
    private String extractStringValueForColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getString(index) : "";
    }

    private long extractLongValueForColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getLong(index) : 0;
    }

    private int extractIntegerValueForColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getInt(index) : 0;
    }

    /**
     * Stored as an integer and turned into a boolean by StringUtils.intToBool.
     */
    private boolean extractBooleanValueForColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? StringUtils.intToBool(cursor.getInt(index)) : false;
    }

    private float extractFloatValueForColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getFloat(index) : 0.0f;
    }

    /**
     * Copies each column onto the Vehicle's nested parts, and some names differ between column and
     * field. For example, "alcInsuranceExpireDate" fills the compulsory insurance expiry,
     * "fullDesc" fills the description detail and "detail" fills the address detail. Gallery,
     * individualList and highlightList go through their fromJson parsers, while contacts is handed
     * over as the raw string.
     */
    private Vehicle extractVehicleFromCursor(Cursor cursor) {
        Vehicle vehicle = new Vehicle();
        vehicle.set_id(extractLongValueForColumn(cursor, "_id"));
        vehicle.setId(extractStringValueForColumn(cursor, "id"));
        vehicle.setMerchantUserId(extractStringValueForColumn(cursor, "merchantUserId"));
        vehicle.getSummary().setAccident(extractBooleanValueForColumn(cursor, "accident"));
        vehicle.getVehicleDate().setCompulsoryInsuranceExpireDate(extractStringValueForColumn(cursor, "alcInsuranceExpireDate"));
        vehicle.getPrice().setBidPrice(extractIntegerValueForColumn(cursor, "bidPrice"));
        vehicle.getSpec().setBrand(extractStringValueForColumn(cursor, "brand"));
        vehicle.getDesc().setBrief(extractStringValueForColumn(cursor, "briefDesc"));
        vehicle.getDocument().setCarTax(extractBooleanValueForColumn(cursor, "carTaxDoc"));
        vehicle.getAddress().setCityCode(extractStringValueForColumn(cursor, "cityCode"));
        vehicle.getSummary().setColor(extractStringValueForColumn(cursor, "color"));
        vehicle.getVehicleDate().setCommercialInsuranceExpireDate(extractStringValueForColumn(cursor, "commercialInsuranceExpireDate"));
        vehicle.setContactsJson(extractStringValueForColumn(cursor, "contacts"));
        vehicle.getAddress().setDetail(extractStringValueForColumn(cursor, "detail"));
        vehicle.getAddress().setDistrictCode(extractStringValueForColumn(cursor, "districtCode"));
        vehicle.getStatus().setDraft(extractBooleanValueForColumn(cursor, "draft"));
        vehicle.getSummary().setEmissionStandard(extractStringValueForColumn(cursor, "emissionStandard"));
        vehicle.getDesc().setDetail(extractStringValueForColumn(cursor, "fullDesc"));
        vehicle.setGallery(Gallery.fromJson(extractStringValueForColumn(cursor, "gallery")));
        vehicle.setGalleryId(extractStringValueForColumn(cursor, "galleryId"));
        vehicle.getVehicleDate().setInspectionDate(extractStringValueForColumn(cursor, "inspectionDate"));
        vehicle.getDocument().setInstructions(extractBooleanValueForColumn(cursor, "instructionsDoc"));
        vehicle.getLocation().setLat(extractFloatValueForColumn(cursor, "lat"));
        vehicle.getLocation().setLng(extractFloatValueForColumn(cursor, "lng"));
        vehicle.getSpec().setLevelId(extractStringValueForColumn(cursor, "levelId"));
        vehicle.getSummary().setLicenseNumber(extractStringValueForColumn(cursor, "licenseNumber"));
        vehicle.getSummary().setMaintenance(extractBooleanValueForColumn(cursor, "maintenance"));
        vehicle.getDocument().setMaintenanceManual(extractBooleanValueForColumn(cursor, "maintenanceManualDoc"));
        vehicle.getSummary().setMileage(extractIntegerValueForColumn(cursor, "mileage"));
        vehicle.getPrice().setOfferPrice(extractIntegerValueForColumn(cursor, "offerPrice"));
        vehicle.getStatus().setOffline(extractBooleanValueForColumn(cursor, "offline"));
        vehicle.getDocument().setProperty(extractBooleanValueForColumn(cursor, "propertyDoc"));
        vehicle.getAddress().setProvinceCode(extractStringValueForColumn(cursor, "provinceCode"));
        vehicle.getDocument().setPurchaseTax(extractBooleanValueForColumn(cursor, "purchaseTaxDoc"));
        vehicle.getSummary().setPurpose(extractStringValueForColumn(cursor, "purpose"));
        vehicle.getPrice().setQuotedPrice(extractIntegerValueForColumn(cursor, "quotedPrice"));
        vehicle.getDocument().setRegistrationCertificate(extractBooleanValueForColumn(cursor, "registrationCertDoc"));
        vehicle.getVehicleDate().setRegistrationDate(extractStringValueForColumn(cursor, "registrationDate"));
        vehicle.getDocument().setRoadMaintenance(extractBooleanValueForColumn(cursor, "roadMaintenanceDoc"));
        vehicle.getSpec().setSaleName(extractStringValueForColumn(cursor, "saleName"));
        vehicle.getSpec().setSeries(extractStringValueForColumn(cursor, "series"));
        vehicle.getStatus().setSold(extractBooleanValueForColumn(cursor, "sold"));
        vehicle.getSummary().setTradeTimes(extractIntegerValueForColumn(cursor, "tradeTimes"));
        vehicle.getDocument().setTransferTicket(extractBooleanValueForColumn(cursor, "transferTicketDoc"));
        vehicle.setVin(extractStringValueForColumn(cursor, "vin"));
        vehicle.getSpec().setYearGroup(extractStringValueForColumn(cursor, "yearGroup"));
        vehicle.setUpdateAt(extractStringValueForColumn(cursor, "updateAt"));
        vehicle.setCreateAt(extractStringValueForColumn(cursor, "createAt"));
        vehicle.getPrice().setQuotedPriceIncludeTransferFee(extractBooleanValueForColumn(cursor, "quotedPriceIncludeTransferFee"));
        vehicle.getSummary().setInterior(extractStringValueForColumn(cursor, "interior"));
        vehicle.getStatus().setReject(extractBooleanValueForColumn(cursor, "reject"));
        vehicle.getStatus().setRejectComment(extractStringValueForColumn(cursor, "rejectComment"));
        vehicle.getStatus().setRejectReason(extractStringValueForColumn(cursor, "rejectReason"));
        vehicle.setModifyFrom(extractStringValueForColumn(cursor, "modifyFrom"));
        vehicle.getDesc().setIndividualList(Vehicle.Desc.fromJson(extractStringValueForColumn(cursor, "individualList")));
        vehicle.getDesc().setHighlightList(Vehicle.Desc.fromHighlightJson(extractStringValueForColumn(cursor, "highlightList")));
        return vehicle;
    }

    /**
     * Column names used both in projections and as the names read back in
     * extractVehicleFromCursor; a name here that the table lacks makes any query projecting it
     * fail.
     */
    public interface VehicleColumns {
        String rowId = "_id";
        String id = "id";
        String merchantUserId = "merchantUserId";
        String galleryId = "galleryId";
        String gallery = "gallery";
        String vin = "vin";
        String levelId = "levelId";
        String interior = "interior";
        String quotedPriceIncludeTransferFee = "quotedPriceIncludeTransferFee";
        String brand = "brand";
        String yearGroup = "yearGroup";
        String saleName = "saleName";
        String series = "series";
        String provinceCode = "provinceCode";
        String cityCode = "cityCode";
        String districtCode = "districtCode";
        String detail = "detail";
        String lng = "lng";
        String lat = "lat";
        String licenseNumber = "licenseNumber";
        String color = "color";
        String mileage = "mileage";
        String tradeTimes = "tradeTimes";
        String purpose = "purpose";
        String emissionStandard = "emissionStandard";
        String accident = "accident";
        String maintenance = "maintenance";
        String registrationDate = "registrationDate";
        String commercialInsuranceExpireDate = "commercialInsuranceExpireDate";
        String alcInsuranceExpireDate = "alcInsuranceExpireDate";
        String inspectionDate = "inspectionDate";
        String quotedPrice = "quotedPrice";
        String bidPrice = "bidPrice";
        String offerPrice = "offerPrice";
        String offline = "offline";
        String sold = "sold";
        String draft = "draft";
        String contacts = "contacts";
        String briefDesc = "briefDesc";
        String fullDesc = "fullDesc";
        String propertyDoc = "propertyDoc";
        String instructionsDoc = "instructionsDoc";
        String transferTicketDoc = "transferTicketDoc";
        String roadMaintenanceDoc = "roadMaintenanceDoc";
        String carTaxDoc = "carTaxDoc";
        String maintenanceManualDoc = "maintenanceManualDoc";
        String purchaseTaxDoc = "purchaseTaxDoc";
        String registrationCertDoc = "registrationCertDoc";
        String createAt = "createAt";
        String updateAt = "updateAt";
        String reject = "reject";
        String rejectReason = "rejectReason";
        String rejectComment = "rejectComment";
        String modifyFrom = "modifyFrom";
        String individualList = "individualList";
        String highlightList = "highlightList";
        /**
         * The short projection used by findAllLocalVehicles; fields outside it reach Vehicle as
         * defaults.
         */
        String[] _list = {rowId, brand, series, yearGroup, saleName, mileage, quotedPrice, gallery, registrationDate, createAt, updateAt, reject};
        /**
         * The full projection used by findVehicleByRowId.
         */
        String[] _all = {rowId, id, merchantUserId, galleryId, gallery, vin, levelId, interior, quotedPriceIncludeTransferFee,
                brand, yearGroup, saleName, series, provinceCode, cityCode, districtCode, detail, lng, lat,
                licenseNumber, color, mileage, tradeTimes, purpose, emissionStandard, accident, maintenance,
                registrationDate, commercialInsuranceExpireDate, alcInsuranceExpireDate, inspectionDate,
                quotedPrice, bidPrice, offerPrice, offerPrice, offline, sold, draft, contacts, briefDesc,
                fullDesc, propertyDoc, instructionsDoc, transferTicketDoc, roadMaintenanceDoc, carTaxDoc,
                maintenanceManualDoc, purchaseTaxDoc, registrationCertDoc, createAt, updateAt, reject,
                rejectReason, rejectComment, modifyFrom, individualList, highlightList};
    }
}
