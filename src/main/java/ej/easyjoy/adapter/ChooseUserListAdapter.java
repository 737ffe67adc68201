package ej.easyjoy.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import ej.easyjoy.easysender.ChooseUserActivity;
import ej.easyjoy.easysender.PassDatabase;
import ej.easyjoy.easysender.Tools;
import ej.easyjoy.easysender.cn.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseUserListAdapter extends RecyclerView.Adapter<ChooseUserListAdapter.ViewHolder>{
    TextView mPhoneType;
    private ChooseUserActivity mContext;
    private List<ClientData> mData;
    private List<ClientData> mSelectData;
    private PassDatabase mDatabase;

    public ChooseUserListAdapter(Activity context,List<ClientData> data){
        mContext=(ChooseUserActivity)context;
        mData=data;
        mSelectData=new ArrayList<>();
        mDatabase=PassDatabase.getInstance(context);
        Log.i("easySender", "ChooseUserListAdapter = " + mData.size());
    }
    public List<ClientData> getChooseUsers(){
        return mSelectData;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_client_data_item,parent,false);
        ViewHolder viewHolder=new ViewHolder(view);
        Log.i("easySender", "onCreateViewHolder : " + viewType);
        return  viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // the first entry of the list is not shown
        final ClientData data=mData.get(position + 1);
        holder.mClientIp.setText(data.clientIp);
        if (TextUtils.isEmpty(data.remark))
            holder.mClientName.setText(data.nickName);
        else
            holder.mClientName.setText(data.remark);

        if (data.uid.equals(Tools.getUID())){
            if(data.sex==0)
                holder.mIcon.setImageResource(R.drawable.myself_man);
            else
                holder.mIcon.setImageResource(R.drawable.myself_woman);
            holder.mClientName.setText(holder.mClientName.getText());
            holder.mClientIp.setVisibility(View.VISIBLE);
        }else{
            if(data.sex==0)
                holder.mIcon.setImageResource(R.drawable.male);
            else
                holder.mIcon.setImageResource(R.drawable.female);
        }
        holder.mPhoneType.setText(data.phoneType);
        holder.mChoose.setSelected(mSelectData.contains(data));
        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.mChoose.setSelected(!holder.mChoose.isSelected());
                if(holder.mChoose.isSelected()) {
                    mSelectData.add(data);
                    mContext.setSendEnable(true);
                }else {
                    mSelectData.remove(data);
                    if (mSelectData.size()==0)
                        mContext.setSendEnable(false);
                }
            }
        });
        Log.i("easySender", "onBindViewHolder : " + position);
    }

    @Override
    public int getItemCount() {
        return mData.size() >= 1 ? mData.size()-1 : mData != null ? mData.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView mClientName;
        TextView mClientIp;
        LinearLayout mItem;
        ImageView mIcon;
        ImageView mChoose;
        TextView mPhoneType;

        @SuppressLint("WrongViewCast")
        public ViewHolder(View view){
            super(view);
            mClientName=(TextView)view.findViewById(R.id.clientName);
            mClientIp=(TextView)view.findViewById(R.id.ClientIp);
            mItem=(LinearLayout)view.findViewById(R.id.layout);
            mIcon=(ImageView) view.findViewById(R.id.icon);
            mChoose=(ImageView)view.findViewById(R.id.choose);
            mPhoneType=(TextView)view.findViewById(R.id.phone_type);
        }
    }
}
