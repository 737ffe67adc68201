/*
 * Offline user list: a RecyclerView with dividers inside a PullToRefreshLayout, plus an AdPageView
 * that sees every touch before the children do. init builds all of this, and only the one-argument
 * constructor calls it, so setAdapter, fix and the ad methods need a view made that way. A refresh
 * asks JobService to refresh, then after Constant.REFRESH_TIME drops users not marked as
 * refreshing and ends the pull animation.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import ej.easyjoy.adapter.OfflineUserListAdapter;
import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.cn.R;

import java.util.List;

public class OfflineView extends LinearLayout {
	private Context mContext;
	private AdPageView mAdPage;
	private int mPressDown;
	private RecyclerView mListView;
	private RecyclerView.Adapter mAdapter;
	private PullToRefreshLayout mRootView;
	
	public OfflineView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public OfflineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public OfflineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setAdapter(OfflineUserListAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}
	
	public void fix() {
		mAdPage.fix();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("", "offline = " + event.getAction() + "," + event.getX());
		// Returning true keeps the rest of the gesture coming here, so the ad page sees every move
		// once a drag has started.
		mAdPage.handleTouch( event );
		return true;
	}
	
    /**
     * Each event is forwarded to the ad page first. Once the ad page is dragged, the rest of the
     * gesture is taken from the children (no row is clicked) and reaches it through onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	Log.i("", "offline onInterceptTouchEvent = " + ev.getAction() + "," + ev.getX());
    	mAdPage.handleTouch( ev );
    	return mAdPage.bDrag;
    }
    
    public boolean isAdPresent() {
    	return mAdPage.isShowing();
    }
    
    public void hideAd() {
    	// Animates the ad page out rather than removing it at once.
    	mAdPage.autoScroll( AdPageView.OP_COME_OUT );
    }
    
    private void init() {
    	LayoutInflater.from(mContext).inflate(R.layout.offline_view, this);
    	mListView = (RecyclerView)findViewById(R.id.recycler);
    	mRootView = (PullToRefreshLayout)findViewById(R.id.root);
    	LinearLayoutManager layoutmanager=new LinearLayoutManager(mContext);
    	mListView.setLayoutManager(layoutmanager);
		mAdPage = (AdPageView)findViewById(R.id.pageView);
		mAdPage.setParent( this );
    	DividerItemDecoration divider = new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL);
    	mListView.addItemDecoration(divider);
    	mRootView.setPullUpEnable( false );
    	mRootView.setPullDownEnable( false );
    	mRootView.setOnPullRefreshListener( new PullToRefreshLayout.OnRefreshListener() {
		@Override
           public boolean canRefresh() {
               return true;
           }
           @Override
           public boolean canOnLoadMore() {
               return false;
           }
           @Override
           public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        	   // The result is taken now but acted on only after the delay; the new Handler posts
        	   // to the looper of the thread running onRefresh.
        	   final boolean b = JobService.refresh();
        	   new Handler().postDelayed(new Runnable(){
	        	   public void run() {
	        		   if( b ) {
	        			   List<ClientData> list = JobService.getUserData();
	        			   if( list != null ) {
		        			   // i advances only when an entry is kept, so the loop ends only if
		        			   // removeUser shrinks this list; with flags [false, true] the first
		        			   // entry is removed and the second is then kept at index 0.
		        			   for( int i = 0; i < list.size(); ) {
		        				   ClientData cd = list.get(i);
		        				   if( !cd.beRefreshing ) {
		        					   JobService.removeUser(cd.uid);
		        				   }
		        				   else ++i;
		        			   }
	        			   }
	        		   }
	        		   // Runs whether or not the refresh succeeded, so the pull indicator is
	        		   // released either way.
	        		   mRootView.refreshFinish(0);
	        	   }
        	   }, Constant.REFRESH_TIME);
           }
           @Override
           public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
           }
       });
    }
    
    public void finishRefresh() {
    	  mRootView.refreshFinish(0);
    }
}
