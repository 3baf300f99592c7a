/*
 * Login screen that checks the typed username and password locally, then sends them to the server
 * through RetrofitUtils. On success it caches the credentials and login data, posts a
 * LoginEventBus event and closes itself. initView wires the agreement checkbox text, the register
 * link and the login button. onLogin checks its rules in a fixed order and stops at the first one
 * that fails, with a toast. Registration is started for a result, and onActivityResult copies the
 * returned username and password back into the input fields so the user can then tap login.
 */
package com.obnotix.gpscsy.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityLoginBinding;
import com.obnotix.gpscsy.net.BaseDto;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.DataResponse;
import com.obnotix.gpscsy.net.RetrofitUtils;
import com.obnotix.gpscsy.net.common.dto.RegisterUserDto;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.eventbus.LoginEventBus;
import com.obnotix.gpscsy.net.interfaces.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity<ActivityLoginBinding> {
    /**
     * Request code used both by the register launch in initView and by the match in
     * onActivityResult; the two must agree for the returned credentials to be applied.
     */
    public static int REGISTER_REQUEST_CODE = 1001;

    @Override
    protected int layoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        initProtocol();
        // Started for a result rather than with startActivity so that onActivityResult receives
        // the registered username and password.
        viewBinding.tvRegister.setOnClickListener(v -> startActivityForResult(new Intent(context, RegisterActivity.class), REGISTER_REQUEST_CODE));
        viewBinding.btnLogin.setOnClickListener(v -> onLogin());
    }

    /**
     * Builds the checkbox label with two tappable, coloured titles that each open
     * ProtocolActivity.
     */
    private void initProtocol() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("同意《用户协议》和《隐私政策》");

        ClickableSpan userClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, ProtocolActivity.class);
                Bundle bundle = new Bundle();
                // The first title's span sends EXTRA_TYPE 0 and the second title's span below
                // sends 1; that value is the only difference between the two handlers.
                bundle.putInt("EXTRA_TYPE", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        ClickableSpan privateClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(context, ProtocolActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_TYPE", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        // Offsets follow the fixed text: 2 up to but not including 8 covers the first bracketed
        // title, index 8 is the joining character and stays plain, and 9 to the end covers the
        // second title.
        spannableStringBuilder.setSpan(userClickableSpan, 2, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(privateClickableSpan, 9, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewBinding.cbProtocol.setText(spannableStringBuilder);

        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#1975FE")), 2, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#1975FE")), 9, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The TextView only passes touches to a ClickableSpan when it uses LinkMovementMethod, so
        // without this the titles would not open anything.
        viewBinding.cbProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        // Set again after the colour spans were added, so the shown text carries the colours as
        // well as the click spans.
        viewBinding.cbProtocol.setText(spannableStringBuilder);
    }

    private void onLogin() {
        String username = viewBinding.etUserName.getText().toString().trim();
        String password = viewBinding.etPassword.getText().toString().trim();
        // Lengths are counted after trim, so outer spaces do not count: "  ab " becomes "ab",
        // which is 2 characters and fails the 3 to 11 rule.
        if (username.length() < 3 || username.length() > 11) {
            com.obnotix.gpscsy.util.T.s("请输入3-11位的用户名");
            return;
        }
        if (password.length() < 6 || password.length() > 16) {
            com.obnotix.gpscsy.util.T.s("请输入6-16位的密码");
            return;
        }
        // Only characters listed in hasSpecialCharacter's class are rejected here; others such as
        // '_' or '-' pass.
        if (hasSpecialCharacter(password)) {
            com.obnotix.gpscsy.util.T.s("密码只能输入字母和数字");
            return;
        }
        // The agreement is checked last, so a length or character error is reported before it.
        if (!viewBinding.cbProtocol.isChecked()) {
            com.obnotix.gpscsy.util.T.s("请先勾选同意用户协议和隐私政策");
            return;
        }

        // The callback captures the trimmed username and password that have just been validated.
        RequestListener<DataResponse<LoginVO>> requestListener = new RequestListener<DataResponse<LoginVO>>() {
            @Override
            public void onSuccess(DataResponse<LoginVO> response) {
                // The cache is written before the event is posted, so any subscriber that reads
                // CacheUtils when it receives LoginEventBus finds the new login.
                CacheUtils.setUserNamePassword(username, password, false);
                CacheUtils.setLoginData(response.getData());
                EventBus.getDefault().post(new LoginEventBus());
                finish();
            }
        };
        RetrofitUtils.requestData(context, true, RetrofitUtils.getRetrofit().login(new RegisterUserDto(new BaseDto().application, username, password)), requestListener);
    }

    /**
     * Returns true as soon as find() sees any one character from the bracket class anywhere in the
     * string. For example, "abc123!" gives true because of '!', while "abc_123" gives false
     * because '_' is not in the class. An empty string gives false, and the pattern is compiled
     * again on every call.
     */
    static Boolean hasSpecialCharacter(String str) {
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful register result is handled; a cancelled result or any other request
        // leaves the fields as they are.
        if (requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                String username = data.getStringExtra("username");
                String password = data.getStringExtra("password");
                // Each extra is applied on its own, so a missing password still fills in the
                // username.
                if (username != null) {
                    viewBinding.etUserName.setText(username);
                }
                if (password != null) {
                    viewBinding.etPassword.setText(password);
                }
            }
        }
    }
}
