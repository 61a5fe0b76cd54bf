/*
 * Reads or deletes the install ID through an InstallIdManger storage object. Each static helper
 * builds a short-lived InstallIdApi and calls read or delete on its manager. The plain helpers use
 * SharedPreferencesInstallIdManager, and the Local helpers pass a LocalPreferencesInstallIdManager
 * instead.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.LocalPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/**
 * 端末固有IDを取得するAPI
 */
public class InstallIdApi {
    protected Context context;
    /**
     * 永続化ストレージにアクセスするためのクラス
     */
    protected InstallIdManger iim;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public InstallIdApi(Context context) {
        // Defaults the storage to SharedPreferencesInstallIdManager, so getInstallId and
        // deleteInstallId act on that store.
        this(context, new SharedPreferencesInstallIdManager(context));
    }

    /**
     * コンストラクタ
     *
     * @param context 　アプリケーションコンテキスト
     * @param installIdManager 永続化ストレージにアクセスするためのクラス
     */
    public InstallIdApi(Context context, InstallIdManger installIdManager) {
        this.context = context;
        this.iim = installIdManager;
    }

    public static String getInstallId(Context context) {
        InstallIdApi api = new InstallIdApi(context);
        return api.iim.read();
    }

    public static String getInstallIdLocal(Context context) {
        // The Local helpers differ from the plain ones only in the manager handed to the
        // constructor.
        InstallIdApi api = new InstallIdApi(context, new LocalPreferencesInstallIdManager(context));
        return api.iim.read();
    }

    public static void deleteInstallId(Context context) {
        InstallIdApi api = new InstallIdApi(context);
        api.iim.delete();
    }

    public static void deleteInstallIdLocal(Context context) {
        InstallIdApi api = new InstallIdApi(context, new LocalPreferencesInstallIdManager(context));
        api.iim.delete();
    }
}
