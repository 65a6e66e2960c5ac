/*
 * Declares the Retrofit interface for the merchant backend's REST API and groups three helpers
 * with it: a factory for configured client instances, factories for the Weixin, Yixin and Tencent
 * SDK clients, and app-wide settings such as social app ids and image loader display options.
 * Callers get an implementation from Creator.create, which picks the endpoint, reads the saved
 * token and user id from preferences, and wires an OkHttp client with Gson conversion. Every API
 * method returns void and reports the parsed response or the error through the supplied Callback.
 * The token and user id are captured when an instance is built, so an instance made before sign-in
 * keeps sending requests without them until create is called again.
 */
package com.vallenix.merchant.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vallenix.merchant.R;
import com.vallenix.merchant.config.AppConfig;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.vallenix.merchant.domain.ApiListResult;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.AppVersion;
import com.vallenix.merchant.domain.AuthRequest;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.CRMContact;
import com.vallenix.merchant.domain.DistributionJobLog;
import com.vallenix.merchant.domain.DistributionJobsPage;
import com.vallenix.merchant.domain.DistributionRequest;
import com.vallenix.merchant.domain.FavouriteVehicle;
import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.domain.HXResponse;
import com.vallenix.merchant.domain.KancheMessage;
import com.vallenix.merchant.domain.Market;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.SearchResponse;
import com.vallenix.merchant.domain.ShareAccount;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.VehicleStatus;
import com.vallenix.merchant.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.OkHttpClient;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * Each method maps to one path; QueryMap entries go into the query string, and Body objects are
 * serialized to JSON by the Gson converter that Creator installs.
 */
public interface MerchantService {

    /**
     * The credentials are posted as a JSON body; an instance built before any token is saved sends
     * this request without the X-AUTH-TOKEN header.
     */
    @POST("/sign_in")
    void login(@Body AuthRequest req, Callback<AuthResponse> callback);

    @GET("/easemob/get_easemob_user")
    void loginHX(Callback<HXResponse> callback);

    @POST("/sign_up")
    void signUp(@Body User user, Callback<User> callback);

    @POST("/verification_code/create")
    void sendVerificationCode(@Body Map<String, String> paramMap, Callback<ApiResult> callback);

    /**
     * Unlike the create call above it, this POST sends its map in the query string rather than as
     * a JSON body.
     */
    @POST("/verification_code/check")
    void checkVerificationCode(@QueryMap Map<String, String> paramMap, Callback<ApiResult> callback);

    @POST("/user/change_password")
    void changePassword(@Body Map<String, String> paramMap, Callback<Object> callback);

    @POST("/user/forgot_password")
    void forgotPassword(@Body Map<String, String> paramMap, Callback<ApiResult> callback);

    @POST("/user/reset_password")
    void resetPassword(@Body User user, Callback<User> callback);

    @GET("/es/vehicle/search")
    void searchVehicles(@QueryMap Map<String, String> paramMap, Callback<SearchResponse> callback);

    @GET("/share/availability/get")
    void retrieveShareAvailabilities(Callback<Map<String, List<ShareAccount>>> callback);

    /**
     * The query string is fixed to page 0 with up to 100 private accounts; when the interceptor is
     * active it appends userId to these parameters.
     */
    @GET("/share/account/list?page=0&size=100&accountType=private")
    void findShareAccounts(Callback<Page<ShareAccount>> callback);

    @POST("/share/account/create")
    void createShareAccount(@Body ShareAccount account, Callback<ShareAccount> callback);

    @POST("/share/account/update")
    void updateShareAccount(@Body ShareAccount account, Callback<ShareAccount> callback);

    @POST("/share/account/delete")
    void deleteShareAccount(@Body ShareAccount account, Callback<Object> callback);

    @POST("/share/job/send")
    void distributeVehicle(@Body DistributionRequest req, Callback<ApiListResult> callback);

    @POST("/share/job/restart")
    void restartDistributionJob(@Body Map<String, String> paramMap, Callback<Object> callback);

    @GET("/share/job/history/list")
    void retrieveDistributionJobLogs(@QueryMap Map<String, String> paramMap, Callback<Page<DistributionJobLog>> callback);

    @GET("/share/job/search")
    void retrieveDistributionJobs(@QueryMap Map<String, String> paramMap, Callback<DistributionJobsPage> callback);

