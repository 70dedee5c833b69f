package com.cyronix.messenger;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyronix.messenger.data.Store;
import com.cyronix.messenger.util.AppTheme;
import com.cyronix.messenger.util.Lang;

/**
 * What every screen shares: the Store is set up before anything reads it, and the screen speaks the
 * chosen language and wears the chosen theme. A screen left behind while either changed is
 * recreated when it comes back.
 */
public class BaseActivity extends AppCompatActivity {

    private String theme;
    private String lang;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.localized(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Store.init(this);
        AppTheme.apply(this);
        theme = AppTheme.current(this);
        lang = Lang.current(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!theme.equals(AppTheme.current(this)) || !lang.equals(Lang.current(this))) recreate();
    }
}
