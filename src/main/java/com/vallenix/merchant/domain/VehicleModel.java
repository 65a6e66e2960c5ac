package com.vallenix.merchant.domain;

import com.vallenix.merchant.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes a vehicle by brand, series, sale name and related fields; each of these text fields
 * starts as an empty string rather than null. On first request, a fixed list of brand names
 * becomes a shared list of models marked with HOT_ID. getFullName always joins three parts with
 * hyphens, while getDesc skips blank parts. cleanUnlimitedLabels blanks any part that holds one
 * fixed placeholder label.
 */
public class VehicleModel implements Serializable {
    /**
     * getHotBrands stamps HOT_ID on every model it builds, so callers can tell those entries apart
     * by id.
     */
    public static final int HOT_ID = -100;
    public static final int UNLIMITED_ID = -200;

    /**
     * Cached list built once by getHotBrands and returned to every later caller. It is the same
     * mutable list each time, so a change made by one caller is seen by all.
     */
    private static List<VehicleModel> hots;

    /**
     * The order here sets the order of getHotBrands' result, with one model per name.
     */
    private static final String[] hotBrands = new String[]{
            "大众",
            "丰田",
            "本田",
            "奥迪",
            "现代",
            "宝马",
            "日产",
            "别克",
            "马自达",
            "雪佛兰",
            "奔驰",
            "福特",
            "铃木",
            "比亚迪",
            "奇瑞",
            "长安",
            "雪铁龙",
            "起亚",
            "长城",
            "三菱",
            "五菱",
            "江淮",
            "夏利",
            "东风",
            "吉利",
            "标致",
            "Jeep",
            "路虎",
            "福田",
            "中华"
    };


    private String levelId;
    private String maker = "";
    private String brand = "";
    private String series = "";
    private String saleName = "";
    private String yearGroup = "";
    private String makeYear = "";
    private String createAt;
    private int id;
    private String label;

    public VehicleModel() {
    }

    public VehicleModel(String brand) {
        this.brand = brand;
    }

    public VehicleModel(String brand, String series) {
        this.brand = brand;
        this.series = series;
    }

    public static List<VehicleModel> getHotBrands() {
        if (VehicleModel.hots == null) {
            hots = new ArrayList<>();
            for (String brand : hotBrands) {
                VehicleModel model = new VehicleModel();
                model.setId(VehicleModel.HOT_ID);
                model.setBrand(brand);
                hots.add(model);
            }
        }
        return hots;
    }

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getMaker() {
        return maker;
    }

    public void setMaker(String maker) {
        this.maker = maker;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getYearGroup() {
        return yearGroup;
    }

    public void setYearGroup(String yearGroup) {
        this.yearGroup = yearGroup;
    }

    public String getMakeYear() {
        return makeYear;
    }

    public void setMakeYear(String makeYear) {
        this.makeYear = makeYear;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Does not skip empty parts: brand "A" with an empty series and sale name gives "A--", and a
     * null part appears as "null".
     */
    public String getFullName() {
        return this.brand + "-" + this.series + "-" + this.saleName;
    }

    /**
     * A hyphen goes only before the series and the sale name. So brand "A" with sale name "S"
     * gives "A-S", but an empty brand with series "X" gives "-X".
     */
    public String getDesc() {
        String temp = "";
        if (StringUtils.hasText(brand)) {
            temp += brand;
        }
        if (StringUtils.hasText(series)) {
            temp += "-" + series;
        }
        if (StringUtils.hasText(saleName)) {
            temp += "-" + saleName;
        }
        return temp;
    }

    /**
     * Uses equals, so only the exact label matches. Afterwards, getDesc leaves the blanked parts
     * out.
     */
    public void cleanUnlimitedLabels() {
        if ("不限".equals(brand)) {
            brand = "";
        }
        if ("不限".equals(series)) {
            series = "";
        }
        if ("不限".equals(saleName)) {
            saleName = "";
        }
    }
}
