/*
 * Models a merchant's vehicle listing as one object graph. The outer Vehicle holds identifiers,
 * timestamps and contact data, and owns nested parts for description, summary, paperwork, dates,
 * price, status, location, address and model spec. Most parts have a toContentValues method that
 * flattens their fields to column keys, and Vehicle.toContentValues merges those maps into one
 * flat row, so all parts share a single key namespace. Prices and mileage are kept as whole ints
 * and converted to and from strings in units of ten thousand for display and entry. Lists held as
 * JSON text are parsed back with Gson.
 */
package com.vallenix.merchant.domain;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief 商户车源
 */
public class Vehicle implements Serializable
{
    /**
     * Local row id. It is transient, so Java serialization and Gson's default handling both skip
     * it, and toContentValues never writes it. It stays 0 until set_id assigns it.
     */
    private transient long _id = 0L;
    private String id;
    private String merchantUserId = null;
    private String merchantId = null;
    private String galleryId = null;
    /**
     * Starts as an empty string, which washDataForDearServer turns into null.
     */
    private String vin = "";

    /**
     * Nested parts start as fresh empty objects, so their getters return non-null unless a setter
     * or deserializer stores null. toContentValues skips any part that is null rather than writing
     * it.
     */
    private Gallery gallery = new Gallery();

    private Spec spec = new Spec();

    private Address address = new Address();

    private Location location = new Location();

    private Summary summary = new Summary();

    private VehicleDate vehicleDate = new VehicleDate();

    private Price price = new Price();

    private Status status = new Status();

    private List<Contact> contacts = new ArrayList<Contact>();

    private Desc desc = new Desc();

    private Document document = new Document();

    /**
     * Both stamps take DateUtils.now() when the object is built, including the shared NULL
     * instance when the class loads. Nothing in this class refreshes updateAt when a field
     * changes, so callers must set it themselves.
     */
    private String createAt = DateUtils.now();
    private String updateAt = DateUtils.now();

    private String modifyFrom;

    private User user = new User();

    /**
     * Unlike contacts, this list starts as null, and toContentValues does not write it.
     */
    private List<DistributionJob> shareJobList;

    /**
     * Plain flag with no default other than false; toContentValues does not write it.
     */
    private boolean substituted;

    public String getModifyFrom() {
        return modifyFrom;
    }

