/*
 * Robolectric tests that start MainActivity from the package's launch intent with a url extra.
 * They then drive it through WebView client callbacks, back-key events, lifecycle steps,
 * main-looper time jumps and memory callbacks. The shared static helpers build the activity, reach
 * its shadow WebView, collect log messages by tag, and set fake system memory on the shadowed
 * ActivityManager; MemoryManagerTest reuses logs, setMemory and setMemoryBytes. Most checks read
 * the MainActivity and MemoryManager log tags, so tests clear ShadowLog right before the step they
 * inspect, and cleanup() infers from those lines which kind of cleanup ran.
 */
package com.calvovio.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loopback address; the launch test asserts the activity loads exactly this value from the url
     * extra.
     */
    static final String URL = "http://127.0.0.1:8080/";
    /**
     * Matches the delay asserted for the periodic memory check; advancing the main looper by one
     * interval fires exactly one check.
     */
    static final Duration CHECK_INTERVAL = Duration.ofMinutes(30);

    /** 与启动器一样：清单里本包的启动 intent，url 附加值指向本机。 */
    static ActivityController<MainActivity> controller() {
        // Android returns null here when the manifest declares no launcher activity for the
        // package, and putExtra below would then throw.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvovio.h5game");
        intent.putExtra("url", URL);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    static MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already resumed.
        return controller().setup().get();
    }

    static ShadowWebView webView(MainActivity activity) {
        // Relies on the layout holding a WebView under R.id.webView; any other view type fails the
        // cast.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only message text, in logging order; entries gathered since the last
            // ShadowLog.clear() are all included.
            messages.add(item.msg);
        }
        return messages;
    }

    /** 设置系统内存数字，单位 MB。 */
    static void setMemory(long totalMB, long availableMB) {
        // A shift by 20 multiplies by 1,048,576, so 1000 MB becomes 1,048,576,000 bytes.
        setMemoryBytes(totalMB << 20, availableMB << 20);
    }

    static void setMemoryBytes(long totalMem, long availMem) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalMem;
        info.availMem = availMem;
        // The shadowed ActivityManager hands this MemoryInfo to every later getMemoryInfo call
        // until it is set again, and the state is shared with MemoryManagerTest.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** MemoryManager 日志里的清理种类：full、clear+gc、clear 或 none。 */
    static String cleanup() {
        List<String> log = logs("MemoryManager");
        // The full case must be tested first, because a full run also logs the gc and
        // WebView-cache lines and would otherwise be classed as clear+gc.
        if (log.contains("开始完整内存清理流程")) {
            assertTrue(log.stream().anyMatch(m -> m.startsWith("【清理前】")));
            assertTrue(log.stream().anyMatch(m -> m.startsWith("【清理后】")));
            assertTrue(log.contains("WebView缓存清理完成"));
            assertTrue(log.contains("执行垃圾回收..."));
            return "full";
        }
        if (log.contains("执行垃圾回收...")) {
            return log.contains("WebView缓存清理完成") ? "clear+gc" : "gc";
        }
        return log.contains("WebView缓存清理完成") ? "clear" : "none";
    }

    @Test
    public void launchLoadsGameFullscreenAndSchedulesMemoryCheck() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 下一次内存检查排在主线程 30 分钟后
        assertEquals(30, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMinutes());
    }

    @Test
    public void linksStayInWebViewAndPageCallbacksLog() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = URL + "level2.html";

        // A true return means the client handled the link itself, and the next assertion shows it
        // loaded the link in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        // Clearing here drops the launch logs, so the exact list below holds only what these
        // callbacks produce.
        ShadowLog.clear();
        client.onPageFinished(webView, link);
        // The proxy answers getUrl with the link and every other method with Boolean.FALSE, so the
        // client may call only getUrl and boolean getters on this request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(link) : Boolean.FALSE);
        client.onReceivedError(webView, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        // Per the expected list, only 50 and 100 produce a log line; 10 and 99 log nothing, and
        // 100 also adds a MemoryManager entry.
        for (int progress : new int[] {10, 50, 99, 100}) {
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, progress);
        }

        assertEquals(Arrays.asList("页面加载完成: " + link, "WebView error: refused for URL: " + link,
                "加载进度: 50%", "加载进度: 100%"), logs("MainActivity"));
        List<String> memory = logs("MemoryManager");
        // One entry comes from onPageFinished and one from reaching 100%; the error callback adds
        // none.
        assertEquals(2, memory.size());
        assertTrue(memory.get(0).startsWith("【页面加载完成】"));
        assertTrue(memory.get(1).startsWith("【加载100%】"));
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        // 访问过两页：有一步历史
        shadowOf(webView).pushEntryToHistory(URL);
        shadowOf(webView).pushEntryToHistory(URL + "level2.html");

        // With two history entries the first press goes back once and the activity stays open.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After that step no earlier entry remains, so the second press finishes the activity
        // without another goBack.
        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    static void pressBack(MainActivity activity) {
        // Dispatches a full down/up pair, as a real key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backgroundForegroundAndClose() {
        // Stops before resume, which proves the WebView is resumed only from the activity's resume
        // step.
        ActivityController<MainActivity> controller = controller().create().start();
        ShadowWebView webView = webView(controller.get());
        assertFalse(webView.wasOnResumeCalled());

        controller.resume();
        assertTrue(webView.wasOnResumeCalled());

        ShadowLog.clear();
        // Pausing pauses the WebView and also clears its cache, history and form data, and logs a
        // background marker.
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(webView.wasClearHistoryCalled());
        assertTrue(webView.wasClearFormDataCalled());
        assertTrue(logs("MemoryManager").stream().anyMatch(m -> m.startsWith("【后台清理】")));

        controller.stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        ShadowLog.clear();
        // Waiting two intervals means even a check that had already been rescheduled once would
        // log, so silence shows destroy removed the pending check.
        shadowOf(Looper.getMainLooper()).idleFor(CHECK_INTERVAL.multipliedBy(2));
        assertFalse(logs("MainActivity").contains("执行定期内存检查..."));
    }

    @Test
    public void periodicCheckCleansByPressureAndReschedules() {
        MainActivity activity = launch();
        ShadowLog.clear();

        // 400 of 1000 MB free is 60% used, which takes the light path: WebView cache clear only,
        // no GC.
        setMemory(1000, 400);
        shadowOf(Looper.getMainLooper()).idleFor(CHECK_INTERVAL);
        assertTrue(logs("MainActivity").contains("内存状况良好，执行轻量清理"));
        assertEquals("clear", cleanup());
        assertTrue(webView(activity).wasClearCacheCalled());

        // 已用 75%：内存压力，完整清理；检查在又一个 30 分钟后再次执行
        ShadowLog.clear();
        // 250 of 1000 MB free is 75% used, which is treated as memory pressure.
        setMemory(1000, 250);
        shadowOf(Looper.getMainLooper()).idleFor(CHECK_INTERVAL);
        assertTrue(logs("MainActivity").contains("检测到内存压力，开始清理..."));
        assertEquals("full", cleanup());
        // Two intervals (60 min) have passed since launch and the next task is at 90 min, so 90 −
        // 60 = 30 shows each check schedules the next one.
        assertEquals(30, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(CHECK_INTERVAL.multipliedBy(2)).toMinutes());
    }

    @Test
    public void systemMemoryCallbacksCleanByLevel() {
        MainActivity activity = launch();
        // 60% used, the state that took the light path in the periodic test, so the stronger
        // cleanups below follow from the callback level.
        setMemory(1000, 400);

        ShadowLog.clear();
        activity.onLowMemory();
        assertEquals("full", cleanup());

        // 30 falls between UI_HIDDEN (20) and BACKGROUND (40) and matches no constant, and the
        // expected result for it is no cleanup.
        int[] levels = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN,
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE, 30};
        // Pairs with levels by index; RUNNING_LOW is the only level expecting GC without a full
        // cleanup.
        String[] expected = {"clear", "clear+gc", "full", "clear", "full", "full", "full", "none"};
        for (int i = 0; i < levels.length; i++) {
            ShadowLog.clear();
            activity.onTrimMemory(levels[i]);
            // The message names the level, so a failure shows which trim value broke.
            assertEquals("level " + levels[i], expected[i], cleanup());
        }
    }
}
