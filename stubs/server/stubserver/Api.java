// Stand-in for the app's backend (the REST server behind http/MerchantService): the endpoints and their in-memory state.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import stubserver.MerchantBackend.ApiError;
import stubserver.MerchantBackend.Part;
import stubserver.MerchantBackend.Req;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Every endpoint MerchantService declares, working on in-memory state. Stored records are Gson
 * JsonObjects in the app's JSON shapes; keys starting with "_" are the server's own and are
 * stripped from answers. Calls are serialized by the caller (MerchantBackend).
 */
class Api {

    static final String PICTURES = "/pictures/";

    /** Requests allowed without X-AUTH-TOKEN / userId. */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
            "/sign_in", "/sign_up", "/verification_code/create", "/verification_code/check",
            "/user/check", "/user/forgot_password", "/user/reset_password", "/es/vehicle/search"));

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    static class Account {
        String id;
        String mobile;
        String password;
        String inviter;
        String hxPassword;
        JsonObject profile = new JsonObject(); // name, gender, avatar, publicPhone, companyName, companyAddress, address
        String serviceBegin;
        String serviceEnd;
        int positions;
    }

    static class Picture {
        final String contentType;
        final byte[] data;

        Picture(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final String baseUrl;
    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    private int seq = 100;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();        // token -> user id
    private final Map<String, String> codes = new HashMap<>();         // mobile -> verification code
    private final Map<String, String> inviters = new HashMap<>();      // mobile -> inviter's mobile
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<String, JsonObject> galleries = new HashMap<>();
    private final Map<String, JsonObject> shareAccounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> jobs = new LinkedHashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final List<JsonObject> favourites = new ArrayList<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<String, JsonObject> pushBindings = new HashMap<>();
    private final Map<String, Picture> pictures = new HashMap<>();

    Api(String baseUrl) {
        this.baseUrl = baseUrl;
        InputStream in = Api.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            throw new IllegalStateException("/stubserver/seed.json is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            areas.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            Account a = new Account();
            a.id = str(u, "id");
            a.mobile = str(u, "mobile");
            a.password = str(u, "password");
            for (String k : new String[]{"name", "gender", "publicPhone", "companyName", "companyAddress", "address", "weidianUrl"}) {
                if (u.has(k)) {
                    a.profile.add(k, u.get(k).deepCopy());
                }
            }
            fillAddress(obj(a.profile, "address"));
            if (u.has("substitute")) {
                JsonObject s = u.getAsJsonObject("substitute");
                a.serviceBegin = str(s, "begin");
                a.serviceEnd = str(s, "end");
                a.positions = s.get("positions").getAsInt();
            }
            accounts.put(a.id, a);
        }
        OffsetDateTime t = OffsetDateTime.now();
        for (JsonElement e : seed.getAsJsonArray("marketVehicles")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            t = t.minusHours(3);
            v.addProperty("merchantId", str(v, "merchantUserId"));
            v.addProperty("createAt", ISO.format(t));
            v.addProperty("updateAt", ISO.format(t));
            v.addProperty("substituted", false);
            JsonObject status = obj(v, "status");
            for (String k : new String[]{"offline", "sold", "draft", "reject"}) {
                status.addProperty(k, false);
            }
            obj(v, "gallery").add("photos", new JsonArray());
            fillAddress(obj(v, "address"));
            vehicles.put(str(v, "id"), v);
        }
        for (JsonElement e : seed.getAsJsonArray("crmContacts")) {
            contacts.add(e.getAsJsonObject().deepCopy());
        }
    }

    String lastVerificationCode(String mobile) {
        return codes.get(mobile);
    }

    Picture picture(String name) {
        return pictures.get(name);
    }

    JsonElement handle(Req r) {
        Account me = null;
        if (!PUBLIC.contains(r.path)) {
            String userId = tokens.get(r.token == null ? "" : r.token);
            if (userId == null) {
                if (r.token != null && "/user/summary".equals(r.path)) {
                    return JsonNull.INSTANCE; // a session this server does not know: the app signs out on an empty summary
                }
                throw new ApiError(401, "请先登录");
            }
            if (!userId.equals(r.query.get("userId"))) {
                throw new ApiError(401, "登录信息与用户不符，请重新登录");
            }
            me = accounts.get(userId);
        }
        switch (r.method + " " + r.path) {
            case "POST /sign_in": return signIn(r.json());
            case "POST /sign_up": return signUp(r.json());
            case "POST /verification_code/create": return createCode(r.json());
            case "POST /verification_code/check": return result(r.query.get("mobile") != null
                    && r.query.get("verification") != null && r.query.get("verification").equals(codes.get(r.query.get("mobile"))));
            case "GET /user/check": return result("mobile".equals(r.query.get("name")) && byMobile(r.query.get("content")) != null);
            case "POST /user/forgot_password": return forgotPassword(r.json());
            case "POST /user/reset_password": return resetPassword(r.json());
            case "POST /user/change_password": return changePassword(me, r.json());
            case "GET /user/get":
            case "GET /user/summary": return ownUser(me, r.query.get("id"));
            case "POST /user/update": return updateUser(me, r.json());
            case "GET /easemob/get_easemob_user": return chatUser(me);
            case "GET /area/select": return selectAreas(r.query);
            case "GET /area/select_market": return selectMarkets(r.query);
            case "POST /upload/picture": return upload(r);
            case "POST /gallery/create": return createGallery(me, r.json());
            case "POST /gallery/update": return updateGallery(me, r.json());
            case "POST /vehicle/create": return vehicleOut(createVehicle(me, r.json(), false), true);
            case "POST /vehicle/create_substitute": return vehicleOut(createVehicle(me, r.json(), true), true);
            case "POST /vehicle/create_share": return createAndShare(me, r.json());
            case "GET /vehicle/list": return listVehicles(me, r.query);
            case "GET /vehicle/get": return vehicleOut(vehicle(r.query.get("id")), me.id.equals(str(vehicle(r.query.get("id")), "merchantUserId")));
            case "POST /vehicle/update": return updateVehicle(me, r.json());
            case "POST /vehicle/offline": return setOffline(me, r.json());
            case "POST /vehicle/adjust_price": return adjustPrice(me, r.json());
            case "POST /vehicle/delete": return deleteVehicle(me, r.json());
            case "GET /vehicle/spec/list_by_vin": return specsByVin(r.query.get("vin"));
            case "GET /es/vehicle/search": return search(r.query);
            case "GET /share/availability/get": return wrap(seed.getAsJsonArray("shareAvailability").deepCopy());
            case "GET /share/account/list": return listShareAccounts(me, r.query);
            case "POST /share/account/create": return saveShareAccount(me, r.json(), true);
            case "POST /share/account/update": return saveShareAccount(me, r.json(), false);
            case "POST /share/account/delete": return deleteShareAccount(me, r.json());
            case "POST /share/job/send": return sendJobs(me, r.json());
            case "POST /share/job/restart": return restartJob(me, r.json());
            case "GET /share/job/search": return searchJobs(me, r.query);
            case "GET /share/job/history/list": return jobHistory(me, r.query);
            case "GET /external_vehicle/spec/select": return externalSpecs(r.query);
            case "POST /favourite/create": return createFavourite(me, r.json());
            case "GET /favourite/check": return wrap(new JsonPrimitive(findFavourite(me, r.query.get("vehicleId")) != null));
            case "GET /favourite/list": return listFavourites(me, r.query);
            case "POST /favourite/delete": return deleteFavourite(me, r.json());
            case "GET /crm/contacts/list": return listContacts(me, r.query, null);
            case "GET /crm/contacts/search": return listContacts(me, r.query, r.query.get("searchString"));
            case "GET /crm/contacts/get": return contact(me, r.query.get("customerId"));
            case "POST /push/bind": return bindPush(me, r.json());
            case "GET /notification/list": return listNotifications(me, r.query);
            case "GET /mobile_app/system": return systemInfo();
            default: throw new ApiError(404, "没有这个接口: " + r.method + " " + r.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement signIn(JsonObject body) {
        Account a = byMobile(str(body, "mobile"));
        if (a == null || !a.password.equals(str(body, "password"))) {
            throw new ApiError(401, "手机号或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.id);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("userId", a.id);
        o.addProperty("username", has(a.profile, "name") ? str(a.profile, "name") : a.mobile);
        o.addProperty("mobile", a.mobile);
        o.add("user", userOut(a));
        return o;
    }

    private JsonElement createCode(JsonObject body) {
        String mobile = required(body, "mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw new ApiError(400, "手机号格式不正确");
        }
        if (byMobile(mobile) != null) {
            throw new ApiError(409, "该手机号已注册");
        }
        String inviter = str(body, "inviteMobile");
        if (byMobile(inviter) == null) {
            throw new ApiError(400, "邀请人不存在");
        }
        inviters.put(mobile, inviter);
        issueCode(mobile);
        return result(true);
    }

    private void issueCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("[stubserver] verification code for " + mobile + ": " + code);
    }

    private void useCode(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) {
            throw new ApiError(400, "验证码错误");
        }
        codes.remove(mobile);
    }

    private JsonElement signUp(JsonObject body) {
        String mobile = required(body, "mobile");
        String password = required(body, "password");
        if (byMobile(mobile) != null) {
            throw new ApiError(409, "该手机号已注册");
        }
        useCode(mobile, str(body, "verification"));
        Account a = new Account();
        a.id = next("u");
        a.mobile = mobile;
        a.password = password;
        a.inviter = inviters.remove(mobile);
        fillAddress(obj(a.profile, "address"));
        accounts.put(a.id, a);
        notify(a, "欢迎加入", "注册成功，请完善您的资料。");
        return userOut(a);
    }

    private JsonElement forgotPassword(JsonObject body) {
        String mobile = required(body, "mobile");
        if (byMobile(mobile) == null) {
            throw new ApiError(404, "该手机号未注册");
        }
        issueCode(mobile);
        return result(true);
    }

    private JsonElement resetPassword(JsonObject body) {
        Account a = byMobile(required(body, "mobile"));
        if (a == null) {
            throw new ApiError(404, "该手机号未注册");
        }
        String password = has(body, "newPassword") ? str(body, "newPassword") : required(body, "password");
        useCode(a.mobile, str(body, "verification"));
        a.password = password;
        return userOut(a);
    }

    private JsonElement changePassword(Account me, JsonObject body) {
        if (!me.password.equals(str(body, "oldPassword"))) {
            throw new ApiError(403, "原密码错误");
        }
        me.password = required(body, "password");
        return result(true);
    }

    private JsonElement ownUser(Account me, String id) {
        if (id != null && !id.isEmpty() && !id.equals(me.id)) {
            throw new ApiError(403, "只能查看自己的资料");
        }
        return userOut(me);
    }

    private JsonElement updateUser(Account me, JsonObject body) {
        if (has(body, "id") && !me.id.equals(str(body, "id"))) {
            throw new ApiError(403, "只能修改自己的资料");
        }
        for (String k : new String[]{"name", "gender", "avatar", "publicPhone", "companyName", "companyAddress"}) {
            if (has(body, k)) {
                me.profile.addProperty(k, str(body, k));
            }
        }
        if (body.has("address") && body.get("address").isJsonObject()) {
            JsonObject address = body.getAsJsonObject("address").deepCopy();
            fillAddress(address);
            me.profile.add("address", address);
        }
        return userOut(me);
    }

    private JsonElement chatUser(Account me) {
        if (me.hxPassword == null) {
            me.hxPassword = UUID.randomUUID().toString().substring(0, 12);
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", "hx_" + me.id);
        o.addProperty("password", me.hxPassword);
        o.addProperty("nickname", has(me.profile, "name") ? str(me.profile, "name") : me.mobile);
        return o;
    }

    private JsonObject userOut(Account a) {
        JsonObject u = a.profile.deepCopy();
        u.addProperty("id", a.id);
        u.addProperty("mobile", a.mobile);
        JsonObject merchant = new JsonObject();
        merchant.addProperty("logo", has(a.profile, "avatar") ? str(a.profile, "avatar") : "");
        merchant.addProperty("name", has(a.profile, "companyName") ? str(a.profile, "companyName") : "");
        u.add("merchant", merchant);

        int online = 0, offline = 0, sold = 0, occupied = 0, substituteOffline = 0;
        for (JsonObject v : vehicles.values()) {
            if (!a.id.equals(str(v, "merchantUserId"))) {
                continue;
            }
            boolean off = bool(v, "status", "offline");
            boolean sub = bool(v, "substituted");
            online += off ? 0 : 1;
            offline += off ? 1 : 0;
            sold += bool(v, "status", "sold") ? 1 : 0;
            occupied += sub && !off ? 1 : 0;
            substituteOffline += sub && off ? 1 : 0;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("online", online);
        stats.addProperty("offline", offline);
        stats.addProperty("sold", sold);
        stats.addProperty("occupiedPosition", occupied);
        stats.addProperty("substitutePosition", a.positions);
        stats.addProperty("substituteOffline", substituteOffline);
        u.add("vehicleStatistics", stats);

        String status = substituteStatus(a);
        JsonObject sub = new JsonObject();
        sub.addProperty("status", status);
        sub.addProperty("leftDays", a.serviceEnd == null ? 0
                : Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(a.serviceEnd))));
        JsonObject serviceDate = new JsonObject();
        serviceDate.addProperty("begin", a.serviceBegin);
        serviceDate.addProperty("end", a.serviceEnd);
        sub.add("serviceDate", serviceDate);
        u.add("substituteUser", sub);
        u.addProperty("substituted", "active".equals(status));
        return u;
    }

    private static String substituteStatus(Account a) {
        if (a.serviceEnd == null) {
            return "invalid";
        }
        return LocalDate.parse(a.serviceEnd).isBefore(LocalDate.now()) ? "expired" : "active";
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- areas, markets, system

    private JsonElement selectAreas(Map<String, String> q) {
        String type = q.get("areaType");
        String parent = q.get("parentCode");
        JsonArray out = new JsonArray();
        for (JsonObject a : areas.values()) {
            boolean typeOk = type == null || type.isEmpty() || type.equals(str(a, "areaType"));
            boolean parentOk = parent == null || parent.isEmpty() || parent.equals(str(a, "parentCode"));
            if (typeOk && parentOk) {
                JsonObject o = new JsonObject();
                o.addProperty("name", str(a, "name"));
                o.addProperty("code", str(a, "code"));
                o.addProperty("areaType", str(a, "areaType"));
                out.add(o);
            }
        }
        return out;
    }

    /** Sets provinceName/cityName/districtName from the codes, and every Address key to a non-null string. */
    private void fillAddress(JsonObject address) {
        for (String level : new String[]{"province", "city", "district"}) {
            JsonObject area = areas.get(str(address, level + "Code"));
            if (area != null) {
                address.addProperty(level + "Name", str(area, "name"));
            }
        }
        for (String k : new String[]{"provinceCode", "provinceName", "cityCode", "cityName", "districtCode", "districtName", "detail"}) {
            if (!has(address, k)) {
                address.addProperty(k, "");
            }
        }
    }

    private JsonElement selectMarkets(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("markets")) {
            JsonObject m = e.getAsJsonObject();
            if (matches(q.get("provinceCode"), str(m, "provinceCode")) && matches(q.get("cityCode"), str(m, "cityCode"))) {
                out.add(m.deepCopy());
            }
        }
        return out;
    }

    private JsonElement systemInfo() {
        JsonObject v = seed.getAsJsonObject("appVersion").deepCopy();
        if (str(v, "url").startsWith("/")) {
            v.addProperty("url", baseUrl + str(v, "url"));
        }
        return v;
    }

    // ---------------------------------------------------------------- pictures and galleries

    private JsonElement upload(Req r) {
        Part file = MerchantBackend.parseMultipart(r.contentType, r.body).get("file");
        if (file == null || file.data.length == 0) {
            throw new ApiError(400, "缺少图片文件");
        }
        String type = file.contentType == null ? "image/jpeg" : file.contentType;
        String ext = type.contains("png") ? ".png" : type.contains("gif") ? ".gif" : ".jpg";
        String name = next("p") + ext;
        pictures.put(name, new Picture(type, file.data));
        return wrap(new JsonPrimitive(baseUrl + PICTURES + name));
    }

    private JsonElement createGallery(Account me, JsonObject body) {
        JsonObject g = new JsonObject();
        g.addProperty("id", next("g"));
        g.add("photos", body.has("photos") ? body.get("photos").deepCopy() : new JsonArray());
        g.addProperty("_owner", me.id);
        galleries.put(str(g, "id"), g);
        return out(g);
    }

    private JsonElement updateGallery(Account me, JsonObject body) {
        JsonObject g = galleries.get(str(body, "id"));
        if (g == null || !me.id.equals(str(g, "_owner"))) {
            throw new ApiError(404, "图库不存在");
        }
        g.add("photos", body.has("photos") ? body.get("photos").deepCopy() : new JsonArray());
        for (JsonObject v : vehicles.values()) {
            if (str(g, "id").equals(str(v, "galleryId"))) {
                v.add("gallery", out(g));
                v.addProperty("updateAt", now());
            }
        }
        return out(g);
    }

    // ---------------------------------------------------------------- vehicles

    private JsonObject createVehicle(Account me, JsonObject body, boolean substituted) {
        if (substituted) {
            if (!"active".equals(substituteStatus(me))) {
                throw new ApiError(403, "代运营服务未开通或已过期");
            }
            if (userOut(me).getAsJsonObject("vehicleStatistics").get("occupiedPosition").getAsInt() >= me.positions) {
                throw new ApiError(403, "代运营车位已满");
            }
        }
        JsonObject v = body.deepCopy();
        for (String k : new String[]{"user", "shareJobList", "_id"}) {
            v.remove(k);
        }
        String now = now();
        v.addProperty("id", next("v"));
        v.addProperty("merchantUserId", me.id);
        v.addProperty("merchantId", me.id);
        v.addProperty("substituted", substituted);
        v.addProperty("createAt", now);
        v.addProperty("updateAt", now);
        JsonObject status = obj(v, "status");
        for (String k : new String[]{"offline", "sold", "draft", "reject"}) {
            status.addProperty(k, false);
        }
        locate(me, v);
        JsonObject g = galleries.get(str(v, "galleryId"));
        JsonObject gallery = obj(v, "gallery");
        if (g != null && (!gallery.has("photos") || gallery.getAsJsonArray("photos").size() == 0)) {
            v.add("gallery", out(g));
        }
        vehicles.put(str(v, "id"), v);
        return v;
    }

    /** A vehicle without a province is where its dealer is; the area names follow the codes. */
    private void locate(Account owner, JsonObject v) {
        if (str(obj(v, "address"), "provinceCode").isEmpty()) {
            v.add("address", owner.profile.getAsJsonObject("address").deepCopy());
        }
        fillAddress(obj(v, "address"));
    }

    private JsonElement createAndShare(Account me, JsonObject body) {
        if (!body.has("vehicle") || !body.get("vehicle").isJsonObject()) {
            throw new ApiError(400, "缺少 vehicle");
        }
        List<String> accountIds = strings(body, "shareAccountList");
        for (String id : accountIds) {
            ownShareAccount(me, id); // an unknown account refuses before the vehicle is created
        }
        JsonObject v = createVehicle(me, body.getAsJsonObject("vehicle"), false);
        send(me, v, accountIds);
        return vehicleOut(v, true);
    }

    private JsonElement listVehicles(Account me, Map<String, String> q) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject v : vehicles.values()) {
            if (me.id.equals(str(v, "merchantUserId"))
                    && matches(q.get("offline"), String.valueOf(bool(v, "status", "offline")))
                    && matches(q.get("substituted"), String.valueOf(bool(v, "substituted")))) {
                mine.add(v);
            }
        }
        mine.sort(Comparator.comparing((JsonObject v) -> str(v, "createAt")).reversed());
        return page(q, mine, "items", v -> vehicleOut(v, true));
    }

    /** The vehicle as the app reads it: with its owner and, if asked, its distribution jobs. */
    private JsonObject vehicleOut(JsonObject v, boolean withJobs) {
        JsonObject o = out(v);
        Account owner = accounts.get(str(v, "merchantUserId"));
        if (owner != null) {
            o.add("user", userOut(owner));
        }
        if (withJobs) {
            JsonArray list = new JsonArray();
            for (JsonObject j : jobs.values()) {
                if (str(v, "id").equals(str(j, "_vehicleId"))) {
                    list.add(out(j));
                }
            }
            o.add("shareJobList", list);
        }
        return o;
    }

    private JsonObject vehicle(String id) {
        JsonObject v = vehicles.get(id == null ? "" : id);
        if (v == null) {
            throw new ApiError(404, "车辆不存在");
        }
        return v;
    }

    private JsonObject ownVehicle(Account me, String id) {
        JsonObject v = vehicle(id);
        if (!me.id.equals(str(v, "merchantUserId"))) {
            throw new ApiError(403, "不是您的车辆");
        }
        return v;
    }

    /**
     * Stores the given fields, one level deep for objects (a partial body keeps the rest; an
     * address is replaced whole); the vehicle stays published.
     */
    private JsonElement updateVehicle(Account me, JsonObject body) {
        JsonObject v = ownVehicle(me, str(body, "id"));
        Set<String> fixed = new HashSet<>(Arrays.asList("id", "merchantUserId", "merchantId", "user", "shareJobList",
                "createAt", "substituted", "_id"));
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (fixed.contains(e.getKey()) || e.getKey().startsWith("_")) {
                continue;
            }
            if (e.getValue().isJsonObject() && has(v, e.getKey()) && v.get(e.getKey()).isJsonObject()
                    && !"address".equals(e.getKey())) {
                for (Map.Entry<String, JsonElement> inner : e.getValue().getAsJsonObject().entrySet()) {
                    v.getAsJsonObject(e.getKey()).add(inner.getKey(), inner.getValue().deepCopy());
                }
            } else {
                v.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        obj(v, "status").addProperty("draft", false);
        locate(me, v);
        v.addProperty("updateAt", now());
        return vehicleOut(v, true);
    }

    private JsonElement setOffline(Account me, JsonObject body) {
        JsonObject v = ownVehicle(me, str(body, "vehicleId"));
        int bid = integer(body, "bidPrice");
        int offer = integer(body, "offerPrice");
        JsonObject price = obj(v, "price");
        if (bid > 0) {
            price.addProperty("bidPrice", bid);
        }
        if (offer > 0) {
            price.addProperty("offerPrice", offer);
        }
        JsonObject status = obj(v, "status");
        status.addProperty("offline", true);
        status.addProperty("sold", offer > 0);
        v.addProperty("updateAt", now());
        for (JsonObject j : jobs.values()) {
            if (str(v, "id").equals(str(j, "_vehicleId")) && !"remove".equals(str(j, "category"))) {
                j.addProperty("category", "remove");
                log(j, "success", true, "已从网站下架", null);
            }
        }
        return vehicleOut(v, true);
    }

    private JsonElement adjustPrice(Account me, JsonObject body) {
        JsonObject v = ownVehicle(me, str(body, "vehicleId"));
        int price = integer(body, "newQuotedPrice");
        if (price <= 0) {
            throw new ApiError(400, "价格必须大于0");
        }
        obj(v, "price").addProperty("quotedPrice", price);
        v.addProperty("updateAt", now());
        return vehicleOut(v, true);
    }

    private JsonElement deleteVehicle(Account me, JsonObject body) {
        JsonObject v = ownVehicle(me, str(body, "id"));
        String id = str(v, "id");
        vehicles.remove(id);
        jobs.values().removeIf(j -> id.equals(str(j, "_vehicleId")));
        favourites.removeIf(f -> id.equals(str(f, "_vehicleId")));
        return result(true);
    }

    private JsonElement specsByVin(String vin) {
        JsonObject table = seed.getAsJsonObject("vinSpecs");
        String key = vin == null ? "" : vin.trim().toUpperCase();
        JsonArray specs = table.has(key) ? table.getAsJsonArray(key).deepCopy() : new JsonArray();
        JsonArray levelIds = new JsonArray();
        for (JsonElement s : specs) {
            levelIds.add(str(s.getAsJsonObject(), "levelId"));
        }
        JsonObject o = new JsonObject();
        o.add("vehicleSpecs", specs);
        o.add("levelIds", levelIds);
        return o;
    }

    /** The market: every dealer's online vehicles, filtered, sorted and paged as the query says. */
    private JsonElement search(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : vehicles.values()) {
            if (bool(v, "status", "offline") || bool(v, "status", "draft")) {
                continue;
            }
            int price = num(v, "price", "quotedPrice");
            int mileage = num(v, "summary", "mileage");
            String reg = day(str(obj(v, "vehicleDate"), "registrationDate"));
            JsonObject spec = obj(v, "spec");
            if (price < intParam(q, "priceFrom", Integer.MIN_VALUE) || price > intParam(q, "priceTo", Integer.MAX_VALUE)
                    || mileage < intParam(q, "mileageFrom", Integer.MIN_VALUE) || mileage > intParam(q, "mileageTo", Integer.MAX_VALUE)
                    || (given(q, "registrationDateFrom") && reg.compareTo(day(q.get("registrationDateFrom"))) < 0)
                    || (given(q, "registrationDateTo") && reg.compareTo(day(q.get("registrationDateTo"))) > 0)
                    || !matches(q.get("brand"), str(spec, "brand"))
                    || !matches(q.get("series"), str(spec, "series"))
                    || !matches(q.get("saleName"), str(spec, "saleName"))
                    || !matches(q.get("city"), str(obj(v, "address"), "provinceCode"))) {
                continue;
            }
            found.add(v);
        }
        String order = given(q, "order") ? q.get("order") : "time";
        Comparator<JsonObject> by;
        switch (order) {
            case "price": by = Comparator.comparingInt(v -> num(v, "price", "quotedPrice")); break;
            case "mileage": by = Comparator.comparingInt(v -> num(v, "summary", "mileage")); break;
            case "registrationDate": by = Comparator.comparing(v -> day(str(obj(v, "vehicleDate"), "registrationDate"))); break;
            case "time": by = Comparator.comparing(v -> str(v, "createAt")); break;
            default: throw new ApiError(400, "不支持的排序: " + order);
        }
        found.sort("asc".equalsIgnoreCase(q.get("direction")) ? by : by.reversed());
        JsonObject o = page(q, found, "vehicles", v -> vehicleOut(v, false));
        return o;
    }

    // ---------------------------------------------------------------- share accounts and jobs

    private Set<String> siteKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (JsonElement e : seed.getAsJsonArray("shareAvailability")) {
            keys.add(str(e.getAsJsonObject(), "website"));
        }
        return keys;
    }

    private JsonElement listShareAccounts(Account me, Map<String, String> q) {
        // accountType is not applied: the app asks for "private" but reads public accounts from this list too.
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject a : shareAccounts.values()) {
            if (me.id.equals(str(a, "_owner"))) {
                mine.add(a);
            }
        }
        return page(q, mine, "items", this::out);
    }

    private JsonElement saveShareAccount(Account me, JsonObject body, boolean create) {
        JsonObject a;
        if (create) {
            a = new JsonObject();
            a.addProperty("id", next("a"));
            a.addProperty("_owner", me.id);
        } else {
            a = ownShareAccount(me, str(body, "id"));
        }
        for (String k : new String[]{"website", "accountType", "username", "password"}) {
            if (has(body, k)) {
                a.addProperty(k, str(body, k));
            }
        }
        if (!siteKeys().contains(str(a, "website"))) {
            throw new ApiError(400, "不支持的网站: " + str(a, "website"));
        }
        if (!has(a, "accountType")) {
            a.addProperty("accountType", "private");
        }
        if (!"public".equals(str(a, "accountType")) && !"private".equals(str(a, "accountType"))) {
            throw new ApiError(400, "账号类型只能是 public 或 private");
        }
        shareAccounts.put(str(a, "id"), a);
        return out(a);
    }

    private JsonObject ownShareAccount(Account me, String id) {
        JsonObject a = shareAccounts.get(id == null ? "" : id);
        if (a == null || !me.id.equals(str(a, "_owner"))) {
            throw new ApiError(404, "账号不存在");
        }
        return a;
    }

    private JsonElement deleteShareAccount(Account me, JsonObject body) {
        shareAccounts.remove(str(ownShareAccount(me, str(body, "id")), "id"));
        return result(true);
    }

    private JsonElement sendJobs(Account me, JsonObject body) {
        JsonObject v = ownVehicle(me, str(body, "vehicleId"));
        JsonArray result = new JsonArray();
        for (JsonObject j : send(me, v, strings(body, "accountIdList"))) {
            JsonObject r = new JsonObject();
            r.addProperty("accountId", str(j.getAsJsonObject("shareAccount"), "id"));
            r.addProperty("queueId", str(j, "id"));
            result.add(r);
        }
        return wrap(result);
    }

    /** Publishes the vehicle with each account: one job per (vehicle, account), run at once. */
    private List<JsonObject> send(Account me, JsonObject v, List<String> accountIds) {
        if (bool(v, "status", "offline")) {
            throw new ApiError(400, "车辆已下架，不能推广");
        }
        List<JsonObject> accountsToUse = new ArrayList<>();
        for (String id : accountIds) {
            accountsToUse.add(ownShareAccount(me, id));
        }
        List<JsonObject> sent = new ArrayList<>();
        for (JsonObject a : accountsToUse) {
            JsonObject job = null;
            for (JsonObject j : jobs.values()) {
                if (str(v, "id").equals(str(j, "_vehicleId")) && str(a, "id").equals(str(j.getAsJsonObject("shareAccount"), "id"))) {
                    job = j;
                }
            }
            if (job == null) {
                job = new JsonObject();
                job.addProperty("id", next("j"));
                job.addProperty("seriesNumber", seq);
                job.addProperty("_owner", me.id);
                job.addProperty("_vehicleId", str(v, "id"));
                JsonObject account = out(a);
                account.remove("password");
                job.add("shareAccount", account);
                job.addProperty("createAt", now());
                jobs.put(str(job, "id"), job);
            }
            job.addProperty("category", "publish");
            run(job);
            sent.add(job);
        }
        return sent;
    }

    /**
     * Publishes a job's vehicle on its site: refused while the site is unavailable; a vehicle
     * without an asking price must be edited first; on a site
     * with a model catalogue the vehicle's model must be found there or chosen by the user.
     */
    private void run(JsonObject job) {
        String site = str(job.getAsJsonObject("shareAccount"), "website");
        JsonObject availability = null;
        for (JsonElement e : seed.getAsJsonArray("shareAvailability")) {
            if (site.equals(str(e.getAsJsonObject(), "website"))) {
                availability = e.getAsJsonObject();
            }
        }
        JsonArray catalogue = seed.getAsJsonObject("externalSpecs").getAsJsonArray(site);
        if (availability == null || !bool(availability, "available")) {
            log(job, "rejected", false, "网站暂不可用：" + (availability == null ? site : str(availability, "comment")), "restart_job");
            return;
        }
        if (num(vehicles.get(str(job, "_vehicleId")), "price", "quotedPrice") <= 0) {
            log(job, "rejected", false, "车辆信息不完整：请填写报价", "edit_vehicle");
            return;
        }
        if (catalogue != null && !has(job, "_externalModelId")) {
            JsonObject spec = obj(vehicles.get(str(job, "_vehicleId")), "spec");
            for (JsonObject m : models(site, str(spec, "brand"), null, str(spec, "series"))) {
                if (str(m, "modelName").equals(str(spec, "saleName"))) {
                    job.addProperty("_externalModelId", str(m, "modelId"));
                }
            }
            if (!has(job, "_externalModelId")) {
                log(job, "deferred", false, "请选择该网站上对应的车型", "select_external_spec");
                return;
            }
        }
        log(job, "success", true, "发布成功", null);
    }

    private void log(JsonObject job, String status, boolean success, String title, String retryMethod) {
        JsonObject h = new JsonObject();
        h.addProperty("id", next("h"));
        h.addProperty("shareJobId", str(job, "id"));
        h.addProperty("success", success);
        h.addProperty("title", title);
        if (retryMethod != null) {
            h.addProperty("retryMethod", retryMethod);
        }
        h.addProperty("createAt", now());
        logs.add(h);
        job.addProperty("status", status);
        job.addProperty("statusMessage", title);
        job.addProperty("updateAt", str(h, "createAt"));
        job.addProperty("_seq", seq);
        job.add("lastHistory", h.deepCopy());
        notify(accounts.get(str(job, "_owner")), "推广结果", str(job.getAsJsonObject("shareAccount"), "website") + ": " + title);
    }

    private JsonObject ownJob(Account me, String id) {
        JsonObject j = jobs.get(id == null ? "" : id);
        if (j == null || !me.id.equals(str(j, "_owner"))) {
            throw new ApiError(404, "推广任务不存在");
        }
        return j;
    }

    private JsonElement restartJob(Account me, JsonObject body) {
        JsonObject job = ownJob(me, str(body, "shareJobId"));
        if (bool(vehicles.get(str(job, "_vehicleId")), "status", "offline")) {
            throw new ApiError(400, "车辆已下架，不能推广");
        }
        String modelId = str(body, "externalVehicleModelId");
        if (!modelId.isEmpty()) {
            boolean known = false;
            for (JsonObject m : models(str(job.getAsJsonObject("shareAccount"), "website"), null, null, null)) {
                known |= modelId.equals(str(m, "modelId"));
            }
            if (!known) {
                throw new ApiError(400, "该网站没有这个车型: " + modelId);
            }
            job.addProperty("_externalModelId", modelId);
        }
        job.addProperty("category", "publish");
        run(job);
        return out(job);
    }

    private JsonElement searchJobs(Account me, Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        Set<String> statuses = new LinkedHashSet<>();
        Set<String> websites = new LinkedHashSet<>();
        for (JsonObject j : jobs.values()) {
            if (!me.id.equals(str(j, "_owner")) || !matches(q.get("vehicleId"), str(j, "_vehicleId"))) {
                continue;
            }
            String website = str(j.getAsJsonObject("shareAccount"), "website");
            statuses.add(str(j, "status"));
            websites.add(website);
            if (matches(q.get("status"), str(j, "status")) && matches(q.get("website"), website)) {
                found.add(j);
            }
        }
        found.sort(Comparator.comparingInt((JsonObject j) -> j.get("_seq").getAsInt()).reversed());
        JsonObject o = page(q, found, "items", j -> {
            JsonObject out = out(j);
            out.add("vehicle", vehicleOut(vehicles.get(str(j, "_vehicleId")), false));
            return out;
        });
        JsonObject facet = new JsonObject();
        facet.add("status", toArray(statuses));
        facet.add("websites", toArray(websites));
        o.add("facet", facet);
        return o;
    }

    private JsonElement jobHistory(Account me, Map<String, String> q) {
        JsonObject job = ownJob(me, q.get("shareJobId"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : logs) {
            if (str(job, "id").equals(str(h, "shareJobId"))) {
                found.add(0, h);
            }
        }
        return page(q, found, "items", this::out);
    }

    private JsonElement externalSpecs(Map<String, String> q) {
        String site = q.get("site");
        String brand = q.get("brand");
        JsonArray result = new JsonArray();
        JsonArray catalogue = site == null ? null : seed.getAsJsonObject("externalSpecs").getAsJsonArray(site);
        String step = String.valueOf(q.get("step"));
        if (catalogue != null && "1".equals(step)) {
            Set<String> brands = new LinkedHashSet<>();
            for (JsonElement e : catalogue) {
                brands.add(str(e.getAsJsonObject(), "brand"));
            }
            return wrap(toArray(brands));
        } else if (catalogue != null && "2".equals(step)) {
            Map<String, JsonArray> byVendor = new LinkedHashMap<>();
            for (JsonElement e : catalogue) {
                JsonObject s = e.getAsJsonObject();
                if (matches(brand, str(s, "brand"))) {
                    byVendor.computeIfAbsent(str(s, "vendor"), k -> new JsonArray()).add(str(s, "series"));
                }
            }
            for (Map.Entry<String, JsonArray> e : byVendor.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("vendor", e.getKey());
                o.add("series", e.getValue());
                result.add(o);
            }
        } else if (catalogue != null && "3".equals(step)) {
            for (JsonObject m : models(site, brand, q.get("vendor"), q.get("series"))) {
                result.add(m.deepCopy());
            }
        } else if (!"1".equals(step) && !"2".equals(step) && !"3".equals(step)) {
            throw new ApiError(400, "step 只能是 1、2 或 3");
        }
        return wrap(result);
    }

    /** A site's models {modelName, modelId (a string)}; null criteria match all. */
    private List<JsonObject> models(String site, String brand, String vendor, String series) {
        List<JsonObject> found = new ArrayList<>();
        JsonArray catalogue = seed.getAsJsonObject("externalSpecs").getAsJsonArray(site);
        if (catalogue == null) {
            return found;
        }
        for (JsonElement e : catalogue) {
            JsonObject s = e.getAsJsonObject();
            if (matches(brand, str(s, "brand")) && matches(vendor, str(s, "vendor")) && matches(series, str(s, "series"))) {
                for (JsonElement m : s.getAsJsonArray("models")) {
                    found.add(m.getAsJsonObject());
                }
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- favourites, CRM, messages, push

    private JsonObject findFavourite(Account me, String vehicleId) {
        for (JsonObject f : favourites) {
            if (me.id.equals(str(f, "_owner")) && str(f, "_vehicleId").equals(vehicleId)) {
                return f;
            }
        }
        return null;
    }

    private JsonElement createFavourite(Account me, JsonObject body) {
        JsonObject v = vehicle(str(body, "vehicleId"));
        JsonObject f = findFavourite(me, str(v, "id"));
        if (f == null) {
            f = new JsonObject();
            f.addProperty("id", next("f"));
            f.addProperty("_owner", me.id);
            f.addProperty("_vehicleId", str(v, "id"));
            f.addProperty("createAt", now());
            favourites.add(f);
        }
        return favouriteOut(f);
    }

    private JsonObject favouriteOut(JsonObject f) {
        JsonObject o = out(f);
        o.add("vehicle", vehicleOut(vehicles.get(str(f, "_vehicleId")), false));
        return o;
    }

    private JsonElement listFavourites(Account me, Map<String, String> q) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject f : favourites) {
            if (me.id.equals(str(f, "_owner"))) {
                mine.add(0, f);
            }
        }
        return page(q, mine, "items", this::favouriteOut);
    }

    private JsonElement deleteFavourite(Account me, JsonObject body) {
        String vehicleId = str(body, "vehicleId");
        boolean removed = favourites.removeIf(f -> me.id.equals(str(f, "_owner"))
                && (str(f, "_vehicleId").equals(vehicleId) || str(f, "id").equals(str(body, "id"))));
        if (!removed) {
            throw new ApiError(404, "收藏不存在");
        }
        return result(true);
    }

    private JsonElement listContacts(Account me, Map<String, String> q, String search) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : contacts) {
            if (me.id.equals(str(c, "ownerId")) && (search == null || str(c, "name").contains(search)
                    || str(c, "mobile").contains(search))) {
                found.add(c);
            }
        }
        return page(q, found, "items", this::contactOut);
    }

    private JsonElement contact(Account me, String id) {
        for (JsonObject c : contacts) {
            if (me.id.equals(str(c, "ownerId")) && str(c, "id").equals(id)) {
                return contactOut(c);
            }
        }
        throw new ApiError(404, "客户不存在");
    }

    private JsonObject contactOut(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("ownerId");
        return o;
    }

    private void notify(Account a, String title, String content) {
        JsonObject n = new JsonObject();
        n.addProperty("id", next("n"));
        n.addProperty("_owner", a.id);
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("createAt", now());
        notifications.add(n);
    }

    private JsonElement listNotifications(Account me, Map<String, String> q) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : notifications) {
            if (me.id.equals(str(n, "_owner"))) {
                mine.add(0, n);
            }
        }
        return page(q, mine, "items", this::out);
    }

    private JsonElement bindPush(Account me, JsonObject body) {
        pushBindings.put(me.id, body.deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** {page, count, <itemsKey>: [...]}, page 0-based, size 20 by default. */
    private JsonObject page(Map<String, String> q, List<JsonObject> all, String itemsKey, Function<JsonObject, JsonObject> render) {
        int page = intParam(q, "page", 0);
        int size = intParam(q, "size", 20);
        if (page < 0 || size <= 0) {
            throw new ApiError(400, "page/size 不正确");
        }
        JsonArray items = new JsonArray();
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            items.add(render.apply(all.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("page", page);
        o.addProperty("count", all.size());
        o.add(itemsKey, items);
        return o;
    }

    /** A copy without the server's own "_" keys. */
    private JsonObject out(JsonObject o) {
        JsonObject c = o.deepCopy();
        for (String k : new ArrayList<>(c.keySet())) {
            if (k.startsWith("_")) {
                c.remove(k);
            }
        }
        return c;
    }

    private static JsonObject wrap(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("result", e);
        return o;
    }

    private static JsonObject result(boolean value) {
        return wrap(new JsonPrimitive(String.valueOf(value)));
    }

    private static JsonArray toArray(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String s : values) {
            a.add(s);
        }
        return a;
    }

    private String next(String prefix) {
        return prefix + (++seq);
    }

    private static String now() {
        return ISO.format(OffsetDateTime.now());
    }

    /** The yyyy-MM-dd part of an ISO date or date-time. */
    private static String day(String iso) {
        return iso.length() >= 10 ? iso.substring(0, 10) : iso;
    }

    /** A filter value matches when absent, blank, "null" or 不限, or equal. */
    private static boolean matches(String wanted, String actual) {
        return wanted == null || wanted.isEmpty() || "null".equals(wanted) || "不限".equals(wanted) || wanted.equals(actual);
    }

    private static boolean given(Map<String, String> q, String key) {
        return q.get(key) != null && !q.get(key).isEmpty();
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        if (!given(q, key)) {
            return dflt;
        }
        try {
            return Integer.parseInt(q.get(key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " 必须是整数");
        }
    }

    private static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    /** A string member ("" when absent or null). */
    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : "";
    }

    private static String required(JsonObject o, String key) {
        String s = str(o, key);
        if (s.isEmpty()) {
            throw new ApiError(400, "缺少 " + key);
        }
        return s;
    }

    private static int integer(JsonObject o, String key) {
        try {
            return has(o, key) ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            throw new ApiError(400, key + " 必须是整数");
        }
    }

    private static int num(JsonObject v, String child, String key) {
        JsonObject c = has(v, child) ? v.getAsJsonObject(child) : null;
        return has(c, key) ? c.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject v, String key) {
        return has(v, key) && v.get(key).getAsBoolean();
    }

    private static boolean bool(JsonObject v, String child, String key) {
        return has(v, child) && bool(v.getAsJsonObject(child), key);
    }

    /** The child object, created (and set) when absent. */
    private static JsonObject obj(JsonObject o, String key) {
        if (!has(o, key) || !o.get(key).isJsonObject()) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (has(o, key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        if (list.isEmpty()) {
            throw new ApiError(400, "缺少 " + key);
        }
        return Collections.unmodifiableList(list);
    }
}
