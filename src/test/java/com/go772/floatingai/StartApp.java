/*
 * Starts the app under Robolectric with native graphics and saves two PNG snapshots of what it
 * draws. The start test installs a fake home app and a fake launchable app, sets a default
 * keyboard, then builds MainActivity and creates and connects the accessibility service. It drains
 * the main looper and hands the activity's decor view and the last window-manager view to save,
 * which lays each out if needed and writes it to a file.
 */
package com.go772.floatingai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.go772.floatingai.service.MyAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in Robolectric, its host here: MainActivity as the launcher opens it, and
 * MyAccessibilityService connected as the system connects it, on a phone with a home app, a keyboard and one
 * launchable app. Saves target/main_screen.png and target/floating_bar.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installApp(app, "com.android.launcher", Intent.CATEGORY_HOME);
        installApp(app, "com.example.mail", Intent.CATEGORY_LAUNCHER);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Keyboard");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        service.onServiceConnected();
        // Runs every task posted so far to the main looper by the activity and service, so their
        // views are built before they are drawn.
        shadowOf(Looper.getMainLooper()).idle();

        save(activity.getWindow().getDecorView(), "target/main_screen.png");
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps the views added through this window manager; the last one is saved as
        // the floating bar, and an empty list makes get(-1) throw IndexOutOfBoundsException.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        save(windows.get(windows.size() - 1), "target/floating_bar.png");
    }

    /** Installs a package, with a label and an icon, whose one activity answers MAIN with the given category. */
    static void installApp(Context context, String pkg, String category) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        // The label is the text after the last dot, so "com.example.mail" gives "mail"; a name
        // without dots is used whole, since lastIndexOf returns -1.
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        packageManager.installPackage(info);
        // The red part varies with name length, for example "com.example.mail" has 16 characters,
        // 16*20=320, 320%256=64, giving rgb(64,120,200).
        packageManager.setApplicationIcon(pkg, new ColorDrawable(Color.rgb(pkg.length() * 20 % 256, 120, 200)));
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        // CATEGORY_DEFAULT is needed for the activity to match implicit intents sent through
        // startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void save(View view, String path) throws Exception {
        // A view never laid out, such as a window added outside an activity, has width 0 and is
        // measured and laid out at its wanted size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Dark gray is drawn first so transparent areas of the view show against it in the image.
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
