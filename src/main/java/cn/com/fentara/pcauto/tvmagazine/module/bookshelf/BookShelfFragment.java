/*
 * Shows the magazine list as a paged TV bookshelf: a ViewPager of GridViews with three covers per
 * page, a radio-button page indicator and left/right arrows. The list lives in the static
 * TvMagazineApplication.magazineList. onCreateView either fetches it through BookShelf or reuses
 * it, then builds every page up front and sets the pager adapter, indicator, arrows and tip
 * layouts. Each grid cell binds to the magazine at page*3+position and shows its task state. On
 * the D-pad, ENTER starts a download through a service intent or opens the reader, and MENU offers
 * deletion. A broadcast receiver registered for each view refreshes only the grid of the page the
 * pager last reported as primary.
 */
package cn.com.fentara.pcauto.tvmagazine.module.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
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

import cn.com.fentara.android.bitmap.util.ImageFetcher;
import cn.com.fentara.android.bitmap.util.ImageFetcherUtils;
import cn.com.fentara.common.android.utils.NetworkUtils;
import cn.com.fentara.common.android.utils.SDCardUtils;
import cn.com.fentara.pcauto.tvmagazine.R;
import cn.com.fentara.pcauto.tvmagazine.TvMagazineApplication;
import cn.com.fentara.pcauto.tvmagazine.bean.BookShelf;
import cn.com.fentara.pcauto.tvmagazine.bean.Magazine;
import cn.com.fentara.pcauto.tvmagazine.config.Env;
import cn.com.fentara.pcauto.tvmagazine.module.home.MainActivity;
import cn.com.fentara.pcauto.tvmagazine.module.magazine.MagazineReaderActivity;
import cn.com.fentara.pcauto.tvmagazine.ui.Dialog.MagazineDialog;
import cn.com.fentara.pcauto.tvmagazine.ui.ProgressBar.MagazineProgressBar;
import cn.com.fentara.pcauto.tvmagazine.ui.Toast.MagazineToast;
import cn.com.fentara.tvmagazine.common.MultiDownloader.DownloadTask;
import cn.com.fentara.tvmagazine.common.MultiDownloader.MultiDownLoader;

