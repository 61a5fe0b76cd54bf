/*
 * Sends an LTV measurement as a UTF-8 form-encoded POST. Callers stage extra key/value pairs in a
 * static map with addParam, then sendLtv stages the LTV ID in the same map and starts the request.
 * buildRequest appends every staged pair to the basic parameters and then swaps in an empty map,
 * so pairs staged before a send go out with that send only.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.id.ApiRequestMode;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class LtvApiRequest extends AbstractApiRequest {
    /** IDパラメータ */
    public static final String LTV_PARAM_ID = "LTV_PARAM_ID";
    /** SKUパラメータ */
    public static final String LTV_PARAM_SKU = "LTV_PARAM_SKU";
    /** 価格パラメータ */
    public static final String LTV_PARAM_PRICE = "LTV_PARAM_PRICE";
    /** 数量パラメータ */
    public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";
    /** 通貨パラメータ */
    public static final String LTV_PARAM_CURRENCTY = "LTV_PARAM_CURRENCY";

    /**
     * エンドポイント名
     */
    private static final String ENDPOINT = "/MeasurementLTV";

    /**
     * Shared by every caller and created lazily by addParam, so it stays null until the first
     * call; as a ConcurrentHashMap it throws on a null value.
     */
    static Map<String, String> map;

    private LtvApiRequest(Context context) {
        super(context);
    }
    
    /**
    * LTV計測の追加パラメータを設定する
    *
    * @param key キー
    * @param value バリュー
    */
    public static void addParam(String key, String value) {
        // Null or empty keys are logged and dropped instead of being stored.
        if (key == null || key.equals("")) {
            OmoteLog.w("omote_sdk", "パラメータのキーが null または空文字です。");
            return;
        }

        if (map == null) {
            map = new ConcurrentHashMap<String, String>();
        }
        map.put(key, value);
    }    

    /**
     * LTV計測を実行する
     *
     * @param context アプリケーションコンテキスト
     * @param ltvId LTV ID
     */
    public static void sendLtv(Context context, int ltvId) {
        ApiRequestMode mode = new ApiRequestMode(context);
        // Returning here stages nothing, so pairs added earlier with addParam stay for the next
        // send.
        if (!mode.isEnabled()) {
            OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、LTV 計測を行いません。");
            return;
        }

        // The ID is staged like any other pair; sendLtv(ctx, 5) stores LTV_PARAM_ID="5".
        addParam(LtvApiRequest.LTV_PARAM_ID, String.valueOf(ltvId));
            
        LtvApiRequest request = new LtvApiRequest(context);
        request.doSendWaitConversion();
    }
    
    /**
     * 設定されたLTVオプションをAPIのパラメータに加え、Httpを呼ぶ準備をする
     */
    @Override
    public void buildRequest() {
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));

            List<NameValuePair> params = buildBasicParams();
            // Staged pairs, including the ID, follow the basic parameters in ConcurrentHashMap
            // iteration order, which is not fixed.
            for(Iterator<String> ite = map.keySet().iterator(); ite.hasNext();){  
                String key = ite.next();
                String value = map.get(key);
                params.add(new BasicNameValuePair(key, value));
            }
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // 固有パラメータをクリア
            map = new ConcurrentHashMap<String, String>();
        } catch (Exception e) {
            // Only logged; a failure before the map is replaced leaves its pairs staged.
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
