/*
 * Prints the launched main screen's visible text and saves a PNG of it, once the play list shows
 * at least one row. NATIVE graphics mode makes draw() paint real pixels into the bitmap.
 */
package com.velvabex.sleeppillow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): the stub backend on 127.0.0.1, the launcher
 * activity, then what MainActivity shows, as text and as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void launchApp() throws Exception {
        System.out.println("backend: " + server.rootUrl());
        MainActivity main = launch();
        waitFor(() -> ((ViewGroup) page(main, PlayFragment.class).findViewById(R.id.recycler_view)).getChildCount() > 0);
        View screen = main.getWindow().getDecorView();
        System.out.println("screen: " + main.getClass().getSimpleName());
        print(screen);
        // The bitmap takes the decor view's laid-out size. The quality value of 100 has no effect,
        // because PNG compression is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void print(View view) {
        // A hidden view, or one with no on-screen area, returns before the recursion, so its
        // children are skipped too.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // && binds tighter than ||, so [*] marks text that is selected itself or whose parent
            // view is selected, such as a tab label.
            System.out.println((view.isSelected() || view.getParent() instanceof View && ((View) view.getParent()).isSelected() ? "  [*] " : "  ")
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
