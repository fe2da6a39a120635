// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();
    private final MobileKeys mobileKeys = new MobileKeys();
    private ReaderConnectionController readerConnectionController;
    private boolean initialized;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * This stub ignores both configurations, which the SDK applies, and only creates the reader
     * controller and marks itself initialized.
     */
    public synchronized void initialize(Context context, ApiConfiguration configuration, ScanConfiguration scanConfiguration) {
        readerConnectionController = new ReaderConnectionController(context.getApplicationContext());
        initialized = true;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
