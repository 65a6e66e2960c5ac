/*
 * Tests the backend's rules and the local data classes directly, without screens. Every backend
 * request goes through TestSupport.call, which is given a ServiceCall that makes one
 * callback-style MerchantService request and hands back its result. A refused request reaches the
 * test as a RetrofitError carrying the HTTP response. The private helpers create, list and summary
 * wrap the requests that several tests share. The remaining tests use the per-user draft database,
 * the bundled vehicle-model database, and Gallery's JSON and Java serialization.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.VehicleModelsDBHelper;
import com.vallenix.merchant.dialogs.SetToOfflineDialog;
import com.google.gson.Gson;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.domain.Page;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.domain.VehicleModel;
import com.vallenix.merchant.http.MerchantService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;

/** The backend's rules and the local databases that every job rests on (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void signInNeedsTheRightPasswordAndCallsNeedTheToken() {
        TestSupport.backend();
        try {
            // fail runs only if signIn returns normally; a refusal arrives as a RetrofitError with
            // a 4xx or 5xx status.
            TestSupport.signIn(ctx, TestSupport.DEALER_MOBILE, "wrong");
            fail("a wrong password was accepted");
        } catch (RetrofitError e) {
            assertTrue(e.getResponse().getStatus() >= 400);
        }
        try {
            // No sign-in has succeeded yet in this test, so no token is sent, and the backend must
            // answer 401.
            summary();
            fail("a call without a token was accepted");
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }

        String mobile = TestSupport.signUp(ctx, TestSupport.newMobile(), "secret1");
        AuthResponse auth = TestSupport.signIn(ctx, mobile, "secret1");
        // signIn stores the user id in preferences; summary later reads the id from there.
        assertEquals(auth.getUserId(), PreferencesUtils.getUserId(ctx));
        User user = summary();
        assertEquals(mobile, user.getMobile());
        // A newly registered dealer has no online vehicles.
        assertEquals(0, user.getVehicleStatistics().getOnline());
    }

    @Test
    public void vehiclesAreListedPagedAndFilteredByOffline() {
        TestSupport.newSignedInDealer(ctx);
        // Three vehicles are created and the first is kept so it can be taken offline by id.
        final Vehicle first = create(100000);
        create(120000);
        create(150000);
        TestSupport.call(new TestSupport.ServiceCall<Vehicle>() {
            @Override
            public void run(MerchantService service, Callback<Vehicle> callback) {
                SetToOfflineDialog.OfflineParam param = new SetToOfflineDialog.OfflineParam();
                param.setVehicleId(first.getId());
                service.updateVehicleToOffline(param, callback);
            }
        }, ctx);

        // Pages hold 2 items and start at 0. The two online vehicles fill page 0 and leave page 1
        // empty; the offline list holds only the first vehicle.
        Page<Vehicle> online = list("0", "false");
        assertEquals(2, online.getCount());
        assertEquals(2, online.getItems().size());
        Page<Vehicle> offline = list("0", "true");
        assertEquals(1, offline.getCount());
        assertEquals(first.getId(), offline.getItems().get(0).getId());
        assertEquals(0, list("1", "false").getItems().size());
        // The user summary counts the same two online vehicles.
        assertEquals(2, summary().getVehicleStatistics().getOnline());
    }

    @Test
    public void localDraftsAreKeptPerUserAcrossLogoutAndLogin() {
        ValleNixDBHelper db = new ValleNixDBHelper(ctx);
        // login and logout scope the draft table to one user id; rows inserted under "ua" are
        // hidden from "ub".
        db.login("ua");
        Vehicle draft = new Vehicle();
        draft.setMerchantUserId("ua");
        long rowId = db.insertVehicle(draft);
        assertEquals("ua", db.findVehicleByRowId(rowId).getMerchantUserId());
        db.logout("ua");

        db.login("ub");
        assertTrue(db.findAllLocalVehicles().isEmpty());
        db.logout("ub");

        db.login("ua");
        // Logging "ua" in again brings its draft back.
        assertEquals(1, db.findAllLocalVehicles().size());
    }

    @Test
    public void modelDatabaseGoesFromBrandToSeriesToModel() {
        VehicleModelsDBHelper db = new VehicleModelsDBHelper(ctx);
        // The bundled model database is walked brand, series, model, then full vehicle model,
        // taking the first entry at each level, so it must not be empty.
        List<VehicleModel> brands = db.queryBrands();
        assertFalse(brands.isEmpty());

        VehicleModel series = db.querySeries(new VehicleModel(brands.get(0).getBrand())).get(0);
        assertNotNull(series.getMaker());
        VehicleModel model = db.queryModels(series).get(0);
        assertNotNull(model.getYearGroup());
        assertTrue(db.queryVehicleModel(model).getLevelId().startsWith("L"));
    }

    @Test
    public void galleriesFromJsonOrSerialisationFindAndUpdateTheirPhotos() throws Exception {
        // A Photo read with Gson takes its url from the "url" field.
        assertEquals("http://h/a.jpg", new Gson().fromJson("{\"url\":\"http://h/a.jpg\"}", Photo.class).getUrl());

        // Updating a gallery that has no photos leaves the list null rather than creating one.
        Gallery empty = Gallery.fromJson("{}");
        empty.update(new Photo("photo_1", "http://h/b.jpg"));
        assertNull(empty.getPhotos());
        Gallery gallery = Gallery.fromJson("{\"photos\":[{\"uri\":\"/x.jpg\"},{\"key\":\"photo_1\",\"uri\":\"/a.jpg\"}]}");
        // Only the photo whose key matches gets the new URI; the photo without a key keeps
        // "/x.jpg".
        gallery.update(new Photo("photo_1", "http://h/b.jpg"));
        assertEquals("/x.jpg http://h/b.jpg", gallery.getPhotos().get(0).getUri() + " " + gallery.getPhoto("photo_1").getUri());

        // Java serialization round trip: the copy must keep the updated URI.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(gallery);
        Gallery copy = (Gallery) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("http://h/b.jpg", copy.getPhoto("photo_1").getUri());
    }

    private Vehicle create(int quotedPrice) {
        final Vehicle vehicle = new Vehicle();
        // A new Vehicle already holds a price object, so the quoted price can be set without
        // creating one.
        vehicle.getPrice().setQuotedPrice(quotedPrice);
        return TestSupport.call(new TestSupport.ServiceCall<Vehicle>() {
            @Override
            public void run(MerchantService service, Callback<Vehicle> callback) {
                service.createVehicle(vehicle, callback);
            }
        }, ctx);
    }

    private Page<Vehicle> list(final String page, final String offline) {
        return TestSupport.call(new TestSupport.ServiceCall<Page<Vehicle>>() {
            @Override
            public void run(MerchantService service, Callback<Page<Vehicle>> callback) {
                Map<String, String> query = new HashMap<String, String>();
                query.put("page", page);
                // The page size is fixed at 2, and only vehicles that are not substituted are
                // asked for.
                query.put("size", "2");
                query.put("offline", offline);
                query.put("substituted", "false");
                service.findVehicles(query, callback);
            }
        }, ctx);
    }

    private User summary() {
        return TestSupport.call(new TestSupport.ServiceCall<User>() {
            @Override
            public void run(MerchantService service, Callback<User> callback) {
                Map<String, String> query = new HashMap<String, String>();
                // The id comes from preferences, so the query depends on an earlier sign-in.
                query.put("id", PreferencesUtils.getUserId(ctx));
                service.getUserSummary(query, callback);
            }
        }, ctx);
    }
}
