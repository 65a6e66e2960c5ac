/*
 * Common helpers: one MerchantBackend per JVM with the merchant.endpoint system property pointed
 * at it, a polling wait that idles the main looper, a blocking wrapper around Retrofit callbacks,
 * sign-up and sign-in through MerchantService, and lifecycle helpers. call() underlies signUp and
 * signIn, and both run backend() first so the service they create targets the in-JVM server.
 * withLostNetwork repoints the shared endpoint property and restores it by calling backend()
 * again, so the property must not be relied on while the action runs.
 */
package com.vallenix.merchant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;

import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.domain.ApiResult;
import com.vallenix.merchant.domain.AuthRequest;
import com.vallenix.merchant.domain.AuthResponse;
import com.vallenix.merchant.domain.User;
import com.vallenix.merchant.http.MerchantService;

import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.MerchantBackend;

/**
 * Shared by the tests: the backend replacement in this JVM (the app is pointed at it by the
 * merchant.endpoint setting), sign-up and sign-in through the app's own service, and waiting for
 * Retrofit, which answers on its HTTP thread and posts the callback to the main looper.
 */
public final class TestSupport {
    /**
     * The seeded dealer's mobile, named as the inviter of every dealer signUp creates.
     */
    public static final String DEALER_MOBILE = "13800000000";
    public static final String DEALER_PASSWORD = "123456";

    /**
     * Started on first use and then shared by every test in the JVM.
     */
    private static MerchantBackend backend;
    /**
     * Seeded from the clock so that mobiles differ between runs against the same backend; for
     * example a nanoTime ending in 4231987654 gives a start of 987654.
     */
    private static final AtomicInteger mobiles = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private TestSupport() {
    }

    /**
     * Synchronized so that only one backend is started; the property is set again on every call,
     * which is how withLostNetwork restores it.
     */
    public static synchronized MerchantBackend backend() {
        if (backend == null) {
            backend = MerchantBackend.start(0);
        }
        System.setProperty("merchant.endpoint", backend.url());
        return backend;
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(Condition condition) {
        // The deadline is fixed once, so the 15 seconds cover the whole wait, not each poll.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs the posted tasks, including Retrofit callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // The condition is checked before the deadline is tested, so a condition met in the
            // last poll still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The 20 ms pause gives the HTTP thread time to answer between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the service and waits for its answer; the failure, if any, is thrown. */
    public static <T> T call(ServiceCall<T> serviceCall, Context ctx) {
        // Holds the body, a placeholder or the error; null means no answer has arrived yet.
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        serviceCall.run(MerchantService.Creator.create(ctx), new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                // A null body is replaced by a plain Object so the wait can end; callers that
                // expect no body must ignore the return value, as signUp does.
                answer.set(t == null ? new Object() : t);
            }

            @Override
            public void failure(RetrofitError error) {
                answer.set(error);
            }
        });
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return answer.get() != null;
            }
        });
        // Failures are rethrown as the RetrofitError itself, which is unchecked, so the test fails
        // with the network or HTTP cause.
        if (answer.get() instanceof RetrofitError) {
            throw (RetrofitError) answer.get();
        }
        @SuppressWarnings("unchecked")
        T t = (T) answer.get();
        return t;
    }

    public interface ServiceCall<T> {
        void run(MerchantService service, Callback<T> callback);
    }

    public static String newMobile() {
        // "139" plus eight zero-padded digits gives an 11-digit mobile; a counter of 987655 gives
        // 13900987655, and the modulo keeps it at eight digits.
        return "139" + String.format("%08d", mobiles.incrementAndGet() % 100000000);
    }

    /** Signs up a new dealer invited by the seeded one, with the code the server issued. */
    public static String signUp(Context ctx, final String mobile, final String password) {
        backend();
        call(new ServiceCall<ApiResult>() {
            @Override
            public void run(MerchantService service, Callback<ApiResult> callback) {
                Map<String, String> body = new HashMap<String, String>();
                body.put("inviteMobile", DEALER_MOBILE);
                body.put("mobile", mobile);
                service.sendVerificationCode(body, callback);
            }
        }, ctx);
        // call() returns only after the server answered, so the code for this mobile is already
        // recorded in the backend.
        final String code = backend.lastVerificationCode(mobile);
        call(new ServiceCall<User>() {
            @Override
            public void run(MerchantService service, Callback<User> callback) {
                service.signUp(new User(mobile, password, code), callback);
            }
        }, ctx);
        return mobile;
    }

    /** Signs in the way LoginActivity does: session stored and the user's local drafts restored. */
    public static AuthResponse signIn(Context ctx, final String mobile, final String password) {
        backend();
        AuthResponse auth = call(new ServiceCall<AuthResponse>() {
            @Override
            public void run(MerchantService service, Callback<AuthResponse> callback) {
                AuthRequest request = new AuthRequest();
                request.setMobile(mobile);
                request.setPassword(password);
                service.login(request, callback);
            }
        }, ctx);
        // The session is stored in preferences before the local database is switched to the user
        // id, the steps the class comment attributes to LoginActivity.
        PreferencesUtils.setToken(ctx, auth.getToken());
        PreferencesUtils.setAuthResponse(ctx, auth);
        PreferencesUtils.writeUser(ctx, auth.getUser());
        new ValleNixDBHelper(ctx).login(auth.getUserId());
        return auth;
    }

    /** A fresh dealer, signed in, so that a test starts from an empty account. */
    public static AuthResponse newSignedInDealer(Context ctx) {
        // Every fresh dealer gets the same password, so only the mobile tells them apart.
        String mobile = signUp(ctx, newMobile(), "secret1");
        return signIn(ctx, mobile, "secret1");
    }

    /** Waits until the view shows the test pictures' black and white stripes, read from their file. */
    public static void waitForStripedPicture(ImageView view) {
        // Any drawable that is not a BitmapDrawable keeps the wait going; pixel 0 must be black
        // and pixel 1 white in the first row.
        waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLACK
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 0) == Color.WHITE);
    }

    /**
     * Runs the action with the app pointed at a local port where nothing listens, waits for the
     * network error it shows, and points the app at the backend again.
     */
    public static void withLostNetwork(Runnable action) throws IOException {
        // Binding to port 0 gets a free port; closing it at once leaves a port number with no
        // listener, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("merchant.endpoint", "http://127.0.0.1:" + closed.getLocalPort());
        // Cleared so that the wait below matches only a toast caused by the action.
        ShadowToast.reset();
        action.run();
        // Waits for the exact network-error toast text; any other toast keeps waiting until the
        // 15-second timeout.
        waitUntil(() -> "无法连接到服务器，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
        // Points merchant.endpoint back at the shared backend.
        backend();
    }

    /**
     * The app goes to the background and comes back: the activity's state is saved and written to
     * a parcel, as the system does when the activity stops.
     */
    public static void backgroundAndReturn(ActivityController<?> controller) {
        Bundle state = new Bundle();
        // The order is pause, save state into the bundle, then stop, as the system does when the
        // app is backgrounded.
        controller.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel makes state that cannot be parcelled fail here; the
        // parcel is recycled at once and its contents are never read.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // The same activity instance returns through restart and resume; it is not recreated.
        controller.restart().resume();
    }
}
