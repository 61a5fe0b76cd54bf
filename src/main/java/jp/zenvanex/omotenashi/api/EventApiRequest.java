/*
 * Sends one measurement event. sendEvent checks the API mode, copies its arguments into a new
 * request and sends it. buildRequest then turns those values into a form-encoded POST to
 * /MeasurementEvent, placed after the basic parameters. Each argument becomes exactly one form
 * field, in a fixed order.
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

/**
 * イベント計測を行う
 */
public class EventApiRequest extends AbstractApiRequest {

    /**
     * エンドポイント名
     */
    private static final String ENDPOINT = "/MeasurementEvent";

    /**
     * Each of these is copied from sendEvent's arguments and becomes one form field in
     * buildRequest.
     */
    private int eventId;
    private String action;
    private String label;
    private String orderId;
    private String sku;
    private String itemName;
    /**
     * The price is sent through String.valueOf, so 1.5 goes out as "1.5" and 100 goes out as
     * "100.0".
     */
    private double price;
    private int quantity;
    private String currency;

    public EventApiRequest(Context context) {
        super(context);
    }

    /**
     * イベント計測を実行する
     */
    public static void sendEvent(Context context, int eventId, String action, String label, String orderId,
            String sku, String itemName, double price, int quantity, String currency) {
        // With the mode off, the call returns before any request is built.
        ApiRequestMode mode = new ApiRequestMode(context);
        if (!mode.isEnabled()) {
            OmoteLog.i("omote_sdk" ,"API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }
        EventApiRequest request = new EventApiRequest(context);
        request.eventId = eventId;
        request.action = action;
        request.label = label;
        request.orderId = orderId;
        request.sku = sku;
        request.itemName = itemName;
        request.price = price;
        request.quantity = quantity;
        request.currency = currency;
        request.doSend();
    }

    @Override
    public void buildRequest() {
        try {
            request = new HttpPost(CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
            List<NameValuePair> params = buildBasicParams();
            // The fields appear in the body in the order of these adds. eventId and quantity go
            // out as decimal text, so an eventId of 3 is sent as "3".
            params.add(new BasicNameValuePair("EVENT_ID", String.valueOf(eventId)));
            params.add(new BasicNameValuePair("ACTION", action));
            params.add(new BasicNameValuePair("LABEL", label));
            params.add(new BasicNameValuePair("ORDER_ID", orderId));
            params.add(new BasicNameValuePair("SKU", sku));
            params.add(new BasicNameValuePair("ITEM_NAME", itemName));
            params.add(new BasicNameValuePair("PRICE", String.valueOf(price)));
            params.add(new BasicNameValuePair("QUANTITY", String.valueOf(quantity)));
            params.add(new BasicNameValuePair("CURRENCY", currency));
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
