/*
 * Wraps a private SharedPreferences file, reached through the SdkSession context, behind a lazily
 * created shared instance.
 */
package ble.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nortevex.nortevex_sdk.SdkSession;

public class PrefsStore {
    public static PrefsStore instance;

    /**
     * The context argument is not kept; preferences are fetched from the session on each call.
     */
    public PrefsStore(Context context) {
    }

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore(SdkSession.SingletonHolder.instance.context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return SdkSession.SingletonHolder.instance.context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    /**
     * 保存Boolean数据 同步提交
     */
    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, and its success flag is only logged.
        boolean isCommit = editor.commit();
        Log.d("", "commit" + isCommit);
    }
}
