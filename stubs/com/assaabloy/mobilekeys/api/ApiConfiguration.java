// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;

public final class ApiConfiguration {
    private ApiConfiguration() {
    }

    public static final class Builder {
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApplicationDescription(String description) {
            return this;
        }

        public Builder setNfcParameters(NfcConfiguration nfcConfiguration) {
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration();
        }
    }
}
