package jp.org.fensafen.clearmind.arstlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a phone would: the launcher opens the manifest's
 * MAIN/LAUNCHER activity, btn1 is pressed and the service it asks for is run. Prints the main
 * screen; asserts nothing. Run by name: mvn -q test -Dtest=ArslLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ArslLauncher {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // Null when the package declares no MAIN/LAUNCHER activity, and the next line then throws.
        ResolveInfo info = ctx.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(ctx, info.activityInfo.name);
        Activity main = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        main.findViewById(R.id.btn1).performClick();
        // Robolectric only records the start, so the service is built and started here by hand.
        // This is null if btn1 started nothing.
        Intent service = shadowOf(main).getNextStartedService();
        Robolectric.buildService(ArslService.class, service).create().startCommand(0, 1);

        // The sleeps give the service's own threads time to work. Each idle delivers what they
        // posted to the main looper, and the second pass catches updates posted after the first.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        print((ViewGroup) main.findViewById(android.R.id.content));
    }

    /**
     * Depth first. Buttons print too, since they are TextViews. getResourceEntryName throws for a
     * TextView that has no id.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) print((ViewGroup) v);
            else if (v instanceof TextView) {
                System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": "
                        + ((TextView) v).getText());
            }
        }
    }
}
