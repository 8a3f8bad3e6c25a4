// Stand-in for the Capacitor Android runtime's Plugin: the base of a native plugin.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Plugin {
    Bridge bridge;
    // Aliases whose last request was refused.
    private final Set<String> refused = new HashSet<>();

    public ComponentActivity getActivity() {
        return bridge.activity;
    }

    public Context getContext() {
        return bridge.activity;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    public PermissionState getPermissionState(String alias) {
        for (var permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return refused.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    // The activity's registry keys requests by callback; registering again replaces the callback.
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        getActivity().getActivityResultRegistry().register(callbackName, new RequestMultiplePermissions(), granted -> {
            if (granted.containsValue(false)) refused.add(alias);
            else refused.remove(alias);
            invoke(callbackName, call);
        }).launch(permissions(alias));
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        getActivity().getActivityResultRegistry().register(callbackName, new StartActivityForResult(),
            result -> invoke(callbackName, call, result)).launch(intent);
    }

    private String[] permissions(String alias) {
        return Arrays.stream(getClass().getAnnotation(CapacitorPlugin.class).permissions())
            .filter(permission -> permission.alias().equals(alias))
            .flatMap(permission -> Arrays.stream(permission.strings()))
            .toArray(String[]::new);
    }

    // Callbacks are private in the plugin, so they are found by name.
    private void invoke(String callbackName, Object... arguments) {
        // Matches callbacks by name alone, whatever their annotation, while Capacitor only calls
        // methods marked as activity or permission callbacks.
        for (var method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(callbackName)) invoke(method, arguments);
        }
    }

    void invoke(Method method, Object... arguments) {
        try {
            method.setAccessible(true);
            method.invoke(this, arguments);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
