/*
 * Puts the online users and the stored offline devices on two ViewPager pages, each page with its
 * own list adapter. The floating SendButton lies over both pages. The online list comes from
 * JobService.getUserData. The offline list comes from ClientDatabase.getOfflineUses, which is
 * given that same online list. A receiver for "refreshUser" and "addTask" reloads both adapters
 * and ends their pull-to-refresh. It stays registered from onCreate to onDestroy. Back first
 * closes the ad page on the offline list, if one is up, and only then leaves the screen.
 */
package ej.easyjoy.easysender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ej.easyjoy.adapter.OfflineUserListAdapter;
import ej.easyjoy.adapter.UserListAdapter;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.MainActivityRootView;
import ej.easyjoy.view.OfflineView;
import ej.easyjoy.view.OnlineView;
import ej.easyjoy.view.SendButton;

/**
 * Two pages of users: online (page 0) and stored devices that are offline (page 1), chosen by the
 * "currentItem" extra, with the floating SendButton over both.
 */
public class MainActivity extends BaseActivity {
	private ViewPager mViewPager;
	private TextView mOnlineTitle;
	private TextView mOfflineTitle;
	private SendButton mSendButton;
	private OnlineView mOnlineView;
	private OfflineView mOfflineView;
	private UserListAdapter mOnlineAdapter;
	private OfflineUserListAdapter mOfflineAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mOnlineTitle = (TextView) findViewById(R.id.online_title);
		mOfflineTitle = (TextView) findViewById(R.id.offline_title);
		mSendButton = (SendButton) findViewById(R.id.send_button);
		// The root view watches the button, so the button can be dragged over the whole screen.
		mSendButton.setMoveEnable(true);
		((MainActivityRootView) findViewById(R.id.main_root)).setWatchView(mSendButton);

		mOnlineView = new OnlineView(this);
		mOnlineAdapter = new UserListAdapter(this, JobService.getUserData());
		mOnlineView.setAdapter(mOnlineAdapter);
		mOfflineView = new OfflineView(this);
		mOfflineAdapter = new OfflineUserListAdapter(this, ClientDatabase.getInstance(this).getOfflineUses(JobService.getUserData()));
		mOfflineView.setAdapter(mOfflineAdapter);

		// Both pages are made once and reused. The adapter adds and removes these same view
		// objects and never makes new ones.
		final View[] pages = new View[] { mOnlineView, mOfflineView };
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so a view matches only
				// itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view is taken out of the container but stays in pages, so it can be added
				// again later without having a parent still.
				container.removeView((View) object);
			}
		});
		// The caller picks the first page with the "currentItem" extra, and the default 0 is the
		// online page. The titles are colored here by hand, since the listener is added only
		// afterwards and is not called for this first choice.
		int item = getIntent().getIntExtra("currentItem", 0);
		mViewPager.setCurrentItem(item);
		showTitle(item);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The ad page goes back off the offline list, so the floating button shows again.
				mOfflineView.fix();
				setIconHide(false);
				showTitle(position);
			}
		});

		mOnlineTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});
		mOfflineTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("refreshUser");
		filter.addAction("addTask");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mRefreshReceiver, filter);
		// This runs only after the receiver is registered, so a broadcast that follows from it
		// reaches this screen.
		JobService.refresh();
	}

	private void showTitle(int page) {
		// The title of the current page is black and the other is half black. Only positions 0 and
		// 1 are set apart here.
		mOnlineTitle.setTextColor(getResources().getColor(page == 0 ? R.color.black : R.color.half_black));
		mOfflineTitle.setTextColor(getResources().getColor(page == 1 ? R.color.black : R.color.half_black));
	}

	public int getCurrentPage() {
		return mViewPager.getCurrentItem();
	}

	/**
	 * Hides the floating button while the ad page covers the list.
	 */
	public void setIconHide(boolean hide) {
		mSendButton.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}

	public boolean isFileViewOpen() {
		return mSendButton.isOpen();
	}

	@Override
	public void onBackPressed() {
		// Back only takes the ad page off the offline list while it is shown. The screen closes on
		// the next press.
		if (mOfflineView.isAdPresent()) {
			mOfflineView.hideAd();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go on to the SendButton, which started the request.
		mSendButton.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(mRefreshReceiver);
	}

	BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both lists are fetched again from scratch, and the offline one uses the online list
			// just read. notifyDataSetChanged then redraws both, and finishRefresh ends any
			// pull-to-refresh still running.
			mOnlineAdapter.setData(JobService.getUserData());
			mOfflineAdapter.setData(ClientDatabase.getInstance(MainActivity.this).getOfflineUses(JobService.getUserData()));
			mOnlineAdapter.notifyDataSetChanged();
			mOfflineAdapter.notifyDataSetChanged();
			mOnlineView.finishRefresh();
			mOfflineView.finishRefresh();
		}
	};
}
