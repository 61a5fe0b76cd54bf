/*
 * Runs one REST API call off the UI thread and hands the outcome to a callback on the UI thread.
 * doInBackground asks the request object to build its HTTP request, adds the shared headers, logs
 * it and sends it with the task's client. Only after that send succeeds does it start a background
 * drain of the persistent retry queue. A main or queued request that times out is pushed back onto
 * that queue through processTimedOutRequest, subject to its Retry-count header. The response
 * string or the caught exception becomes the task result, which onPostExecute routes to the
 * ResponseCallback.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/** REST API コール共通処理を記述したクラス */
public class ApiTask extends AsyncTask<AbstractApiRequest, Void, Object> {

    /**
     * Client used for the main request; sendRequestWithClient overwrites its timeout parameters on
     * every send.
     */
    private AbstractHttpClient mClient;
    private ResponseCallback mCallback;
    /**
     * When false, a timed-out main request is not queued for retry; queued retry data is still
     * drained and re-queued on timeout regardless of this flag.
     */
    private boolean retryFlg = true;
    protected Context context;
    
    /**
     * Loaded once in the constructor; its HTTP_CONNECTION_TIMEOUT and HTTP_SO_TIMEOUT entries are
     * read again on each send.
     */
    private Config config;

    /**
     * コンストラクタ。Http Client を直接与える。
     */
    public ApiTask(Context context, AbstractHttpClient client) {
        this.context = context;
        this.mClient = client;
        config = ConfigManager.getDefaultConfig(context);
    }

    /**
     * デフォルトのコンストラクタ。
     */
    public ApiTask(Context context) {
        this(context, new DefaultHttpClient());
    }
    
    /**
     * リトライの可否を設定するコンストラクタ
     */
    public ApiTask(Context context, boolean retryFlg){
        this(context, new DefaultHttpClient());
        // Assigned after the delegated constructor has run, so it overrides the default of true.
        this.retryFlg = retryFlg;
    }

    /**
     * Called from onPostExecute, so both methods run on the UI thread; with no callback set, the
     * result is simply discarded.
     */
    public interface ResponseCallback {
        void onRequestError(Exception e);

        void onRequestSuccess(String result);
    }

    public void setResponseCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    /**
     * Uses only params[0]; returns the response body String on success, the caught Exception on
     * failure, or null when the request object yields no request.
     */
    @Override
    protected Object doInBackground(AbstractApiRequest... params) {
        Object output = null;
        HttpRequestBase request = null;

        OmoteLog.i("omote_sdk", "Wait in ApiTask.doInBackground");

        try {
            // buildRequest has to run before GetRequest, which returns what was built.
            params[0].buildRequest();

            request = params[0].GetRequest();
            if (request == null) {
                OmoteLog.e("omote_sdk", "request が null です！");
                return output;
            }

            // Adds the shared headers with retry count 0 and the current time as the event date.
            request = CommonHeaderBuilder.setCommonHeaders(context, request);
            OmoteLog.i("omote_sdk", "おもてなし通信 HTTP リクエストを送信します。");
            OmoteLog.i("omote_sdk", String.format("[URI] %s", request.getURI().toString()));

            OmoteLog.i("omote_sdk", "[Header]");
            for (Header header : request.getAllHeaders()) {
                // ソルトはログに出さない
                String value = "App-salt".equalsIgnoreCase(header.getName()) ? "********" : header.getValue();
                OmoteLog.i("omote_sdk", String.format("%s : %s", header.getName(), value));
            }

            // The request is treated as one that carries a body so that the entity can be logged;
            // anything thrown here lands in the catches below before anything is sent.
            HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
            OmoteLog.i("omote_sdk", String.format("[Body] %s", EntityUtils.toString(entity)));

            // リクエスト送信
            output = sendPriorRequest(request);
            // リトライ実行
            sendRetryRequest();
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            // The exception is still the task result, so the callback reports an error even when
            // the request is queued for a later retry.
            output = e;
            OmoteLog.w("omote_sdk", "API問い合わせがタイムアウトしました。");
            if(retryFlg) {
                processTimedOutRequest(request);
            } else {
                OmoteLog.w("omote_sdk", "リトライフラグがOFFなのでリトライしません。");
            }
        } catch (Exception e) {
            // Covers everything else, including the HttpResponseException that
            // BasicResponseHandler throws for status 300 and above and a NumberFormatException
            // from a missing or non-numeric timeout entry.
            OmoteLog.w("omote_sdk", e.toString());
            output = e;
        }

        return output;
    }

