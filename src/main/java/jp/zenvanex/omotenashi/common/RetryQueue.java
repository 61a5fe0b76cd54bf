/*
 * Keeps a FIFO of RetryData in one preference string, stored as a JSON array, so the entries
 * survive restarts. Every operation reads the whole array, changes it and writes it back under a
 * single static lock. Because the lock is static, it covers every instance, even though
 * getInstance makes a fresh one each time.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zenvanex.omotenashi.util.OmoteLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * リトライデータのキュー(先入れ先出し).<br>
 * アプリが終了しても残るよう、プリファレンスに JSON の配列で保存する。
 * 中身はプリファレンスにだけ持つので、getInstance は呼ぶたびにそれを読み書きするインスタンスを返す。
 */
public class RetryQueue {

    private static final String PREF_NAME = "omotenashi_retry_queue";
    private static final String KEY = "RETRY_QUEUE";

    /** ApiTask とリトライ用のスレッドから同時に触られるので、読み書きをまとめて排他する */
    private static final Object LOCK = new Object();

    private Context context;

    private RetryQueue(Context context) {
        this.context = context;
    }

    public static RetryQueue getInstance(Context context) {
        return new RetryQueue(context);
    }

    /** @return キューにあるリトライデータの数 */
    public int count() {
        synchronized (LOCK) {
            // An unreadable stored string counts as empty, so this returns 0.
            return read().length();
        }
    }

    /** リトライデータを末尾に追加する */
    public void enqueue(RetryData data) {
        synchronized (LOCK) {
            try {
                JSONArray queue = read();
                // The entry is appended as a JSON object. On a JSON error, the stored queue is
                // left as it was.
                queue.put(data.toJson());
                write(queue);
            } catch (JSONException e) {
                OmoteLog.e("omote_sdk", e.getMessage());
            }
        }
    }

    /** @return 先頭のリトライデータ。空の場合は null */
    public RetryData dequeue() {
        synchronized (LOCK) {
            try {
                JSONArray queue = read();
                if (queue.length() == 0) return null;
                RetryData data = RetryData.fromJson(queue.getJSONObject(0));
                // The remove and the write both happen inside the lock, so two callers in this
                // process cannot take the same head entry.
                queue.remove(0);
                write(queue);
                return data;
            } catch (JSONException e) {
                OmoteLog.e("omote_sdk", e.getMessage());
                return null;
            }
        }
    }

    private JSONArray read() {
        try {
            // A missing key reads as "[]", the empty queue.
            return new JSONArray(getPreference().getString(KEY, "[]"));
        } catch (JSONException e) {
            OmoteLog.e("omote_sdk", e.getMessage());
            return new JSONArray();
        }
    }

    private void write(JSONArray queue) {
        // commit writes synchronously, so the change is stored before the lock is released.
        getPreference().edit().putString(KEY, queue.toString()).commit();
    }

    private SharedPreferences getPreference() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