    @POST("/vehicle/create_substitute")
    void uploadAndSubstituteVehicle(@Body Vehicle vehicle, Callback<Vehicle> callback);

    @POST("/vehicle/create_share")
    void uploadAndDistributeVehicle(@Body Map<String, Object> param, Callback<Vehicle> callback);

    @POST("/vehicle/create")
    void createVehicle(@Body Vehicle vehicle, Callback<Vehicle> callback);

    @GET("/vehicle/list")
    void findVehicles(@QueryMap Map<String, String> paramMap, Callback<Page<Vehicle>> callback);

    @GET("/vehicle/spec/list_by_vin")
    void findVehiclesByVinRecognition(@QueryMap Map<String, String> paramMap, Callback<ApiListResult> callback);

    @GET("/vehicle/get")
    void getVehicle(@QueryMap Map<String, String> paramMap, Callback<Vehicle> callback);

    @POST("/vehicle/delete")
    void deleteVehicle(@Body Map<String, String> paramMap, Callback<ApiResult> callback);

    /**
     * This and updateVehicle post to the same path and differ only in the body type; the Gson
     * instance built in Creator does not serialize nulls, so only the non-null fields of the given
     * object are sent.
     */
    @POST("/vehicle/update")
    void updateStatusAndPrice(@Body VehicleStatus vehicleStatus, Callback<Vehicle> callback);

    @POST("/vehicle/update")
    void updateVehicle(@Body Vehicle vehicle, Callback<Vehicle> callback);

    @POST("/vehicle/offline")
    void updateVehicleToOffline(@Body SetToOfflineDialog.OfflineParam offlineParam, Callback<Vehicle> callback);

    @POST("/vehicle/adjust_price")
    void adjustVehiclePrice(@Body Map<String, Object> param, Callback<Vehicle> callback);

    @GET("/user/check")
    void verifyInviter(@QueryMap Map<String, String> paramMap, Callback<ApiResult> callback);

    @GET("/user/get")
    void getUserInfo(@QueryMap Map<String, String> paramMap, Callback<User> callback);

    @GET("/user/summary")
    void getUserSummary(@QueryMap Map<String, String> paramMap, Callback<User> callback);

    @POST("/user/update")
    void updateUserInfo(@Body User user, Callback<User> callback);

    /**
     * Avatar and photo uploads use the same multipart endpoint, with the image in the file part
     * and the resize string in its own part; the callback receives the response as a string map.
     */
    @Multipart
    @POST("/upload/picture")
    void uploadAvatar(@Part("file") TypedFile file,
                      @Part("resize") String resize,
                      Callback<Map<String, String>> callback);

    @Multipart
    @POST("/upload/picture")
    void uploadPhoto(@Part("file") TypedFile file,
                     @Part("resize") String resize,
                     Callback<Map<String, String>> callback);

    @GET("/area/select")
    void findAreas(@QueryMap Map<String, String> paramMap, Callback<List<Map<String, String>>> callback);

    /**
     * The three spec lookups share one path and differ only in the fixed step value: 1 for brands,
     * 2 for series and 3 for models, with the caller's map adding further query parameters.
     */
    @GET("/external_vehicle/spec/select?step=1")
    void findExternalVehicleBrands(@QueryMap Map<String, String> paramMap, Callback<Map<String, List<String>>> callback);

    @GET("/external_vehicle/spec/select?step=2")
    void findExternalVehicleSeries(@QueryMap Map<String, String> paramMap, Callback<Map<String, List<Map<String, Object>>>> callback);

    @GET("/external_vehicle/spec/select?step=3")
    void findExternalVehicleModels(@QueryMap Map<String, String> paramMap, Callback<Map<String, List<Map<String, Object>>>> callback);

    @POST("/gallery/create")
    void createGallery(@Body Gallery gallery, Callback<Gallery> callback);

    @POST("/gallery/update")
    void updateGallery(@Body Gallery gallery, Callback<Gallery> callback);

    @GET("/area/select_market")
    void retrieveMarkets(@QueryMap Map<String, String> paramMap, Callback<List<Market>> callback);

    @POST("/favourite/create")
    void createFavourite(@Body Map<String, String> paramMap, Callback<FavouriteVehicle> callback);

    @GET("/favourite/check")
    void checkFavourite(@QueryMap Map<String, String> paramMap, Callback<Map<String, Boolean>> callback);

