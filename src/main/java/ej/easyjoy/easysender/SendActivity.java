/*
 * Shows the chat with the device given in the "clientData" extra. It holds one column of item
 * views built from PassDatabase, one older page for each pull-down. The newest items are at the
 * bottom. A receiver keeps the column in step with the transfer broadcasts: it adds and replaces
 * items, moves progress, and marks timeouts, cancels and removals. It only handles data whose
 * client or server uid is this device's. findItem ties each broadcast to its view by the PassData
 * id. While the screen is resumed, JobService is told that this device's chat is in front.
 */
package ej.easyjoy.easysender;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.FullScreenLinearLayout;
import ej.easyjoy.view.PassDataLayout;
import ej.easyjoy.view.PullToRefreshLayout;
import ej.easyjoy.view.ReceiveItemView;
import ej.easyjoy.view.SendItemView;
import ej.easyjoy.view.SendMsgView;

import java.util.List;

/**
 * The chat with one device: its items page by page, oldest at the top, and the input bar.
 */
public class SendActivity extends BaseActivity {
    private ClientData mClientData;
    private PassDatabase mDatabase;
    private ScrollView mScrollView;
    private LinearLayout mItemLayout;
    private SendMsgView mSendMsgView;
    private PullToRefreshLayout mRefreshLayout;
    /**
     * The index of the next page to load. It counts up by one on each call of loadPage.
     */
    private int mPage = 0;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PassData pd = (PassData) intent.getSerializableExtra("data");
            // Broadcasts reach every chat screen, so data whose two ends are both some other
            // device is ignored.
            if (pd == null || (!mClientData.uid.equals(pd.clientUid) && !mClientData.uid.equals(pd.serverUid))) {
                return;
            }
            String action = intent.getAction();
            Log.i("easySender", "SendActivity " + action + " : " + pd.id);
            if (action.equals("addTask")) {
                // A second addTask for the same id replaces the old view. The item then moves to
                // the bottom and is never shown twice.
                PassDataLayout old = findItem(pd.id);
                if (old != null) {
                    mItemLayout.removeView(old);
                }
                mItemLayout.addView(createItem(pd));
                scrollToBottom();
                return;
            }
            final PassDataLayout item = findItem(pd.id);
            if (item == null) {
                return;
            }
            if (action.equals("progress")) {
                // Checking size first keeps an empty file from dividing by zero. The product is
                // taken as a long so that large sizes do not overflow. For example, 512000 of
                // 1024000 bytes gives 51200000 / 1024000 = 50 percent.
                if (pd.size > 0) {
                    item.setProgress((int) (pd.hasSendSize * 100L / pd.size));
                }
                if ("success".equals(pd.state)) {
                    item.changeState();
                }
            } else if (action.equals("changeState")) {
                item.changeState();
            } else if (action.equals("timeout")) {
                // No answer in time: the item failed, which also offers Resend for it.
                item.timeout();
                // The failed state is saved so that the item menu, which reads the database,
                // offers Resend for this item.
                mDatabase.updateColumn(pd, PassDatabase.COLUMN_STATE, "failed");
            } else if (action.equals("cancel")) {
                item.otherCancel();
            } else if (action.equals("removeItem")) {
                item.showDelAnim();
                // The view stays until the delete animation ends. This relies on showDelAnim
                // having set an animation on the item, because the delay is read from its duration
                // hint.
                mItemLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mItemLayout.removeView(item);
                    }
                }, item.getAnimation().computeDurationHint());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        mClientData = (ClientData) getIntent().getSerializableExtra("clientData");
        mDatabase = PassDatabase.getInstance(this);

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mItemLayout = (LinearLayout) findViewById(R.id.item_layout);
        mSendMsgView = (SendMsgView) findViewById(R.id.send_msg_view);
        mSendMsgView.setClientData(mClientData);
        ((FullScreenLinearLayout) findViewById(R.id.send_root)).setWatchView(mSendMsgView);

        String name;
        // The title is the remark if there is one, otherwise the nickname, and otherwise the phone
        // type.
        if (!TextUtils.isEmpty(mClientData.remark)) {
            name = mClientData.remark;
        } else if (!TextUtils.isEmpty(mClientData.nickName)) {
            name = mClientData.nickName;
        } else {
            name = mClientData.phoneType;
        }
        if (getIntent().getBooleanExtra("offLine", false)) {
            name = name + " " + getString(R.string.send_offline_note);
        }
        ((TextView) findViewById(R.id.device_name)).setText(name);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        // Only pull-down is used, and it loads older pages.
        mRefreshLayout.setPullUpEnable(false);
        mRefreshLayout.setOnPullRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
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
                loadPage();
                // Loading reads from the database on the spot, so the pull ends right after.
                mRefreshLayout.refreshFinish(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });

        // The first page is the newest one. Scrolling to the bottom then shows the latest items.
        loadPage();
        scrollToBottom();

        IntentFilter filter = new IntentFilter();
        filter.addAction("addTask");
        filter.addAction("progress");
        filter.addAction("timeout");
        filter.addAction("cancel");
        filter.addAction("changeState");
        filter.addAction("removeItem");
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    /**
     * Puts the next older page above the items shown. Pages come newest first, so each is added
     * from its end; items already shown are skipped.
     */
    private void loadPage() {
        // Once every page is shown, a pull adds nothing and mPage stops growing.
        if (mPage >= mDatabase.getPageTotal(mClientData.uid)) {
            return;
        }
        List<PassData> list = mDatabase.getPassDataByPage(mClientData.uid, mPage);
        if (list != null) {
            for (PassData pd : list) {
                if (findItem(pd.id) == null) {
                    PassDataLayout item = createItem(pd);
                    // Only items from the newest page get setCanToBottom.
                    item.setCanToBottom(mPage == 0);
                    // Each item goes in at index 0, so within a page the list's last element ends
                    // up on top. For example, with the newest page [c, b, a], a is added last and
                    // sits above b and c.
                    mItemLayout.addView(item, 0);
                }
            }
        }
        // mPage counts up even when the list is null, so an empty page is not asked for again.
        mPage++;
    }

    private PassDataLayout createItem(final PassData pd) {
        final PassDataLayout item;
        // If this device is the server side, the item is one it sent. Any other item was received,
        // and opening the chat marks it read once, both in the object and in the database.
        if (Tools.getUID().equals(pd.serverUid)) {
            item = new SendItemView(this, mClientData, pd);
        } else {
            item = new ReceiveItemView(this, mClientData, pd);
            if (pd.bRead == 0) {
                pd.bRead = 1;
                mDatabase.updateColumn(pd, PassDatabase.COLUMN_HAS_READ, 1);
            }
        }
        item.getContentView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showItemMenu(item);
                return true;
            }
        });
        return item;
    }

    private PassDataLayout findItem(String id) {
        for (int i = 0; i < mItemLayout.getChildCount(); i++) {
            // The cast holds only while createItem is the only source of children in the column.
            PassDataLayout item = (PassDataLayout) mItemLayout.getChildAt(i);
            if (item.getPassData().id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    private void showItemMenu(PassDataLayout item) {
        // The state is read again from the database, since the copy held by the view may be out of
        // date.
        final PassData pd = mDatabase.getDataByID(item.getPassData().id);
        // Resend is offered only for items this device sent and that failed or were cancelled. The
        // menu shows Delete at 0 and Resend at 1.
        final boolean canResend = Tools.getUID().equals(pd.serverUid)
                && ("failed".equals(pd.state) || "cancel".equals(pd.state));
        String[] items = canResend
                ? new String[]{getString(R.string.browser_delete), getString(R.string.send_resend)}
                : new String[]{getString(R.string.browser_delete)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mDatabase.delete(pd);
                    JobService.removePassItem(pd);
                } else {
                    // Resending runs off the main thread. Text goes again through JobService's
                    // sender, and a file is sent again from its sendPath through
                    // SocketManager.ClientFile.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(pd.text)) {
                                JobService.getSendUdp().reSendText(pd.text, mClientData, pd);
                            } else {
                                new SocketManager.ClientFile(SendActivity.this, pd.sendPath, mClientData, pd).start();
                            }
                        }
                    }).start();
                }
            }
        }).show();
    }

    public void scrollToBottom() {
        // Posted so the scroll waits for the next layout pass, by which time the height includes
        // any item just added.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, mItemLayout.getHeight());
            }
        });
    }

    /**
     * The input bar of height h lies over the bottom of the list, so the column ends h above it.
     */
    public void setScrollBottom(int h) {
        // Setting the padding only when it changes avoids a new layout on each call. Left, top and
        // right are set to 0 as well.
        if (mItemLayout.getPaddingBottom() != h) {
            mItemLayout.setPadding(0, 0, 0, h);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JobService.setCurrentUser(mClientData);
        JobService.clearNumber(mClientData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so JobService no longer takes this chat as the one in front.
        JobService.setCurrentUser(null);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, to pair with the registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go on to the input bar, which started the request.
        mSendMsgView.onActivityResult(requestCode, resultCode, data);
    }
}
