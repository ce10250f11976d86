package cn.com.fentara.pcauto.tvmagazine.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fentara.android.framework.cache.CacheManager;
import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.TvMagazineApplication;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Interface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@BeforeClass
	public static void mountStorage() {
		// before the app is created, which reads Env
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Before
	public void clearShelf() {
		// the shelf keeps its catalogue in a static list, which outlives a test
		TvMagazineApplication.magazineList = new ArrayList<Magazine>();
	}

	@Test
	public void launchOpensHomeWithThreeTabs() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = home.get();
		LinearLayout tabs = (LinearLayout) ((ViewGroup) main.findViewById(R.id.tabpageindicator)).getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// a tab that is clicked moves the pager, D-pad up focuses the shown tab
		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(tabs.getChildAt(2).isFocused());
		// the about tab
		assertTrue(((TextView) main.findViewById(R.id.versionTv)).getText().toString().contains("1.0"));
		// back once warns, twice stops the download service and goes home
		main.onBackPressed();
		assertEquals("再按一次退出汽车杂志", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTv)).getText());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		main.onBackPressed();
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals("cn.com.fentara.service.BIND_SERVICE", shadowOf(main).getNextStoppedService().getAction());

		// made again, as after a rotation: still one receiver for the shelf's refreshes
		home.recreate();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction("cn.com.fentara.magazine.magazinereceiver")).count());
	}

	@Test
	public void shelfShowsTheCatalogueOnTwoPages() throws Exception {
		CatalogueServer server = CatalogueServer.start();
		try {
			ViewPager shelf = openShelf();
			assertEquals(2, shelf.getAdapter().getCount());
			assertEquals(3, cells(shelf, 0));
			assertEquals(1, cells(shelf, 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void catalogueArrivingAfterHomeClosedIsKept() throws Exception {
		CatalogueServer server = CatalogueServer.start();
		// the catalogue comes slowly, after the home has closed
		server.setThrottle(true);
		try {
			Robolectric.buildActivity(MainActivity.class).setup().destroy();
			for (int i = 0; i < 200 && TvMagazineApplication.magazineList.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals(4, TvMagazineApplication.magazineList.size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void staleCacheIsShownWhenTheServerFails() throws Exception {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		CacheManager.setCache(Interface.BOOKSHELF_JSON_URL, Files.readAllBytes(Paths.get("stubs/catalogue/magazines.json")));
		CacheManager.dbHelper.getWritableDatabase().execSQL("UPDATE cache_tb SET time = 0");
		ViewPager shelf = openShelf();
		assertEquals(2, shelf.getAdapter().getCount());
	}

	@Test
	public void noCatalogueShowsTheTips() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tips = main.findViewById(R.id.noMagazinesTipsLayout);
		await(tips);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.bookShelfLayout).getVisibility());
		// with no network at all, the network tip alone
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(offline.findViewById(R.id.noWifiTipsLayout));
		assertEquals(View.INVISIBLE, offline.findViewById(R.id.noMagazinesTipsLayout).getVisibility());
	}

	private ViewPager openShelf() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(main.findViewById(R.id.bookShelfLayout));
		return (ViewPager) main.findViewById(R.id.bookShelfLayout).findViewById(R.id.viewpager);
	}

	private static int cells(ViewPager shelf, int page) {
		shelf.setCurrentItem(page, false);
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridView) shelf.getChildAt(page).findViewById(R.id.gridView)).getAdapter().getCount();
	}

	private static void await(View view) throws InterruptedException {
		for (int i = 0; i < 200 && view.getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
