/*
 * Captures a timed-out POST as plain strings so it can be queued and sent again. encodeRequest
 * reads the URI, the body, and the Event-date and Retry-count headers. toJson and fromJson carry
 * those four values through RetryQueue. restoreHttpRequest rebuilds a POST with the same URI and
 * body, keeping the event date of the first send while raising the retry count by one.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;

import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * タイムアウトしたリクエストをリトライのために保持するデータ.<br>
 * URI、ボディ、最初の送信日時(Event-date)と、その送信のリトライ回数(Retry-count)を持つ。
 */
public class RetryData {

    private String uri;
    private String body;
    private String eventDate;
    private int retryCount;

    /**
     * タイムアウトしたリクエストからリトライデータを作る
     *
     * @param request 共通ヘッダー付きのリクエスト
     * @return リトライデータ
     */
    public static RetryData encodeRequest(HttpPost request) {
        RetryData data = new RetryData();
        data.uri = request.getURI().toString();
        // Both the Event-date and Retry-count headers must already be on the request.
        data.eventDate = request.getFirstHeader("Event-date").getValue();
        data.retryCount = Integer.parseInt(request.getFirstHeader("Retry-count").getValue());
        try {
            // The body is kept as UTF-8 text so the StringEntity in restoreHttpRequest can rebuild
            // it. If reading fails, body stays null.
            data.body = EntityUtils.toString(request.getEntity(), "UTF-8");
        } catch (IOException e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
        return data;
    }

    /**
     * リクエストを復元する。最初の送信日時のまま、リトライ回数を1つ増やして共通ヘッダーを付け直す
     *
     * @param context コンテキスト
     * @return 再送するリクエスト
     */
    public HttpRequestBase restoreHttpRequest(Context context) {
        HttpPost request = new HttpPost(uri);
        request.setEntity(new StringEntity(body, ContentType.create("application/x-www-form-urlencoded", "UTF-8")));
        // For example, data stored with Retry-count 0 is restored with 1. If that request times
        // out again and is encoded again, the next restore carries 2.
        return CommonHeaderBuilder.setCommonHeaders(context, request, eventDate, retryCount + 1);
    }

    /** RetryQueue の保存用 */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("body", body)
                .put("eventDate", eventDate).put("retryCount", retryCount);
    }

    /** RetryQueue の保存用 */
    static RetryData fromJson(JSONObject json) throws JSONException {
        RetryData data = new RetryData();
        data.uri = json.getString("uri");
        data.body = json.getString("body");
        data.eventDate = json.getString("eventDate");
        data.retryCount = json.getInt("retryCount");
        return data;
    }
}
