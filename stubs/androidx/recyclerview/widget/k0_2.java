// Stands in for the Flutter embedding's method-call handlers (outside code that no registry serves).
// Kind 1: the deferred-component channel of a kind-15 controller; with no component manager (its
// second) no component can be installed, and each call is answered with an error. Kind 7: the
// process-text channel of a kind-16 controller: the text actions that the package manager (its second)
// lists, by id (kept in its third); running one needs an activity, which this channel has none of.
package androidx.recyclerview.widget;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.controller.MultiController;
import channel.MethodChannel;
import channel.MethodCodec;

public final class k0_2 implements MethodChannel.MethodCallHandler {
    private final int kind;
    private final MultiController controller;

    public k0_2(int kind, Object controller) {
        this.kind = kind;
        this.controller = (MultiController) controller;
    }

    @Override
    public void onMethodCall(MethodCodec.MethodCall call, MethodChannel.Result result) {
        if (kind == 1) {
            if (controller.second == null) {
                result.error("DeferredComponentManager", "No deferred component manager is set", call.method);
                return;
            }
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "ProcessText.queryTextActions": {
                PackageManager manager = (PackageManager) controller.second;
                List<ResolveInfo> infos = manager.queryIntentActivities(new Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0);
                Map<String, ResolveInfo> byId = new HashMap<>();
                Map<String, String> labels = new HashMap<>();
                for (ResolveInfo info : infos) {
                    String id = info.activityInfo.name;
                    byId.put(id, info);
                    labels.put(id, String.valueOf(info.loadLabel(manager)));
                }
                controller.third = byId;
                result.success(labels);
                return;
            }
            case "ProcessText.processTextAction":
                result.error("error", "Plugin not bound to an Activity", null);
                return;
            default:
                result.notImplemented();
        }
    }
}
