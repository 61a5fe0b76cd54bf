/*
 * The send path depends on isSync. False uses AsyncTask's thread pool, so requests can finish out
 * of order; true uses the serial executor. doSendWaitConversion checks the install id only at call
 * time, and a parked request is later sent by doSend without checking it again. Failures are only
 * logged, with no retry and no call to onRequestSuccess.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.common.ApiTask;
import jp.zenvanex.omotenashi.util.OmoteLog;
import jp.zenvanex.omotenashi.util.OmoteServerUrl;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * API リクエストの共通処理.<br>
 * サブクラスは buildRequest で request を作り、doSend(または doSendWaitConversion)で ApiTask から送信する.
 */
public abstract class AbstractApiRequest {

    /**
     * コンバージョンでインストールIDが得られるまで保留しているリクエスト(メインスレッドからのみ触る)
     */
    private static final List<AbstractApiRequest> sWaitingRequests = new ArrayList<AbstractApiRequest>();

    /** コンテキスト */
    protected Context context;

    /** 送信するリクエスト。buildRequest で作られる */
    protected HttpRequestBase request;

    /** 送信先サーバーURL(設定に応じて OmoteServerUrl が選ぶ) */
    protected final String SERVER_URL;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AbstractApiRequest(Context context) {
        this.context = context;
        // The URL is chosen once, at construction, so a settings change later does not affect a
        // request already made.
        this.SERVER_URL = OmoteServerUrl.getUrl(context);
    }

    /**
     * request を作る。ApiTask がバックグラウンドで呼ぶ
     */
    public abstract void buildRequest();

    /**
     * buildRequest で作った request を返す
     */
    public HttpRequestBase GetRequest() {
        return request;
    }

    /**
     * 各APIのボディに加えるパラメータのリストを返す。共通パラメータはクエリ文字列とヘッダーで送るので空で始まる
     */
    protected List<NameValuePair> buildBasicParams() {
        // A new list on each call, so a subclass can add to it freely.
        return new ArrayList<NameValuePair>();
    }

    /**
     * ApiTask で送信する。成功すると onRequestSuccess が UI スレッドで呼ばれる
     */
    public void doSend() {
        ApiTask task = new ApiTask(context);
        task.setResponseCallback(new ApiTask.ResponseCallback() {
            @Override
            public void onRequestError(Exception e) {
                // Failures only reach the log.
                OmoteLog.w("omote_sdk", "API 通信に失敗しました：" + e);
            }

            @Override
            public void onRequestSuccess(String result) {
                // The qualified this is needed because this callback method has the same name.
                AbstractApiRequest.this.onRequestSuccess(result);
            }
        });
        // Plain execute uses AsyncTask's serial executor, which is shared with every other
        // AsyncTask in the process.
        if (isSync()) {
            // 同期リクエストは1件ずつ順番に送る
            task.execute(this);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /**
     * インストールIDがまだ無ければ、コンバージョンで得られるまで送信を保留する
     */
    public void doSendWaitConversion() {
        if (InstallIdApi.getInstallId(context) == null) {
            OmoteLog.i("omote_sdk", "インストールIDが無いため、コンバージョン完了まで送信を保留します。");
            // Nothing stops the same request being added twice, and each entry is sent once.
            sWaitingRequests.add(this);
            return;
        }
        doSend();
    }

    /**
     * 保留していたリクエストを送信する。コンバージョン成功時に呼ばれる
     */
    static void sendWaitingRequests() {
        // The list is snapshotted and cleared before any send, so a second call sends nothing
        // again.
        List<AbstractApiRequest> waiting = new ArrayList<AbstractApiRequest>(sWaitingRequests);
        sWaitingRequests.clear();
        for (AbstractApiRequest waitingRequest : waiting) {
            waitingRequest.doSend();
        }
    }

    /**
     * 通信成功時に UI スレッドで呼ばれる
     *
     * @param response HttpResponseの中身
     */
    public void onRequestSuccess(String response) {
        OmoteLog.i("omote_sdk", "API 通信に成功しました：" + response);
    }

    /**
     * true のリクエストは順番に1件ずつ(AsyncTask のシリアル実行)、false はスレッドプールで送る
     */
    protected boolean isSync() {
        return false;
    }
}
