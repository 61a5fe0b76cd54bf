package jp.zenvanex.omotenashi.conf;

/**
 * SDKのバージョン番号を保持するクラス.
 */
public class SdkVersion {

	/** SDKのバージョン番号 */
    static private final String OMO_SDK_VER = "2.4.3";

    /** 
     * エディション情報<br/>
     * {@link #OMO_SDK_VER}とは別に付加的情報を持つために用意する.<br/>
     * このSDKの場合、存在しないことをあらわすため、空文字列をセットする.
     */
    static private final String OMO_SDK_EDITION = "";

    /**
     * SDKのバージョン情報を返す.
     * @return SDKのバージョン
     */
    static public String GetSdkVersion() {
        // DefaultConfig.m copies this value under OMOTENASHI_SDK_VERSION when that class loads.
        return OMO_SDK_VER;
    }

    /**
     * エディション情報<br/>
     * {@link #OMO_SDK_VER}とは別に付加的情報を返す.
     * @return エディション情報.存在しない場合、空文字列
     */
    static public String GetSdkEdition() {
        // An empty string, not null, is returned so DefaultConfig.m can store it.
        return OMO_SDK_EDITION;
    }


}
