/*
 * Shows the user's downloaded magazines as a paged TV bookshelf, three covers per page, with a
 * radio-button page indicator and left/right arrows. The shared static
 * TvMagazineApplication.myMagazineList is filled by matching the unzipped download tasks against
 * the full catalogue in TvMagazineApplication.magazineList by URL. Each page view is built up
 * front in initViewList, each with a GridAdapter that maps its cells back to myMagazineList
 * indexes. The list and the pages are rebuilt in onCreateView, whenever the fragment becomes
 * visible, and after a deletion. After each rebuild the pager adapter, indicator and arrows are
 * refreshed from pageCount and curPage.
 */
package cn.com.fentara.pcauto.tvmagazine.module.magazine;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fentara.android.bitmap.util.ImageFetcherUtils;
import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.TvMagazineApplication;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Env;
import cn.com.fentara.pcauto.tvmagazine.module.home.MainActivity;
import cn.com.fentara.pcauto.tvmagazine.ui.Dialog.MagazineDialog;
import cn.com.fentara.pcauto.tvmagazine.ui.ProgressBar.MagazineProgressBar;
import cn.com.fentara.pcauto.tvmagazine.ui.Toast.MagazineToast;
import cn.com.fentara.tvmagazine.common.MultiDownloader.DownloadTask;
import cn.com.fentara.tvmagazine.common.MultiDownloader.MultiDownLoader;
import cn.com.fentara.tvmagazine.common.MultiDownloader.TaskLogService;

