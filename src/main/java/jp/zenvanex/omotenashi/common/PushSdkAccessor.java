/*
 * Reaches an optional push SDK only through reflection, so this code runs whether or not that
 * class is present. Each public method calls one static method by name through invokeMethod. A
 * failed lookup or call becomes a default: an empty version string, true for the connection flag,
 * or no effect for the setter.
 */
package jp.zenvanex.omotenashi.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.zenvanex.omotenashi.util.OmoteLog;

/** Push SDK へのアクセサ */
public final class PushSdkAccessor {
    private PushSdkAccessor(){}

    public static final String PUSH_SDK_VERSION_QUERY_KEY = "PUSH_SDK_VERSION";
    public static final String PUSH_SDK_VERSION_HEADER_KEY = "Push-sdk-version";
    private static final String PUSH_SDK_CLASS_NAME = "jp.co.zenvanex.sdk.CyPushAPI";

    /** @return クラス未定義の場合は空文字列を、それ以外はPush SDK のバージョン文字列を返す */
    public static String getPushSdkVersionName(){
        // Null types and args select and call a no-argument method.
        Object result = invokeMethod("getSdkVersionName", null, null);
        return (result != null)? (String)result : "";
    }

    /**
     * Push SDK の配信以外の通信をON/OFFする
     * @param isEnabled オンラインにする場合は true
     */
    public static void setPushSdkConnectionEnabled(boolean isEnabled){
        // getMethod finds the target only if its parameter is the primitive boolean type, not
        // Boolean; the value is boxed for invoke.
        final Class<?>[] TYPES = new Class<?>[] { boolean.class };
        final Object[] ARGS = new Object[] { isEnabled };
        invokeMethod("setConnectionEnabled", TYPES, ARGS);
    }

    /**
     * Push SDK の配信以外の通信ON/OFFフラグを取得する
     * 取得に失敗した場合はtrueを返す
     * @return isEnabled オンラインの場合は true
     */
    public static boolean isPushSdkConnectionEnabled(){
        Object result = invokeMethod("isConnectionEnabled", null, null);
        return result != null? (Boolean)result : true;
    }

    /**
     * Invokes a static method, hence the null receiver; any lookup or invocation failure is logged
     * and yields null, as does a method that returns void.
     */
    private static Object invokeMethod(String methodName, Class<?>[] types, Object[] args){
        Object output = null;

        Class<?> apiClass;
        Method method;
        try {
            apiClass = Class.forName(PUSH_SDK_CLASS_NAME);
            method = apiClass.getMethod(methodName, types);
            output = method.invoke(null, args);
        } catch (SecurityException e) {
            OmoteLog.w("omote_sdk",e.getMessage());
        } catch (ClassNotFoundException e) {
            OmoteLog.i("omote_sdk", String.format("Class %s was not found.", PUSH_SDK_CLASS_NAME));
        } catch (NoSuchMethodException e) {
            OmoteLog.i("omote_sdk", String.format("Method %s was not found.", methodName));
        } catch (IllegalArgumentException e) {
            OmoteLog.w("omote_sdk",e.getMessage());
        } catch (IllegalAccessException e) {
            OmoteLog.w("omote_sdk", e.getMessage());
        } catch (InvocationTargetException e) {
            OmoteLog.w("omote_sdk", e.getMessage());
        }

        return output;
    }
}
