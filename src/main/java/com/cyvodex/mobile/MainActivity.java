/*
 * Hosts the Capacitor web view and keeps main-frame navigation on URLs accepted by isTrusted,
 * handing other main-frame links to openExternal. It records main-frame load failures in failedUrl
 * and loadFailed, paints an inline reconnect page, and reloads the failed URL up to three times
 * with growing delays once a validated network appears. File exports arrive from MobilePlugin
 * through offerFile, are written by DocumentFiles on one background thread, then offered as save,
 * share or preview. fileBusy limits this to one export at a time, and pendingSave and pendingFile
 * carry a save across the system picker. The last page visited is kept in preferences and reloaded
 * on a fresh launch.
 */
package com.cyvodex.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Also the value stored for logged-out sessions, which onCreate treats as nothing to restore.
     */
    static final String ORIGIN = "https://portal.example";
    /**
     * pendingSave and pendingFile are set only between launching the save picker and receiving its
     * result; fileBusy stays true from offerFile until one of the outcome handlers clears it.
     */
    private PluginCall pendingSave;
    private File pendingFile;
    private boolean fileBusy;
    private ActivityResultLauncher<Intent> savePicker;
    /**
     * A single thread runs all file I/O, so writing an export and copying it out never overlap.
     */
    private final ExecutorService fileWorker = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "visapath-file-io"));

    /**
     * Accepts only https on one exact host, with the default port or 443 and no user info. For
     * example, a URL with "user@" fails the user-info check, and any http URL fails the scheme
     * check.
     */
    public static boolean isTrusted(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme())
            && "portal.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null;
    }

    /**
     * Skips API and admin paths. When loggedIn is false it stores ORIGIN instead of the URL, and
     * onCreate then skips loading it.
     */
    void remember(String value, boolean loggedIn) {
        if (!isTrusted(value)) return;
        String path = Uri.parse(value).getPath();
        if (path == null || path.startsWith("/api/") || path.startsWith("/admin")) return;
        getPreferences(MODE_PRIVATE).edit().putString("lastUrl", loggedIn ? value : ORIGIN).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate builds the bridge.
        registerPlugin(MobilePlugin.class);
        super.onCreate(savedInstanceState);
        if (bridge == null) return;
        // The pending pair is cleared before anything else, so a late or repeated result cannot
        // reuse it; call is null when no save was started.
        savePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            PluginCall call = pendingSave;
            File source = pendingFile;
            pendingSave = null;
            pendingFile = null;
            if (call == null) return;
            // A cancelled picker, or a result without a document Uri, ends the export here with
            // the CANCELLED code.
            if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null) {
                fileBusy = false;
                call.reject("已取消保存。", "CANCELLED");
                return;
            }
            Uri target = result.getData().getData();
            // Copying runs off the UI thread, and fileBusy is reset back on the UI thread, so it
            // is only ever written there.
            fileWorker.execute(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                    // openOutputStream may return null; throwing sends that case to the reject
                    // below.
                    if (output == null) throw new IOException();
                    DocumentFiles.copy(source, output);
                    call.resolve(new JSObject().put("saved", true));
                } catch (Exception ignored) {
                    call.reject("保存未完成，请重试。");
                } finally {
                    runOnUiThread(() -> fileBusy = false);
                }
            });
        });
        WebView web = bridge.getWebView();
        WebView.setWebContentsDebuggingEnabled(false);
        web.setBackgroundColor(Color.rgb(248, 250, 248));
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // Local file URLs are blocked while content URIs stay allowed, and third-party cookies are
        // turned off for this web view.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Pads the view by the system bars and cutout, and pads the bottom by the taller of the
        // bottom bar or the keyboard. For example, a 48px bar with a 300px keyboard gives 300px of
        // bottom padding. CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(web, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new load starts without a failure flag, but failedUrl is kept so recovery
                // can still target it.
                loadFailed = false;
                super.onPageStarted(view, url, favicon);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigation is left to the web view.
                if (!request.isForMainFrame()) return false;
                String requested = request.getUrl().toString();
                // Returning false lets the web view load isTrusted URLs itself; any other URL is
                // opened outside the app and the load is cancelled.
                if (isTrusted(requested)) return false;
                openExternal(requested);
                return true;
            }
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A failure recorded during this load shows the error page, even when the finished
                // URL is a different one.
                if (loadFailed && failedUrl != null) {
                    showNetworkError();
                    return;
                }
                if (!isTrusted(url)) return;
                if (loadFailed) {
                    showNetworkError();
                    return;
                }
                // Detects the site's own "temporarily unavailable" page or a previously shown error page.
                view.evaluateJavascript("(()=>document.body?.innerText.trim()==='页面暂时无法加载，请稍后刷新。'||!!document.querySelector('[data-vp-network-error]'))()", value -> {
                    // A false result counts as a healthy page and resets the retry budget and the
                    // backoff.
                    if ("true".equals(value)) {
                        failedUrl = url;
                        loadFailed = true;
                        showNetworkError();
                    } else {
                        failedUrl = null;
                        recoveryAttempts = 0;
                        recoveryDelay = 0;
                    }
                });
                // Runs the bundled adapter script again after each isTrusted page finishes. Read
                // failures are ignored so the page still shows.
                try (InputStream stream = getAssets().open("public/native-adapter.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = stream.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    view.evaluateJavascript(new String(output.toByteArray(), StandardCharsets.UTF_8), null);
                } catch (Exception ignored) {}
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only 5xx responses for an isTrusted main frame count as failures, so a 404 stays
                // visible as the site's own page. The error page is drawn later, in
                // onPageFinished.
                if (request.isForMainFrame() && isTrusted(request.getUrl().toString()) && errorResponse.getStatusCode() >= 500) {
                    loadFailed = true;
                    failedUrl = request.getUrl().toString();
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Network-level failures show the error page at once, without waiting for the page
                // to finish.
                if (request.isForMainFrame() && isTrusted(request.getUrl().toString())) {
                    loadFailed = true;
                    failedUrl = request.getUrl().toString();
                    showNetworkError();
                }
            }
        });
        // Downloads from other hosts go to openExternal. For isTrusted URLs the download is
        // started again inside the page by clicking a temporary anchor; JSONObject.quote turns the
        // URL and file name into JS string literals.
        web.setDownloadListener((url, userAgent, dispositionText, mime, length) -> {
            if (!isTrusted(url)) {
                openExternal(url);
                return;
            }
            String fileName = URLUtil.guessFileName(url, dispositionText, mime);
            web.evaluateJavascript("(()=>{const a=document.createElement('a');a.href="+JSONObject.quote(url)+";a.download="+JSONObject.quote(fileName)+";a.click()})()", null);
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The page gets the back press first, through a native handleBack hook and then a
                // visible mobile close button. Only when the script returns false does the web
                // view go back or the task move to the background.
                web.evaluateJavascript("(()=>{if(window.__visaPathNative?.handleBack)return window.__visaPathNative.handleBack();const close=document.querySelector('.vc-mobile-close');if(close&&close.getClientRects().length){close.click();return true}return false})()", value -> {
                    if ("true".equals(value)) return;
                    if (web.canGoBack()) web.goBack();
                    else moveTaskToBack(true);
                });
            }
        });
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new default network and a network becoming validated both schedule a retry on the UI
        // thread, because retryFailedPage uses the web view and these plain fields.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { runOnUiThread(MainActivity.this::retryFailedPage); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    runOnUiThread(MainActivity.this::retryFailedPage);
                }
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
        String restored = getPreferences(MODE_PRIVATE).getString("lastUrl", ORIGIN);
        // Restores only on a fresh launch, since a recreated activity has a saved state; ORIGIN
        // means there is nothing to restore.
        if (savedInstanceState == null && isTrusted(restored) && !ORIGIN.equals(restored)) web.loadUrl(restored);
    }

    /**
     * failedUrl is the main-frame URL waiting for recovery. recoveryAttempts caps reloads at
     * three, and recoveryDelay lengthens each wait; both reset after a page passes the
     * onPageFinished check.
     */
    private String failedUrl;
    private boolean loadFailed;
    private ConnectivityManager.NetworkCallback networkCallback;
    private int recoveryAttempts = 0;
    private boolean retryScheduled = false;
    private int recoveryDelay = 0;

    private void retryFailedPage() {
        // Does nothing without a failed URL, while a retry is already queued, after three
        // attempts, or while finishing.
        if (failedUrl == null || retryScheduled || recoveryAttempts >= 3 || isFinishing()) return;
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(active);
        // Waits for a validated active network; the onCapabilitiesChanged callback calls this
        // again when validation arrives.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
        retryScheduled = true;
        // Delays grow linearly because recoveryDelay is incremented before multiplying: 750 ms,
        // then 1500 ms, then 2250 ms.
        bridge.getWebView().postDelayed(() -> {
            retryScheduled = false;
            if (failedUrl != null && !isFinishing()) {
                recoveryAttempts += 1;
                bridge.getWebView().loadUrl(failedUrl);
            }
        }, 750L * ++recoveryDelay);
    }

    private void showNetworkError() {
        // Replaces the body with an inline error page, then tries an automatic retry. The page's
        // data-vp-network-error marker is what the onPageFinished check looks for, and its button
        // uses location.replace, so no extra history entry is added.
        if (failedUrl == null || isFinishing()) return;
        String page = "<main data-vp-network-error style='max-width:420px;margin:18vh auto;padding:28px;font:17px/1.7 system-ui;color:#163e30'><h1 style='font-size:25px'>连接暂时中断</h1><p>检查网络后重试，原来的账号和任务会保留。</p><button id='vp-native-retry' style='padding:13px 28px;border:0;border-radius:14px;background:#62dab0;color:#123d2e;font:600 17px system-ui'>重新连接</button></main>";
        bridge.getWebView().evaluateJavascript("(()=>{document.body.innerHTML="+JSONObject.quote(page)+";document.getElementById('vp-native-retry').onclick=()=>location.replace("+JSONObject.quote(failedUrl)+");})()", null);
        retryFailedPage();
    }

    /**
     * Returns false for null, for schemes outside the four listed, or when no app can handle the
     * link. http and https open in a Custom Tab, and mailto and tel go to the system handler.
     */
    boolean openExternal(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (!Arrays.asList("https", "http", "mailto", "tel").contains(scheme)) return false;
        try {
            if ("https".equals(scheme) || "http".equals(scheme)) {
                new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri);
            } else startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Called on the UI thread through MobilePlugin's wrapper, so fileBusy is only ever touched
     * there.
     */
    void offerFile(byte[] content, String name, String mime, PluginCall call) {
        // A second export while one is running is rejected without affecting the first.
        if (fileBusy) {
            call.reject("请先完成当前文件保存。");
            return;
        }
        fileBusy = true;
        // Path separators, reserved characters and control characters become underscores; for
        // example, "a/b:c.pdf" becomes "a_b_c.pdf".
        String requested = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (requested.trim().isEmpty()) requested = "resume.pdf";
        // Keeps the last 160 characters so the extension survives; a 200-character name loses its
        // first 40.
        final String safeName = requested.length() > 160 ? requested.substring(requested.length() - 160) : requested;
        // A MIME type containing a newline falls back to the generic binary type.
        final String safeMime = mime.contains("\n") ? "application/octet-stream" : mime;
        fileWorker.execute(() -> {
            try {
                File source = DocumentFiles.create(new File(getCacheDir(), "documents"), safeName, content);
                runOnUiThread(() -> {
                    // The activity may have closed while the file was being written, so the call
                    // is rejected instead of showing a dialog.
                    if (isFinishing() || isDestroyed()) {
                        fileBusy = false;
                        call.reject("页面已关闭，请重新下载。");
                    } else showFileActions(source, safeName, safeMime, call);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    fileBusy = false;
                    call.reject("未能准备文件，请重试。");
                });
            }
        });
    }

    private void showFileActions(File source, String safeName, String safeMime, PluginCall call) {
        // Item 0 saves through the system picker and leaves fileBusy set until the picker returns.
        // Items 1 and 2 share or preview the file through the FileProvider and finish the call as
        // soon as the chooser starts.
        new AlertDialog.Builder(this).setTitle(safeName).setItems(new String[]{"保存到文件", "分享", "预览"}, (dialog, choice) -> {
            if (choice == 0) {
                pendingSave = call;
                pendingFile = source;
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(safeMime).putExtra(Intent.EXTRA_TITLE, safeName);
                try {
                    savePicker.launch(save);
                } catch (Exception ignored) {
                    fileBusy = false;
                    pendingSave = null;
                    pendingFile = null;
                    call.reject("无法打开文件保存器。");
                }
                return;
            }
            Uri shared = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", source);
            Intent action = choice == 1
                ? new Intent(Intent.ACTION_SEND).setType(safeMime).putExtra(Intent.EXTRA_STREAM, shared)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(shared, safeMime);
            action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the URI so the read grant reaches whichever app is picked in
            // the chooser.
            action.setClipData(ClipData.newRawUri(safeName, shared));
            try {
                startActivity(Intent.createChooser(action, safeName));
                call.resolve(new JSObject().put("opened", true));
            } catch (ActivityNotFoundException ignored) {
                call.reject("手机上没有能打开此文件的应用，请选择保存到文件。");
            } finally {
                fileBusy = false;
            }
        }).setOnCancelListener(dialog -> {
            // Backing out of the dialog rejects with the CANCELLED code, the same one the picker
            // path uses.
            fileBusy = false;
            call.reject("已取消。", "CANCELLED");
        }).show();
    }

    @Override public void onPause() {
        // Sends pagehide to page scripts and flushes cookies to storage before the activity
        // pauses.
        if (bridge != null) bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('pagehide'))", null);
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * shutdown refuses new file jobs but lets a job already queued finish.
     */
    @Override public void onDestroy() {
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        fileWorker.shutdown();
        super.onDestroy();
    }
}