    @GET("/favourite/list")
    void retrieveFavourites(@QueryMap Map<String, String> paramMap, Callback<Page<FavouriteVehicle>> callback);

    @POST("/favourite/delete")
    void deleteFavourite(@Body Map<String, String> paramMap, Callback<Map<String, String>> callback);

    @GET("/crm/contacts/list")
    void retrieveCRMContacts(@QueryMap Map<String, String> paramMap, Callback<Page<CRMContact>> callback);

    @GET("/crm/contacts/get")
    void retrieveCRMContact(@QueryMap Map<String, String> paramMap, Callback<CRMContact> callback);

    @GET("/crm/contacts/search")
    void searchCRMContacts(@QueryMap Map<String, String> paramMap, Callback<Page<CRMContact>> callback);

    @POST("/push/bind")
    void bindPush(@Body Map<String, Object> param, Callback<Map<String, Object>> callback);

    @GET("/notification/list")
    void retrieveMessages(@QueryMap Map<String, String> paramMap, Callback<Page<KancheMessage>> callback);

    @GET("/mobile_app/system")
    void retrieveSystemInfo(@QueryMap Map<String, String> paramMap, Callback<AppVersion> callback);


    /**
     * Static factories for social SDK clients; the register methods also register the app with the
     * platform, while the create methods only build a client.
     */
    class ThirdParty {

        /**
         * Passed as the signature-check flag to every Weixin client created here, registered or
         * not.
         */
        private static final boolean CHECK_SIG = true;

        public static IWXAPI registerWeixin(Context context) {
            IWXAPI api = WXAPIFactory.createWXAPI(context, AppConfig.WEIXIN_APP_ID, CHECK_SIG);
            // 需要在启动时注册 app id
            api.registerApp(AppConfig.WEIXIN_APP_ID);
            return api;
        }

        public static IWXAPI createWeixin(Context context) {
            return WXAPIFactory.createWXAPI(context, AppConfig.WEIXIN_APP_ID, CHECK_SIG);
        }

        public static IYXAPI registerYixin(Context context) {
            // 通过YXAPIFactory工厂，获取IYXAPI的实例
            IYXAPI api = YXAPIFactory.createYXAPI(context, CurrentAppConfig.YIXIN_APP_ID);
            // 将应用注册到易信开放平台
            api.registerApp();
            return api;
        }

        /**
         * Registers both platforms and discards the returned clients, so code that needs one
         * afterwards calls the matching create method.
         */
        public static void registerAll(Context context) {
            // 注册微信
            registerWeixin(context);
            // 注册易信
            registerYixin(context);
        }

        public static IYXAPI createYixin(Context context) {
            // 通过YXAPIFactory工厂，获取IYXAPI的实例
            return YXAPIFactory.createYXAPI(context, CurrentAppConfig.YIXIN_APP_ID);
        }

        public static Tencent createTencent(Context context) {
            // Passes the application context rather than the given one, so the Tencent instance is
            // tied to the application and not to an activity passed in.
            return Tencent.createInstance(CurrentAppConfig.TENCENT_APP_ID, context.getApplicationContext());
        }
    }

    /**
     * Builds MerchantService instances; the four shorter overloads delegate to the full one,
     * passing a null endpoint or null context where they take none and true for the interceptor
     * flag unless given.
     */
    class Creator {

        /**
         * Holds the instance built by the latest create call; each call replaces it with a new
         * one.
         */
        private static MerchantService merchantService;

        public static MerchantService create() {
            return create(null, null, true);
        }

        public static MerchantService create(String endpoint) {
            return create(endpoint, null, true);
        }

        public static MerchantService create(final Context context) {
            return create(null, context, true);
        }

        public static MerchantService create(final Context context, boolean requireFuckingParams) {
            return create(null, context, requireFuckingParams);
        }

