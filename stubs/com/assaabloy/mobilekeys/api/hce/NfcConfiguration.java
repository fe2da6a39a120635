// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api.hce;

public final class NfcConfiguration {
    private NfcConfiguration() {
    }

    public static final class Builder {
        public Builder unsafe_setAttemptNfcWithScreenOff(boolean attempt) {
            return this;
        }

        public NfcConfiguration build() {
            return new NfcConfiguration();
        }
    }
}
