/*
 * Horizontal tab strip kept in step with a ViewPager. notifyDataSetChanged rebuilds one focusable
 * ImageView per adapter page, and clicking or focusing a tab selects that page. The indicator
 * registers itself as the pager's page listener: page changes update the selected index, and each
 * event is forwarded to the listener given to setOnPageChangeListener. updateTabs picks each tab's
 * image from the flat mImageRes array, so setImageRes must be called before setViewPager.
 */
package cn.com.fentara.pcauto.tvmagazine.ui.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 图片标签页指示器
 * 唯一的子View是一个LinearLayout，每页一个ImageView；标签被点击或获得焦点时切换ViewPager。
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Kept across notifyDataSetChanged and applied again once the tabs have been rebuilt.
	 */
	private int mSelectedTabIndex;
	/**
	 * 三组图片：未选中、选中、有焦点，每组按标签顺序各一张
	 */
	private int[] mImageRes;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setImageRes(int[] imageRes) {
		mImageRes = imageRes;
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any page listener already on the pager. Other code should register through
		// setOnPageChangeListener on the indicator to keep receiving page events.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);
		updateTabs();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		// The pager must already have an adapter.
		int count = mViewPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int index = i;
			ImageView tab = new ImageView(getContext());
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			tab.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						setCurrentItem(index);
					} else {
						// Losing focus only refreshes the images; the selected page stays the
						// same.
						updateTabs();
					}
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Applies the previous selection to the pager and paints the new tabs with the right
		// images.
		setCurrentItem(mSelectedTabIndex);
	}

	/**
	 * 按状态设置每个标签的图片：有焦点 > 选中 > 未选中
	 */
	private void updateTabs() {
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView tab = (ImageView) mTabLayout.getChildAt(i);
			if (tab.isFocused()) {
				// With count tabs, mImageRes holds unselected images at [0, count), selected at
				// [count, 2·count) and focused at [2·count, 3·count). For example, with 3 tabs, a
				// focused tab 1 uses index 7.
				tab.setImageResource(mImageRes[2 * count + i]);
			} else if (i == mSelectedTabIndex) {
				tab.setImageResource(mImageRes[count + i]);
			} else {
				tab.setImageResource(mImageRes[i]);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mSelectedTabIndex = position;
		updateTabs();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
