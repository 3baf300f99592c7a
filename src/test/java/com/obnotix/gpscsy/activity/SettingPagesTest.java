/*
 * Runs the settings tab's secondary pages on a started toolbox: feedback, the protocol pages
 * reached from buttons, the login links and the pay dialog, the share-app QR code, and the about
 * page. setUp opens the settings tab once before each test, and each test taps a button on main
 * and picks up the activity it started with next. share and qrCodeText work as a pair: share
 * stores the ShareAppActivity that qrCodeText then reads. The sign-in server is stopped after
 * every test.
 */
package com.obnotix.gpscsy.activity;

import static host.AccountDriver.await;
import static host.AccountDriver.latestDialog;
import static host.AccountDriver.next;
import static host.AccountDriver.nextIntent;
import static host.AccountDriver.setMetadata;
import static host.AccountDriver.tap;
import static host.AccountDriver.text;
import static host.AccountDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.common.vo.LoginVO;

import host.AccountDriver;
import host.ShadowLegacyGpsStatus;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

/**
 * The settings tab's other pages, opened from their buttons: feedback, protocols, share app and about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsStatus.class)
public class SettingPagesTest {
    /**
     * main is the toolbox opened by setUp; share holds the last ShareAppActivity opened by
     * share(), which qrCodeText reads.
     */
    private MainActivity main;
    private ShareAppActivity share;

    @Before
    public void setUp() throws Exception {
        main = AccountDriver.startToolbox();
        // menu4 is the settings tab, where the button1 to button7 and payButton views are found.
        tap(main, R.id.menu4);
    }

    @After
    public void tearDown() {
        SignInServer.stop();
    }

    @Test
    public void feedbackRefusesEmpty_countsAndThanks() {
        tap(main, R.id.button1);
        FeedBackActivity feedback = next(FeedBackActivity.class);
        // Blank text is refused, yet the counter shows its raw length: two spaces give "2/200".
        type(feedback, R.id.etContent, "  ");
        tap(feedback, R.id.llSubmit);
        assertEquals("请输你的反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals("2/200", text(feedback, R.id.tvInputNumber));

        type(feedback, R.id.etContent, "定位很准");
        assertEquals("4/200", text(feedback, R.id.tvInputNumber));
        tap(feedback, R.id.llSubmit);
        assertTrue(latestDialog().isShowing());
        // Advancing the main looper by 1.2 s lets the submit dialog close; the field and counter
        // then reset and the thanks toast appears.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertFalse(latestDialog().isShowing());
        assertEquals("", text(feedback, R.id.etContent));
        assertEquals("0/200", text(feedback, R.id.tvInputNumber));
        assertEquals("已提交，感谢您的支持，我们会做的更好。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the next started ProtocolActivity and requires the given title and some body text.
     */
    private void assertProtocol(String title) {
        ProtocolActivity protocol = next(ProtocolActivity.class);
        assertEquals(title, protocol.getTitle().toString());
        assertFalse(text(protocol, R.id.tvContent).isEmpty());
    }

    @Test
    public void eachProtocolButtonAndLinkOpensItsPage() {
        // buttons and titles pair by index: button3 opens the user agreement and button2 the
        // privacy policy.
        int[] buttons = {R.id.button3, R.id.button2, R.id.button6, R.id.button7};
        String[] titles = {"用户协议", "隐私政策", "第三方SDK列表", "个人信息收集清单"};
        for (int i = 0; i < buttons.length; i++) {
            tap(main, buttons[i]);
            assertProtocol(titles[i]);
        }
        TextView box = AccountDriver.openLogin(main).findViewById(R.id.cbProtocol);
        // The first two clickable spans in the login agreement box open the same two pages, in the
        // same order as titles.
        ClickableSpan[] links = ((Spanned) box.getText()).getSpans(0, box.length(), ClickableSpan.class);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(box);
            assertProtocol(titles[i]);
        }
        // A stored login lets payButton open PayActivity, whose pay dialog links to the VIP
        // service agreement.
        CacheUtils.setLoginData(new Gson().fromJson("{\"userName\":\"tester\",\"token\":\"t\"}", LoginVO.class));
        tap(main, R.id.payButton);
        tap(next(PayActivity.class), R.id.btnPay);
        latestDialog().findViewById(R.id.tvProtocol).performClick();
        assertProtocol("VIP会员服务协议");
    }

    /**
     * Opens share app with the download url of a login's server config, waits for the code and shares.
     */
    private Intent share(String downloadUrl) {
        // The login JSON sets only config.app_download_url, so each call replaces the stored login
        // with one holding this url.
        CacheUtils.setLoginData(new Gson().fromJson("{\"config\":{\"app_download_url\":\"" + downloadUrl + "\"}}", LoginVO.class));
        tap(main, R.id.button4);
        share = next(ShareAppActivity.class);
        // The QR code is ready once the loading dialog has closed.
        await(() -> !latestDialog().isShowing());
        tap(share, R.id.tvShare);
        // Sharing goes through a chooser, so the ACTION_SEND intent is found inside the started
        // intent's EXTRA_INTENT.
        Intent sent = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    private String qrCodeText() throws Exception {
        // Reads the displayed bitmap's pixels and decodes them with ZXing, so the test checks what
        // the code actually encodes rather than the input string.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void shareAppSharesTheQrCodeOfTheDownloadUrlOrAppName_asTextWhenNoCodeFits() throws Exception {
        Intent sent = share("");
        // With an empty url the code encodes the app name, and the image is shared as a stream.
        assertEquals(main.getString(R.string.app_name), qrCodeText());
        assertEquals("image/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals("image/*", share("https://example.com/gps.apk").getType());
        assertEquals("https://example.com/gps.apk", qrCodeText());

        // More than 3000 characters is beyond what any QR code version holds, so no image is shown
        // and the url goes out as plain text.
        String tooLong = "https://example.com/" + "a".repeat(3000);
        sent = share(tooLong);
        assertNull(((ImageView) share.findViewById(R.id.ivQrCode)).getDrawable());
        assertEquals("text/plain", sent.getType());
        assertEquals(tooLong, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameIconVersion_andRowsOnlyWhenSet() {
        tap(main, R.id.button5);
        AboutActivity about = next(AboutActivity.class);
        assertEquals(main.getString(R.string.app_name), text(about, R.id.tvAppName));
        assertNotNull(((ImageView) about.findViewById(R.id.ivIcon)).getDrawable());
        assertEquals("V1.0", text(about, R.id.tvUpdateVersion));
        // With no metadata set, the customer-service and app-number rows stay hidden.
        assertEquals(View.GONE, about.findViewById(R.id.llCustomerService).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.llAppNo).getVisibility());

        // Once both metadata values are set, reopening the page shows both rows; tapping the app
        // number then starts an ACTION_VIEW intent.
        setMetadata("KEFU_QQ", "123456");
        setMetadata("APP_NO", "京ICP备00000000号");
        tap(main, R.id.button5);
        about = next(AboutActivity.class);
        assertEquals("QQ：123456", text(about, R.id.tvCustomerService));
        assertEquals(View.VISIBLE, about.findViewById(R.id.llCustomerService).getVisibility());
        assertEquals("京ICP备00000000号", text(about, R.id.tvAppNo));
        assertEquals(View.VISIBLE, about.findViewById(R.id.llAppNo).getVisibility());
        tap(about, R.id.tvAppNo);
        assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
    }
}
