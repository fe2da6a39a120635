// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The device's endpoint and its keys. A set-up needs a non-blank invitation code; an update gives
 * the set-up endpoint a key. Callbacks arrive on the main thread, as from the device SDK.
 */
public final class MobileKeys {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<String> keys = new ArrayList<>();
    private boolean endpointSetUp;

    public synchronized void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        boolean ok = invitationCode != null && !invitationCode.trim().isEmpty();
        endpointSetUp |= ok;
        answer(callback, ok ? null : "invitation code is blank");
    }

    public synchronized void endpointUpdate(MobileKeysCallback callback) {
        if (endpointSetUp) {
            keys.add(UUID.randomUUID().toString());
        }
        answer(callback, endpointSetUp ? null : "no endpoint is set up");
    }

    public synchronized void unregisterEndpoint(MobileKeysCallback callback) {
        boolean wasSetUp = endpointSetUp;
        endpointSetUp = false;
        keys.clear();
        answer(callback, wasSetUp ? null : "no endpoint is set up");
    }

    public synchronized List<String> listMobileKeys() {
        return new ArrayList<>(keys);
    }

    private void answer(MobileKeysCallback callback, String failure) {
        mainThread.post(() -> {
            if (failure == null) {
                callback.handleMobileKeysTransactionCompleted();
            } else {
                callback.handleMobileKeysTransactionFailed(new MobileKeysException(failure));
            }
        });
    }
}
