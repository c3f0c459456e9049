/*
 * Keeps one BleCache in a process-wide ScanManager singleton. start replaces it with a new empty
 * cache, and getBleCache gives every caller that same object until the next start.
 */
package com.qc.ailed.util;

import com.qc.ailed.alarm.BleCache;

/**
 * 应用缓存: holds the one BleCache that the screens and BluetoothLeService share.
 */
public final class AppCache {

    public static final class ScanManager {
        private static final ScanManager instance = new ScanManager();
        /**
         * Null until start runs.
         */
        private BleCache bleCache;

        public static ScanManager getInstance() {
            return instance;
        }

        /**
         * Called by MyApplication.onCreate: every start begins with an empty cache.
         */
        public void start() {
            bleCache = new BleCache();
        }

        public BleCache getBleCache() {
            return bleCache;
        }
    }
}
