/*
 * Drives MainActivity under Robolectric the way the device host would: plugin calls go in as JSON
 * through the page's bridge interface, and web view events are fed straight to the WebViewClient
 * installed during setup. The recording shadow is the only channel back from the activity.
 * result() finds a call's answer among the recorded scripts by callback id, and answer() plays the
 * page's side of a script the activity is waiting on. start() builds a fresh activity for every
 * test. Tests that read "call1", "call2" and so on depend on the per-test counter behind post().
 */
package com.cyvodex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Each job of the app, entered as the host does: plugin calls through the page's bridge, web view events through the client that onCreate set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.RecordingWebView.class})
public class MainActivityTest {
    /** The host's service worker controller, which a device has and Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call builds a new anonymous controller whose settings getter returns null and whose
         * client setter drops the client, so activity setup can reach the service worker API
         * without a backend.
         */
        @Implementation protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's web view, keeping every script evaluated in the page with its callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Parallel lists: entry i of scripts and entry i of callbacks come from the same
         * evaluateJavascript call, and answer() relies on that pairing.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The base shadow still handles the call first, so its own bookkeeping is unchanged by
            // the recording.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    // A page on the portal host, used throughout as the trusted page that is remembered, retried
    // and answered for.
    private static final String CASES = "https://portal.example/cases";
    // A host-lookup failure, standing for lost connectivity in the network tests.
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private RecordingWebView page;
    private WebViewClient client;
    // Per-test sequence behind callback ids; the nth post() in a test gets "call" followed by n.
    private int calls;

