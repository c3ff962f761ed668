// Stands in for the phone that starts the app: the README's start command runs it (mvn -B test -Dtest=Start).
// It starts the stand-ins the app talks to on loopback, then launches the app as Android does:
// Robolectric has made the Application named in the manifest, and the Activity that the manifest
// names as launcher is started with the launch intent. A screenshot of the first screen goes to
// target/screens/main.png. Its name keeps it out of the normal test run.
package com.car.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.car.control.TestUtil;
import com.car.control.cloud.CarCloudService;
import com.car.stubs.ads.AdServer;
import com.car.stubs.camera.CameraStandIn;
import com.car.stubs.vendor.VendorServers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        TestUtil.cloud();
        TestUtil.forum();
        AdServer.start();
        VendorServers.start();
        CameraStandIn.start();
        // As on a phone: bindService reaches the app's service, and view animations run as Android runs them.
        TestUtil.makeBindable(Robolectric.setupService(CarCloudService.class));
        ShadowView.setUseRealViewAnimations(true);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Two seconds for the first screen's own start-up work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screens/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; first screen: " + file.getAbsolutePath());
    }
}