        public static MerchantService create(String endpoint, final Context context, boolean requireFuckingParams) {

            // When StringUtils.isHttpPath rejects the given endpoint, the merchant.endpoint system
            // property is used, or the built-in default address if that property is unset.
            String apiEndpoint = !StringUtils.isHttpPath(endpoint)? System.getProperty("merchant.endpoint", "https://api.merchant.example") : endpoint;

            String token = null;
            String userId = null;

            // Without a context nothing is read, so create() and create(endpoint) give clients
            // that send neither a token nor a user id.
            if (context != null) {
                token = PreferencesUtils.getToken(context);
                userId = PreferencesUtils.getUserId(context);
            }

            // Copied into final locals so the anonymous interceptor can capture them; the values
            // are fixed for the life of this instance.
            final String finalToken = token;
            final String finalUserId = userId;

            // Invoked for every request made through the instance built here, adding the same
            // headers and parameter each time.
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    requestFacade.addHeader("User-Agent", "Merchant App - Android");
                    // A missing or empty token adds no header at all, rather than an empty one.
                    if (StringUtils.hasText(finalToken)) {
                        requestFacade.addHeader("X-AUTH-TOKEN", finalToken);
                    }

                    if (StringUtils.hasText(finalUserId)) {
                        // The user id is added as a userId query parameter on every request, POST
                        // and multipart included, next to any QueryMap entries.
                        requestFacade.addQueryParam("userId", finalUserId);
                    }
                }
            };

            // gson
            Gson gson = new GsonBuilder()
                    .create();

            // ok http client
            OkHttpClient okHttpClient = new OkHttpClient();
            // Reads may wait up to two minutes while connecting gives up after 30 seconds; a
            // request that exceeds either ends in the callback's failure method.
            okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);

            // ok client
            OkClient okClient = new OkClient(okHttpClient);

            // rest adapter
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(apiEndpoint)
                    .setLogLevel(AppConfig.RETROFIT_LOG_LEVEL)
                    .setConverter(new GsonConverter(gson))
                    .setClient(okClient);

            // With the flag false no interceptor is set, so requests carry none of the User-Agent,
            // token or user id.
            if (requireFuckingParams) {
                builder.setRequestInterceptor(requestInterceptor);
            }

            // Retrofit builds a proxy implementing this interface from the annotations above; it
            // is stored in the static field and returned.
            merchantService = builder.build().create(MerchantService.class);

            return merchantService;
        }
    }

    /**
     * App-wide settings kept next to the service; the class implements AppConfig, so code can
     * reach AppConfig's members through it as well.
     */
    class CurrentAppConfig implements AppConfig {

        public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
        public static final String YIXIN_APP_ID = "YOUR_YIXIN_APP_ID";
        /**
         * Fed to defaultImageLoadOptions so the image loader applies each picture's EXIF
         * orientation when decoding.
         */
        public static final boolean CONSIDER_EXIF_PARAMS = true;

        /**
         * The id is appended without encoding; an id of 42 gives an address whose path ends in
         * /vehicle/42?from=app.
         */
        public static String getVehicleUrl(String id) {
            return "https://wd.merchant.example/vehicle/" + id + "?from=app";
        }

        /**
         * Base options that cache loaded images in memory and on disk; it must stay declared above
         * the placeholder options, because static initializers run in textual order and those
         * options clone it.
         */
        public static DisplayImageOptions defaultImageLoadOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(CONSIDER_EXIF_PARAMS)
                .build();

        /**
         * Copies the caching and EXIF settings from the base options, then shows the large
         * placeholder both while loading and when loading fails.
         */
        public static DisplayImageOptions largePlaceholderOptions = new DisplayImageOptions.Builder()
                .cloneFrom(MerchantService.CurrentAppConfig.defaultImageLoadOptions)
                .showImageOnFail(R.drawable.place_holder_large)
                .showImageOnLoading(R.drawable.place_holder_large)
                .build();

        /**
         * Same as the large variant but with the small placeholder drawable for loading and
         * failure.
         */
        public static DisplayImageOptions smallPlaceholderOptions = new DisplayImageOptions.Builder()
                .cloneFrom(MerchantService.CurrentAppConfig.defaultImageLoadOptions)
                .showImageOnFail(R.drawable.place_holder_small)
                .showImageOnLoading(R.drawable.place_holder_small)
                .build();

        /**
         * Same as the large variant but with the medium placeholder drawable for loading and
         * failure.
         */
        public static DisplayImageOptions mediumPlaceholderOptions = new DisplayImageOptions.Builder()
                .cloneFrom(MerchantService.CurrentAppConfig.defaultImageLoadOptions)
                .showImageOnFail(R.drawable.place_holder_medium)
                .showImageOnLoading(R.drawable.place_holder_medium)
                .build();
    }

}
