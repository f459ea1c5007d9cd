package com.valvinor.realtimewidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.valvinor.global.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the app as a device would, through its LAUNCHER intent, with the
 * market stand-in answering, shows each page until it has its data, writes a picture of it under
 * target/pages/ and prints the texts on screen. Run by `mvn test -Dtest=StartApp`, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Writes a picture of view (drawn over a dark background) to file. */
    static void picture(View v, File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF303030);
        v.draw(c);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Host.install(ctx);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) throw new AssertionError("the package manager has no LAUNCHER intent for " + ctx.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            View page = MainActivity.sPages[i].getView();
            ListView lv = page.findViewById(R.id.listview1);
            // A favourites page of a new install holds only its add row.
            int rows = i < G.FAV_PAGE_NUM ? 1 : 2;
            Host.idle(15000, () -> lv.getAdapter().getCount() >= rows);
            Host.idle(1500, () -> false);
            String title = pager.getAdapter().getPageTitle(i).toString();
            File png = new File("target/pages/" + String.format("%02d", i + 1) + "-" + title.replaceAll("[^A-Za-z0-9]+", "_") + ".png");
            picture(main.getWindow().getDecorView(), png);
            System.out.println("=== page " + (i + 1) + ": " + title + " (" + png + ")");
            System.out.print(Host.texts(page));
        }
    }
}
