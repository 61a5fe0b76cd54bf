/*
 * Stamps each outgoing API request with the same identifying headers: app id, salt, server URL,
 * install and viewer ids, app and SDK versions, push SDK version, event time and retry count.
 * Values come from the default Config, the package manager and the id helpers. setHeader replaces
 * any earlier header of the same name, so applying this to a request again rewrites its headers
 * rather than duplicating them.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;
import jp.zenvanex.omotenashi.util.OmoteServerUrl;

import org.apache.http.client.methods.HttpRequestBase;

public class CommonHeaderBuilder {

    private static final String APP_ID_KEY = "App-id";
    private static final String SERVER_URL_KEY = "Server-url";
    private static final String APP_SALT_KEY = "App-salt";
    private static final String APP_OPTIONS_KEY = "App-options";
    private static final String INSTALL_ID_KEY = "Install-id";
    private static final String APP_VERSION_KEY = "App-version";
    private static final String EVENT_DATE_KEY = "Event-date";
    private static final String SDK_VERSION_KEY = "Sdk-version";
    private static final String SDK_EDITION_KEY = "Sdk-edition";
    private static final String RETRY_COUNT_KEY = "Retry-count";
    private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    private static final String OS_KEY = "Os";
    private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";

    /**
     * Returns the same request object it was given, or null for a null request; event_date and
     * retryCount let a resent request keep its original time and attempt number.
     */
    public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase request, String event_date, int retryCount) {
        if(request == null) return null;

        // The time is formatted in the device's default time zone, because Locale.JAPAN does not
        // change the zone.
        if(event_date == null) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            event_date = simpleDateFormat.format(date);
        }

        Config config = ConfigManager.getDefaultConfig(context);
        String strAppOptions = config.get("OMOTENASHI_SDK_APP_OPTIONS");
        if(strAppOptions != null) {
            // replace removes every occurrence and not just a prefix, so "opt_dev" becomes "dev".
            strAppOptions = strAppOptions.replace("opt_", "");
        }
        String strAppId = config.get("OMOTENASHI_SDK_APP_ID");
        if(strAppId != null) {
            // The app id is trimmed the same way, so "appid_123" becomes "123".
            strAppId = strAppId.replace("appid_", "");
        }

        String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
        // An empty viewer id is logged as an error but is still sent as an empty header.
        if(appViewerId == null || appViewerId.equals("")) {
            OmoteLog.e("omote_sdk", "アプリ内 viewer_id が空です。");
            appViewerId = "";
        }

        // ヘッダーをセット
        request.setHeader(APP_ID_KEY, strAppId);
        request.setHeader(SERVER_URL_KEY, OmoteServerUrl.getUrl(context));
        request.setHeader(APP_SALT_KEY, config.get("OMOTENASHI_SDK_APP_SALT"));
        request.setHeader(ENVIRONMENT_MODE_KEY, strAppOptions);
        request.setHeader(INSTALL_ID_KEY, InstallIdApi.getInstallId(context));
        request.setHeader(APP_VERSION_KEY, getAppVersion(context));
        request.setHeader(EVENT_DATE_KEY, event_date);
        request.setHeader(SDK_VERSION_KEY, config.get("OMOTENASHI_SDK_VERSION"));
        request.setHeader(SDK_EDITION_KEY, config.get("OMOTENASHI_SDK_EDITION"));
        request.setHeader(APP_VIEWER_ID_KEY, appViewerId);
        request.setHeader(OS_KEY, "Android");
        request.setHeader(PushSdkAccessor.PUSH_SDK_VERSION_HEADER_KEY, PushSdkAccessor.getPushSdkVersionName());
        // Sent as decimal text; ApiTask parses it back to decide whether a timed-out request is
        // queued again.
        request.setHeader(RETRY_COUNT_KEY, String.valueOf(retryCount));

        return request;
    }

    /**
     * AndroidManifestからアプリバージョン取得
     * 
     * @param context
     * @return String appVersion アプリのバージョン
     */
    private static String getAppVersion(Context context) {
        // Stays empty when the package lookup fails.
        String appVersion = "";

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo appPackage = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            appVersion = appPackage.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Default form, using the current time and retry count 0.
     */
    public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase request) {
        return setCommonHeaders(context, request, null, 0);
    }

}
