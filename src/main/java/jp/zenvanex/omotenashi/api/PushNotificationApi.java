/*
 * Sends three kinds of push measurement through one request class. Each public sender passes its
 * endpoint and a flat list of name/value strings to send. send checks the API mode and starts the
 * request. buildRequest appends those pairs, in order, after the basic parameters of a
 * form-encoded POST to that endpoint.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * プッシュ通知の計測を行うAPI(開封、登録ID、受信可否)
 */
public class PushNotificationApi extends AbstractApiRequest {

    /** エンドポイント名 */
    private String endpoint;

    /** 送信するパラメータ(名前, 値の順) */
    private String[] fields;

    private PushNotificationApi(Context context, String endpoint, String... fields) {
        super(context);
        this.endpoint = endpoint;
        this.fields = fields;
    }

    /**
     * プッシュ通知開封計測
     */
    public static void sendLaunchFromNotification(Context context, String uid, String message, JSONObject customData) {
        // A null customData is sent as a null CUSTOM_DATA value; otherwise its JSON text is sent.
        send(context, "/LaunchFromNotification", "UID", uid, "MESSAGE", message,
                "CUSTOM_DATA", customData == null ? null : customData.toString());
    }

    /**
     * 登録ID送信
     */
    public static void sendUidAndToken(Context context, String registrationId) {
        send(context, "/UidAndToken", "TOKEN", registrationId);
    }

    /**
     * プッシュ通知を受け取れるかどうかの送信
     */
    public static void sendIsEnablePush(Context context, boolean isEnable) {
        // The flag goes out as the text "true" or "false".
        send(context, "/IsEnablePush", "IS_ENABLE_PUSH", String.valueOf(isEnable));
    }

    private static void send(Context context, String endpoint, String... fields) {
        ApiRequestMode mode = new ApiRequestMode(context);
        if (!mode.isEnabled()) {
            OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、プッシュ通知の計測を行いません。");
            return;
        }
        new PushNotificationApi(context, endpoint, fields).doSend();
    }

    @Override
    public void buildRequest() {
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, endpoint));
            List<NameValuePair> params = buildBasicParams();
            // This steps by two, pairing fields[i] as the name with fields[i + 1] as the value.
            // For sendUidAndToken, that is the single pair TOKEN = registrationId.
            for (int i = 0; i < fields.length; i += 2) {
                params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