    public void setModifyFrom(String modifyFrom) {
        this.modifyFrom = modifyFrom;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCreateAt() {
        return this.createAt;
    }

    public void setCreateAt(String ts) {
        this.createAt = ts;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * 车源是否是完整
     */
    public boolean isIntegral() {
        // All six checks must pass: a photo path from the gallery, a model level id on the spec, a
        // non-zero quoted price, non-zero mileage, a registration date with text, and a detail
        // description with text. A listing whose price or mileage really is 0 therefore still
        // counts as incomplete.
        String url = gallery.getFirstAvailablePhotoPath();
        boolean hasPhoto = StringUtils.hasText(url) ? true : false;
        boolean hasModelId = StringUtils.hasText(getSpec().getLevelId()) ? true
                : false;
        boolean hasQuotedPrice = getPrice().getQuotedPrice() != 0 ? true
                : false;
        boolean hasMileage = getSummary().getMileage() != 0 ? true : false;
        boolean hasRegistrationDate = StringUtils.hasText(getVehicleDate().getRegistrationDate()) ? true
                : false;
        boolean hasFullDesc = StringUtils.hasText(getDesc().getDetail()) ? true
                : false;

        return hasPhoto && hasModelId && hasQuotedPrice && hasMileage
                && hasRegistrationDate && hasFullDesc;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getVin()
    {
        return vin;
    }

    public void setVin(String vin)
    {
        this.vin = vin;
    }

    public String getMerchantUserId()
    {
        return merchantUserId;
    }

    public void setMerchantUserId(String merchantUserId)
    {
        this.merchantUserId = merchantUserId;
    }

    public String getMerchantId()
    {
        return merchantId;
    }

    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }

    public String getGalleryId()
    {
        // Lazily copies the gallery's id into galleryId when this field is blank. After the first
        // copy the value stays even if the gallery is later replaced. toContentValues calls this
        // getter, so a row gets the gallery's id even when galleryId was never set directly.
        if (!StringUtils.hasText(galleryId)
                && (gallery != null && StringUtils.hasText(gallery.getId())))
        {
            galleryId = gallery.getId();
        }

        return galleryId;
    }

    public void setGalleryId(String galleryId)
    {
        this.galleryId = galleryId;
    }

    public Spec getSpec()
    {
        return spec;
    }

    public void setSpec(Spec spec)
    {
        this.spec = spec;
    }

    public Address getAddress()
    {
        return address;
    }

    public void setAddress(Address address)
    {
        this.address = address;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Summary getSummary()
    {
        return summary;
    }

    public void setSummary(Summary summary)
    {
        this.summary = summary;
    }

    public VehicleDate getVehicleDate()
    {
        return vehicleDate;
    }

    public void setVehicleDate(VehicleDate vehicleDate)
    {
        this.vehicleDate = vehicleDate;
    }

    public Price getPrice()
    {
        return price;
    }

    public void setPrice(Price price)
    {
        this.price = price;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public List<Contact> getContacts()
    {
        return contacts;
    }

    public void setContacts(List<Contact> contacts)
    {
        this.contacts = contacts;
    }

    public Desc getDesc()
    {
        return desc;
    }

    public void setDesc(Desc desc)
    {
        this.desc = desc;
    }

    public Document getDocument()
    {
        return document;
    }

    public void setDocument(Document document)
    {
        this.document = document;
    }

    public Gallery getGallery()
    {
        return gallery;
    }

    public void setGallery(Gallery gallery)
    {
        this.gallery = gallery;
    }

    public List<DistributionJob> getShareJobList()
    {
        return shareJobList;
    }

    public void setShareJobList(List<DistributionJob> shareJobList)
    {
        this.shareJobList = shareJobList;
    }

    public ContentValues toContentValues() {
        // Builds one flat row: the vehicle's own scalar fields go in first, then each part's map
        // is merged in this order with putAll. A later part's key replaces an earlier one with the
        // same name, so any new key added to a part must not collide with another part's keys.
        // contacts, user, merchantId, shareJobList and substituted are not written.
        ContentValues cv = new ContentValues();

        cv.put("merchantUserId", merchantUserId);
        cv.put("id", id);
        // Goes through getGalleryId so that a blank galleryId is filled from the gallery before it
        // is stored.
        cv.put("galleryId", getGalleryId());
        cv.put("vin", getVin());
        cv.put("createAt", getCreateAt());
        cv.put("updateAt", getUpdateAt());
        cv.put("modifyFrom", getModifyFrom());

        // A null part is skipped, so its columns are absent from the map rather than present with
        // null values.
        if (gallery != null) {
            cv.putAll(gallery.toContentValues());
        }
        if (getSpec() != null) {
            cv.putAll(getSpec().toContentValues());
        }
        if (price != null) {
            cv.putAll(price.toContentValues());
        }
        if (summary != null) {
            cv.putAll(summary.toContentValues());
        }
        if (document != null) {
            cv.putAll(document.toContentValues());
        }
        if (status != null) {
            cv.putAll(status.toContentValues());
        }
        if (address != null) {
            cv.putAll(address.toContentValues());
        }
        if (location != null) {
            cv.putAll(location.toContentValues());
        }
        if (vehicleDate != null) {
            cv.putAll(vehicleDate.toContentValues());
        }
        if (desc != null) {
            cv.putAll(desc.toContentValues());
        }

        return cv;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public void setContactsJson(String contactsJson) {
        // Gson returns null for null or empty input, so contacts can become null here, and
        // getContactsDisplay checks for that. Malformed JSON makes Gson throw its syntax exception
        // instead.
        Gson gson = new Gson();
        // The anonymous TypeToken subclass carries the List<Contact> element type, so Gson builds
        // Contact objects rather than generic maps.
        this.contacts = gson.fromJson(contactsJson, new TypeToken<List<Contact>>() {
        }.getType());
    }

    public String getContactsDisplay() {
        // Contacts take priority: each becomes "name phone" on its own line, so two contacts give
        // "A 111\nB 222". Only when the list is null or empty does it fall back to the user's
        // name, two spaces and the public phone, and only if that phone has text. Otherwise it
        // returns "".
        String contactStr = "";

        if (this.contacts != null && this.contacts.size() > 0) {
            StringBuilder contactBuilder = new StringBuilder();
            for (Contact contact : this.contacts) {
                contactBuilder.append(contact.getName()).append(" ").append(contact.getPhone());
                contactBuilder.append("\n");
            }
            // The list is non-empty on this path, so the builder always ends with a newline;
            // removing the last character drops only that trailing newline.
            contactBuilder.deleteCharAt(contactBuilder.length() - 1);
            contactStr = contactBuilder.toString();
        } else if (this.user != null && StringUtils.hasText(this.user.getPublicPhone())) {
            contactStr += user.getName() + "  " + user.getPublicPhone();
        }

        return contactStr;
    }

    /**
     * Returns the user's name only when the user has a public phone with text. A user with a name
     * but no public phone yields "".
     */
    public String getContactName() {
        String contactName = "";

        if (user != null && StringUtils.hasText(this.user.getPublicPhone())) {
            contactName = this.user.getName();
        }

        return contactName;
    }

    /**
     * Uses the same condition as getContactName, so the name and the mobile either both come from
     * the user or both stay at their "" defaults.
     */
    public String getContactMobile() {
        String mobile = "";

        if (user != null && StringUtils.hasText(this.user.getPublicPhone())) {
            mobile = this.user.getPublicPhone();
        }

        return mobile;
    }

    /**
     * Single shared placeholder instance. Its fields can still be changed through the setters, and
     * any change is seen by every caller that uses NULL.
     */
    public static final Vehicle NULL = new Vehicle();

    /**
     * Turns a VIN that StringUtils.hasText rejects into null and leaves every other field
     * untouched.
     */
    public void washDataForDearServer() {
        if(!StringUtils.hasText(getVin())) {
            setVin(null);
        }
    }

    public boolean isSubstituted() {
        return substituted;
    }

    public void setSubstituted(boolean substituted) {
        this.substituted = substituted;
    }


	/**
     * 车源描述信息
     */
    public static class Desc implements Serializable
    {
        private String brief = "";

        private String detail = "";
        /**
         * Both lists can stay null until their getters create them. toContentValues reads these
         * fields directly, so a list that was never touched is stored as the JSON text "null".
         */
        private List<VehicleDescIndividual> individualList;
        private List<VehicleDescHighlight> highlightList;

        /**
         * Parses a JSON array of individual entries. Gson's null result for null, empty or "null"
         * input is replaced by an empty list, so this also reads back the "null" text that
         * toContentValues writes for an absent list.
         */
        public static List<VehicleDescIndividual> fromJson(String json) {
            Gson descGson = new Gson();
            List<VehicleDescIndividual> descList = descGson.fromJson(json,
                    new TypeToken<List<VehicleDescIndividual>>() {}.getType());
            if (descList == null) {
                descList = new ArrayList<VehicleDescIndividual>();
            }
            return descList;
        }

        /**
         * Same rules as fromJson, but builds highlight entries.
         */
        public static List<VehicleDescHighlight> fromHighlightJson(String json) {
            Gson descGson = new Gson();
            List<VehicleDescHighlight> descList = descGson.fromJson(json,
                    new TypeToken<List<VehicleDescHighlight>>() {}.getType());
            if (descList == null) {
                descList = new ArrayList<VehicleDescHighlight>();
            }
            return descList;
        }

        public List<VehicleDescIndividual> getIndividualList() {
            // Creates and keeps an empty list on first access, so items a caller adds to the
            // returned list stay held by this Desc and reach toContentValues.
            if (individualList == null) {
                individualList = new ArrayList<VehicleDescIndividual>();
            }
            return individualList;
        }

        public List<VehicleDescHighlight> getHighlightList() {
            if (highlightList == null) {
                highlightList = new ArrayList<VehicleDescHighlight>();
            }
            return highlightList;
        }

        public void setIndividualList(List<VehicleDescIndividual> individualList) {
            this.individualList = individualList;
        }

        public void setHighlightList(List<VehicleDescHighlight> highlightList) {
            this.highlightList = highlightList;
        }

        public String getBrief()
        {
            return brief;
        }

        public void setBrief(String brief)
        {
            this.brief = brief;
        }

        public String getDetail()
        {
            return detail;
        }

        public void setDetail(String detail)
        {
            this.detail = detail;
        }

        /**
         * brief and detail are written under the keys briefDesc and fullDesc. This keeps them
         * apart from the detail key that Address writes into the same merged row.
         */
        public ContentValues toContentValues() {
            Gson gson = new Gson();
            ContentValues cv = new ContentValues();
            cv.put("briefDesc", brief);
            cv.put("fullDesc", detail);
            cv.put("individualList", gson.toJson(individualList));
            cv.put("highlightList", gson.toJson(highlightList));

            return cv;
        }
    }

    /**
     * 车辆概况
     */
    public static class Summary implements Serializable
    {
        private String licenseNumber = "";

        private String color = "";

        /**
         * Whole-number mileage, with 0 meaning unset for isIntegral. The ByTenKm accessors scale
         * it by 10000.
         */
        private int mileage = 0;

        private int tradeTimes = 0;

        /**
         * 使用性质
         */
        private String purpose = "";

        /**
         * 排放标准
         */
        private String emissionStandard = "";

        /**
         * 无重大事故
         */
        private boolean accident = false;

        /**
         * 定期保养
         */
        private boolean maintenance = true;

        private String interior;

        public String getLicenseNumber()
        {
            return licenseNumber;
        }

        public void setLicenseNumber(String licenseNumber)
        {
            this.licenseNumber = licenseNumber;
        }

        public String getColor()
        {
            return color;
        }

        public void setColor(String color)
        {
            this.color = color;
        }

        public int getMileage()
        {
            return mileage;
        }

        public void setMileage(int mileage)
        {
            this.mileage = mileage;
        }

        /**
         * Zero gives "" so the field shows empty rather than 0.00. Otherwise the value is divided
         * exactly by 10000 and floored to two places. For example, 123456 becomes 12.3456 and then
         * "12.34", and 50000 becomes "5.00".
         */
        public String getMileageByTenKm() {
            return mileage == 0 ? ""
                    : new BigDecimal(mileage).divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_FLOOR).toString();
        }

        /**
         * Inverse of getMileageByTenKm, so "12.34" becomes 123400. toBigInteger truncates any
         * fraction of the base unit, so "1.23456" becomes 12345. Blank input sets 0, and
         * non-numeric text throws NumberFormatException. A product past the int range keeps only
         * its low 32 bits, because intValue does that.
         */
        public void setMileageByTenKm(String d) {
            if (StringUtils.hasText(d)) {
                this.mileage = new BigDecimal(d).multiply(new BigDecimal(10000)).toBigInteger().intValue();
            } else
                this.mileage = 0;
        }

        public int getTradeTimes()
        {
            return tradeTimes;
        }

        public void setTradeTimes(int tradeTimes)
        {
            this.tradeTimes = tradeTimes;
        }

        public String getPurpose()
        {
            return purpose;
        }

        public void setPurpose(String purpose)
        {
            this.purpose = purpose;
        }

        public String getEmissionStandard()
        {
            return emissionStandard;
        }

        public void setEmissionStandard(String emissionStandard)
        {
            this.emissionStandard = emissionStandard;
        }

        public boolean isAccident()
        {
            return accident;
        }

        public void setAccident(boolean accident)
        {
            this.accident = accident;
        }

        public boolean isMaintenance()
        {
            return maintenance;
        }

        public void setMaintenance(boolean maintenance)
        {
            this.maintenance = maintenance;
        }

        public String getInterior()
        {
            return interior;
        }

        public void setInterior(String interior)
        {
            this.interior = interior;
        }

        /**
         * accident and maintenance are converted through StringUtils.boolToInt, so the row holds
         * ints rather than booleans. interior has no default and may be written as null.
         */
        public ContentValues toContentValues() {
            ContentValues cvSummary = new ContentValues();

            cvSummary.put("licenseNumber", licenseNumber);
            cvSummary.put("color", color);
            cvSummary.put("mileage", mileage);
            cvSummary.put("tradeTimes", tradeTimes);
            cvSummary.put("purpose", purpose);
            cvSummary.put("emissionStandard", emissionStandard);
            cvSummary.put("accident", StringUtils.boolToInt(accident));
            cvSummary.put("maintenance", StringUtils.boolToInt(maintenance));
            cvSummary.put("interior", interior);

            return cvSummary;
        }
    }

    /**
     * Holds one flag for each piece of vehicle paperwork. Every flag defaults to true, so a new
     * vehicle claims all documents are present until a setter clears one.
     */
    public static class Document implements Serializable
    {
        private boolean property = true;

        private boolean instructions = true;

        private boolean transferTicket = true;

        private boolean roadMaintenance = true;

        private boolean carTax = true;

        private boolean maintenanceManual = true;

        private boolean purchaseTax = true;

        private boolean registrationCertificate = true;

        /**
         * Each key adds a Doc suffix to the field name, and registrationCertificate is shortened
         * to registrationCertDoc. Code that reads the row must use these keys, not the field
         * names.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("propertyDoc", StringUtils.boolToInt(property));
            cv.put("instructionsDoc", StringUtils.boolToInt(instructions));
            cv.put("transferTicketDoc", StringUtils.boolToInt(transferTicket));
            cv.put("roadMaintenanceDoc", StringUtils.boolToInt(roadMaintenance));
            cv.put("carTaxDoc", StringUtils.boolToInt(carTax));
            cv.put("maintenanceManualDoc", StringUtils.boolToInt(maintenanceManual));
            cv.put("purchaseTaxDoc", StringUtils.boolToInt(purchaseTax));
            cv.put("registrationCertDoc", StringUtils.boolToInt(registrationCertificate));

            return cv;
        }

        public boolean isProperty()
        {
            return property;
        }

        public void setProperty(boolean property)
        {
            this.property = property;
        }

        public boolean isInstructions()
        {
            return instructions;
        }

        public void setInstructions(boolean instructions)
        {
            this.instructions = instructions;
        }

        public boolean isTransferTicket()
        {
            return transferTicket;
        }

        public void setTransferTicket(boolean transferTicket)
        {
            this.transferTicket = transferTicket;
        }

        public boolean isRoadMaintenance()
        {
            return roadMaintenance;
        }

        public void setRoadMaintenance(boolean roadMaintenance)
        {
            this.roadMaintenance = roadMaintenance;
        }

        public boolean isCarTax()
        {
            return carTax;
        }

        public void setCarTax(boolean carTax)
        {
            this.carTax = carTax;
        }

        public boolean isMaintenanceManual()
        {
            return maintenanceManual;
        }

        public void setMaintenanceManual(boolean maintenanceManual)
        {
            this.maintenanceManual = maintenanceManual;
        }

        public boolean isPurchaseTax()
        {
            return purchaseTax;
        }

        public void setPurchaseTax(boolean purchaseTax)
        {
            this.purchaseTax = purchaseTax;
        }

        public boolean isRegistrationCertificate()
        {
            return registrationCertificate;
        }

        public void setRegistrationCertificate(boolean registrationCertificate)
        {
            this.registrationCertificate = registrationCertificate;
        }
    }

    public static class VehicleDate implements Serializable
    {
        /**
         * Dates are plain strings in whatever format the caller supplies, and they default to
         * null, unlike most string fields here. isIntegral requires registrationDate to have text.
         */
        private String registrationDate;

        private String inspectionDate; // 下次年检时间

        private String commercialInsuranceExpireDate; // 商业险到期时间

        private String compulsoryInsuranceExpireDate; // 交强险到期时间

        public String getRegistrationDate()
        {
            return registrationDate;
        }

        public void setRegistrationDate(String registrationDate)
        {
            this.registrationDate = registrationDate;
        }

        public String getInspectionDate()
        {
            return inspectionDate;
        }

        public void setInspectionDate(String inspectionDate)
        {
            this.inspectionDate = inspectionDate;
        }

        public String getCommercialInsuranceExpireDate()
        {
            return commercialInsuranceExpireDate;
        }

        public void setCommercialInsuranceExpireDate(String commercialInsuranceExpireDate)
        {
            this.commercialInsuranceExpireDate = commercialInsuranceExpireDate;
        }

        public String getCompulsoryInsuranceExpireDate()
        {
            return compulsoryInsuranceExpireDate;
        }

        public void setCompulsoryInsuranceExpireDate(String compulsoryInsuranceExpireDate)
        {
            this.compulsoryInsuranceExpireDate = compulsoryInsuranceExpireDate;
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("registrationDate", registrationDate);
            cv.put("inspectionDate", inspectionDate);
            cv.put("commercialInsuranceExpireDate", commercialInsuranceExpireDate);
            // The compulsory insurance date is stored under alcInsuranceExpireDate, not under its
            // field name.
            cv.put("alcInsuranceExpireDate", compulsoryInsuranceExpireDate);

            return cv;
        }
    }

    public static class Price implements Serializable
    {
        /**
         * Prices are whole ints in the base unit, with 0 meaning unset. The ByTenGrand accessors
         * convert them to and from units of 10000.
         */
        private int quotedPrice = 0;

        private int bidPrice = 0;

        private int offerPrice = 0;

        private boolean quotedPriceIncludeTransferFee = false;

        public int getQuotedPrice()
        {
            return quotedPrice;
        }

        public void setQuotedPrice(int quotedPrice)
        {
            this.quotedPrice = quotedPrice;
        }

        public int getBidPrice()
        {
            return bidPrice;
        }

        public void setBidPrice(int bidPrice)
        {
            this.bidPrice = bidPrice;
        }

        public int getOfferPrice()
        {
            return offerPrice;
        }

        public void setOfferPrice(int offerPrice)
        {
            this.offerPrice = offerPrice;
        }

        public boolean isQuotedPriceIncludeTransferFee()
        {
            return quotedPriceIncludeTransferFee;
        }

        public void setQuotedPriceIncludeTransferFee(boolean quotedPriceIncludeTransferFee)
        {
            this.quotedPriceIncludeTransferFee = quotedPriceIncludeTransferFee;
        }

        /**
         * 0 gives "". Otherwise the price is divided by 10000 and floored to two places, so 158000
         * becomes 15.8 and then "15.80", and 123456 becomes "12.34". The int is widened to long
         * for the comparison with 0L.
         */
        public String getQuotedPriceByTenGrand() {
            return quotedPrice == 0L ? ""
                    : new BigDecimal(quotedPrice).divide(new BigDecimal(10000))
                    .setScale(2, BigDecimal.ROUND_FLOOR).toString();
        }

        /**
         * "15.8" becomes 158000. Any fraction of the base unit is truncated, blank input sets 0,
         * and non-numeric text throws NumberFormatException.
         */
        public void setQuotedPriceByTenGrand(String d) {
            if (StringUtils.hasText(d)) {
                this.quotedPrice = new BigDecimal(d).multiply(new BigDecimal(10000)).toBigInteger().intValue();
            } else
                this.quotedPrice = 0;
        }

        /**
         * Same zero rule, scaling and flooring as getQuotedPriceByTenGrand, applied to bidPrice.
         */
        public String getBidPriceByTenGrand() {
            return bidPrice == 0L ? "" : new BigDecimal(bidPrice)
                    .divide(new BigDecimal(10000)).setScale(2, BigDecimal.ROUND_FLOOR)
                    .toString();
        }

        /**
         * Same parsing, truncation and blank rule as setQuotedPriceByTenGrand, applied to
         * bidPrice.
         */
        public void setBidPriceByTenGrand(String d) {
            if (StringUtils.hasText(d)) {
                this.bidPrice = new BigDecimal(d).multiply(new BigDecimal(10000)).toBigInteger().intValue();
            } else
                this.bidPrice = 0;
        }

        /**
         * Same conversion as the other ByTenGrand getters, applied to offerPrice.
         */
        public String getOfferPriceByTenGrand() {
            return offerPrice == 0L ? ""
                    : new BigDecimal(offerPrice).divide(new BigDecimal(10000))
                    .setScale(2, BigDecimal.ROUND_FLOOR).toString();
        }

        /**
         * Same parsing rules as the other ByTenGrand setters; blank text resets offerPrice to 0.
         */
        public void setOfferPriceByTenGrand(String d) {
            if (StringUtils.hasText(d)) {
                this.offerPrice = new BigDecimal(d).multiply(new BigDecimal(10000)).toBigInteger().intValue();
            } else
                this.offerPrice = 0;
        }

        /**
         * The three prices are written as raw ints, not scaled. The transfer-fee flag is converted
         * through StringUtils.boolToInt.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("quotedPrice", quotedPrice);
            cv.put("bidPrice", bidPrice);
            cv.put("offerPrice", offerPrice);
            cv.put("quotedPriceIncludeTransferFee", StringUtils.boolToInt(quotedPriceIncludeTransferFee));

            return cv;
        }
    }

    public static class Status implements Serializable
    {
        /**
         * reject has no initializer but starts false like any boolean field. rejectReason and
         * rejectComment stay null until set and are written as null.
         */
        private boolean reject;

        private String rejectReason;

        private String rejectComment;

        private boolean offline = false;

        private boolean sold = false;

        private boolean draft = false;

        public boolean isReject()
        {
            return reject;
        }

        public void setReject(boolean reject)
        {
            this.reject = reject;
        }

        public String getRejectReason()
        {
            return rejectReason;
        }

        public void setRejectReason(String rejectReason)
        {
            this.rejectReason = rejectReason;
        }

        public String getRejectComment()
        {
            return rejectComment;
        }

        public void setRejectComment(String rejectComment)
        {
            this.rejectComment = rejectComment;
        }

        public boolean isOffline()
        {
            return offline;
        }

        public void setOffline(boolean offline)
        {
            this.offline = offline;
        }

        public boolean isSold()
        {
            return sold;
        }

        public void setSold(boolean sold)
        {
            this.sold = sold;
        }

        public boolean isDraft() {
            return draft;
        }

        public void setDraft(boolean draft) {
            this.draft = draft;
        }

        /**
         * Writes all six status fields. The four flags go through StringUtils.boolToInt, and the
         * two texts are written as they are.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("offline", StringUtils.boolToInt(offline));
            cv.put("sold", StringUtils.boolToInt(sold));
            cv.put("draft", StringUtils.boolToInt(draft));
            cv.put("reject", StringUtils.boolToInt(reject));
            cv.put("rejectComment", rejectComment);
            cv.put("rejectReason", rejectReason);

            return cv;
        }
    }

    /**
     * name and phone default to "", so getContactsDisplay prints empty text rather than "null" for
     * a part that was never set.
     */
    public static class Contact implements Serializable
    {
        private String name = "";

        private String phone = "";

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getPhone()
        {
            return phone;
        }

        public void setPhone(String phone)
        {
            this.phone = phone;
        }

        /**
         * Returns Object's default text of class name and hash code, so display text for a contact
         * comes from getContactsDisplay instead.
         */
        @Override
        public String toString()
        {
            return super.toString();
        }
    }

    public static class Location implements Serializable
    {
        /**
         * Coordinates default to 0,0, and toContentValues writes that pair as real values. No
         * separate flag marks a location as unset.
         */
        private float lat = 0F;

        private float lng = 0F;

        public float getLat()
        {
            return lat;
        }

        public void setLat(float lat)
        {
            this.lat = lat;
        }

        public float getLng()
        {
            return lng;
        }

        public void setLng(float lng)
        {
            this.lng = lng;
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("lat", lat);
            cv.put("lng", lng);

            return cv;
        }
    }

    public static class Address implements Serializable
    {
        /**
         * Every part defaults to "", so getFullAddress and getAreaAddress join them without
         * producing "null" unless a setter stores null.
         */
        private String provinceCode = "";

        private String provinceName = "";

        private String cityCode = "";

        private String cityName = "";

        private String districtCode = "";

        private String districtName = "";

        private String detail = "";

        public String getProvinceCode()
        {
            return provinceCode;
        }

        public void setProvinceCode(String provinceCode)
        {
            this.provinceCode = provinceCode;
        }

        public String getCityCode()
        {
            return cityCode;
        }

        public void setCityCode(String cityCode)
        {
            this.cityCode = cityCode;
        }

        public String getDistrictCode()
        {
            return districtCode;
        }

        public void setDistrictCode(String districtCode)
        {
            this.districtCode = districtCode;
        }

        public String getDetail()
        {
            return detail;
        }

        public void setDetail(String detail)
        {
            this.detail = detail;
        }

        public String getProvinceName()
        {
            return provinceName;
        }

        public void setProvinceName(String provinceName)
        {
            this.provinceName = provinceName;
        }

        public String getCityName()
        {
            return cityName;
        }

        public void setCityName(String cityName)
        {
            this.cityName = cityName;
        }

        public String getDistrictName()
        {
            return districtName;
        }

        public void setDistrictName(String districtName)
        {
            this.districtName = districtName;
        }

        /**
         * Only the three codes and detail are written. The province, city and district names are
         * not part of the row.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("provinceCode", provinceCode);
            cv.put("cityCode", cityCode);
            cv.put("districtCode", districtCode);
            cv.put("detail", detail);

            return cv;
        }

        /**
         * Joins the names with no separator and appends detail only when it has text. For example,
         * names "P", "C" and "D" with detail "X" give "PCDX", and a blank detail gives "PCD".
         */
        public String getFullAddress() {
            StringBuilder sb = new StringBuilder();
            sb.append(provinceName).append(cityName).append(districtName);
            if (StringUtils.hasText(detail))
                sb.append(detail);

            return sb.toString();
        }

        /**
         * Province name followed by city name only, with no separator, district or detail.
         */
        public String getAreaAddress() {
            return provinceName + cityName;
        }
    }

    public static class Model implements Serializable
    {
        /**
         * levelId is the value isIntegral checks to decide whether a model was chosen.
         */
        private String levelId;

        private String brand;

        private String yearGroup;

        private String saleName;

        private String series;

        public String getLevelId()
        {
            return levelId;
        }

        public void setLevelId(String levelId)
        {
            this.levelId = levelId;
        }

        public String getBrand()
        {
            return brand;
        }

        public void setBrand(String brand)
        {
            this.brand = brand;
        }

        public String getYearGroup()
        {
            return yearGroup;
        }

        public void setYearGroup(String yearGroup)
        {
            this.yearGroup = yearGroup;
        }

        public String getSaleName()
        {
            return saleName;
        }

        public void setSaleName(String saleName)
        {
            this.saleName = saleName;
        }

        public String getSeries()
        {
            return series;
        }

        public void setSeries(String series)
        {
            this.series = series;
        }

        /**
         * Every field starts as "", so toContentValues writes empty strings rather than nulls for
         * a model that was never filled in.
         */
        public Model()
        {
            super();
            levelId = "";
            brand = "";
            yearGroup = "";
            saleName = "";
            series = "";
        }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();

            cv.put("levelId", getLevelId());
            cv.put("brand", getBrand());
            cv.put("yearGroup", getYearGroup());
            cv.put("saleName", getSaleName());
            cv.put("series", getSeries());

            return cv;
        }

        /**
         * Joins the parts that have text with " - ", adds 款 after the year group, and always
         * appends saleName last. Brand B, series S, year group 2019 and sale name N give "B - S -
         * 2019款 - N". An empty sale name leaves the result ending in " - ".
         */
        public String getDisplayValue() {
            StringBuilder sb = new StringBuilder();
            if (StringUtils.hasText(brand))
                sb.append(brand).append(" - ");
            if (StringUtils.hasText(series))
                sb.append(series).append(" - ");
            if (StringUtils.hasText(yearGroup))
                sb.append(yearGroup).append("款 - ");
            sb.append(saleName);

            return sb.toString();
        }

        /**
         * Uses brand and series only. Both give "B - S", while a brand with no series gives "B -
         * ", with the separator still trailing.
         */
        public String getDisplayShort() {
            StringBuilder sb = new StringBuilder();
            if (StringUtils.hasText(brand))
                sb.append(brand).append(" - ");
            if (StringUtils.hasText(series))
                sb.append(series);

            return sb.toString();
        }
    }

    /**
     * Adds nothing to Model. It is the type Vehicle holds for its model details, and
     * Vehicle.toContentValues merges its map into the row.
     */
    public static class Spec extends Model {
    }
}
