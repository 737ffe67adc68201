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

public class OfflineUserListAdapter extends RecyclerView.Adapter<OfflineUserListAdapter.ViewHolder> {
    private MainActivity mContext;
    private List<ClientData> mData;
    private PassDatabase mDatabase;
    public OfflineUserListAdapter(MainActivity context, List<ClientData> data) {
        mContext = context;
        mData = data;
        mDatabase = PassDatabase.getInstance(context);
    }

    public void setData(List<ClientData> data)
    {
        mData=data;
    }





    @Override
    public int getItemViewType(int position) {
        return position < mData.size()?0:1;
    }




    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_data_item, parent, false);
            viewHolder = new ViewHolder(view);
            Log.i("easySender", "onCreateViewHolder : " + viewType);
        } else {
            ImageView v = new ImageView(mContext);
            v.setImageResource(R.drawable.dewcc);
            viewHolder = new ViewHolder(v);
        }

        return viewHolder;
    }

    private void startShake(ViewHolder v) {

        v.bShake=true;
        Message msg=new Message();
        msg.what=0;
        msg.obj=v;
        mShakeHandler.sendMessage(msg);
    }

    private void stopShake(ViewHolder vh)
    {
        vh.bShake=false;
        vh.mIcon.setTranslationX(0);
        vh.mIcon.setTranslationY(0);
    }

    // moves the icon through four offsets, one step every 200 ms, while shaking
    Handler mShakeHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ViewHolder vh=(ViewHolder)msg.obj;
            if (vh.bShake) {
                int detal= (int) (9*Tools.getScale(mContext));
                List<Point> p_list=new ArrayList<>();
                p_list.add(new Point(-detal,detal));
                p_list.add(new Point(0,0));
                p_list.add(new Point(detal,detal));
               p_list.add(new Point(0,0));
                if(msg.what>=4)
                    msg.what=0;
                Point p=p_list.get(msg.what);
                vh.mIcon.setTranslationX(p.x);
                vh.mIcon.setTranslationY(p.y);
                Message new_msg=new Message();
                new_msg.what=msg.what+1;
                new_msg.obj=vh;
                mShakeHandler.sendMessageDelayed(new_msg,200);
            }

        }
    };

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (position < mData.size()) {
            final ClientData data = mData.get(position);
            if (TextUtils.isEmpty(data.remark))
                holder.mClientName.setText(data.nickName);
            else
                holder.mClientName.setText(data.remark);
            holder.mTaskNum.setText(String.valueOf(mDatabase.getNotReadData(data.uid).size()));
            final List<PassData> passList = mDatabase.getNotReadData(data.uid);
            holder.mTaskNum.setText(String.valueOf(mDatabase.getNotReadData(data.uid).size()));
            if (data.uid.equals(Tools.getUID())) {
                if (data.sex == 0)
                    holder.mIcon.setImageResource(R.drawable.myself_man);
                else
                    holder.mIcon.setImageResource(R.drawable.myself_woman);
                holder.mClientName.setText(holder.mClientName.getText());
                holder.mClientIp.setVisibility(View.VISIBLE);
                holder.mMessage.setVisibility(View.GONE);
                holder.mDate.setVisibility(View.GONE);
                holder.mClientName.append("(" + mContext.getResources().getString(R.string.myself) + ")");
            } else {
                if (data.sex == 0) {
                    holder.mIcon.setImageResource(R.drawable.male);
                    holder.mClientIp.setVisibility(View.GONE);
                    holder.mMessage.setVisibility(View.VISIBLE);
                } else {
                    holder.mIcon.setImageResource(R.drawable.female);
                    holder.mClientIp.setVisibility(View.GONE);
                    holder.mMessage.setVisibility(View.VISIBLE);
                }
                holder.mDate.setVisibility(View.VISIBLE);
            }
            String message = mDatabase.getNearPassDataText(data.uid);
            LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams) holder.mMessage.getLayoutParams();
            lp.width= (int) (Tools.getScreenWidth(mContext)*0.4f);
            holder.mMessage.setLayoutParams(lp);
            holder.mMessage.setText(message);
            holder.mPhoneType.setText(data.phoneType);
            if (mDatabase.getNearPassDataTime(data.uid) != -1) {
                Date date = new Date(mDatabase.getNearPassDataTime(data.uid));
                Date now = new Date();
                SimpleDateFormat sdf;
                if (date.getYear() == now.getYear() && date.getMonth() == now.getMonth() && date.getDate() == now.getDate())
                    sdf = new SimpleDateFormat("HH:mm");
                else
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                holder.mDate.setText(sdf.format(date));
            } else
                holder.mDate.setText("");

            if (passList.size() > 0) {
                if(!holder.bShake) {
                }
            } else {
                stopShake(holder);
            }
            if (passList.size() == 0) {
                holder.mTaskNum.setVisibility(View.GONE);
            } else {
                holder.mTaskNum.setVisibility(View.VISIBLE);
                holder.mTaskNum.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.mTaskNum.setBackgroundResource(R.drawable.new_msg_client_background);
            }
            if (passList.size() == 0) {
                holder.mTaskNum.setVisibility(View.GONE);
            } else {
                holder.mTaskNum.setVisibility(View.VISIBLE);
            }
            holder.mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.uid.equals(Tools.getUID())) {
                        Intent it=new Intent(mContext,UserActivity.class);
                        it.putExtra("data",data);
                        mContext.startActivity(it);
                    }
                    else {
                        Intent it = new Intent(mContext, SendActivity.class);
                        it.putExtra("offLine", true);
                        it.putExtra("clientData", data);
                        mContext.startActivity(it);
                    }

                }
            });
            holder.mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it=new Intent(mContext,UserActivity.class);
                    it.putExtra("data",data);
                    mContext.startActivity(it);
                }
            });

            Log.i("easySender", "onBindViewHolder : " + position);
        }
    }

    @Override
    public int getItemCount() {
        return (mData!=null&&mData.size() >= 1) ? mData.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public boolean bShake;
        ImageView mIcon;
        TextView mClientName;
        TextView mClientIp;
        LinearLayout mItem;
        TextView mTaskNum;
        TextView mMessage;
        TextView mDate;
        TextView mPhoneType;

        @SuppressLint("WrongViewCast")
        public ViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mClientName = (TextView) view.findViewById(R.id.clientName);
            mClientIp = (TextView) view.findViewById(R.id.ClientIp);
            mItem = (LinearLayout) view.findViewById(R.id.layout);
            mTaskNum = (TextView) view.findViewById(R.id.task_num);
            mMessage = (TextView) view.findViewById(R.id.message);
            mDate = (TextView) view.findViewById(R.id.date);
            mPhoneType = (TextView) view.findViewById(R.id.phone_type);


        }


    }


}
