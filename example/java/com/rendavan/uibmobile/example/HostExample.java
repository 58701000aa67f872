package com.rendavan.uibmobile.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavan.uibmobile.services.MobileProvisioningPlugin;
import com.worklight.wlclient.api.WLClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as a Cordova app does it, under Robolectric: the activity, the MobileFirst
 * client (its settings in example/assets/mfpclient.properties), the CordovaInterface and the
 * plug-in; then each line of the file named by -Dactions ("action [JSON args]") is executed in
 * order, every PluginResult printed, waiting for the action's final one.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final long WAIT_SECONDS = 60;

    @Test
    public void run() throws Exception {
        MobileProvisioningPlugin plugin = startPlugin();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line.trim());
                String[] parts = line.trim().split("\\s+", 2);
                execute(plugin, parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]"));
            }
        }
    }

    public static MobileProvisioningPlugin startPlugin() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // A device has an Android id and an HTTP agent; the MobileFirst client reads both.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c51e07b3d68");
        WLClient.createInstance(activity);
        MobileProvisioningPlugin plugin = new MobileProvisioningPlugin();
        plugin.privateInitialize("MobileProvisioning", new CordovaInterfaceImpl(activity, Executors.newCachedThreadPool()),
                null, new CordovaPreferences());
        return plugin;
    }

    /** Executes one action and returns (and prints) its results up to the final one. */
    public static List<JSONObject> execute(MobileProvisioningPlugin plugin, String action, JSONArray args) throws Exception {
        BlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();
        CallbackContext callbackContext = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                queue.add(pluginResult);
            }
        };
        boolean handled = plugin.execute(action, args, callbackContext);
        if (!handled) {
            System.out.println("  execute returned false");
        }
        List<JSONObject> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(WAIT_SECONDS);
        boolean finished = false;
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = queue.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                System.out.println("  " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                JSONObject message = new JSONObject(result.getMessage());
                results.add(message);
                finished = result.getStatus() != PluginResult.Status.OK.ordinal() || message.optBoolean("isCompleted");
            } else {
                finished = !handled;
            }
        }
        if (!finished) {
            System.out.println("  no final result within " + WAIT_SECONDS + " s");
        }
        return results;
    }
}
