/*
 * Calls registration, login and self-deletion through RetrofitUtils directly, hosted by a bare
 * Activity, against a sign-in server started for each test. setUp starts the server on port 0,
 * which lets it pick a free port, and writes that port's URL into the SERVER_URL metadata before
 * any request is built. The await helper runs a request as the screens do and turns its callback
 * into a return value. The tests register "tester" and then check that login and deletion both
 * refuse a wrong password.
 */
package com.obnotix.gpscsy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obnotix.gpscsy.net.common.dto.DeleteUserBySelfDto;
import com.obnotix.gpscsy.net.common.dto.RegisterUserDto;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.net.interfaces.RequestListener;
import com.obnotix.gpscsy.util.PublicUtil;

import host.AccountDriver;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

/**
 * Login and account deletion through RetrofitUtils against the sign-in stand-in, started here on a
 * free port that the SERVER_URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PublicUtil.init(RuntimeEnvironment.getApplication());
        // start(0) returns the port the server actually bound.
        AccountDriver.setMetadata("SERVER_URL", "http://127.0.0.1:" + SignInServer.start(0) + "/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SignInServer.stop();
    }

    /**
     * Runs a request as the screens do, with the loading dialog; returns the answer on success,
     * else null after the failure's toast.
     */
    private <T> T await(Consumer<RequestListener<T>> request) {
        // The anonymous listener can only capture effectively final locals, so one-slot arrays
        // carry the answer and the done flag out of it.
        Object[] answer = new Object[1];
        boolean[] done = new boolean[1];
        request.accept(new RequestListener<T>() {
            @Override
            public void onSuccess(T response) {
                answer[0] = response;
                done[0] = true;
            }

            @Override
            public void onFail(String message) {
                // The super call shows the failure's toast, which the tests read afterwards. done
                // is set on both paths so that the wait ends on failure too.
                super.onFail(message);
                done[0] = true;
            }
        });
        // The loading dialog must be showing as soon as the request starts and closed once the
        // answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AccountDriver.await(() -> done[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cast is unchecked. On failure the slot was never written, so null comes back.
        return (T) answer[0];
    }

    private ApiResponse register() {
        return await(l -> RetrofitUtils.request(activity, true, RetrofitUtils.getRetrofit().register(
                new RegisterUserDto(new BaseDto().application, "tester", "abc123")), l));
    }

    private DataResponse<LoginVO> login(String password) {
        return await(l -> RetrofitUtils.requestData(activity, true, RetrofitUtils.getRetrofit().login(
                new RegisterUserDto(new BaseDto().application, "tester", password)), l));
    }

    private ApiResponse deleteUser(String password) {
        return await(l -> RetrofitUtils.request(activity, true, RetrofitUtils.getRetrofit().deleteUserBySelf(
                new DeleteUserBySelfDto(password)), l));
    }

    @Test
    public void loginChecksThePassword() {
        assertNotNull(register());

        // A wrong password yields null plus the toast, not an exception.
        assertNull(login("abc124"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

        LoginVO loginVO = login("abc123").getData();
        assertEquals("tester", loginVO.getUserName());
        CacheUtils.setLoginData(loginVO);
        assertTrue(CacheUtils.isLogin());
        // A fresh account holds no features, so GPSTEST is not usable.
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
    }

    @Test
    public void accountDeletionChecksThePassword() {
        register();
        CacheUtils.setLoginData(login("abc123").getData());

        // A wrong password leaves the account in place, so login still works.
        assertNull(deleteUser("abc124"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNotNull(login("abc123"));

        assertNotNull(deleteUser("abc123"));
        // After deletion with the right password the account is gone, so the same login fails.
        assertNull(login("abc123"));
    }
}
