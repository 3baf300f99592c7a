/*
 * Checks the order in which the login screen refuses bad input, reading the refusal from the
 * latest toast after each tap.
 */
package com.obnotix.gpscsy.activity;

import static host.AccountDriver.fill;
import static host.AccountDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnotix.gpscsy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Fills both fields and the agreement box on the same activity, taps login and returns the
     * toast text.
     */
    private static String refusal(LoginActivity login, String userName, String password, boolean agree) {
        fill(login, userName, password, agree);
        tap(login, R.id.btnLogin);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fieldChecksInOrder_nameLength_passwordLength_specialCharacters_protocolBox() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // " ab " is four characters but is refused for length, so the name is judged after
        // trimming.
        assertEquals("请输入3-11位的用户名", refusal(login, " ab ", "a!", false));
        assertEquals("请输入3-11位的用户名", refusal(login, "abcdefghijkl", "abc123", true));
        // "a!c12" also has a disallowed character, but the length message wins, so length is
        // checked first.
        assertEquals("请输入6-16位的密码", refusal(login, "abc", "a!c12", false));
        assertEquals("请输入6-16位的密码", refusal(login, "abcdefghijk", "abcdefghij1234567", true));
        // A full-width exclamation mark counts as a disallowed character.
        assertEquals("密码只能输入字母和数字", refusal(login, "abc", "abc12！", false));
        // " abc123 " passes the password checks, so the password is trimmed too, and only the
        // unticked box is left to refuse.
        assertEquals("请先勾选同意用户协议和隐私政策", refusal(login, "abc", " abc123 ", false));
        // No attempt got as far as opening a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
