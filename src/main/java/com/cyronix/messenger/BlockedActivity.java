package com.cyronix.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.cyronix.messenger.data.Store;

/**
 * Shown while the server blocks this device. It asks the server again now and then (and on Retry);
 * once the block is lifted the app opens as usual. With the extra "preview" (the admin's test) it only
 * shows the screen, and Retry closes it.
 */
public class BlockedActivity extends BaseActivity implements Store.Listener {

    public static final String EXTRA_PREVIEW = "preview";
    /** How often the server is asked again while the screen is open. */
    private static final long RETRY_MS = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            Store.get().register();
            handler.postDelayed(this, RETRY_MS);
        }
    };
    private boolean preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        preview = getIntent().getBooleanExtra(EXTRA_PREVIEW, false);
        // The admin finds the device by its install id.
        ((TextView) findViewById(R.id.blockedContact))
                .setText(getString(R.string.blocked_contact, Store.get().installId()));
        findViewById(R.id.blockedRetry).setOnClickListener(v -> {
            if (preview) finish();
            else Store.get().register();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (preview) return;
        Store.get().addListener(this);
        if (!Store.get().isBlocked()) {
            onBlockedChanged();
            return;
        }
        handler.post(retry);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(retry);
        Store.get().removeListener(this);
    }

    @Override
    public void onBlockedChanged() {
        if (Store.get().isBlocked()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
