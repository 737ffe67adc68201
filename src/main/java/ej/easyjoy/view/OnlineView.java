/*
 * Online user list: a RecyclerView with dividers inside a PullToRefreshLayout, where pulling down
 * triggers a refresh and pulling up is disabled. The context must be a MainActivity. init builds
 * the view, and only the one-argument constructor calls it, so setAdapter needs a view made that
 * way. A refresh calls JobService.refresh, then after Constant.REFRESH_TIME, if that returned
 * true, removes users whose beRefreshing flag is false and ends the pull animation.
 */
package ej.easyjoy.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import ej.easyjoy.adapter.UserListAdapter;
import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.MainActivity;
import ej.easyjoy.easysender.cn.R;

import java.util.List;

public class OnlineView extends LinearLayout {
	private MainActivity mContext;
	private RecyclerView mListView;
	private UserListAdapter mAdapter;
	private PullToRefreshLayout mRootView;
	
	public OnlineView(Context context) {
		super(context);
		mContext = (MainActivity)context;
		init();
	}
	
	public OnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (MainActivity)context;
	}

	public OnlineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setAdapter(UserListAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}
	
    private void init() {
    	LayoutInflater.from(mContext).inflate(R.layout.online_view, this);
    	mListView = (RecyclerView)findViewById(R.id.recycler);
    	mRootView = (PullToRefreshLayout)findViewById(R.id.root);
    	LinearLayoutManager layoutmanager=new LinearLayoutManager(mContext);
    	mListView.setLayoutManager(layoutmanager);
    	DividerItemDecoration divider = new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL);
    	mListView.addItemDecoration(divider);
    	mRootView.setPullUpEnable( false );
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
        	   final boolean b = JobService.refresh();
        	   new Handler().postDelayed(new Runnable(){
	        	   public void run() {
	        		   if( b ) {
	        			   List<ClientData> list = JobService.getUserData();
	        			   if( list != null ) {
		        			   // i is not advanced after removeUser, so this relies on that call
		        			   // shrinking the list; with flags [true, false, false] entry 0 is
		        			   // kept and the next two are removed in turn at index 1.
		        			   for( int i = 0; i < list.size(); ) {
		        				   ClientData cd = list.get(i);
		        				   if( !cd.beRefreshing ) {
		        					   JobService.removeUser(cd.uid);
		        				   }
		        				   else ++i;
		        			   }
	        			   }
	        		   }
	        		   // Ends the refresh animation whether or not the refresh succeeded.
	        		   mRootView.refreshFinish(0);
	        	   }
        	   }, Constant.REFRESH_TIME);
           }
           @Override
           public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
           }
       });
    }
    

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		PointF lastP = new PointF();
		PointF curP = new PointF();
		
		curP.x = ev.getX();
    	curP.y = ev.getY();
    	return super.onTouchEvent(ev);
    }
    
    /**
     * Lets callers end the pull animation without waiting for the delayed callback.
     */
    public void finishRefresh() {
    	  mRootView.refreshFinish(0);
    }
}
