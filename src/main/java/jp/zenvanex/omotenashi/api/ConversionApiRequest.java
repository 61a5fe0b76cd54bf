/*
 * Reports a conversion. sendConversion checks the API mode, stores any AppViewerId it is given,
 * then sends a POST to /Conversion that carries only the basic form parameters. On success, the
 * install ID from the JSON reply is written through SharedPreferencesInstallIdManager. Only after
 * that write are the waiting requests sent.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンバージョン計測を行う<br>
 * 応答のインストールIDを保存し、保留中の起動計測・LTV計測を送信する
 */
public class ConversionApiRequest extends AbstractApiRequest {

    /**
     * エンドポイント名
     */
    private static final String ENDPOINT = "/Conversion";

    public ConversionApiRequest(Context context) {
        super(context);
    }

    /**
     * コンバージョン計測を実行する
     *
     * @param context アプリケーションコンテキスト
     * @param appViewerId AppViewerId(無い場合はnull)
     */
    public static void sendConversion(Context context, String appViewerId) {
        // With the mode off, the AppViewerId is not stored either, because the return comes first.
        ApiRequestMode mode = new ApiRequestMode(context);
        if (!mode.isEnabled()) {
            OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、コンバージョン計測を行いません。");
            return;
        }
        // 保存したAppViewerIdは、このリクエストからヘッダーとクエリで送られる
        if (appViewerId != null) {
            AppViewerIdManager.getInstance(context).setAppViewerId(appViewerId);
        }
        new ConversionApiRequest(context).doSend();
    }

    @Override
    public void buildRequest() {
        // A failure building the URI or the entity is logged rather than thrown.
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
            List<NameValuePair> params = buildBasicParams();
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }

    /**
     * 応答 {"install_id": "..."} のインストールIDを保存し、保留中のリクエストを送信する
     */
    @Override
    public void onRequestSuccess(String response) {
        try {
            // A reply without install_id ends here, so no ID is stored and sendWaitingRequests is
            // not called.
            String installId = new JSONObject(response).getString("install_id");
            new SharedPreferencesInstallIdManager(context).write(installId);
            OmoteLog.i("omote_sdk", "インストールID：" + installId);
        } catch (JSONException e) {
            OmoteLog.e("omote_sdk", e.getMessage());
            return;
        }
        // This runs only after the install ID has been written.
        sendWaitingRequests();
    }
}
