/*
 * Makes sure an app identifier exists and then prepares a keystore key. When KvStore returns no
 * AID (null or empty), a new one is made by prefixing "%" to HexUtils.randomId() and stored in the
 * private "ssoconfigs" preferences under an encoded key; an existing value is left alone. Keystore
 * generation runs on every call, whichever branch was taken.
 */
package authn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.camera.CameraCompat;
import app.camera.HexUtils;

import app.core.BaseTask;
import app.core.ByteEncoder;

import app.storage.KvStore;

public final class AidInitTask extends BaseTask {
    public final AuthnManager manager;

    public AidInitTask(AuthnManager manager) {
        this.manager = manager;
    }

    @Override // app.core.BaseTask
    public final void a() {
        String aid = KvStore.get("AID");
        CameraCompat.logDebug("AuthnHelperCore", "aid = " + aid);
        if (TextUtils.isEmpty(aid)) {
            String newAid = "%" + HexUtils.randomId();
            CameraCompat.logDebug("AuthnHelperCore", "generate aid = " + newAid);
            SharedPreferences sharedPreferences = KvStore.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the new value is on disk before keystore
            // generation starts.
            sharedPreferences.edit().putString(HexUtils.encodeKey("AID"), newAid).commit();
        }
        // The outcome is only logged; a failed generation neither throws nor reports anything to
        // the caller.
        if (ByteEncoder.generateKeyStore(true)) {
            CameraCompat.logDebug("AuthnHelperCore", "生成androidkeystore成功");
        } else {
            CameraCompat.logDebug("AuthnHelperCore", "生成androidkeystore失败");
        }
    }
}