import com.velrelin.android.basic.Mofang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyMagazinePager extends Fragment {

	private RelativeLayout myMagazineLayout;
	private LinearLayout noMagazineTipsLayout;
	
	private List<View> viewList;
	
	/**
	 * Holds the magazines of the page that updateCurResource computed last; initViewList only uses
	 * its size to size each grid.
	 */
	private List<Magazine> curMagazineList = new ArrayList<Magazine>();
	
	private int pageCount = 0;//页面总数
	private int curPage = 0;//当前页数
	/**
	 * Set from the list size in initMagazineList; nothing else in this class reads it.
	 */
	private int totalSize = 0;//总数
	/**
	 * Fixed page size used by computePageCount, updateCurResource and GridAdapter's index mapping;
	 * changing it changes all three together.
	 */
	private int pageSize = 3;//每页显示
	
	private ViewPager viewPager;
	
	private RadioGroup pageIndicator;//页码指示器

	private ImageView left;
    private ImageView right;
  //下载管理类
 	private TaskLogService taskLogService;
 	
    public class ViewHolder
	{
    	public FrameLayout progressBarLayout;
    	public ImageView stateImg;
		public ImageView imageView;
		public MagazineProgressBar tvMagazineProgressBar;
		public LinearLayout layout;
		public TextView magazineNameTv;
	}
    /**
     * Creates the task service, then adds every catalogue magazine whose URL equals that of an
     * unzipped download task. The list is not cleared here, and the contains check keeps a
     * magazine from being added twice. As a result, repeated calls only append entries that are
     * missing.
     */
    private void initMagazineList() {
    	taskLogService=new TaskLogService(this.getActivity());
    	List<DownloadTask> downloadTasks=taskLogService.getAllUnzipTask(getActivity());
    	if(downloadTasks!=null){
    		for(int i=0;i<downloadTasks.size();i++){
        		for(int j=0;j<TvMagazineApplication.magazineList.size();j++){
        			if(TvMagazineApplication.magazineList.get(j).getUrl().equals(downloadTasks.get(i).getUrl())){
        				if(!TvMagazineApplication.myMagazineList.contains(TvMagazineApplication.magazineList.get(j))){
        					TvMagazineApplication.myMagazineList.add(TvMagazineApplication.magazineList.get(j));
        				}
        			}
        		}
        	}
    	}
    	totalSize = TvMagazineApplication.myMagazineList.size();//总数
		pageCount = computePageCount();//取得页面总数
    }
    
    /**
     * 取得页面总数
     * @return
     */
    private int computePageCount(){
    	// Ceiling division: 7 magazines give 7 % 3 = 1 > 0, so 7 / 3 + 1 = 3 pages; 6 give exactly
    	// 2; an empty list gives 0 pages.
    	if (TvMagazineApplication.myMagazineList.size() % pageSize > 0)
			return TvMagazineApplication.myMagazineList.size() / pageSize + 1;
		else
			return TvMagazineApplication.myMagazineList.size() / pageSize;
    }
    
    /**
     * 计算当前页数一共要显示的资源
     * @param curPage 当前页数
     */
    private void updateCurResource(int curPage){
    	curMagazineList.clear();
    	// Example with 7 magazines and page 2: start = 6, and 7 - (3 + 6) = -2 is not positive, so
    	// end = 7 and the page holds one magazine. On a full page, end = start + 3.
    	int start = curPage * pageSize;
		int end;
		if (TvMagazineApplication.myMagazineList.size() - (pageSize + start) > 0) {
			end = start + pageSize;
		} else {
			end = TvMagazineApplication.myMagazineList.size();
		}
		for (int i = start; i < end; i++) {
			curMagazineList.add(TvMagazineApplication.myMagazineList.get(i));
		}
    }
    
    /**
     * Inflates one grid page per pageCount, so an empty list yields an empty viewList.
     * updateCurResource is called only to learn how many cells page i has. The adapter itself
     * reads magazines straight from myMagazineList by page and position.
     */
    private void initViewList(){
    	viewList = new ArrayList<View>();
    	pageCount = computePageCount();//取得页面总数
    	LayoutInflater mInflater =  LayoutInflater.from(getActivity());
    	{
    		for (int i = 0; i < pageCount; i++)
    		{
    			LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.tv_mymagazine_pager_item, null);
    			GridView gridView = (GridView)linearLayout.findViewById(R.id.gridView);
    			
    			updateCurResource(i);
    			
    			gridView.setAdapter(new GridAdapter(i,curMagazineList.size()));
    			
    			viewList.add(linearLayout);
    		}
    	}
    }
    
    /**
     * 初始化page选择器
     * @param curPage
     */
    private void initPageIndicator(int curPage){
    	
        // Clears the old buttons first, so that rebuilding after a delete or a visibility change
        // leaves exactly pageCount buttons.
        this.pageIndicator.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(params);
            radioButton.setPadding(0, 0, 10, 0);
            // Non-focusable, so D-pad focus stays on the magazine cells and never lands on an
            // indicator dot.
            radioButton.setFocusable(false);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setButtonDrawable(R.drawable.buttom_indicator);
            radioButton.setGravity(Gravity.CENTER);
            
            this.pageIndicator.addView(radioButton);
            
            // When curPage is outside 0..pageCount-1, no button is checked.
            if (i == curPage)
                radioButton.setChecked(true);
        }
    }
    
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			
			// Relies on the indicator having a button at every pager position; both are sized from
			// pageCount.
			curPage = position;
			
			((RadioButton)pageIndicator.getChildAt(position)).setChecked(true);
			
			
			updatePageTips();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The list and page views must exist before the pager adapter is set below, because
		// MyPagerAdapter reads viewList.
		initMagazineList();
		initViewList();
		
		View rootView = inflater.inflate(R.layout.tv_mymagazine_pager, null);
		myMagazineLayout = (RelativeLayout) rootView
				.findViewById(R.id.myMagazineLayout);
		noMagazineTipsLayout = (LinearLayout)rootView.findViewById(R.id.noMagazinesTipsLayout);
		
		this.viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
		this.pageIndicator = (RadioGroup)rootView.findViewById(R.id.pageIndicator);
		this.left = (ImageView)rootView.findViewById(R.id.left);
		this.right = (ImageView)rootView.findViewById(R.id.right);
		// curPage is still its initial 0 here on a fresh fragment.
		initPageIndicator(this.curPage);
		this.viewPager.setAdapter(new MyPagerAdapter());
		this.viewPager.setOnPageChangeListener(onPageChangeListener);
		this.viewPager.setCurrentItem(0);
		// Shows either the bookshelf or the empty tip, depending on whether myMagazineList is
		// empty.
		updateBookshelfLayout();
		updatePageTips();
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		ImageFetcherUtils.onResume(MainActivity.imageFetcher);
	}
	@Override
	public void onPause() {
		super.onPause();
		ImageFetcherUtils.onPause(MainActivity.imageFetcher);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageFetcherUtils.onDestroy(MainActivity.imageFetcher);

	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// On becoming visible, the shelf is cleared and refilled from the unzipped tasks. This
		// uses the taskLogService created by initMagazineList in onCreateView. initMagazineList
		// then runs the same matching again, and its contains check prevents duplicates. The
		// pages, adapter and indicator are then rebuilt, and the view returns to page 0.
		if (isVisibleToUser){
			if (this.getActivity() != null) {
				Mofang.onResume(this.getActivity(), "我的杂志页面");
			}
			TvMagazineApplication.myMagazineList.clear();
	    	List<DownloadTask> downloadTasks=taskLogService.getAllUnzipTask(getActivity());
	    	if(downloadTasks!=null){
	    		for(int i=0;i<downloadTasks.size();i++){
	        		for(int j=0;j<TvMagazineApplication.magazineList.size();j++){
	        			if(TvMagazineApplication.magazineList.get(j).getUrl().equals(downloadTasks.get(i).getUrl())){
	        				if(!TvMagazineApplication.myMagazineList.contains(TvMagazineApplication.magazineList.get(j))){
	        					TvMagazineApplication.myMagazineList.add(TvMagazineApplication.magazineList.get(j));
	        				}
	        			}
	        		}
	        	}
	    	}
	        initMagazineList();
	        initViewList();
	        // A new adapter is set, not notifyDataSetChanged on the old one, because viewList has
	        // been replaced with fresh page views.
	        this.viewPager.setAdapter(new MyPagerAdapter());
	        updateBookshelfLayout();
	        curPage = 0;
	        initPageIndicator(curPage);
	        updatePageTips();
		}
		else{
			Mofang.onPause(this.getActivity());
		}
	}
	
	/**
	 * Serves the pre-built page views: each view is its own key object, which is why
	 * isViewFromObject compares identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private View mCurrentView = null;

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the pre-built view for the position and returns that same view as the key;
			// destroyItem removes it again so the next instantiate can re-add it.
			container.addView(viewList.get(position));
        	return viewList.get(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Records the page the pager reports as primary, for getPrimaryItem.
			mCurrentView = (View) object;
		}
		
		public View getPrimaryItem() {
			return mCurrentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}
	
	/**
	 * Grid adapter for one page; it holds its page number and cell count, and getItem returns
	 * null, so the cells reach their data only through the index computed in getView.
	 */
	private class GridAdapter extends BaseAdapter{
		/**
		 * Shadows the fragment's curPage; inside getView the unqualified name means this page,
		 * which is why the delete handler qualifies the outer one.
		 */
		private int curPage = 0;//指定页
		private int count = 0;
		
		public GridAdapter(int curPage,int count){
			this.curPage = curPage;
			this.count = count;
		}
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder=null;
			// Standard holder pattern: the views are looked up once per inflated cell and reused
			// through the tag when the grid recycles convertView.
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView = LayoutInflater.from(
						MyMagazinePager.this.getActivity()).inflate(
						R.layout.tv_bookshelf_pager_item_item, null);
				viewHolder.progressBarLayout = (FrameLayout) convertView.findViewById(R.id.progressBarLayout);
				viewHolder.stateImg = (ImageView) convertView.findViewById(R.id.stateImg);
				viewHolder.imageView=(ImageView) convertView.findViewById(R.id.magazinePageIv);
				viewHolder.tvMagazineProgressBar = (MagazineProgressBar) convertView.findViewById(R.id.progressBar);
				viewHolder.magazineNameTv=(TextView)convertView.findViewById(R.id.magazineNameTv);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Maps the cell to the shared list: on page 1, position 2 becomes 1 * 3 + 2 = 5. The
			// listeners below capture this index, so they act on the magazine at that index.
			int fposition=curPage*pageSize+position;
			Magazine magazine=TvMagazineApplication.myMagazineList.get(fposition);
			viewHolder.magazineNameTv.setText(magazine.getIssue());
			String url=TvMagazineApplication.myMagazineList.get(fposition).getUrl();
			// The cover is fetched only when the download URL is non-null; the cover value itself
			// is passed through unchecked.
			if(null!=url){
				MainActivity.imageFetcher.loadImage(TvMagazineApplication.myMagazineList.get(fposition).getCover(), viewHolder.imageView);
			}
			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Grows the cell to 110% around its centre over 300 ms when it gains
						// focus. The reverse animation on losing focus shrinks it back. fillAfter
						// keeps each end size after the animation.
						ScaleAnimation sa = new ScaleAnimation(1.0f, 1.1f, 1.0f,
								1.1f, Animation.RELATIVE_TO_SELF, .5f,
								Animation.RELATIVE_TO_SELF, .5f);
						sa.setDuration(300);
						sa.setFillAfter(true);
						v.startAnimation(sa);
					} else {
						ScaleAnimation sa = new ScaleAnimation(1.1f, 1.0f, 1.1f,
								1.0f, Animation.RELATIVE_TO_SELF, .5f,
								Animation.RELATIVE_TO_SELF, .5f);
						sa.setDuration(300);
						sa.setFillAfter(true);
						v.startAnimation(sa);
					}
				}
			});
			convertView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN acts, so each key press acts once and not again on release.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
						Intent intent = new Intent(
								MyMagazinePager.this.getActivity(),
								MagazineReaderActivity.class);
						// The reader is told which magazine to open through its unzip name under
						// the extra key "magazineUnzipName".
						intent.putExtra("magazineUnzipName", TvMagazineApplication.myMagazineList.get(fposition).getUnzipName());
						startActivity(intent);
					}
					else if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
						// MENU asks for confirmation before deleting; only the positive button
						// starts the deletion.
						final Magazine selectedMagazine = TvMagazineApplication.myMagazineList.get(fposition);
						MagazineDialog.Builder builder = new MagazineDialog.Builder(MyMagazinePager.this.getActivity());
						builder.setMessage("您确定要删除《Pcauto汽车杂志--"+selectedMagazine.getIssue()+"》吗?");
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						});
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//多线程下载
								final MultiDownLoader multiDownLoader = MultiDownLoader.getInstance(MyMagazinePager.this.getActivity(), Env.MAGAZINE_DOWNLOADER_ID,1);
						    	// The task is looked up again from the magazine's URL and its file
						    	// under Env.MagazinePath, so deleteTask targets this magazine's
						    	// download.
						    	final File file=new File(Env.MagazinePath+selectedMagazine.getName());
								final DownloadTask downloadTask = multiDownLoader.obtainDownloadTask(selectedMagazine.getUrl(), file, null);
								//删除下载任务
								multiDownLoader.deleteTask(downloadTask,true, new MultiDownLoader.OnLocalFileDelListener(){
									@Override
									public void finish() {
										MagazineToast.show(MyMagazinePager.this.getActivity(), "删除完成!");
										//更新书架上的相对应的状态
										Magazine selectMagazine=TvMagazineApplication.myMagazineList.get(fposition);
										selectMagazine.setCurrentTaskState(DownloadTask.TASK_NULL);
										selectMagazine.setDownloadPercent(0);
										updateBookshelfMagazineState(selectMagazine.getUrl());
										
										//更新书架
										TvMagazineApplication.myMagazineList.remove(fposition);
										initViewList();
										MyMagazinePager.this.viewPager.setAdapter(new MyMagazinePager.MyPagerAdapter());
										MyMagazinePager.this.viewPager.requestFocus();
										// initViewList has just recomputed pageCount, so deleting
										// the only item on the last page moves back one page. With
										// an empty list this leaves curPage at -1, and no
										// indicator button gets checked. The page is the
										// fragment's, not this grid's.
										if(MyMagazinePager.this.curPage>=pageCount)
							    		{
							    			MyMagazinePager.this.curPage=pageCount-1;
							    		}
										initPageIndicator(MyMagazinePager.this.curPage);
										MyMagazinePager.this.viewPager.setCurrentItem(MyMagazinePager.this.curPage);
										updatePageTips();
										updateBookshelfLayout();
										
										// With an empty shelf the grid is hidden, so focus is
										// moved to the visible empty-shelf tip.
										if(noMagazineTipsLayout.getVisibility()==View.VISIBLE){
											noMagazineTipsLayout.requestFocus();
										}
										
									}
								});
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					// Returning false leaves the key event unconsumed, so the grid can still
					// handle D-pad navigation and the other keys.
					return false;
				}
			});
			return convertView;
		}	
	}
	
	/**
	 * INVISIBLE rather than GONE keeps both layouts' space in the parent while swapping which one
	 * shows.
	 */
	private void updateBookshelfLayout()
	{
		if (TvMagazineApplication.myMagazineList.size() == 0)
		{
			myMagazineLayout.setVisibility(View.INVISIBLE);
			noMagazineTipsLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			myMagazineLayout.setVisibility(View.VISIBLE);
			noMagazineTipsLayout.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 更新书架杂志列表中杂志的状态信息
	 */
	private void updateBookshelfMagazineState(String url){
		for (int i = 0; i < TvMagazineApplication.magazineList.size(); i++)
		{
			Magazine magazine = TvMagazineApplication.magazineList.get(i);
			if(url.equals(magazine.getUrl())){
				magazine.setCurrentTaskState(DownloadTask.TASK_NULL);
				magazine.setDownloadPercent(0);
			}
		}
	}
	/**
	 * 更新页面选择提示
	 */
	private void updatePageTips(){
		
		// The arrows show only when there is a page in that direction. On page 0 of 3 the left
		// arrow is hidden and the right one shown. With 0 pages, 0 >= -1 also hides the right
		// arrow.
		if(curPage <= 0){
	        this.left.setVisibility(View.INVISIBLE);
		}else{
			 this.left.setVisibility(View.VISIBLE);
		}
		
		if(curPage >= pageCount - 1){
			 this.right.setVisibility(View.INVISIBLE);
		}else{
			 this.right.setVisibility(View.VISIBLE);
		}
	}
}
