package com.mivorio.dev230101.app308857;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.mivorio.dev230101.app308857.stubs.LocalSoundServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, which stands for the phone: the manifest's launcher activity
 * with the stub sound server running, then prints what the screen shows and saves a screenshot
 * to target/app-start.png. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        LocalSoundServer server = LocalSoundServer.start();
        try {
            SystemHost.install();
            Application application = RuntimeEnvironment.getApplication();
            Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Class<? extends Activity> activityClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            for (int round = 0; round < 10 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); round++) {
                SystemHost.runStartedServices();
            }
            // Lets the view tree lay out the bound list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            View decor = activity.getWindow().getDecorView();
            List<Toolbar> toolbars = new ArrayList<>();
            collect(decor, Toolbar.class, toolbars);
            System.out.println("Title: " + (toolbars.isEmpty() ? activity.getTitle() : toolbars.get(0).getTitle()));
            for (int index = 0; index < list.getChildCount(); index++) {
                List<TextView> texts = new ArrayList<>();
                collect(list.getChildAt(index), TextView.class, texts);
                StringBuilder row = new StringBuilder("Row " + index + ":");
                String separator = " ";
                for (TextView text : texts) {
                    row.append(separator).append(text.getText());
                    separator = " | ";
                }
                System.out.println(row);
            }

            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target", "app-start.png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), type, found);
            }
        }
    }
}
