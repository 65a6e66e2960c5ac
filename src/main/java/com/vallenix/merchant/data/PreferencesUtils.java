/*
 * Static helpers over one private SharedPreferences file holding the login state, a few flags and
 * per-vehicle locks. Auth data is kept as four separate string keys that are written and read
 * together, while the full User is kept as Gson JSON under the key "user"; logout clears both.
 * Every write builds an editor and calls commit, which blocks until saved and returns whether it
 * succeeded. The guide, add-vehicle and lock flags are not touched by logout.
 */
package com.vallenix.merchant.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

public final class PreferencesUtils {
    private static final String PREFS_NAME = "kanche_settings";
    private static final String TOKEN = "auth_token";
    private static final String USER_NAME = "user_name";
    private static final String USER_ID = "user_id";
    private static final String MOBILE = "user_mobile";
    private static final String GUIDE_OPENED = "guide_opened";
    private static final String ADD_VEHICLE = "add_vehicle";

    /**
     * Lock keys are this prefix plus the row id, so row 42 uses "vehicle_lock_42", one boolean key
     * per vehicle.
     */
    private static final String VEHICLE_LOCK_PREFIX = "vehicle_lock_";

    private PreferencesUtils() {

    }

    /**
     * The whole User is stored as one JSON string, so its fields are saved and removed together
     * under the single "user" key.
     */
    public static boolean writeUser(Context ctx, User user) {
        Gson gson = new Gson();
        String s = gson.toJson(user);
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString("user", s);
        return edit.commit();
    }

    /**
     * Returns null when nothing is stored or the string fails StringUtils.hasText; a stored string
     * Gson cannot parse throws, which getUserId below catches.
     */
    public static User readUser(Context ctx) {
        User user = null;
        SharedPreferences sp = getSharedPreferences(ctx);
        String s = sp.getString("user", null);

        if (StringUtils.hasText(s)) {
            Gson gson = new Gson();
            user = gson.fromJson(s, User.class);
        }
        return user;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getToken(Context ctx) {
        return getSharedPreferences(ctx).getString(TOKEN, null);
    }

    public static boolean hasToken(Context ctx) {
        return StringUtils.hasText(getSharedPreferences(ctx).getString(TOKEN, null));
    }

    public static boolean setToken(Context ctx, String token) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(TOKEN, token);

        return edit.commit();
    }

    /**
     * One editor and one commit save the four values together; a null value passed to putString
     * removes that key instead of storing it.
     */
    public static boolean setAuthResponse(Context ctx, AuthResponse authResponse) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putString(TOKEN, authResponse.getToken());
        edit.putString(USER_ID, authResponse.getUserId());
        edit.putString(USER_NAME, authResponse.getUsername());
        edit.putString(MOBILE, authResponse.getMobile());

        return edit.commit();
    }

    /**
     * Always returns an object; missing keys come back as null fields, so callers must test the
     * fields rather than the result.
     */
    public static AuthResponse getAuthResponse(Context ctx) {
        SharedPreferences sp = getSharedPreferences(ctx);
        AuthResponse authResponse = new AuthResponse();
        authResponse.setToken(sp.getString(TOKEN, null));
        authResponse.setUserId(sp.getString(USER_ID, null));
        authResponse.setUsername(sp.getString(USER_NAME, null));
        authResponse.setMobile(sp.getString(MOBILE, null));

        return authResponse;
    }

    /**
     * Falls back from name to username to mobile, then to the empty string, taking the first one
     * that has text.
     */
    public static String getDisplayName(Context ctx) {
        AuthResponse authResponse = getAuthResponse(ctx);
        if (StringUtils.hasText(authResponse.getName())) {
            return authResponse.getName();
        } else if (StringUtils.hasText(authResponse.getUsername())) {
            return authResponse.getUsername();
        } else if (StringUtils.hasText(authResponse.getMobile())) {
            return authResponse.getMobile();
        } else {
            return "";
        }
    }

    /**
     * Leaves the "user" JSON in place; logout pairs this with deleteUser to clear both.
     */
    public static boolean deleteAuthResponse(Context ctx) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.remove(TOKEN);
        edit.remove(USER_NAME);
        edit.remove(USER_ID);
        edit.remove(MOBILE);

        return edit.commit();
    }

    /**
     * Only the token is removed, so the user id, name and mobile stay readable afterwards.
     */
    public static boolean deleteToken(Context ctx) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.remove(TOKEN);

        return edit.commit();
    }

    public static boolean isGuideOpened(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(GUIDE_OPENED, false);
    }

    public static boolean setGuideOpened(Context ctx, boolean v) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(GUIDE_OPENED, v);
        return edit.commit();
    }

    public static boolean setAddVehicle(Context ctx, boolean v) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(ADD_VEHICLE, v);
        return edit.commit();
    }

    public static boolean hasAddVehicle(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(ADD_VEHICLE, false);
    }

    public static boolean lockVehicle(Context ctx, long rowId) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.putBoolean(VEHICLE_LOCK_PREFIX + rowId, true);
        return edit.commit();
    }

    public static boolean isVehicleLocked(Context ctx, long rowId) {
        return getSharedPreferences(ctx).getBoolean(VEHICLE_LOCK_PREFIX + rowId, false);
    }

    /**
     * Removing the key rather than writing false makes isVehicleLocked fall back to its default of
     * false.
     */
    public static boolean unlockVehicle(Context ctx, long rowId) {
        SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
        edit.remove(VEHICLE_LOCK_PREFIX + rowId);
        return edit.commit();
    }

    /**
     * Reads the id from the stored User JSON, not from the USER_ID key written by setAuthResponse.
     * It returns "" when no user is stored or reading fails; the failure is reported to
     * MobclickAgent. Otherwise it returns whatever getId holds.
     */
    public static String getUserId(Context ctx) {
        String out = "";
        try {
            User user = PreferencesUtils.readUser(ctx);
            if (user != null) {
                out = user.getId();
            }
        } catch (Exception e) {
            MobclickAgent.reportError(ctx, e);
        }
        return out;
    }

    /**
     * Two separate commits whose results are dropped, so a failed write is not reported to the
     * caller.
     */
    public static void logout(Context ctx) {
        deleteAuthResponse(ctx);
        deleteUser(ctx);
    }

    private static boolean deleteUser(Context ctx) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.remove("user");
        return editor.commit();
    }
}
