/*
 * Shows the home screen: a three-page ViewPager of bookshelf, my-magazine and about fragments,
 * with a TabPageIndicator above it that draws each tab from images. The indicator's page listener
 * stores the selected page in curPage, which onResume reads to choose the page name sent to
 * Mofang. D-pad focus moves between the two: pressing up focuses the current tab's image, and
 * whenever the indicator gains focus the pager is made unfocusable. Back must be pressed twice
 * within 2000 ms; the second press stops the app's service, shows the launcher and kills the
 * process.
 */
package cn.com.fentara.pcauto.tvmagazine.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.fentara.android.bitmap.util.ImageFetcher;
import cn.com.fentara.android.bitmap.util.ImageFetcherUtils;
import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.module.about.AboutFragment;
import cn.com.fentara.pcauto.tvmagazine.module.bookshelf.BookShelfFragment;
import cn.com.fentara.pcauto.tvmagazine.module.magazine.MyMagazinePager;
import cn.com.fentara.pcauto.tvmagazine.ui.Toast.MagazineToast;
import cn.com.fentara.pcauto.tvmagazine.ui.indicator.TabPageIndicator;

import com.velrelin.android.basic.Mofang;

import java.util.List;

public class MainActivity extends FragmentActivity {

    /**
     * Index i is page i everywhere: getItem, getPageTitle, getCount and the page names in onResume
     * all follow this order.
     */
    private final static String[] TITLE = new String[]{"杂志", "我的杂志", "关于"};
    private ViewPager viewPager;
    TabPageIndicator indicator;
    private List<View> viewList;
    /**
     * Static and replaced on each onCreate, so other classes read the fetcher of the newest
     * MainActivity; it is null before the first onCreate.
     */
    public static ImageFetcher imageFetcher;
    /**
     * Starts at 0 and changes only in onPageSelected, so a fresh activity reports the first page.
     */
    private int curPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_home_layout);

        imageFetcher = ImageFetcherUtils.instanceImageFecher(this, getSupportFragmentManager(), null);

        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        // ViewPager raises a limit below 1 to 1, so the pages beside the current one stay created.
        viewPager.setOffscreenPageLimit(0);

        indicator = (TabPageIndicator) findViewById(R.id.tabpageindicator);
        // Nine images, three for each tab, given in the tab order of TITLE; which one is drawn is
        // decided inside TabPageIndicator.
        indicator.setImageRes(new int[] { R.drawable.magazine_title_no_selected, R.drawable.mymagazine_title_no_selected,R.drawable.about_title_no_selected,
                                          R.drawable.magazine_title_selected,R.drawable.mymagazine_title_selected,R.drawable.about_title_selected,
                                          R.drawable.magazine_title_has_focused,R.drawable.mymagazine_title_has_focused,R.drawable.about_title_has_focused
        });
        indicator.setViewPager(viewPager);
        // The listener is given to the indicator rather than the pager, because setViewPager gives
        // the indicator the pager's page changes.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Taking focus off the pager while the tabs are focused stops D-pad moves from going back
        // into the page content.
        indicator.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if(viewPager != null) {
                        viewPager.setFocusable(false);
                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // curPage is only ever 0 to 2, one per tab; any other value would report no page.
        switch (curPage) {
            case 0:
                Mofang.onResume(this, "杂志页面");
                break;
            case 1:
                Mofang.onResume(this, "我的杂志页面");
                break;
            case 2:
                Mofang.onResume(this, "关于杂志页面");
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Mofang.onPause(this);
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // getCount keeps positions within 0 to 2, so the null default is never returned.
            switch (position) {
                case 0:
                    fragment = new BookShelfFragment();
                    break;
                case 1:
                     fragment = new MyMagazinePager();
                    break;
                case 2:
                    fragment = new AboutFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range: with three titles, position 4 gives TITLE[1].
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // The indicator's first child must be a LinearLayout holding one ImageView per tab in
            // pager order; the current pager item selects the image, e.g. page 2 focuses the about
            // tab.
            ImageView imageView = (ImageView) ((LinearLayout) indicator.getChildAt(0)).getChildAt(viewPager.getCurrentItem());
            imageView.requestFocus();
            if(viewPager != null) {
                viewPager.setFocusable(false);
            }
        }
        // The key is then handled as usual, so up still reaches the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // Press return key twice to exit
    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        // exitTime starts at 0, so the first press always shows the toast. A press at t followed
        // by one at t+1500 ms exits; one at t+2500 ms shows the toast again and restarts the
        // window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            MagazineToast.show(MainActivity.this, "再按一次退出汽车杂志");
            exitTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent();
            // The action is matched only within this app's package, so only its own service is
            // stopped.
            intent.setAction("cn.com.fentara.service.BIND_SERVICE");
            intent.setPackage(getPackageName());
            stopService(intent);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            Log.i("tvreader", "onBackPressed!!!");
            // Killing the process ends the app at once; lifecycle callbacks such as onDestroy are
            // not run after this.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
