/*
 * Hosts an HTML5 game in a full-screen WebView and ties WebView lifecycle and memory handling to
 * the activity's callbacks. onCreate sets window flags, then creates the MemoryManager and a
 * main-looper Handler before configuring the WebView, so the clients and the periodic task find
 * those fields already set. A self-rescheduling runnable checks memory every thirty minutes and
 * picks a full or a light cleanup. onPause, onLowMemory and onTrimMemory trigger cleanups on
 * system signals, and onDestroy removes the pending check before destroying the WebView.
 */
package com.calvovio.h5game;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; startMemoryCheck divides by 60000 to log it as 30 minutes.
     */
    private static final long MEMORY_CHECK_INTERVAL = 30 * 60 * 1000; // 30分钟
    
    private WebView webView;
    private MemoryManager memoryManager;
    private Handler memoryCheckHandler;
    
    /**
     * Runs on the main looper, so it touches webView on the UI thread. Either a high-usage or a
     * low-memory report selects fullMemoryCleanup; otherwise only clearWebViewCache runs. Because
     * it reposts itself on every run, removing it in stopMemoryCheck is the only thing that ends
     * the cycle.
     */
    private final Runnable memoryCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "执行定期内存检查...");
            memoryManager.logMemoryUsage("定期检查");
            
            // 检查是否需要清理
            if (memoryManager.isHighMemoryUsage() || memoryManager.isLowMemory()) {
                Log.w(TAG, "检测到内存压力，开始清理...");
                memoryManager.fullMemoryCleanup(webView);
            } else {
                Log.i(TAG, "内存状况良好，执行轻量清理");
                memoryManager.clearWebViewCache(webView);
            }
            
            // 明确重新安排下一次内存检查
            memoryCheckHandler.postDelayed(this, MEMORY_CHECK_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "========== H5游戏启动 ==========");
        
        // 设置全屏模式
        setupFullScreen();
        
        // setupFullScreen runs before the layout is set, so the flags are already on the window
        // when the content appears.
        setContentView(R.layout.activity_main);
        
        // 初始化内存管理器
        memoryManager = new MemoryManager(this);
        // Must exist before startMemoryCheck, which posts on it at once and would throw a
        // NullPointerException on a null handler.
        memoryCheckHandler = new Handler(Looper.getMainLooper());
        
        // 记录应用启动时的内存状态
        memoryManager.logMemoryUsage("应用启动");
        
        // 初始化WebView
        webView = findViewById(R.id.webView);
        // webView has to be looked up first; the clients installed here read memoryManager, which
        // is already assigned at this point.
        setupWebView();
        
        // 启动内存监控
        startMemoryCheck();
        
        // 加载网址（intent 的 url 附加值可指向别处，代替下面三个地址）
        String url = getIntent().getStringExtra("url");
        // A non-null "url" extra replaces the default addresses entirely.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl("http://203.0.113.1:36666/");
            webView.loadUrl("http://203.0.113.2:36755/");
            webView.loadUrl("http://203.0.113.3:8020/indexapp.html");
        }
        
        Log.i(TAG, "WebView初始化完成，开始加载游戏");
    }

    private void setupFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the
        // hide flags, and the layout flags let content draw in the space the bars would take.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        
        // 启用数据库存储
        webSettings.setDatabaseEnabled(true);
        
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // 启用缩放功能
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        webSettings.setDisplayZoomControls(false);
        
        // 自适应屏幕
        webSettings.setUseWideViewPort(true);
        // Together with the wide viewport, this zooms out so a page's declared width fits the
        // screen.
        webSettings.setLoadWithOverviewMode(true);
        
        // 允许混合内容（HTTP和HTTPS）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        
        // 启用文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        
        // 启用硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 处理URL重定向，保持在当前WebView中加载
                Log.d(TAG, "Loading URL: " + url);
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "页面加载完成: " + url);
                
                // 页面加载完成后记录内存状态
                if (memoryManager != null) {
                    memoryManager.logMemoryUsage("页面加载完成");
                }
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e(TAG, "WebView error: " + error.getDescription() + " for URL: " + request.getUrl());
            }
        });
        
        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                
                // 抽样记录加载进度（避免日志过多）
                if (newProgress == 25 || newProgress == 50 || newProgress == 75 || newProgress == 100) {
                    Log.d(TAG, "加载进度: " + newProgress + "%");
                    
                    if (newProgress == 100 && memoryManager != null) {
                        memoryManager.logMemoryUsage("加载100%");
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only when it is empty does the default activity
        // behaviour run.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // Forwarding pause and resume lets the WebView suspend and restart its own work
            // together with the activity.
            webView.onPause();
        }
        
        // 应用进入后台时执行清理
        Log.i(TAG, "应用进入后台，清理缓存");
        // This runs on every pause, including short ones where the activity stays partly visible.
        if (memoryManager != null && webView != null) {
            memoryManager.clearWebViewCache(webView);
            memoryManager.logMemoryUsage("后台清理");
        }
    }
    
    @Override
    protected void onDestroy() {
        // Removing the pending check first keeps the runnable from firing later against a
        // destroyed WebView; super.onDestroy runs last.
        stopMemoryCheck();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(TAG, "系统低内存警告！执行紧急清理");
        if (memoryManager != null && webView != null) {
            memoryManager.fullMemoryCleanup(webView);
        }
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory调用，级别: " + level);
        
        if (memoryManager == null || webView == null) {
            return;
        }
        
        // Running-low clears the cache and requests garbage collection; running-critical and the
        // BACKGROUND, MODERATE and COMPLETE levels get a full cleanup; UI_HIDDEN and
        // RUNNING_MODERATE only clear the cache. Any other level matches no case and does nothing.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
                Log.w(TAG, "内存不足，清理WebView缓存");
                memoryManager.clearWebViewCache(webView);
                memoryManager.performGarbageCollection();
                break;
                
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.w(TAG, "内存严重不足，执行完整清理");
                memoryManager.fullMemoryCleanup(webView);
                break;
                
            case TRIM_MEMORY_UI_HIDDEN:
                Log.i(TAG, "UI不可见，执行后台清理");
                memoryManager.clearWebViewCache(webView);
                break;
                
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Log.w(TAG, "应用在后台且系统内存紧张，执行完整清理");
                memoryManager.fullMemoryCleanup(webView);
                break;
                
            case TRIM_MEMORY_RUNNING_MODERATE:
                Log.i(TAG, "内存开始紧张，清理缓存");
                memoryManager.clearWebViewCache(webView);
                break;
        }
    }
    
    private void startMemoryCheck() {
        Log.i(TAG, "启动定期内存检查，间隔: " + (MEMORY_CHECK_INTERVAL / 60000) + "分钟");
        // 安排第一次检查，之后由检查任务自行重新安排
        memoryCheckHandler.postDelayed(memoryCheckRunnable, MEMORY_CHECK_INTERVAL);
    }
    
    private void stopMemoryCheck() {
        if (memoryCheckHandler != null) {
            Log.i(TAG, "停止定期内存检查");
            // Drops every queued post of this runnable, so no further check runs and nothing
            // reposts it.
            memoryCheckHandler.removeCallbacks(memoryCheckRunnable);
        }
    }
}