import com.velrelin.android.basic.Mofang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookShelfFragment extends Fragment {
	private ImageView left,right;
	private RadioGroup pageIndicator;
	private ViewPager viewPager;
	/**
	 * One pre-inflated page per group of pageSize magazines, built by initViewList and handed to
	 * the pager as-is by MyPagerAdapter.
	 */
	private List<View> viewList;
	private RelativeLayout bookShelfLayout;
	private MyPagerAdapter myPagerAdapter;
	private LinearLayout noMagazinesTipsLayout,noWifiTipsLayout,loadingTipsLayout;
	/**
	 * Scratch buffer that updateCurResource refills for each page; GridAdapter takes only its
	 * size, never its contents.
	 */
	private List<Magazine> curMagazineList = new ArrayList<Magazine>();
	private int pageCount = 0;  //总共的页面数量 
	private int curPage = 0;    //初始化页面
	private int totalSize = 0;  //初始化页面记录总数
	private int pageSize = 3;   //每个页面显示记录数目为3个
	private Resources resources;
	private ImageFetcher imageFetcher;
	private BookShelf bookShelf = new BookShelf();
	private boolean isInit = true;
	private MagazineReceiver magazineReceiver;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		isInit = true;
		// The receiver is registered before any data arrives, so state broadcasts reach the grids
		// as soon as they exist; onDestroyView unregisters it.
		registerReceiver();
		imageFetcher= ImageFetcherUtils.instanceImageFecher(getActivity(), getChildFragmentManager(), null);
		View rootView = inflater.inflate(R.layout.tv_bookshelf_pager, null);
		initViews(rootView);
		// An empty shared list means nothing has been loaded, so it is fetched asynchronously;
		// otherwise the cached list is paged at once with the same steps as the success callback.
		if(TvMagazineApplication.magazineList.size() == 0){
			bookShelf.getMagazineList(getActivity(), new BookShelf.BookshelfListener() {
				@Override
				public void onSuccess(List<Magazine> magazineList) {
					TvMagazineApplication.magazineList = magazineList;
					// The activity may be gone by the time the list arrives; the list is kept.
					if(getActivity() == null){
						return;
					}
					totalSize = magazineList.size();
					pageCount = computePageCount();
					// The page views must exist before the adapter is built because its getCount
					// reads viewList.size(); the indicator and arrows then use the pageCount
					// computed here.
					initViewList();
					myPagerAdapter = new MyPagerAdapter();
					viewPager.setAdapter(myPagerAdapter);
					initPageIndicator(curPage);
					updatePageTips();
					viewPager.setOnPageChangeListener(onPageChangeListener);
					updateViewsState();
					// Once the list is stored, a service request with doType 0 is sent to the
					// app's own package; the cell ENTER path sends doType 1 with a list position.
					Intent intent = new Intent();  
			        intent.setAction("cn.com.fentara.service.BIND_SERVICE");  
			        intent.setPackage(getActivity().getPackageName());
			        intent.putExtra("doType", 0);
			        getActivity().startService(intent);
				}
				@Override
				public void onFail() {
					if(getActivity() == null){
						return;
					}
					updateViewsState();
				}
			});
		}else{
			pageCount = computePageCount();
			initViewList();
			myPagerAdapter = new MyPagerAdapter();
			viewPager.setAdapter(myPagerAdapter);
			initPageIndicator(curPage);
			updatePageTips();
			viewPager.setOnPageChangeListener(onPageChangeListener);
			updateViewsState();
		}
		// Runs after either branch. In the asynchronous branch it is the only tip update before
		// the callback, so with no network and an empty list the no-network tip appears at once.
		if(!checkWifi()){
			updateViewsState();
		}
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Resume, pause and destroy are forwarded to the fetcher held by MainActivity, which is
		// the one getView loads covers through, not the imageFetcher field created in
		// onCreateView.
		ImageFetcherUtils.onResume(MainActivity.imageFetcher);
	}
	@Override
	public void onPause() {
		super.onPause();
		ImageFetcherUtils.onPause(MainActivity.imageFetcher);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered in onCreateView, so each view has one receiver
		getActivity().unregisterReceiver(magazineReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageFetcherUtils.onDestroy(MainActivity.imageFetcher);
	}
	
	/**
	 * 计算出总共的页面数量
	 * @return
	 */
	private int computePageCount(){
		//判断杂志总数除以pageSize是否有余数如果有在加一页，否则总页面为杂志总数除以pageSize
		int remainder=TvMagazineApplication.magazineList.size()%pageSize;
		// Ceiling division: 7 magazines leave remainder 1, giving 7/3+1 = 3 pages; 6 give exactly
		// 2; an empty list gives 0.
		return remainder>0 ? TvMagazineApplication.magazineList.size()/pageSize+1 : TvMagazineApplication.magazineList.size()/pageSize;
	}
	
	/**
	 * 更新当前页面资源
	 * @param curPage
	 */
	private void updateCurResource(int curPage){
		// Copies the slice from page*pageSize up to end. end is start+pageSize unless that would
		// run past the list. For 7 magazines and page 2, start is 6 and 7-9 is negative, so end is
		// 7 and one item is copied.
		curMagazineList.clear();
		int start = curPage*pageSize;
		int end = 0;
		if((TvMagazineApplication.magazineList.size()-(pageSize+start)>0)){
			end  = start + pageSize;
		}else{
			end = TvMagazineApplication.magazineList.size();
		}
		for (int i = start; i < end; i++) {
			curMagazineList.add(TvMagazineApplication.magazineList.get(i));
		}
	}
	
	/**
	 * 初始化ViewList
	 */
	private void initViewList(){
		viewList=new ArrayList<View>();
		pageCount = computePageCount();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < pageCount; i++) {
			LinearLayout linearLayout = (LinearLayout)mInflater.inflate(R.layout.tv_mymagazine_pager_item,null);
			GridView gridView = (GridView)linearLayout.findViewById(R.id.gridView);
			/**
			 * 更新当前页资源
			 */
			updateCurResource(i);
			// Each page's adapter gets only its item count and page number, and its cells index
			// the shared list themselves. So the next loop pass overwriting curMagazineList does
			// not disturb earlier pages.
			gridView.setAdapter(new GridAdapter(curMagazineList.size(),i));
			viewList.add(linearLayout);
		}
	}
	
	private void initPageIndicator(int curPage){
		// Clearing first lets this run again without doubling the buttons. It adds one button per
		// page and checks the one at curPage.
		pageIndicator.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			RadioButton radio=new RadioButton(getActivity());
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			radio.setPadding(0, 0, 10, 0);
			radio.setLayoutParams(params);
			// Not focusable, so D-pad focus moves between grid cells and never lands on the
			// indicator.
			radio.setFocusable(false);
			radio.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			radio.setButtonDrawable(R.drawable.buttom_indicator);
			radio.setGravity(Gravity.CENTER);
			pageIndicator.addView(radio);
			if(i == curPage){
				radio.setChecked(true);
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if(isVisibleToUser){
			if(getActivity() !=null){
				// Reports the page to Mofang as shown under its page label when visible, and as
				// hidden otherwise.
				Mofang.onResume(getActivity(), "杂志页面");
			}
			if(myPagerAdapter != null){
				// Only pages currently attached to the pager are rebound, so their cells pick up
				// task states that changed while the fragment was hidden.
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					if(viewPager.getChildAt(i) != null){
						GridView gridView = (GridView) ((LinearLayout)viewPager.getChildAt(i)).findViewById(R.id.gridView);
						((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
					}
				}
			}
		}else{
			Mofang.onPause(getActivity());
		}
	};
	
	private void initViews(View rootView){
		bookShelfLayout = (RelativeLayout)rootView.findViewById(R.id.bookShelfLayout);
		noMagazinesTipsLayout = (LinearLayout)rootView.findViewById(R.id.noMagazinesTipsLayout);
		noWifiTipsLayout = (LinearLayout)rootView.findViewById(R.id.noWifiTipsLayout);
		loadingTipsLayout = (LinearLayout)rootView.findViewById(R.id.loadingTipsLayout);
		left = (ImageView)rootView.findViewById(R.id.left);
		right = (ImageView)rootView.findViewById(R.id.right);
		pageIndicator = (RadioGroup)rootView.findViewById(R.id.pageIndicator);
		viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
		
	}
	
	
	/**
	 * 更新提示左右切换
	 */
	private void updatePageTips(){
		// With one page both arrows are hidden; with three pages and curPage 1 both are shown.
		if(curPage == 0){
			left.setVisibility(View.INVISIBLE);
		}else{
			left.setVisibility(View.VISIBLE);
		}
		if(curPage == pageCount -1){
			right.setVisibility(View.INVISIBLE);
		}else{
			right.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 根据有无wifi和杂志的多少更新界面显示效果
	 */
	private void updateViewsState(){
		// The no-network tip shows only when the list is also empty. A loaded list shows the shelf
		// even offline, and the loading tip is hidden in every case.
		if(!checkWifi() && TvMagazineApplication.magazineList.size() == 0){
			noWifiTipsLayout.setVisibility(View.VISIBLE);
			bookShelfLayout.setVisibility(View.INVISIBLE);
			loadingTipsLayout.setVisibility(View.INVISIBLE);
			noMagazinesTipsLayout.setVisibility(View.INVISIBLE);
		}else if(TvMagazineApplication.magazineList.size() == 0){
			noMagazinesTipsLayout.setVisibility(View.VISIBLE);
			noWifiTipsLayout.setVisibility(View.INVISIBLE);
			bookShelfLayout.setVisibility(View.INVISIBLE);
			loadingTipsLayout.setVisibility(View.INVISIBLE);
		}else{
			bookShelfLayout.setVisibility(View.VISIBLE);
			noMagazinesTipsLayout.setVisibility(View.INVISIBLE);
			noWifiTipsLayout.setVisibility(View.INVISIBLE);
			loadingTipsLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps curPage, the checked indicator button and the arrows in step. It then rebinds
			// the page the adapter last reported as primary, so its cells show states that changed
			// while it was off screen.
			curPage = position;
			((RadioButton) (pageIndicator.getChildAt(position))).setChecked(true);
			updatePageTips();
			if(myPagerAdapter != null && myPagerAdapter.getPrimaryItem() != null ){
				GridView gridView = (GridView) myPagerAdapter.getPrimaryItem().findViewById(R.id.gridView);
				((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
    class GridAdapter extends BaseAdapter{
    	/**
    	 * This grid's page index. It shadows the fragment's curPage, so each grid keeps its own
    	 * offset.
    	 */
    	private int curPage = 0;
    	private int count = 0;
    	public GridAdapter(int num, int curPage) {
    		isInit = true;
			this.count = num;
			this.curPage = curPage;
		}

    	@Override
    	public int getCount() {
    		return count;
    	}

    	@Override
    	public Object getItem(int position) {
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder viewHolder = null;
    		// A recycled cell keeps its ViewHolder in the tag, so the lookups by id run once per
    		// inflated cell.
    		if(convertView == null){
    			viewHolder = new ViewHolder();
    			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tv_bookshelf_pager_item_item, null);
    			viewHolder.progressBarLayout = (FrameLayout) convertView.findViewById(R.id.progressBarLayout);
				viewHolder.stateImg = (ImageView) convertView.findViewById(R.id.stateImg);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.magazinePageIv);
				viewHolder.tvMagazineProgressBar = (MagazineProgressBar) convertView.findViewById(R.id.progressBar);
				viewHolder.magazineNameTv = (TextView)convertView.findViewById(R.id.magazineNameTv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
    		// Index into the shared list: page 2, position 0 gives 2*3+0 = 6.
    		final int fposition = (curPage*pageSize)+position;
    		final Magazine magazine = TvMagazineApplication.magazineList.get(fposition);
    		MainActivity.imageFetcher.loadImage(magazine.getCover(),viewHolder.imageView);
			// The bar's maximum of 100 matches the percent stored on the magazine.
			viewHolder.tvMagazineProgressBar.setMax(100);
			viewHolder.magazineNameTv.setText(magazine.getIssue());
			
			/*
			 * 添加焦点效果
			 */
			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus enlarges the cell and losing it shrinks it back. Both
					// animations keep their end scale, so the focused cell stays enlarged.
					if(hasFocus){
						startZoomInAnim(v);
					}else{
						startZoomOutAnim(v);
					}
				}
			});
			
			/*
			 * 添加按键监听器
			 */
			convertView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Every key event on the cell pulls focus to it. The listener returns false,
					// so the event is never consumed and default key handling still runs.
					v.requestFocus();
					// Only the key-down of ENTER acts, so one press fires once and not again on
					// key-up.
					if(keyCode == KeyEvent.KEYCODE_ENTER  && event.getAction() == KeyEvent.ACTION_DOWN){
						//----1,点击时判断状态，如果尚未下载完成，检查环境后添加下载任务；---------
						int tempState = magazine.getCurrentTaskState();
						// Every state except TASK_UNZIP_SUCCESS goes through the environment check
						// and a download request, including states already in progress. Only
						// TASK_UNZIP_SUCCESS opens the reader.
						if(tempState != DownloadTask.TASK_UNZIP_SUCCESS){
							// On failure checkDownEnv has already shown its own toast, so nothing
							// more happens here.
							boolean isEnvPass = checkDownEnv(magazine.getSize());
							if(isEnvPass){
								Intent intent = new Intent();  
						        intent.setAction("cn.com.fentara.service.BIND_SERVICE");  
						        intent.setPackage(getActivity().getPackageName());
						        // The service receives the magazine's position in the shared list,
						        // not the magazine itself.
						        intent.putExtra("magazineListItemPostion",fposition);
						        intent.putExtra("doType", 1);
						        getActivity().startService(intent);
							}
						//---------2，任务下载完成，启动阅读器-------------
						}else{
							Intent intent = new Intent(getActivity(),MagazineReaderActivity.class);
							// The reader is opened by the magazine's unzip name only.
							intent.putExtra("magazineUnzipName", magazine.getUnzipName());
							startActivity(intent);
						}
					}else if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
						// Re-reads the entry at fposition, shadowing the captured magazine, so the
						// check uses whatever object the shared list holds now.
						final Magazine magazine = TvMagazineApplication.magazineList.get(fposition);
						// TASK_NULL is what a finished delete resets to, so MENU opens the dialog
						// only when the item has some task state.
						if(magazine.getCurrentTaskState() != DownloadTask.TASK_NULL){
							openDelDialog(magazine,fposition);
						}
					}
					return false;
				}
			});
			
			//---------------更新进度等界面效果--------------------------
			viewHolder.tvMagazineProgressBar.setProgress(magazine.getDownloadPercent());
			
			// Progress is set before the switch, and some states override it, such as TASK_WAIT
			// forcing 100. States with no case here leave a recycled cell's visibility as its
			// previous binding set it. Only TASK_NULL and TASK_UNZIP_SUCCESS touch stateImg.
			switch (magazine.getCurrentTaskState()) {
			case DownloadTask.TASK_NULL:
				viewHolder.progressBarLayout.setVisibility(View.INVISIBLE);
				viewHolder.stateImg.setVisibility(View.INVISIBLE);
				break;
			case DownloadTask.TASK_WAIT:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgress(100);
				viewHolder.tvMagazineProgressBar.setProgressBitmapState(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.magazine_state_wait));
				break;
			case DownloadTask.TASK_RUNNING:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgress(magazine.getDownloadPercent());
				break;
			// Pause and fail both draw the downloading bitmap over the percent set above the
			// switch.
			case DownloadTask.TASK_PAUSE:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgressBitmapState(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.magazine_state_downloading));
				break;
			// A finished download and an unzip in progress show the same text.
			case DownloadTask.TASK_SUCCESS:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgressTextState("解压中");
				break;
			case DownloadTask.TASK_FAIL:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgressBitmapState(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.magazine_state_downloading));
				break;
			case DownloadTask.TASK_UNZIPING:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgressTextState("解压中");
				break;
			case DownloadTask.TASK_UNZIP_SUCCESS:
				viewHolder.progressBarLayout.setVisibility(View.INVISIBLE);
				viewHolder.stateImg.setVisibility(View.VISIBLE);
				break;
			case DownloadTask.TASK_UNZIP_FAIL:
				viewHolder.progressBarLayout.setVisibility(View.VISIBLE);
				viewHolder.tvMagazineProgressBar.setProgressTextState("解压失败");
				break;
			default:
				break;
			}
    		return convertView;
    	}
    	
    }
  
    private class MyPagerAdapter extends PagerAdapter {  
    	
    	/**
    	 * Set by the pager through setPrimaryItem. onPageSelected, the receiver and the delete
    	 * callback read it to refresh only the current grid. It stays null until the pager first
    	 * reports a primary item.
    	 */
    	private View mCurrentView = null;
        @Override  
        public int getCount() {  
            return viewList.size();
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            return view==object;  
        }  
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {  
            // Pages are never recreated: the pre-built view is attached and returned as its own
            // key, which is why isViewFromObject compares identity.
            container.addView(viewList.get(position));  
            
            return viewList.get(position);  
        }  
        
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        	mCurrentView = (View)object;
        }
        
        public View getPrimaryItem(){
        	return mCurrentView;
        }
        
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
            // Only detaches the view; it stays in viewList and is attached again when the page
            // comes back.
            container.removeView((View)object);  
        }
        
    }
    
    /**
   	 * 列表项视图缓存
   	 *
   	 */
   	public class ViewHolder{
   		public LinearLayout layout;
   		public FrameLayout progressBarLayout;
   		public ImageView stateImg;
   		public ImageView imageView;
   		public TextView magazineNameTv;
   		public MagazineProgressBar tvMagazineProgressBar;
   	}
    
    private boolean checkWifi(){
		// Returns exactly what NetworkUtils.isNetworkAvailable reports for the activity.
		if(!NetworkUtils.isNetworkAvailable(getActivity()))
		{
			return false;
		}
		return true;
	}
    
    /**
     * 判断环境状态
     * @return
     */
    private boolean checkDownEnv(int zipSize){
    	if(!NetworkUtils.isNetworkAvailable(getActivity())){
    		MagazineToast.show(getActivity(), "需联网下载后才能阅读");
    	}else if(SDCardUtils.getSDFreeSize()<(zipSize+1+(2*zipSize))){
    		MagazineToast.show(getActivity(), "存储剩余空间不足!");
    	}else{
    		return true;
    	}
    	return false;
    }
    
    /**
     * 添加动画
     */
    private void startZoomInAnim(View v){
		// Scales from 1.0 to 1.1 about the view's centre over 300 ms. Fill-after keeps the
		// enlarged scale until startZoomOutAnim runs the reverse.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(300);
		scaleAnimation.setFillAfter(true);
		v.startAnimation(scaleAnimation);
	}
	
	private void startZoomOutAnim(View v){
		// The exact reverse of the zoom-in, returning the cell to normal size around the same
		// centre.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(300);
		scaleAnimation.setFillAfter(true);
		v.startAnimation(scaleAnimation);
	}
	
	/*
	 * 打开删除对话框
	 */
	private void openDelDialog(final Magazine magazine,final int position){
		MagazineDialog.Builder builder = new MagazineDialog.Builder(getActivity())
				.setMessage("您确定要删除《Pcauto汽车杂志--"+magazine.getIssue()+"》吗?")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The task is obtained from the downloader's shared instance by
								// the magazine's URL and the file Env.MagazinePath plus its name.
								MultiDownLoader multiDownLoader = MultiDownLoader.getInstance(getActivity(),Env.MAGAZINE_DOWNLOADER_ID, 1);
								File myFile = new File(Env.MagazinePath+magazine.getName());
								DownloadTask downloadTask = multiDownLoader.obtainDownloadTask(magazine.getUrl(), myFile, null);
								multiDownLoader.deleteTask(downloadTask, true, new MultiDownLoader.OnLocalFileDelListener() {
									@Override
									public void finish() {
										MagazineToast.show(getActivity(), "删除完成！");
										// Reads the entry again by position rather than using the
										// dialog's magazine argument.
										Magazine magazine = TvMagazineApplication.magazineList.get(position);
										Log.i("shelfdebug", "删除URL:"+magazine.getUrl());
										// Resetting to TASK_NULL and 0 percent makes the next bind
										// hide the progress layout and state image.
										magazine.setCurrentTaskState(DownloadTask.TASK_NULL);
										magazine.setDownloadPercent(0);
										// Only the primary page's grid is rebound. The deleted
										// cell is normally on that page, since MENU needs focus on
										// a visible cell.
										GridView gridView = (GridView) myPagerAdapter.getPrimaryItem().findViewById(R.id.gridView);
										((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
									}
								});
								// The dialog closes straight away; the state reset and grid
								// refresh wait for the delete listener's finish callback.
								dialog.dismiss();
							}
						});
		MagazineDialog magazineDialog = builder.create();
		magazineDialog.show();
	}
    
    /*
     * 注册广播
     */
    private void registerReceiver(){
    	// A new receiver object is created each time the view is built, so onDestroyView
    	// unregisters the same instance registered here.
    	magazineReceiver = new MagazineReceiver();  
        IntentFilter filter = new IntentFilter();   
        filter.addAction("cn.com.fentara.magazine.magazinereceiver");   
        getActivity().registerReceiver(magazineReceiver, filter);  
    }
    
	/**
     * 接收杂志状态改变的广播，刷新当前页面的列表
     */
    public class MagazineReceiver extends BroadcastReceiver{  
       @Override  
       public void onReceive(Context context, Intent intent) {
    	   isInit = false;
    	   // Broadcasts that arrive before the pages exist, or before the pager reports a primary
    	   // page, are ignored. Those states appear at the next bind.
    	   if(myPagerAdapter == null || myPagerAdapter.getPrimaryItem() == null){
    		   return;
    	   }
    	   // Only the primary page is rebound; other pages pick up changes when onPageSelected or
    	   // setUserVisibleHint rebinds them.
    	   GridView gridView = (GridView) myPagerAdapter.getPrimaryItem().findViewById(R.id.gridView);
		   ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
       }         
   }
}
