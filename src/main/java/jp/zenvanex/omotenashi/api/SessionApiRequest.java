/*
 * Sends a launch measurement. sendSession checks the API mode and fills a per-instance map with
 * device model, brand, OS name, OS version, Android ID and app viewer ID. It then starts the
 * request, and buildRequest appends those pairs to the basic parameters as a UTF-8 form-encoded
 * POST body. Unlike the LTV request's static map, this map belongs to one request and is never
 * reused.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 起動計測を行う
 */
public class SessionApiRequest extends AbstractApiRequest {

    /**
     * エンドポイント名
     */
    private static final String ENDPOINT = "/Session";

    /**
     * Must be filled before buildRequest runs; sendSession fills it, but an instance made only
     * with the constructor has it null.
     */
    private Map<String, String> mRequestParams;

    /**
     * コンストラクタ
     *
     * @param context
     *            アプリケーションコンテキスト
     */
    public SessionApiRequest(Context context) {
        super(context);
    }


    /**
     * 起動計測を実行する
     * @param context
     *            アプリケーションコンテキスト
     */
    public static void sendSession(final Context context) {
    	ApiRequestMode mode = new ApiRequestMode(context);
        // Returning here means no device data or app viewer ID is read at all.
        if (!mode.isEnabled()) {
            OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、起動計測を行いません。");
            return;
        }
    	SessionApiRequest request = new SessionApiRequest(context);

        // 端末情報を設定する
        request.mRequestParams = new ConcurrentHashMap<String, String>();
        request.mRequestParams.put("DEVICE_MODEL",   Build.DEVICE);
        request.mRequestParams.put("CARRIER",        Build.BRAND);
        request.mRequestParams.put("OS",             "Android");
        request.mRequestParams.put("OS_VERSION",     Build.VERSION.RELEASE);
        // ConcurrentHashMap rejects null values, so a device without an ANDROID_ID sends it empty;
        // a null RELEASE would throw here, before any request is sent.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        request.mRequestParams.put("ANDROID_ID",     androidId != null ? androidId : "");

        // AppViewerIDを取得する
        String appViewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
        // The app viewer ID comes from the singleton AppViewerIdManager for this context.
        request.mRequestParams.put("APP_VIEWER_ID",  appViewerId);

        // Starts the send through doSendWaitConversion, the same path the LTV request uses.
        request.doSendWaitConversion();
    }

    @Override
    public void buildRequest() {
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
            List<NameValuePair> params = buildBasicParams();
            // Device pairs follow the basic parameters in ConcurrentHashMap iteration order, which
            // is not fixed.
            for(Iterator<String> ite = mRequestParams.keySet().iterator(); ite.hasNext();){
                String key = ite.next();
                String value = mRequestParams.get(key);
                params.add(new BasicNameValuePair(key, value));
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (Exception e) {
            // Any failure, including building the URI, is only logged.
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
