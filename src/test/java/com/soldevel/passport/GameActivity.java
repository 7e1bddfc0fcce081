package com.soldevel.passport;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.SdkAPI;
import sdk.txwy.TXWYHelper;

/**
 * The game's part: a cocos2d-x activity that starts the SDK and hands it its activity results.
 */
public class GameActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkAPI.start(this);
        TXWYHelper.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TXWYHelper.onActivityResult(requestCode, resultCode, data);
    }
}
