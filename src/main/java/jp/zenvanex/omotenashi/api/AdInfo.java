/*
 * Holds one ad's ID and image URL, as built from each entry of the AdLink response.
 */
package jp.zenvanex.omotenashi.api;

/**
 * 広告1件の情報.<br>
 * Cocos2d-xのネイティブ側もこのフィールド名(ID, URL)で読む.
 */
public class AdInfo {
	/** 広告ID(タップ計測で送る) */
	public int ID;
	/** 広告画像のURL(画像はImageFileCacheManagerのファイルに保存される) */
	public String URL;

	public AdInfo(int id, String url) {
		ID = id;
		URL = url;
	}
}
