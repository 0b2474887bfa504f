// Stand-in Android host for the README's start command: with the stand-in exchange running on
// 127.0.0.1 (see AppTestBase), Robolectric starts the app the way a device's launcher does
// (the Fenvavel application, then MainActivity), idles until the first screen has loaded, prints
// what it shows and saves a screenshot.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.fenvavel.bb.AppTestBase;
import com.fenvavel.trading.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("exchange at http://127.0.0.1:" + server.httpPort() + "/api/, pusher at ws://127.0.0.1:" + server.wsPort());
        launch();
        View pager = fragment("market_pager").getView();
        final TabLayout tabs = (TabLayout) pager.findViewById(R.id.tabs);
        final ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        waitFor("ticker rows", () -> pageList(pages) != null && pageList(pages).getChildCount() > 0 && app.getRate() != null);

        StringBuilder tabTexts = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTexts.append(tabs.getTabAt(i).isSelected() ? " [" : "  ").append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "]" : " ");
        }
        System.out.println("tabs:" + tabTexts);
        ListView list = pageList(pages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(String.format("  %-5s%-6s %-12s %-12s %s", text(row, R.id.text_base), text(row, R.id.text_quote),
                    text(row, R.id.text_last), text(row, R.id.text_last_fiat), text(row, R.id.text_trend)));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
