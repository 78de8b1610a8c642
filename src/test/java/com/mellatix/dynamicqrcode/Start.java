package com.mellatix.dynamicqrcode;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: with Robolectric as the phone, does what Android does when the app's icon is tapped,
 * and prints what the screen shows. The screen is the launcher entry named by -Dscreen:
 * mvn -q test -Dtest=Start -Dscreen=WiFiApiActivity (or MqqtActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // WiFiApiActivity when no -Dscreen is given.
        print(launch(System.getProperty("screen", "WiFiApiActivity")).getWindow().getDecorView(), "");
    }

    /**
     * Launches the manifest's launcher entry whose class is named screen, on a device with its
     * own ANDROID_ID, where binding Paho's MqttService reaches the service as on a phone.
     */
    public static Activity launch(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so getDeviceId returns a value and each launch uses the same MQTT
        // client id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent bind = new Intent(app, MqttService.class);
        // Robolectric does not create a service on bindService by itself. This hands MqttService's
        // real binder to every bind of that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(bind));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only activities in the manifest with the launcher category can be found.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matches by simple name after a dot, so "Activity" alone does not match
            // "MqqtActivity".
            if (info.activityInfo.name.endsWith("." + screen)) {
                try {
                    Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                    // setup runs create, start, resume and visible, as a tap on the icon would.
                    return Robolectric.buildActivity(activity, launcher.setClassName(app, info.activityInfo.name)).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // No launcher entry ends with this name.
        throw new IllegalArgumentException("No launcher entry named " + screen);
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // Shows the text when there is any, otherwise the hint in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            line += " [" + ((TextView) view).getHint() + "]";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
