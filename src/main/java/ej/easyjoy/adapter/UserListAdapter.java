/*
 * Binds a list of ClientData peers into RecyclerView rows showing a name, an icon, an unread
 * count, the latest message and its time, each fetched from PassDatabase by the peer's uid.
 * Clicking a row either opens UserActivity for the local user or starts a JobService state check,
 * whose UserStateCallback then opens SendActivity or drops the peer. A Handler drives an icon
 * shake animation by re-posting a message every 200 ms while the row's ViewHolder has bShake set.
 * stopShake clears the flag and resets the icon offsets.
 */
package ej.easyjoy.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.easysender.JobService;
import ej.easyjoy.easysender.MainActivity;
import ej.easyjoy.easysender.PassDatabase;
import ej.easyjoy.easysender.SendActivity;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.UserActivity;
import ej.easyjoy.easysender.cn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    /**
     * Left package-private because UserStateCallback reads owner.mContext to show toasts, send
     * broadcasts and start activities.
     */
    MainActivity mContext;
    private List<ClientData> mData;
    /**
     * Singleton obtained in the constructor; every bind queries it by uid for unread items, the
     * latest text and the latest time.
     */
    private PassDatabase mDatabase;

    static  class  ViewHolder  extends  RecyclerView.ViewHolder{
        ImageView mIcon;
        TextView mClientName;
        TextView mClientIp;
        LinearLayout mItem;
        TextView mTaskNum;
        /**
         * Read by mShakeHandler on every tick; clearing it ends the loop at the next pending
         * message.
         */
        public boolean bShake;
        TextView mMessage;
        TextView mPhoneType;
        TextView mDate;
        @SuppressLint("WrongViewCast")
        public ViewHolder(View view){
            super(view);
            mIcon = (ImageView) view.findViewById(android.support.v4.R.id.icon);
            mClientName = (TextView) view.findViewById(R.id.clientName);
            mClientIp = (TextView) view.findViewById(R.id.ClientIp);
            mItem = (LinearLayout) view.findViewById(R.id.layout);
            mTaskNum = (TextView) view.findViewById(R.id.task_num);
            bShake = false;
            mMessage = (TextView) view.findViewById(R.id.message);
            mPhoneType = (TextView) view.findViewById(R.id.phone_type);
            mDate = (TextView) view.findViewById(R.id.date);

        }
    }
    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that creates the
     * adapter. Each message carries the ViewHolder in obj and the frame index in what.
     */
    Handler mShakeHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ViewHolder vh = (ViewHolder)msg.obj;
            if(vh.bShake){
                // The offset is scaled by Tools.getScale; with a scale of 2 the four frames are
                // (-18,18), (0,0), (18,18), (0,0).
                int detal = (int) (9 * Tools.getScale(mContext));
                List<Point> points = new ArrayList<>();
                points.add(new Point(-detal,detal));
                points.add(new Point(0,0));
                points.add(new Point(detal,detal));
                points.add(new Point(0,0));
                // Wraps the frame index so the four-frame cycle repeats; index 4 becomes 0.
                if(msg.what >= 4){
                    msg.what = 0;
                }
                Point p = points.get(msg.what);
                vh.mIcon.setTranslationX(p.x);
                vh.mIcon.setTranslationY(p.y);

                // A fresh Message is posted because the handled one is recycled by the Looper once
                // handleMessage returns.
                Message nextMsg = new Message();
                nextMsg.what = msg.what + 1;
                nextMsg.obj = vh;
                mShakeHandler.sendMessageDelayed(nextMsg,200);
            }
        }
    };
    /**
     * The list is held by reference, not copied.
     */
    public UserListAdapter(MainActivity context,List<ClientData> list){
        mContext = context;
        mData = list;
        mDatabase = PassDatabase.getInstance(context);
    }

    /**
     * Only swaps the reference; nothing here tells the RecyclerView to redraw.
     */
    public void setData(List<ClientData> data) {
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_data_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        Log.i("easySender", "onCreateViewHolder : " + viewType);
        return holder;
    }

    /**
     * The flag is set before posting frame 0 so the first handleMessage call passes its bShake
     * check.
     */
    private void startShake(ViewHolder v){
        v.bShake = true;
        Message msg = new Message();
        msg.what = 0;
        msg.obj = v;
        mShakeHandler.sendMessage(msg);
    }

    /**
     * Both translations are reset so a holder stopped mid-cycle does not keep an offset icon when
     * it is reused.
     */
    private void stopShake(ViewHolder vh){
        vh.bShake = false;
        vh.mIcon.setTranslationX(0);
        vh.mIcon.setTranslationY(0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ClientData data = mData.get(position);
        holder.mClientIp.setText(data.clientIp);
        // A non-empty remark overrides the nickname; a null remark counts as empty.
        if (TextUtils.isEmpty(data.remark)) {
            holder.mClientName.setText(data.nickName);
        } else {
            holder.mClientName.setText(data.remark);
        }
        // Rows for the local user, whose uid matches Tools.getUID(), get self icons, keep the IP
        // line and hide message and date; other rows do the reverse.
        if(data.uid.equals(Tools.getUID())){
            if(data.sex == 0){
                holder.mIcon.setImageResource(R.drawable.myself_man);
            }else{
                holder.mIcon.setImageResource(R.drawable.myself_woman);
            }

            holder.mClientIp.setVisibility(View.VISIBLE);
            holder.mMessage.setVisibility(View.GONE);
            holder.mDate.setVisibility(View.GONE);
            // Runs after the name is set above, so the label follows whichever of remark or
            // nickname was chosen.
            holder.mClientName.append("(" + mContext.getResources().getString(R.string.myself) + ")");
            // Off Wi-Fi the IP line shows the phone type instead.
            if (!Tools.isWifi(mContext)) {
                holder.mClientIp.setText(data.phoneType);
            }
        }else{
            if (data.sex == 0) {
                holder.mIcon.setImageResource(R.drawable.male);
                holder.mMessage.setVisibility(View.VISIBLE);
            } else {
                holder.mIcon.setImageResource(R.drawable.female);
                holder.mMessage.setVisibility(View.VISIBLE);
            }
            holder.mClientIp.setVisibility(View.GONE);
            holder.mDate.setVisibility(View.VISIBLE);

        }

        List<PassData> passList = mDatabase.getNotReadData(data.uid);
        holder.mTaskNum.setText(String.valueOf(mDatabase.getNotReadData(data.uid).size()));
        holder.mPhoneType.setText(data.phoneType);

        String message = mDatabase.getNearPassDataText(data.uid);
        LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) holder.mMessage.getLayoutParams();
        // The message is sized to 40% of the screen width, e.g. 432 px on a 1080 px screen.
        lp.width = (int) (Tools.getScreenWidth(mContext) * 0.4f);
        holder.mMessage.setLayoutParams(lp);
        // An empty latest text hides the message even on other users' rows, overriding the VISIBLE
        // set above.
        if(TextUtils.isEmpty(message)) {
            holder.mMessage.setVisibility(View.GONE);
        }else {
            holder.mMessage.setText(message);
        }
        // A time of -1 means none is stored for this uid, so the date is blanked.
        if(mDatabase.getNearPassDataTime(data.uid) != -1) {
            Date date = new Date(mDatabase.getNearPassDataTime(data.uid));
            Date now = new Date();
            SimpleDateFormat sdf;
            // Compares year, month and day of month in local time: a time from today shows as
            // HH:mm, anything older as dd/MM/yyyy.
            if(date.getYear() == now.getYear() && date.getMonth() == now.getMonth() && date.getDate() == now.getDate()) {
                sdf=new SimpleDateFormat("HH:mm");
            }else{
                sdf = new SimpleDateFormat("dd/MM/yyyy");
            }

            holder.mDate.setText(sdf.format(date));
        } else {
            holder.mDate.setText("");
        }
        // With no unread items the shake is stopped so a recycled holder does not keep animating.
        if (passList.size() > 0) {
            if (!holder.bShake) {
            }
        } else {
            stopShake(holder);
        }
        // The unread badge shows only when the count is above zero.
        if (passList.size() == 0) {
            holder.mTaskNum.setVisibility(View.GONE);
        } else {
            holder.mTaskNum.setVisibility(View.VISIBLE);
            holder.mTaskNum.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.mTaskNum.setBackgroundResource(R.drawable.new_msg_client_background);

        }
        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own row opens UserActivity with the ClientData; other rows go through
                // JobService.checkStateCallback, and UserStateCallback handles what follows.
                if (data.uid.equals(Tools.getUID())) {
                    Intent it = new Intent(mContext, UserActivity.class);
                    it.putExtra("data", data);
                    Log.e("devTag","传递 = " + data.toString());
                    mContext.startActivity(it);
                } else {
                    JobService.checkStateCallback(new UserStateCallback(UserListAdapter.this, data), data);
                }
            }
        });
        holder.mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icon taps are ignored while MainActivity reports its file view as open.
                if(!mContext.isFileViewOpen()) {
                    Intent it = new Intent(mContext, UserActivity.class);
                    it.putExtra("data", data);
                    Log.i("easySender", "传递 = " + data.toString());
                    mContext.startActivity(it);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both yield 0.
        return (mData != null && mData.size() >= 1)? mData.size():0;
    }

}
