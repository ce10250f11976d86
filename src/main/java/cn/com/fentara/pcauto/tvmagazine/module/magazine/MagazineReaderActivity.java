/*
 * Shows one unpacked magazine issue page by page: onCreate reads magazine.json from the issue's
 * folder, builds a Magazine, and gives TvMagazineReaderView an adapter that turns an (article,
 * page) pair into an image view. The starting page is decoded on the UI thread, while each
 * neighbouring page is returned as an empty ImageView and filled later: a single-thread executor
 * decodes the file and posts the bitmap to a Handler, which sets it on the UI thread. A side
 * ListView lists the articles with thumbnails; Menu slides it in and Enter jumps to the chosen
 * article's first page. All image paths in the JSON are taken relative to magazinePath.
 */
package cn.com.fentara.pcauto.tvmagazine.module.magazine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.bean.Article;
import cn.com.fentara.pcauto.tvmagazine.bean.ArticlePage;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Config;
import cn.com.fentara.pcauto.tvmagazine.config.Env;
import cn.com.fentara.pcauto.tvmagazine.ui.Toast.MagazineToast;
import cn.com.fentara.pcauto.tvmagazine.utils.IOUtil;
import cn.com.fentara.pcauto.tvmagazine.utils.JsonUtil;
import cn.com.fentara.tvmagazine.common.Reader.TvMagazineReaderAdapter;
import cn.com.fentara.tvmagazine.common.Reader.TvMagazineReaderView;

import com.velrelin.android.basic.Mofang;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * TV Magazine Reader Activity
 *
 */
public class MagazineReaderActivity extends Activity {

    /**
     * Moves between articles (left and right) and pages (up and down), asking
     * magazineReaderAdapter for each view.
     */
    private TvMagazineReaderView magazineReaderView;

    /**
     * The article list shown by Menu, one row per entry of articleList.
     */
    private ListView magazineMenuListView;

    /**
     * Issue folder ending in a separator; each image path from the JSON is appended to it
     * directly.
     */
    private String magazinePath;

    /**
     * Same list as magazine.getArticleList(); the menu rows and wrap-around use its size.
     */
    private List<Article> articleList;

    /**
     * One worker thread, so neighbour pages decode one at a time in the order they were asked for.
     */
    private ExecutorService imageReloadService;

    private RelativeLayout operateTips;

    private Magazine magazine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Made before anything can fail, so onDestroy can always shut it down, even after the
        // early finish below.
        imageReloadService = Executors.newFixedThreadPool(1);

