/*
 * Robolectric tests for MemoryManager, built on the application context, that check the strict
 * low-memory and high-usage thresholds, how logged usage is turned into MB, deletion of the cache
 * directory, and a null WebView passed to cache clearing. They reuse MainActivityTest's helpers to
 * set system memory and read logs by tag.
 */
package com.calvovio.h5game;

import static com.calvovio.h5game.MainActivityTest.logs;
import static com.calvovio.h5game.MainActivityTest.setMemory;
import static com.calvovio.h5game.MainActivityTest.setMemoryBytes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test, so every test gets its own MemoryManager.
     */
    private final MemoryManager memoryManager = new MemoryManager(context);

    @Test
    public void memoryRulesAreStrictAtTheirThresholds() {
        // 200 of 1000 MB free is exactly 20% and not low, while 199 is low, so low means strictly
        // below 20% available.
        setMemory(1000, 200);
        assertFalse(memoryManager.isLowMemory());
        setMemory(1000, 199);
        assertTrue(memoryManager.isLowMemory());

        // 300 MB free is 70% used and not high, while 299 (70.1%) is high, so the threshold is
        // strictly above 70% used.
        setMemory(1000, 300);
        assertFalse(memoryManager.isHighMemoryUsage());
        setMemory(1000, 299);
        assertTrue(memoryManager.isHighMemoryUsage());
    }

    @Test
    public void logMemoryUsageComputesUsedFromBytes() {
        // Used is 6143.2 MB in bytes and shows as 6143; subtracting truncated MB values (8191 −
        // 2047) would give 6144, which the assertion rejects.
        setMemoryBytes(Math.round(8191.1 * 1024 * 1024), Math.round(2047.9 * 1024 * 1024));

        memoryManager.logMemoryUsage("测试");
        assertTrue(logs("MemoryManager").get(0).startsWith("【测试】系统内存: 6143MB/8191MB"));
    }

    @Test
    public void clearAppCacheRemovesCacheDirectoryWithNestedEntries() throws IOException {
        File cacheDir = context.getCacheDir();
        File nested = new File(cacheDir, "a/b");
        assertTrue(nested.mkdirs());
        // Files at both nested and top level mean the delete has to recurse before the directory
        // can go.
        new FileOutputStream(new File(nested, "c.bin")).close();
        new FileOutputStream(new File(cacheDir, "d.bin")).close();

        memoryManager.clearAppCache();
        // The cache directory itself is gone, not just emptied.
        assertFalse(cacheDir.exists());
    }

    @Test
    public void clearWebViewCacheIgnoresNull() {
        // Clearing first makes the empty check cover only this call: null yields no log and no
        // exception.
        ShadowLog.clear();
        memoryManager.clearWebViewCache(null);
        assertTrue(logs("MemoryManager").isEmpty());
    }
}
