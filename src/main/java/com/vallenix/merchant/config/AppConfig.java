/*
 * Holds app-wide constants as fields of an interface, so callers read them directly: server and
 * web endpoints, the photo limit, the Retrofit log level and the page size.
 */
package com.vallenix.merchant.config;

import retrofit.RestAdapter;

public interface AppConfig {
    public static final String env = "PROD";
    public static final String SERVER_END_POINT = "https://api.carmarket.example";
    public static final String HELP_URL = "https://app.carmarket.example/help";

    public static final String USER_ARGS_URL = "http://app.carmarket.example/userMenu";
    public static final int MAX_PHOTOS = 24;
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    public static final String CHART_BASE_URL = "http://chart.carmarket.example";

    public static final String WEIDIAN_VEHICLE_BASE = "https://wd.carmarket.example/vehicle/";

    /**
     * NONE turns off Retrofit request and response logging for any adapter built with this level.
     */
    public static final RestAdapter.LogLevel RETROFIT_LOG_LEVEL = RestAdapter.LogLevel.NONE;

    public static final int PAGE_SIZE = 20;


}