    /**
     * 前処理リクエストを送信する
     * @param request
     * @return レスポンスの文字列
     * @throws ConnectTimeoutException
     * @throws IOException
     */
    private String sendPriorRequest(HttpRequestBase request) throws ConnectTimeoutException, IOException {
        return sendRequestWithClient(mClient, request);

    }

    /**
     * リクエストを送信する
     * @param client
     * @param request
     * @return レスポンスの文字列
     * @throws ConnectTimeoutException
     * @throws IOException
     */
    private String sendRequestWithClient(AbstractHttpClient client, HttpRequestBase request) throws ConnectTimeoutException, IOException{
        // Timeouts are written into the client's own parameters, in milliseconds, so they also
        // apply to later requests on the same client.
        HttpParams httpParams = client.getParams();
        // タイムアウト時間をセット
        int timeout = Integer.valueOf(config.get("HTTP_CONNECTION_TIMEOUT"));
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        timeout = Integer.valueOf(config.get("HTTP_SO_TIMEOUT"));
        HttpConnectionParams.setSoTimeout(httpParams, timeout);

        HttpResponse serverResponse = client.execute(request);

        // レスポンス処理
        BasicResponseHandler handler = new BasicResponseHandler();
        // Returns the body as a string for 2xx responses and throws HttpResponseException, an
        // IOException, for status 300 or higher.
        String response = handler.handleResponse(serverResponse);

        return response;
    }

    /** 前処理後、リトライデータを再送する */
    private void sendRetryRequest() {
        // Retries run on their own thread, so doInBackground returns without waiting for them. A
        // new executor is created per call and shut down, so its thread ends with the task.
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new Runnable() {
            @Override
            public void run() {
                int numProcessed = 0;

                // リトライキューを取得
                RetryQueue queue = RetryQueue.getInstance(context);

                // Sends at most five queued items per call; with eight queued, five are sent and
                // three wait for the next successful main request.
                while (numProcessed < 5 && queue.count() != 0) {
                    // The item leaves the queue before it is sent; a timeout re-enqueues it
                    // through processTimedOutRequest, while any other IOException does not put it
                    // back.
                    RetryData data = queue.dequeue(); // リトライデータを取得

                    // リトライデータからリクエストを復元
                    HttpRequestBase request = data.restoreHttpRequest(context);

                    try {
                        sendRequestWithClient(new DefaultHttpClient(), request);
                    } catch (SocketTimeoutException e) {
                        OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(request);
                        e.printStackTrace();
                        // Draining stops at the first failure, so the items behind it stay queued.
                        return;
                    } catch (ConnectTimeoutException e) {
                        OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(request);
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    numProcessed++;
                    OmoteLog.d("omote_sdk", "リトライデータを" + numProcessed + "個送信しました。");
                }
            }
        });
        // shutdown lets the submitted task finish but accepts no more, so the worker thread exits
        // once the drain ends.
        es.shutdown();
    }


    /**
     * Runs on the UI thread after doInBackground; a null result, from a request object that
     * produced no request, is reported as an IOException.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (mCallback != null) {
            if (result instanceof String)
                mCallback.onRequestSuccess((String) result);
            else if (result instanceof Exception)
                mCallback.onRequestError((Exception) result);
            else
                mCallback.onRequestError(new IOException("Unknown Error Contacting Host"));
        }
    }

    /** リトライデータを一定回数だけリトライキューに登録する */
    private void processTimedOutRequest(HttpRequestBase request) {
        // タイムアウトしたリクエストを処理
        if (request != null) {
            // HttpClient matches header names ignoring case, so this finds the Retry-count header
            // set by CommonHeaderBuilder; unless exactly one such header exists, nothing is
            // queued.
            Header[] headers = request.getHeaders("Retry-Count");
            if (headers.length == 1) {
                Header header = headers[0];
                int retryCount = Integer.parseInt(header.getValue());
                // Counts 0 to 4 are queued again and 5 or more are dropped; a first attempt
                // carries 0.
                if(retryCount < 5) {
                    // リクエストからRetryDataを生成して登録
                    RetryQueue queue = RetryQueue.getInstance(context);
                    // The request is stored in the persistent retry queue in its POST form.
                    queue.enqueue(RetryData.encodeRequest((HttpPost)request));
                } else {
                    OmoteLog.w("omote_sdk", "リトライ上限に達したのでこのリクエストは破棄します。");
                    OmoteLog.w("omote_sdk", request.toString());
                }
            }
        }
    }
}
