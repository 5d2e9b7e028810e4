// Plain stand-in for the Facebook SDK's login button: a plain button that asks for the Facebook
// login screen with CallbackManager.LOGIN_REQUEST_CODE.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivityForResult(new Intent("com.facebook.LOGIN"),
                        CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(callback);
    }

    /**
     * This stub ignores the permissions, while the SDK's button keeps them for the login it
     * starts.
     */
    public void setReadPermissions(List<String> permissions) {
    }
}
