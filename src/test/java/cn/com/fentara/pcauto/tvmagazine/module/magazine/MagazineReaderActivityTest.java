package cn.com.fentara.pcauto.tvmagazine.module.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.config.Env;
import cn.com.fentara.tvmagazine.common.Reader.TvMagazineReaderView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagazineReaderActivityTest {

	private MagazineReaderActivity activity;

	@BeforeClass
	public static void mount() {
		// Env 在应用创建时读取外部存储状态，所以要在应用创建之前挂载
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Before
	public void setUp() throws Exception {
		File dir = new File(Env.UnzipFilePath + "m1");
		dir.mkdirs();
		// 3 articles of 2 pages, all sharing one small image
		StringBuilder articles = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			articles.append(i == 0 ? "" : ",").append("{\"title\":\"文章").append(i)
					.append("\",\"thumb-ver\":\"p.png\",\"pages\":[{\"page-ver\":\"p.png\"},{\"page-ver\":\"p.png\"}]}");
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "magazine.json"));
		out.write(("{\"issue\":\"3\",\"publishTime\":\"2014-03-01\",\"articles\":[" + articles + "]}").getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(new File(dir, "p.png"));
		Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private MagazineReaderActivity start() {
		Intent intent = new Intent().putExtra("magazineUnzipName", "m1");
		activity = Robolectric.buildActivity(MagazineReaderActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	private String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTv)).getText().toString();
	}

	@Test
	public void readsTurnsPagesAndJumpsFromCatalogue() {
		// as on a platform from 7.0 on, where world-readable preferences throw
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		start();
		TvMagazineReaderView reader = (TvMagazineReaderView) activity.findViewById(R.id.magazineReaderView);
		View tips = activity.findViewById(R.id.operateTips);
		assertEquals(0, reader.getCurrentLoadXPageNum());
		assertNotNull(((BitmapDrawable) ((ImageView) reader.getChildAt(0)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, tips.getVisibility());

		// the first key only hides the tips
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, tips.getVisibility());
		assertTrue(reader.hasFocus());

		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, reader.getCurrentLoadXPageNum());
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("已是本文章第一页", toast());

		// the catalogue opens on article 1: ENTER keeps it; one row down and ENTER opens article 2
		key(KeyEvent.KEYCODE_MENU);
		View menu = activity.findViewById(R.id.magazineMenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(1, reader.getCurrentLoadXPageNum());
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// only the row moved to keeps the selected colour; thumbnails are decoded sampled down
		ListView rows = (ListView) menu;
		assertTrue(((BitmapDrawable) ((ImageView) rows.getChildAt(1).findViewById(R.id.titleImage)).getDrawable())
				.getBitmap().getWidth() < 12);
		assertEquals(activity.getResources().getColor(R.color.magazine_catalogue_title_notselected_color),
				((TextView) rows.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.magazine_catalogue_title_selected_color),
				((TextView) rows.getChildAt(2).findViewById(R.id.title)).getCurrentTextColor());
		key(KeyEvent.KEYCODE_ENTER);
		assertEquals(2, reader.getCurrentLoadXPageNum());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("已是本期刊最后一篇文章", toast());

		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());

		// a second reading shows no tips
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.operateTips).getVisibility());
	}
}
