package com.belvetec.ang;

import android.app.Application;

import com.tencent.mmkv.MMKV;

/**
 * Application entry: MMKV needs its root folder before any store is opened.
 */
public class AngApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
    }
}