    @Before public void start() {
        // The current WebView package is set before setup() so that anything reading it during
        // activity creation finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
        // Shadow.extract yields a RecordingWebView here because the class-level @Config registers
        // it as the WebView shadow.
        page = Shadow.extract(web);
        // The client is captured once, so tests invoke its callbacks directly instead of driving
        // real page loads.
        client = page.getWebViewClient();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times at 10 ms, about ten seconds in all, idling the main looper each
        // round so work the activity posted to the main thread can run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop makes a timeout fail the test rather than return quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Posts a call to VisaPathMobile as the page's bridge does; returns its callback id. */
    private String post(String method, String options) {
        // Pre-increment, so the first call in a test is "call1".
        String id = "call" + ++calls;
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"VisaPathMobile\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the answer that the page gets for a call. */
    private JSONObject result(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        await(() -> page.scripts.stream().anyMatch(script -> script.contains(marker)));
        // The reply script wraps the JSON in a single function call, so the text between the first
        // '(' and the last ')' is the object; for f({"callbackId":"call1"}) that is
        // {"callbackId":"call1"}.
        String script = page.scripts.stream().filter(s -> s.contains(marker)).findFirst().get();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private JSONObject call(String method, String options) throws Exception {
        return result(post(method, options));
    }

    /** The message and code that a call was rejected with. */
    private static String rejection(JSONObject result) throws Exception {
        assertFalse(result.getBoolean("success"));
        JSONObject error = result.getJSONObject("error");
        // optString gives "" when no code is present, and trim drops the trailing space: message M
        // with code CANCELLED gives "M CANCELLED", without a code just "M".
        return (error.getString("message") + " " + error.optString("code")).trim();
    }

    /** Answers, as the page would, the last script evaluated that contains the given text. */
    private void answer(String contains, String value) {
        // Scans from the newest script backwards, so the most recent match is answered and its
        // callback is found at the same index.
        int index = page.scripts.size() - 1;
        while (!page.scripts.get(index).contains(contains)) index--;
        page.callbacks.get(index).onReceiveValue(value);
    }

    private String lastScript() {
        return page.scripts.get(page.scripts.size() - 1);
    }

    private Intent nextStarted() {
        // Each call consumes one started intent and returns null once none are left, which the
        // navigation test uses to prove nothing launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary; the rest describe a plain user GET.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String saveOptions(String name, String text) {
        // The text is encoded as UTF-8 before base64, so multi-byte characters survive the round
        // trip checked later.
        return "{\"base64\":\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\",\"name\":\"" + name + "\",\"mime\":\"application/pdf\"}";
    }

    /** Sends saveFile and waits for its dialog. */
    private AlertDialog saveFile(String name, String text) throws Exception {
        // Clearing the last dialog first makes the wait below see this call's dialog, not one left
        // from an earlier save.
        ShadowAlertDialog.reset();
        post("saveFile", saveOptions(name, text));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void launchOpensPortalAndReopensRememberedPage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("VisaPathMobile"));
        System.out.println("MainActivity opened " + page.getLastLoadedUrl());
        // The activity starts at the portal root with file access turned off.
        assertEquals("https://portal.example", page.getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertTrue(call("remember", "{\"url\":\"" + CASES + "\",\"authenticated\":true}").getBoolean("success"));
        // A second activity in the same test shares the stored preferences, so it opens the page
        // remembered just above.
        WebView reopened = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        assertEquals(CASES, shadowOf(reopened).getLastLoadedUrl());
    }

    @Test public void adapterIsInjectedAndDownloadsReachThePageOrLeaveIt() throws Exception {
        String adapter = new String(activity.getAssets().open("public/native-adapter.js").readAllBytes(), StandardCharsets.UTF_8);
        // The adapter must appear inside HTML served through the bridge's local server.
        InputStream injected = activity.getBridge().getLocalServer().getJavaScriptInjectedStream(new ByteArrayInputStream("<head></head>".getBytes()));
        assertTrue(new String(injected.readAllBytes(), StandardCharsets.UTF_8).contains(adapter));
        client.onPageFinished(web, CASES);
        client.onPageFinished(web, "https://elsewhere.example/");
        // Finishing an off-portal page evaluates nothing, so the adapter stays the last script and
        // appears exactly once.
        assertEquals(adapter, lastScript());
        assertEquals(1, page.scripts.stream().filter(adapter::equals).count());

        // A same-host download becomes an anchor click inside the page, with the file name taken
        // from Content-Disposition; an off-host download leaves the app as a VIEW intent.
        page.getDownloadListener().onDownloadStart("https://portal.example/files/7", "agent", "attachment; filename=\"cv 7.pdf\"", "application/pdf", 10);
        assertTrue(lastScript().contains("a.href=" + JSONObject.quote("https://portal.example/files/7") + ";a.download=\"cv 7.pdf\";a.click()"));
        page.getDownloadListener().onDownloadStart("https://files.example/7.pdf", "agent", null, "application/pdf", 10);
        assertEquals(Uri.parse("https://files.example/7.pdf"), nextStarted().getData());
    }

    @Test public void rememberStoresOnlyTrustedPagesFromTrustedPages() throws Exception {
        // API, admin and off-host URLs are refused, so nothing is stored.
        for (String url : new String[] {"https://portal.example/api/me", "https://portal.example/admin", "https://elsewhere.example/"}) {
            call("remember", "{\"url\":\"" + url + "\",\"authenticated\":true}");
        }
        assertNull(activity.getPreferences(Activity.MODE_PRIVATE).getString("lastUrl", null));
        call("remember", "{\"url\":\"" + CASES + "\",\"authenticated\":false}");
        // An unauthenticated remember stores the portal root rather than the page it names.
        assertEquals("https://portal.example", activity.getPreferences(Activity.MODE_PRIVATE).getString("lastUrl", null));
        // With the web view on another host, the call is rejected whatever its arguments.
        web.loadUrl("https://elsewhere.example/");
        assertEquals("此操作仅限 VisaPath 页面。", rejection(call("remember", "{\"url\":\"" + CASES + "\",\"authenticated\":true}")));
    }

    @Test public void openExternalUsesCustomTabOrViewAndRejectsTheRest() throws Exception {
        assertTrue(call("openExternal", "{\"url\":\"https://help.example/\"}").getBoolean("success"));
        // An https link opens in a custom tab, seen through the session extra; mailto goes out as
        // a plain VIEW.
        assertTrue(nextStarted().hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(call("openExternal", "{\"url\":\"mailto:help@portal.example\"}").getBoolean("success"));
        assertEquals(Uri.parse("mailto:help@portal.example"), nextStarted().getData());
        assertEquals("无法打开该链接，请稍后重试。", rejection(call("openExternal", "{\"url\":\"intent://help\"}")));
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("无法打开该链接，请稍后重试。", rejection(call("openExternal", "{\"url\":\"tel:+100\"}")));
    }

    @Test public void untrustedTopLevelNavigationLeavesTheWebView() {
        // Only a main-frame load off the portal is diverted to an external VIEW; portal pages and
        // off-host subframes stay in the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", true)));
        assertEquals(Uri.parse("https://elsewhere.example/"), nextStarted().getData());
        assertFalse(client.shouldOverrideUrlLoading(web, request(CASES, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://video.example/", false)));
        assertNull(nextStarted());
    }

    @Test public void saveToFilesCopiesIntoTheChosenDocumentOrCancels() throws Exception {
        // Item 0 is saving to files. The ':' in the name becomes '_' both in the picker title and
        // in the cached copy, which is written under a per-export folder before the picker opens.
        shadowOf(saveFile("cv:2026.pdf", "résumé")).clickOnItem(0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("cv_2026.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File[] exports = new File(activity.getCacheDir(), "documents").listFiles();
        assertEquals("résumé", Files.readString(new File(exports[0], "cv_2026.pdf").toPath()));
        File chosen = new File(activity.getFilesDir(), "chosen.pdf");
        // An OK result with a target URI copies the cached bytes there and resolves the original
        // call.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(result("call1").getJSONObject("data").getBoolean("saved"));
        assertEquals("résumé", Files.readString(chosen.toPath()));

        shadowOf(saveFile("cv.pdf", "two")).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker rejects with code CANCELLED.
        assertEquals("已取消保存。 CANCELLED", rejection(result("call2")));
    }

    @Test public void shareAndPreviewHandOutAReadableFileProviderUri() throws Exception {
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_VIEW};
        for (int choice = 1; choice <= 2; choice++) {
            // Item 1 shares and item 2 previews; each pass posts one call, so its id is "call"
            // plus the loop index.
            shadowOf(saveFile("cv.pdf", "page " + choice)).clickOnItem(choice);
            // The started intent is a chooser wrapping the real action in EXTRA_INTENT.
            Intent action = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(actions[choice - 1], action.getAction());
            Uri shared = choice == 1 ? action.getParcelableExtra(Intent.EXTRA_STREAM) : action.getData();
            assertTrue(shared.toString().startsWith("content://com.cyvodex.mobile.fileprovider/"));
            // The read grant lets other apps open the content URI, and the resolver read below
            // proves it serves the saved text.
            assertTrue((action.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream read = activity.getContentResolver().openInputStream(shared)) {
                assertEquals("page " + choice, new String(read.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(result("call" + choice).getJSONObject("data").getBoolean("opened"));
        }
    }

    @Test public void saveFileRejectsBadContentAndASecondFile() throws Exception {
        // 36 MiB plus one base64 character is rejected by size before any decoding.
        assertEquals("文件过大。", rejection(call("saveFile", "{\"base64\":\"" + "A".repeat(36 * 1024 * 1024 + 1) + "\"}")));
        // A single base64 character cannot decode, while an empty string decodes to nothing and
        // gets the empty-or-too-large message.
        assertEquals("文件内容无效。", rejection(call("saveFile", "{\"base64\":\"A\"}")));
        assertEquals("文件为空或超过25MB。", rejection(call("saveFile", "{\"base64\":\"\"}")));
        saveFile("cv.pdf", "first");
        // A second save is refused while the first one's dialog is still open.
        assertEquals("请先完成当前文件保存。", rejection(call("saveFile", saveOptions("cv.pdf", "second"))));
    }

    @Test public void exportsPruneOldEntriesAndRefuseNamesOutsideTheirFolder() throws Exception {
        File root = new File(activity.getCacheDir(), "documents");
        File oldExport = new File(root, "vp-00000000-0000-0000-0000-000000000000");
        File oldFile = new File(root, "stray.pdf");
        File recent = new File(root, "recent.pdf");
        assertTrue(oldExport.mkdirs() && new File(oldExport, "cv.pdf").createNewFile() && oldFile.createNewFile() && recent.createNewFile());
        long twoDaysAgo = System.currentTimeMillis() - Duration.ofDays(2).toMillis();
        // Entries two days old are pruned when the next save is prepared; the recent file must
        // survive.
        assertTrue(oldExport.setLastModified(twoDaysAgo) && oldFile.setLastModified(twoDaysAgo));
        // Dismissing the dialog itself yields a different message from cancelling the picker,
        // though both carry CANCELLED.
        saveFile("cv.pdf", "new").cancel();
        assertEquals("已取消。 CANCELLED", rejection(result("call1")));
        assertFalse(oldExport.exists() || oldFile.exists());
        assertTrue(recent.exists());
        // A name that would resolve outside its export folder fails when the file is prepared.
        assertEquals("未能准备文件，请重试。", rejection(call("saveFile", saveOptions("..", "x"))));
    }

    @Test public void networkFailureShowsErrorPageAndRetriesThreeTimes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A subframe failure is ignored and evaluates no script.
        client.onReceivedError(web, request(CASES, false), OFFLINE);
        assertTrue(page.scripts.isEmpty());
        client.onReceivedError(web, request(CASES, true), OFFLINE);
        // A main-frame failure injects an error page whose retry replaces the location with the
        // failed URL.
        assertTrue(lastScript().contains("重新连接") && lastScript().contains("location.replace(" + JSONObject.quote(CASES) + ")"));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // The shadow does not fire network callbacks itself, so each registered one is told the
        // active network is now validated.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated));
        // Retries after each main-frame failure wait 750 ms times the attempt number; idling one
        // millisecond short and then the last millisecond shows each reload fires exactly on time.
        for (int delay : new int[] {750, 1500, 2250}) {
            web.loadUrl("https://portal.example/other");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals("https://portal.example/other", page.getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(CASES, page.getLastLoadedUrl());
            // Restarting and failing again counts as the next attempt, so the fourth failure below
            // schedules no retry even after ten seconds.
            client.onPageStarted(web, CASES, null);
            client.onReceivedError(web, request(CASES, true), OFFLINE);
        }
        web.loadUrl("https://portal.example/other");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("https://portal.example/other", page.getLastLoadedUrl());

        // A good page resets the count; a 5xx answer shows the error page when the page finishes.
        client.onPageStarted(web, CASES, null);
        client.onPageFinished(web, CASES);
        // Answering "false" to the page's unavailable check marks the page good and resets the
        // attempt count.
        answer("页面暂时无法加载", "false");
        client.onPageStarted(web, CASES, null);
        // A 5xx on the main frame defers the error page to onPageFinished, and the 750 ms retry
        // that follows shows the count was reset.
        client.onReceivedHttpError(web, request(CASES, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        client.onPageFinished(web, CASES);
        assertTrue(lastScript().contains("data-vp-network-error"));
        web.loadUrl("https://portal.example/other");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(CASES, page.getLastLoadedUrl());

        // The site's own "temporarily unavailable" page.
        client.onPageStarted(web, "https://portal.example/busy", null);
        client.onPageFinished(web, "https://portal.example/busy");
        // "true" means the site served its unavailable page, which is replaced by the error page
        // retrying that URL.
        answer("页面暂时无法加载", "true");
        assertTrue(lastScript().contains("location.replace(" + JSONObject.quote("https://portal.example/busy") + ")"));
    }

    @Test public void backAsksThePageThenHistoryThenMovesTaskBack() {
        page.setCanGoBack(true);
        // Back first asks the page through a handleBack script; "true" means the page handled it,
        // and "false" falls through to web history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer("handleBack", "true");
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer("handleBack", "false");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history, a second script checks the page's close control; "false" sends the task
        // to the back without navigating.
        answer(".vc-mobile-close", "false");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void pauseTellsThePageAndDestroyUnregistersTheNetworkCallback() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered while the activity lives, and destroy removes
        // it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.pause();
        assertTrue(page.scripts.contains("window.dispatchEvent(new Event('pagehide'))"));
        controller.stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