        Intent intent = getIntent();
        // Callers must put magazineUnzipName in the Intent extras; it names the issue's folder
        // under Env.UnzipFilePath.
        String magazineName = intent.getExtras().getString("magazineUnzipName");
        magazinePath = Env.UnzipFilePath + magazineName + File.separator;
        // Either exception leaves magazine and articleList null, which the check below turns into
        // closing the reader.
        try {
            String jsonContent = IOUtil.getString(magazinePath + "magazine.json");
            magazine = JsonUtil.getMagazine(this, jsonContent);
            articleList = magazine.getArticleList();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 没有可读的magazine.json：没有文章可显示，不打开阅读器
        if (magazine == null) {
            finish();
            // Returning stops the code below, which needs magazine and articleList, from running.
            return;
        }

        setContentView(R.layout.pchouse_magazine_reader);
        magazineReaderView = (TvMagazineReaderView) findViewById(R.id.magazineReaderView);

        magazineReaderView.setAdapter(magazineReaderAdapter);
        // Opens article 0, page 0; the view asks getCurrentView for it.
        magazineReaderView.jumpTo(0, 0);
        magazineMenuListView = (ListView) findViewById(R.id.magazineMenu);
        magazineMenuListView.setAdapter(magazineMenuAdapter);

        magazineReaderView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {


                // Only key releases are acted on; the press is passed on with false so the reader
                // view can still handle it. Every release is consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    // The reader's current position is used as the row to select, so the menu
                    // opens on the current article.
                    magazineMenuListView.setSelection(magazineReaderView.getCurrentLoadXPageNum());
                    openMenu();
                    magazineMenuListView.requestFocus();
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return true;
            }
        });

        // The list itself moves the selection on key press; this listener only adds Enter, closing
        // and wrap-around on release.
        magazineMenuListView.setOnKeyListener(new View.OnKeyListener() {
            // Holds the selection as it was before the current key, taken at the press. The press
            // has already moved the list by the time the release arrives here.
            private int curPosition = 0;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    curPosition = magazineMenuListView.getSelectedItemPosition();
                    return false;
                }

                // Last row index: with 5 articles it is 4.
                int endPosition = articleList.size() - 1;
                if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                    closeMenu();
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // curPosition is the row highlighted when Enter was pressed, so the reader
                    // goes to page 0 of that article.
                    magazineReaderView.jumpTo(curPosition, 0);
                    closeMenu();
                    magazineReaderView.requestFocus();

                } else if (curPosition == 0 && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // At the top the press could not move the list, so up wraps to the last row;
                    // with 5 rows, up on row 0 selects row 4 and down on row 4 selects row 0.
                    magazineMenuListView.setSelection(endPosition);

                } else if (curPosition == endPosition && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    magazineMenuListView.setSelection(0);
                }
                // Kept in step with the list so the next release starts from the current row.
                curPosition = magazineMenuListView.getSelectedItemPosition();
                return true;
            }
        });

        magazineMenuListView.setOnItemSelectedListener(new ListView.OnItemSelectedListener() {
            // The title of the row selected before, which goes back to the unselected colour.
            private TextView selectedTitleText;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // view is the row built by magazineMenuAdapter.getView, whose title TextView has
                // id title.
                TextView titleText = (TextView) view.findViewById(R.id.title);
                // The previous row is reset and the new row coloured. getView also resets each row
                // to the unselected colour when it binds it.
                if (selectedTitleText != null) {
                    selectedTitleText.setTextColor(getResources().getColor(R.color.magazine_catalogue_title_notselected_color));
                }
                selectedTitleText = titleText;
                titleText.setTextColor(getResources().getColor(R.color.magazine_catalogue_title_selected_color));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Keeps focus on the list when it has no selection.
                magazineMenuListView.requestFocus();
            }
        });


        // The tips overlay appears only while Config's first-reader flag is set. The first key
        // press hides it, hands focus to the reader and clears the flag, so it is not shown again;
        // it returns false so that press is handled as usual too.
        if (Config.isFirstReader(this)) {
            operateTips = (RelativeLayout) findViewById(R.id.operateTips);
            operateTips.setVisibility(View.VISIBLE);
            operateTips.requestFocus();
            operateTips.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        operateTips.setVisibility(View.GONE);
                        magazineReaderView.requestFocus();
                        Config.setFirstReader(MagazineReaderActivity.this, false);
                    }
                    return false;
                }
            });
        }

        // The label is year and issue joined by a dot: year Y and issue N give "Y.N".
        Mofang.onEvent(this, "read", magazine.getYear() + "." + magazine.getIssue());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Mofang.onResume(this, "阅读器");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Mofang.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running decode and drops queued ones.
        imageReloadService.shutdownNow();
    }

    private BaseAdapter magazineMenuAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // One row per article; articleList is set whenever the menu exists, since onCreate
            // returns before this point when magazine is null.
            return articleList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int fposition, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            // A new row is inflated once and its children cached in a ViewHolder kept in the tag;
            // recycled rows reuse it.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(MagazineReaderActivity.this).inflate(R.layout.tv_readerview_catalogue_item, null);
                viewHolder.itemBg = (LinearLayout) convertView.findViewById(R.id.itemBg);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.titleImg = (ImageView) convertView.findViewById(R.id.titleImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Set again on every bind, so the listener always shows this row's current position.
            convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        MagazineToast.show(MagazineReaderActivity.this, "子View:" + fposition + "获取到焦点");
                    } else {
                        MagazineToast.show(MagazineReaderActivity.this, "子View:" + fposition + "失去焦点");
                    }
                }
            });
            viewHolder.title.setText(articleList.get(fposition).getTitle());
            // Recycled rows may still carry the selected colour, so each bind resets it;
            // onItemSelected recolours the selected row.
            viewHolder.title.setTextColor(getResources().getColor(R.color.magazine_catalogue_title_notselected_color));
            // The thumbnail is decoded from file on the UI thread at every bind; a missing file
            // gives null, which leaves the image empty.
            viewHolder.titleImg.setImageBitmap(getBitmap(articleList.get(fposition).getThumbVer()));
            return convertView;
        }
    };

    private TvMagazineReaderAdapter magazineReaderAdapter = new TvMagazineReaderAdapter() {

        /**
         * 首次加载时,起始位置的View
         */
        @Override
        public View getCurrentView(int currentArticleNum, int currentPageNum) {
            // Decoded at once so the first page appears without waiting; unlike the neighbour
            // methods, article and page are not checked for null here.
            return getImageView(magazine.getArticle(currentArticleNum).getArticlePage(currentPageNum).getPageVer(), false);
        }

        @Override
        public View getLeftView(int currentArticleNum, int currentPageNum) {

            // Returns null when no such article or page exists. Otherwise the empty ImageView goes
            // back at once and TaskloadView fills it once decoded.
            Article article = magazine.getArticle(currentArticleNum);
            if (article != null) {
                ArticlePage articlePage = article.getArticlePage(currentPageNum);
                if (articlePage != null) {
                    ImageView imageView = new ImageView(MagazineReaderActivity.this);
                    imageReloadService.submit(new TaskloadView(imageView, articlePage.getPageVer()));
                    return imageView;
                }
            }
            return null;
        }

        @Override
        public View getRightView(int currentArticleNum, int currentPageNum) {

            // Same steps as getLeftView for the right neighbour.
            Article article = magazine.getArticle(currentArticleNum);
            if (article != null) {
                ArticlePage articlePage = article.getArticlePage(currentPageNum);
                if (articlePage != null) {
                    ImageView imageView = new ImageView(MagazineReaderActivity.this);
                    imageReloadService.submit(new TaskloadView(imageView, articlePage.getPageVer()));
                    return imageView;
                }
            }
            return null;
        }

        @Override
        public View getTopView(int currentArticleNum, int currentPageNum) {

            // Same steps as getLeftView for the page above.
            Article article = magazine.getArticle(currentArticleNum);
            if (article != null) {
                ArticlePage articlePage = article.getArticlePage(currentPageNum);
                if (articlePage != null) {
                    ImageView imageView = new ImageView(MagazineReaderActivity.this);
                    imageReloadService.submit(new TaskloadView(imageView, articlePage.getPageVer()));
                    return imageView;
                }
            }
            return null;
        }

        @Override
        public View getBottomView(int currentArticleNum, int currentPageNum) {

            // Same steps as getLeftView for the page below.
            Article article = magazine.getArticle(currentArticleNum);
            if (article != null) {
                ArticlePage articlePage = article.getArticlePage(currentPageNum);
                if (articlePage != null) {
                    ImageView imageView = new ImageView(MagazineReaderActivity.this);
                    imageReloadService.submit(new TaskloadView(imageView, articlePage.getPageVer()));
                    return imageView;
                }
            }
            return null;
        }

        @Override
        public String getLeftWebViewPath(int currentArticleNum, int currentPageNum) {
            // Every WebView path is null, so the reader is given only image views.
            return null;
        }

        @Override
        public String getRightWebViewPath(int currentArticleNum, int currentPageNum) {
            return null;
        }

        @Override
        public String getTopWebViewPath(int currentArticleNum, int currentPageNum) {
            return null;
        }

        @Override
        public String getBottomWebViewPath(int currentArticleNum, int currentPageNum) {
            return null;
        }

        @Override
        public String getCurrentWebViewPath(int currentArticleNum, int currentPageNum) {
            return null;
        }

        // The four fail callbacks tell the user which end was reached: first or last article, or
        // first or last page of the article.
        @Override
        public void scrollToLetfFail() {
            MagazineToast.show(MagazineReaderActivity.this, "已是本期刊第一篇文章");
        }

        @Override
        public void scrollToRightFail() {
            MagazineToast.show(MagazineReaderActivity.this, "已是本期刊最后一篇文章");
        }

        @Override
        public void scrollToTopFail() {
            MagazineToast.show(MagazineReaderActivity.this, "已是本文章第一页");
        }

        @Override
        public void scrollToBottomFail() {
            MagazineToast.show(MagazineReaderActivity.this, "已是本文章最后一页");
        }
    };

    /**
     * Made visible first so the animation can be seen. The list slides in from one list width left
     * of the reader's left edge to the edge over 300 ms; with the reader at x 0 and a list 300 px
     * wide it moves from -300 to 0.
     */
    private void openMenu() {
        magazineMenuListView.setVisibility(View.VISIBLE);
        int[] location = new int[2];
        magazineReaderView.getLocationOnScreen(location);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                location[0] - magazineMenuListView.getWidth(), location[0], location[1], location[1]);
        translateAnimation.setDuration(300);
        magazineMenuListView.startAnimation(translateAnimation);
    }

    /**
     * The reverse slide of openMenu. INVISIBLE, unlike GONE, keeps the list's layout width, which
     * the next openMenu uses for its start point.
     */
    private void closeMenu() {
        int[] location = new int[2];
        magazineReaderView.getLocationOnScreen(location);
        TranslateAnimation translateAnimation = new TranslateAnimation(location[0],
                location[0] - magazineMenuListView.getWidth(), location[1], location[1]);
        translateAnimation.setDuration(300);
        magazineMenuListView.startAnimation(translateAnimation);
        magazineMenuListView.setVisibility(View.INVISIBLE);
    }


    /**
     * 读取图片资源(原图);
     */
    private ImageView getImageView(String path, boolean isThumb) {

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 3;
        option.inPreferredConfig = Bitmap.Config.RGB_565;

        InputStream is = null;
        ImageView imageView = new ImageView(this);

        String imagePath = magazinePath + path;

        try {
            is = new FileInputStream(imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // decodeStream gives null for data it cannot decode, and the ImageView then shows nothing.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
        closeStream(is);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    /**
     * 读取图片资源(原图)->Bitmap;
     */
    private Bitmap getBitmap(String path) {
        InputStream is = null;
        String imagePath = magazinePath + path;
        try {
            is = new FileInputStream(imagePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = 3;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, option);
        closeStream(is);

        return bitmap;
    }

    /**
     * Close errors are only logged, since the bitmap has already been read.
     */
    private void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Press return key twice to exit
    private long exitTime = 0;

    /**
     * Same two-press rule as the home screen, with its own exitTime: the second press within 2000
     * ms calls exit() on the reader view before the default back closes the activity.
     */
    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            MagazineToast.show(MagazineReaderActivity.this, "再按一次退出阅读器");
            exitTime = System.currentTimeMillis();
        } else {
            magazineReaderView.exit();
            super.onBackPressed();
        }
    }

    /**
     * Caches a row's child views in the row's tag so rebinding skips findViewById.
     */
    private class ViewHolder {

        ImageView titleImg;

        TextView title;

        LinearLayout itemBg;
    }


    /**
     * Runs on imageReloadService: decodes off the UI thread, then hands the view and bitmap to
     * handler, because views may only be changed on the UI thread. It returns null and nobody
     * reads the result.
     */
    private class TaskloadView implements Callable<String> {

        private ImageView imageView;

        private String path;

        TaskloadView(ImageView img, String imagePath) {
            imageView = img;
            path = imagePath;
        }

        @Override
        public String call() throws Exception {

            Bitmap bitmap = getBitmap(path);
            Message msg = Message.obtain();

            LoadedImage loadedImage = new LoadedImage();
            loadedImage.imageView = imageView;
            loadedImage.bitmap = bitmap;
            msg.obj = loadedImage;

            handler.sendMessage(msg);
            return null;
        }
    }

    /**
     * Carries the view and its bitmap together in Message.obj from the worker thread to handler.
     */
    private class LoadedImage {

        private ImageView imageView;

        private Bitmap bitmap;
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and
     * handleMessage runs on the UI thread. A null bitmap leaves the view empty.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LoadedImage loadedImage = (LoadedImage) msg.obj;
            ImageView imageView = loadedImage.imageView;
            Bitmap bitmap = loadedImage.bitmap;
            imageView.setImageBitmap(bitmap);
        }
    };
}
