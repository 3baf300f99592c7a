/*
 * Checks a user name and two password entries locally, sends a registration request, and on
 * success returns the entered name and password with RESULT_OK. The agreement checkbox text
 * carries two tappable spans, which open ProtocolActivity on type 0 and type 1.
 */
package com.obnotix.gpscsy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityRegisterBinding;
import com.obnotix.gpscsy.net.ApiResponse;
import com.obnotix.gpscsy.net.BaseDto;
import com.obnotix.gpscsy.net.RetrofitUtils;
import com.obnotix.gpscsy.net.common.dto.RegisterUserDto;
import com.obnotix.gpscsy.net.interfaces.RequestListener;
import com.obnotix.gpscsy.util.T;

/**
 * Registers an account with the same rules as the login screen, then hands the name and password
 * back to it as "username" and "password".
 */
public class RegisterActivity extends BaseActivity<ActivityRegisterBinding> {

    @Override
    protected int layoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        setTitle("注册");
        SpannableStringBuilder text = new SpannableStringBuilder("同意《用户协议》和《隐私政策》");
        // The span from 2 up to 8 covers the first bracketed title, and the span from 9 to the end
        // covers the second. These offsets must move if the text changes.
        text.setSpan(protocolSpan(0), 2, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(protocolSpan(1), 9, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the spans would not receive taps.
        viewBinding.cbProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        viewBinding.cbProtocol.setText(text);
        viewBinding.btnRegister.setOnClickListener(v -> onRegister());
    }

    private ClickableSpan protocolSpan(int type) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_TYPE", type);
                startActivity(new Intent(context, ProtocolActivity.class).putExtras(bundle));
            }
        };
    }

    private void onRegister() {
        // Both fields are trimmed first, so surrounding spaces neither count toward the length nor
        // reach the server.
        String username = viewBinding.etUserName.getText().toString().trim();
        String password = viewBinding.etPassword.getText().toString().trim();
        // The checks run in order, and the first failure reports its message and stops. The name
        // must be 3 to 11 characters and the password 6 to 16. The password must pass the login
        // screen's character rule, both entries must match, and the agreement must be ticked.
        if (username.length() < 3 || username.length() > 11) {
            T.s("请输入3-11位的用户名");
            return;
        }
        if (password.length() < 6 || password.length() > 16) {
            T.s("请输入6-16位的密码");
            return;
        }
        if (LoginActivity.hasSpecialCharacter(password)) {
            T.s("密码只能输入字母和数字");
            return;
        }
        if (!password.equals(viewBinding.etPasswordAgain.getText().toString().trim())) {
            T.s("两次输入的密码不一致");
            return;
        }
        if (!viewBinding.cbProtocol.isChecked()) {
            T.s("请先勾选同意用户协议和隐私政策");
            return;
        }
        // The request goes out only after every check passes. The values handed back are the
        // trimmed ones that were sent.
        RetrofitUtils.request(context, true, RetrofitUtils.getRetrofit().register(new RegisterUserDto(new BaseDto().application, username, password)), new RequestListener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                T.s("注册成功");
                setResult(RESULT_OK, new Intent().putExtra("username", username).putExtra("password", password));
                finish();
            }
        });
    }
}
