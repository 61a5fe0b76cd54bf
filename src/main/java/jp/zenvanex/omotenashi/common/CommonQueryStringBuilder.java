/*
 * Builds request URIs whose query string carries the same identifying values that
 * CommonHeaderBuilder sends as headers: app id, install id, event time, retry count, viewer id,
 * push SDK version, and SDK version and edition. build places them after any caller-supplied
 * parameters and form-encodes the list as UTF-8. Both buildFullURI overloads join the server, the
 * endpoint and that query.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.conf.SdkVersion;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CommonQueryStringBuilder {

    public static final String APP_ID_KEY = "APP_ID";
    public static final String INSTALL_ID_KEY = "INSTALL_ID";
    public static final String EVENT_DATE_KEY = "EVENT_DATE";
    public static final String RETRY_COUNT_KEY = "RETRY_COUNT";
    public static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";
    public static final String SDK_VERSION = "SDK_VERSION";
    public static final String SDK_EDITION = "SDK_EDITION";

    /**
     * Appends to the caller's list when one is given, so that list gains eight entries and its own
     * parameters come first in the query.
     */
    private static String build(Context context, List<NameValuePair> additionalParams) {

        Config config = ConfigManager.getDefaultConfig(context);

        Date date = new Date(System.currentTimeMillis());
        // The time uses the device's default time zone; in the encoded query its space becomes +
        // and its colons become %3A.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        String strappid = config.get("OMOTENASHI_SDK_APP_ID");
        if(strappid != null) {
            strappid = strappid.replace("appid_", "");
        }

        String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
        // Unlike the header builder, a missing viewer id is not logged and is sent as an empty
        // value.
        if(appViewerId == null) appViewerId = "";

        List<NameValuePair> params;
        if(additionalParams == null) {
            params = new ArrayList<NameValuePair>();
        } else {
            params = additionalParams;
        }
        params.add(new BasicNameValuePair(APP_ID_KEY, strappid));
        params.add(new BasicNameValuePair(INSTALL_ID_KEY, InstallIdApi.getInstallId(context)));
        params.add(new BasicNameValuePair(EVENT_DATE_KEY, simpleDateFormat.format(date)));
        // Always 0 here, whatever attempt this is.
        params.add(new BasicNameValuePair(RETRY_COUNT_KEY, "0"));
        params.add(new BasicNameValuePair(APP_VIEWER_ID_KEY, appViewerId));
        params.add(new BasicNameValuePair(PushSdkAccessor.PUSH_SDK_VERSION_QUERY_KEY, PushSdkAccessor.getPushSdkVersionName()));
        // The SDK version and edition come from SdkVersion, not from the config keys the header
        // builder reads.
        params.add(new BasicNameValuePair(SDK_VERSION, SdkVersion.GetSdkVersion()));
        params.add(new BasicNameValuePair(SDK_EDITION, SdkVersion.GetSdkEdition()));

        return URLEncodedUtils.format(params, "UTF-8");
    }

    public static URI buildFullURI(Context context, String server, String endpoint, List<NameValuePair> additionalParams) {
        URI uri = null;
        try {
            // No separator is added between server and endpoint, so the endpoint has to supply its
            // own leading slash; on a syntax error this only logs and returns null.
            uri = new URI(server + endpoint + "?" + CommonQueryStringBuilder.build(context, additionalParams));
        } catch (URISyntaxException e) {
            OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。" );
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Same as the other overload, with no extra parameters.
     */
    public static URI buildFullURI(Context context, String server, String endpoint) {
        URI uri = null;
        try {
            uri = new URI(server + endpoint + "?" + CommonQueryStringBuilder.build(context, null));
        } catch (URISyntaxException e) {
            OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。" );
            e.printStackTrace();
        }

        return uri;
    }
}
