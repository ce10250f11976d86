package cn.com.fentara.pcauto.tvmagazine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.module.home.LoadingActivity;
import cn.com.fentara.pcauto.tvmagazine.module.home.MainActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.CatalogueServer;

/**
 * The app's start under Robolectric, the host here, with the stand-in catalogue server running:
 * the loading screen, the main screen 1 s later, and what the shelf shows.
 * Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@BeforeClass
	public static void insertCard() {
		// a device with a card: mounted before the app is created, which reads Env
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void start() throws Exception {
		CatalogueServer server = CatalogueServer.start();
		try {
			LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(loading).getNextStartedActivity();
			System.out.println("启动页 -> " + next.getComponent().getShortClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			View shelf = main.findViewById(R.id.bookShelfLayout);
			for (int i = 0; i < 100 && shelf.getVisibility() != View.VISIBLE; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			if (shelf.getVisibility() == View.VISIBLE) {
				// the pages the pager holds, first page first
				ViewPager pager = (ViewPager) shelf.findViewById(R.id.viewpager);
				for (int page = 0; page < pager.getChildCount(); page++) {
					GridView grid = (GridView) pager.getChildAt(page).findViewById(R.id.gridView);
					StringBuilder line = new StringBuilder("书架第" + (page + 1) + "页:");
					for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
						View view = grid.getAdapter().getView(cell, null, grid);
						line.append(" ").append(((TextView) view.findViewById(R.id.magazineNameTv)).getText());
					}
					System.out.println(line);
				}
			} else {
				for (int id : new int[] { R.id.noWifiTipsLayout, R.id.noMagazinesTipsLayout, R.id.loadingTipsLayout }) {
					View tips = main.findViewById(id);
					if (tips.getVisibility() == View.VISIBLE) {
						System.out.println("提示: " + main.getResources().getResourceEntryName(id));
					}
				}
			}
		} finally {
			server.stop();
		}
	}
}
