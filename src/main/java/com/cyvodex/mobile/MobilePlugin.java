/*
 * Exposes three bridge methods to page scripts. Each runs its action on the UI thread, and only
 * while the web view's current URL passes MainActivity.isTrusted. saveFile also checks size and
 * Base64 validity before handing the bytes to offerFile.
 */
package com.cyvodex.mobile;

import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VisaPathMobile")
public class MobilePlugin extends Plugin {
    /**
     * Injects the adapter before page loads; MainActivity also runs it again after each isTrusted
     * page finishes.
     */
    @Override public void load() { bridge.injectScriptBeforeLoad("native-adapter.js"); }

    /**
     * The URL is read when the action runs, on the UI thread, where WebView calls belong;
     * otherwise the call is rejected and the action is skipped.
     */
    private void trusted(PluginCall call, Runnable action) {
        getActivity().runOnUiThread(() -> {
            if (!MainActivity.isTrusted(bridge.getWebView().getUrl())) {
                call.reject("此操作仅限 VisaPath 页面。");
                return;
            }
            action.run();
        });
    }

    @PluginMethod public void remember(PluginCall call) {
        trusted(call, () -> {
            ((MainActivity) getActivity()).remember(call.getString("url"), call.getBoolean("authenticated", false));
            call.resolve();
        });
    }

    @PluginMethod public void openExternal(PluginCall call) {
        trusted(call, () -> {
            if (((MainActivity) getActivity()).openExternal(call.getString("url"))) call.resolve();
            else call.reject("无法打开该链接，请稍后重试。");
        });
    }

    @PluginMethod public void saveFile(PluginCall call) {
        String encoded = call.getString("base64", "");
        // The encoded length is checked before decoding: 36 MiB of Base64 decodes to at most 27
        // MiB, and the 25 MiB cap is applied afterwards.
        if (encoded.length() > 36 * 1024 * 1024) {
            call.reject("文件过大。");
            return;
        }
        byte[] content;
        try { content = Base64.decode(encoded, Base64.DEFAULT); } catch (IllegalArgumentException ignored) {
            call.reject("文件内容无效。");
            return;
        }
        if (content.length == 0 || content.length > 25 * 1024 * 1024) {
            call.reject("文件为空或超过25MB。");
            return;
        }
        // The defaults apply when the page leaves out name or mime.
        trusted(call, () -> ((MainActivity) getActivity()).offerFile(content, call.getString("name", "resume.pdf"), call.getString("mime", "application/octet-stream"), call));
    }
}
