/*
 * Judges device memory from ActivityManager figures and frees memory for the game's WebView. It
 * calls memory low when under 20% is available and high when over 70% is used. fullMemoryCleanup
 * logs system and app-heap usage, clears the WebView's cache, history and form data, requests a
 * garbage collection, waits 100 ms and logs again. clearAppCache recursively deletes the app's
 * cache directory. Every method reads the context and ActivityManager set once in the constructor.
 */
package com.calvovio.h5game;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;

public class MemoryManager {
    private static final String TAG = "MemoryManager";
    
    // 内存阈值（百分比）
    private static final float LOW_MEMORY_THRESHOLD = 0.2f;  // 20%以下视为低内存
    private static final float HIGH_MEMORY_THRESHOLD = 0.7f; // 70%以上视为内存占用过高
    
    private Context context;
    private ActivityManager activityManager;

    public MemoryManager(Context context) {
        // The application context ties this object's lifetime to the app rather than to the
        // Activity passed in; clearAppCache later reads its cache directory.
        this.context = context.getApplicationContext();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * 检查当前内存状态
     * @return boolean 是否处于低内存状态
     */
    public boolean isLowMemory() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        
        // 计算可用内存百分比
        float availableMemRatio = (float) memInfo.availMem / memInfo.totalMem;
        
        // Strict comparison: with 1.6 GB available of 8 GB the ratio is exactly 0.2 and is not
        // low, while 1.5 GB gives 0.1875 and is.
        boolean isLow = availableMemRatio < LOW_MEMORY_THRESHOLD;
        if (isLow) {
            Log.w(TAG, String.format("低内存警告! 可用内存: %.1f%%, 可用: %dMB, 总计: %dMB",
                availableMemRatio * 100,
                memInfo.availMem / 1024 / 1024,
                memInfo.totalMem / 1024 / 1024));
        }
        return isLow;
    }

    /**
     * 检查内存占用是否过高
     * @return boolean 是否内存占用过高
     */
    public boolean isHighMemoryUsage() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        
        // 计算已使用内存百分比
        float usedMemRatio = (float) (memInfo.totalMem - memInfo.availMem) / memInfo.totalMem;
        
        // With 6 GB used of 8 GB the ratio is 0.75, above 0.7, so this returns true; exactly 70%
        // returns false.
        boolean isHigh = usedMemRatio > HIGH_MEMORY_THRESHOLD;
        if (isHigh) {
            Log.w(TAG, String.format("内存占用过高! 已用内存: %.1f%%, 已用: %dMB, 总计: %dMB",
                usedMemRatio * 100, 
                (memInfo.totalMem - memInfo.availMem) / 1024 / 1024,
                memInfo.totalMem / 1024 / 1024));
        }
        return isHigh;
    }

    /**
     * 清理WebView缓存
     * @param webView 需要清理的WebView
     */
    public void clearWebViewCache(WebView webView) {
        // A null WebView is skipped silently, with nothing logged.
        if (webView == null) return;
        
        // Any exception from the WebView calls is logged and swallowed, so callers cannot tell
        // whether clearing succeeded.
        try {
            Log.i(TAG, "开始清理WebView缓存...");
            // 清理WebView缓存
            webView.clearCache(true);
            
            // 清理WebView的其他缓存，如历史记录等
            webView.clearHistory();
            webView.clearFormData();
            
            Log.i(TAG, "WebView缓存清理完成");
        } catch (Exception e) {
            Log.e(TAG, "清理WebView缓存时出错", e);
        }
    }

    /**
     * 执行垃圾回收
     */
    public void performGarbageCollection() {
        Log.i(TAG, "执行垃圾回收...");
        // System.gc only asks the runtime to collect, so memory may not drop at once.
        System.gc();
        System.runFinalization();
    }

    /**
     * 执行完整的内存清理流程
     * @param webView 需要清理缓存的WebView
     */
    public void fullMemoryCleanup(WebView webView) {
        Log.i(TAG, "开始完整内存清理流程");
        
        // 获取开始时的内存状态
        logMemoryUsage("清理前");
        
        // 清理WebView缓存
        clearWebViewCache(webView);
        
        // 执行垃圾回收
        performGarbageCollection();
        
        // 等待垃圾回收完成
        try {
            // This blocks the calling thread for a fixed 100 ms before the second reading. An
            // interrupt ends the wait early and is only printed, leaving the thread's interrupt
            // flag cleared.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // 获取清理后的内存状态
        logMemoryUsage("清理后");
    }

    /**
     * 记录当前内存使用情况
     * @param prefix 日志前缀
     */
    public void logMemoryUsage(String prefix) {
        // 系统内存信息
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // Integer division truncates, so 1,572,863 bytes logs as 1 MB.
        long totalMB = memInfo.totalMem / 1024 / 1024;
        long usedMB = (memInfo.totalMem - memInfo.availMem) / 1024 / 1024;
        
        // 应用内存信息
        Runtime runtime = Runtime.getRuntime();
        long maxMemoryMB = runtime.maxMemory() / 1024 / 1024;
        long usedAppMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        
        // The percentages use float division, so a zero total gives NaN rather than an exception.
        Log.i(TAG, String.format(
            "【%s】系统内存: %dMB/%dMB (%.1f%%), 应用内存: %dMB/%dMB (%.1f%%)",
            prefix,
            usedMB, totalMB, (float) usedMB / totalMB * 100,
            usedAppMemoryMB, maxMemoryMB, (float) usedAppMemoryMB / maxMemoryMB * 100
        ));
    }

    /**
     * 清理应用缓存目录
     */
    public void clearAppCache() {
        try {
            Log.i(TAG, "清理应用缓存目录...");
            File cacheDir = context.getCacheDir();
            // A null or non-directory cache path is skipped. deleteDir's result is ignored, so the
            // completion message logs even after a partial delete.
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteDir(cacheDir);
            }
            Log.i(TAG, "应用缓存目录清理完成");
        } catch (Exception e) {
            Log.e(TAG, "清理应用缓存时出错", e);
        }
    }

    /**
     * 递归删除目录
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    // The first child that fails to delete stops the walk and leaves the remaining
                    // entries in place.
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            // Children are removed first because a non-empty directory cannot be deleted; this
            // also deletes the cache directory itself.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            // A null or missing path reports failure.
            return false;
        }
    }
}
