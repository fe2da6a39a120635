// Stand-in for the mobile-keys device SDK (not served by any registry): only what the plugin calls.
package com.assaabloy.mobilekeys.api.ble;

public final class ScanConfiguration {
    private ScanConfiguration() {
    }

    public static final class Builder {
        public Builder(OpeningTrigger[] openingTriggers, Integer[] lockServiceCodes) {
        }

        public Builder setScanMode(ScanMode scanMode) {
            return this;
        }

        public Builder setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration();
        }
    }
}
