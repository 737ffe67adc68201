/*
 * Lets the user pick peers from the shared JobService user list and send them either a text or a
 * set of files. onCreate sets up the list, the pull-to-refresh, the invite and confirm buttons,
 * then reads the payload from the launching Intent: a "path" string array, the EXTRA_TEXT string,
 * or shared URIs resolved to file paths. A "refreshUser" broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, redraws the list and switches between the list and the
 * network tip. Every exit goes through back(), which either just finishes or first opens
 * MainActivity, depending on the "fromSend" and "fromMain" extras.
 */
package ej.easyjoy.easysender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ej.easyjoy.adapter.ChooseUserListAdapter;
import ej.easyjoy.data.ClientData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.DividerItemDecoration;
import ej.easyjoy.view.PullToRefreshLayout;

import java.util.List;

public class ChooseUserActivity extends BaseActivity {
	
	private LinearLayout mBtnBack;
	private RecyclerView mRecyclerView;
	
	private ChooseUserListAdapter mUserAdapter;
	
	private TextView mConfirm;
	private TextView mInvite;
	private TextView mInvite1;
	private PullToRefreshLayout mRereshLayout;
	private View mTips;
	
	/**
	 * Text payload from EXTRA_TEXT; when non-empty it takes priority over mFilePath in the confirm
	 * handler.
	 */
	private String text;
	
	/**
	 * Paths to send; stays null if the Intent carried no "path" extra, no ClipData and no data
	 * URI.
	 */
	private String[] mFilePath;
	
