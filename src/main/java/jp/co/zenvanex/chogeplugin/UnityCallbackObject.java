/*
 * Holds a Unity GameObject name and method name and delivers a string to that method through
 * UnityPlayer.UnitySendMessage. call() sends the argument fixed at construction. call(String)
 * sends the given string and ignores the stored one, and the managers use it to pass their mode
 * values.
 */
package jp.co.zenvanex.chogeplugin;

import com.unity3d.player.UnityPlayer;

public class UnityCallbackObject {
	// ----- 変数 -----.
	// 呼び出し先オブジェクト.
	private String unityObjName;
	
	// 呼び出し先のメソッド名.
	private String objMethodName;
	
	// パラメータ.
	// ※バイト数のチェックはしていないのでサイズには注意!.
	private String arg;
	
	// ----- コンストラクタ -----
	public UnityCallbackObject(String goName, String goMethod, String param) {		
		// 呼び出し先オブジェクト名.
		this.unityObjName = goName;
		
		// 呼び出し先のメソッド名.
		this.objMethodName = goMethod;
		
		// パラメータ.
		this.arg = param;
	}
	
	public UnityCallbackObject(String goName, String goMethod) {
		this(goName, goMethod, "");
	}
	
	// ----- public functions -----
	// コールバック.
	public void call() {
		UnityPlayer.UnitySendMessage(unityObjName, objMethodName, arg);
	}

	// コールバック（引数String）.
	public void call(String argStr) {
		UnityPlayer.UnitySendMessage(unityObjName, objMethodName, argStr);
	}

	// ----- accessors -----
	public void SetUnityObjName(String unityObjName) {
		this.unityObjName = unityObjName;
	}

	public void SetObjMethodName(String objMethodName) {
		this.objMethodName = objMethodName;
	}
}