	/**
	 * Main-thread handler used only to end the refresh animation after a delay.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_activity_layout);
		// The adapter wraps the list returned by JobService.getUserData(), so notifyDataSetChanged
		// in the receiver shows changes made to that list elsewhere.
		mUserAdapter = new ChooseUserListAdapter(this, JobService.getUserData());
		
		mRecyclerView = (RecyclerView) findViewById(R.id.listview);
		mConfirm = (TextView) findViewById(R.id.confirm);
		mRecyclerView.setAdapter(mUserAdapter);
		
		mInvite = (TextView) findViewById(R.id.invite);
		mInvite1 = (TextView) findViewById(R.id.invite1);
		
		mTips = findViewById(R.id.network_tip);
		
		mBtnBack = (LinearLayout) findViewById(R.id.btnBack);
		
		LinearLayoutManager layoutmanager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutmanager);
		DividerItemDecoration divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
		mRecyclerView.addItemDecoration(divider);
		
		// Confirm starts disabled; setSendEnable is public, so it can be turned on from outside
		// this class.
		setSendEnable(false);
		
		mRereshLayout = (PullToRefreshLayout) findViewById(R.id.head_view);
		// Both pull gestures are switched off here even though a refresh listener is installed
		// below.
		mRereshLayout.setPullUpEnable(false);
		mRereshLayout.setPullDownEnable(false);
        mRereshLayout.setOnPullRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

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
            	// Refresh is requested before the list is cleared, and the spinner is closed after
            	// a fixed 300 ms whether or not new users have arrived.
            	JobService.refresh();
                JobService.clear();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRereshLayout.refreshFinish(0);
                    }
                }, 300);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });
        
        mInvite1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        // The second invite link is hidden when its text is empty.
        if (TextUtils.isEmpty(mInvite1.getText().toString())) {
        	mInvite1.setVisibility(View.GONE);
        }
        mInvite.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        
        findViewById(R.id.invite_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The QR code screen opens only when Tools.isCanUse passes; otherwise a "no
				// connection" toast is shown and nothing else happens.
				if (Tools.isCanUse(ChooseUserActivity.this)) {
					Intent it = new Intent(ChooseUserActivity.this, QRCodeActivity.class);
					startActivity(it);
				} else {
					Toast.makeText(ChooseUserActivity.this, getString(R.string.ftp_no_connect), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		mConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final List<ClientData> list = mUserAdapter.getChooseUsers();
				// With no user selected the click does nothing and the screen stays open.
				if (list == null || list.size() == 0) {
					return;
				}
				Log.i("easySender", "text === " + text);
				// Text mode starts one new thread per selected user, each capturing its own final
				// index; back() runs at once without waiting for any thread to finish.
				if (!TextUtils.isEmpty(text)) {
					for (int i = 0; i < list.size(); i++) {
						final int index = i;
						new Thread() {
							@Override
							public void run() {
								JobService.getSendUdp().sendText(text, list.get(index));
							}
						}.start();
					}
					back();
				} else {
					// File mode calls sendFileList on the UI thread for each user in turn; the
					// success toast appears as soon as these calls return, with wording chosen by
					// the "fromSend" extra.
					for (int i = 0; i < list.size(); i++) {
						JobService.getSendUdp().sendFileList(getApplicationContext(), mFilePath, list.get(i));
					}
					if (getIntent().getBooleanExtra("fromSend", false)) {
						Toast.makeText(ChooseUserActivity.this, ChooseUserActivity.this.getResources().getString(R.string.send_others_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChooseUserActivity.this, ChooseUserActivity.this.getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
					}
					back();
				}
			}
		});
		
		mFilePath = this.getIntent().getStringArrayExtra("path");
		text = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// Fallback for share intents: several items in ClipData give an array of getItemCount
		// paths, a single data URI gives an array of one, and with neither mFilePath stays null.
		if (mFilePath == null) {
			Intent data = getIntent();
			String[] path = null;
			if (data.getClipData() != null) {
				int count = data.getClipData().getItemCount();//得到数据条数
	            path = new String[count];
	            for (int i = 0; i < count; i++) {
	                Uri fileUri = data.getClipData().getItemAt(i).getUri();
	                String _path = UriToPathUtil.getRealFilePath(this, fileUri);
	                path[i] = _path;
	                Log.i("easySender", "chooseActivity = " + _path);
	            }
			} else if (data.getData() != null) {
	            Uri uri = data.getData();
	            String _path = UriToPathUtil.getRealFilePath(this, uri);
	            path = new String[1];
	            path[0] = _path;
	        }
			mFilePath = path;
			
		}
		
		IntentFilter filter = new IntentFilter("refreshUser");
		registerReceiver(mRereshReceiver, filter);
		
		// At start the tip is only shown when the network is unusable; the receiver below switches
		// visibility both ways later.
		if (!Tools.isCanUse(this)) {
			mTips.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		}
		
		// A second refresh is requested one second after creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				JobService.refresh();
			}
		}, 1000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	/**
	 * Enabled and selected are always set opposite to each other, so the selected state marks the
	 * disabled look.
	 */
	public void setSendEnable(boolean enabled) {
		if (enabled) {
			mConfirm.setEnabled(true);
			mConfirm.setSelected(false);
		} else {
			mConfirm.setSelected(true);
			mConfirm.setEnabled(false);
		}
	}
	
	/**
	 * Opened from the send or main screen, finishing returns to the caller; otherwise, for example
	 * when launched from another app's share, MainActivity is started first so the user does not
	 * leave the app.
	 */
	private void back() {
		if (getIntent().getBooleanExtra("fromSend", false)) {
			finish();
		} else if (getIntent().getBooleanExtra("fromMain", false)) {
			finish();
		} else {
			Intent it = new Intent(ChooseUserActivity.this, MainActivity.class);
			startActivity(it);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it always takes the same route as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mRereshReceiver);
	}
	
	/**
	 * Only the "refreshUser" action redraws the list, but visibility is rechecked for every intent
	 * the receiver gets.
	 */
	BroadcastReceiver mRereshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refreshUser")) {
				mUserAdapter.notifyDataSetChanged();
			}
			
			if (!Tools.isCanUse(ChooseUserActivity.this)) {
				mTips.setVisibility(View.VISIBLE);
				mRecyclerView.setVisibility(View.GONE);
			} else {
				mTips.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}
		}
	};
}
