package ej.easyjoy.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ej.easyjoy.easysender.BrowserActivity;
import ej.easyjoy.easysender.Constant;
import ej.easyjoy.easysender.FileTypeUtils;
import ej.easyjoy.easysender.cn.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {
    private BrowserActivity mContext;
    private List<String> mData;
    private List<HashMap<String,Integer>> mNewData;
    private List<String> mSelectData;
    private List<Integer> mNumberData;
    private boolean bShowSelected=false;
    public FileListAdapter(Activity context,List<HashMap<String,Integer>> data){
        mContext=(BrowserActivity)context;
        mSelectData=new ArrayList<>();
        mNewData=data;

    }
    public FileListAdapter(Activity context,List<String> data,List<Integer> numberData){
        mContext=(BrowserActivity)context;
        mData=data;

        mSelectData=new ArrayList<>();
        mNumberData=numberData;
        Log.i("easySender", "ChooseUserListAdapter = " + mData.size());
    }
    public void setShowSelected(boolean selected)
    {
        bShowSelected=selected;
    }
    public List<String> getChooseData(){
        return mSelectData;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_file_data_item,parent,false);
        ViewHolder viewHolder=new ViewHolder(view);
        Log.i("easySender", "onCreateViewHolder : " + viewType);
        return  viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // each entry maps a file path to its item count
        final String data=mNewData.get(position).entrySet().iterator().next().getKey();
        final File file=new File(data);
        if(file.isDirectory()){
            holder.mIcon.setImageResource(R.drawable.dir_default);
            holder.mChoose.setVisibility(View.GONE);
            holder.mFileNumber.setVisibility(View.GONE);
            holder.mIcon.setOnClickListener(null);
            holder.mIcon.setClickable(false);
            int number=mNewData.get(position).entrySet().iterator().next().getValue();
            if (number>=0) {
                holder.mFileNumber.setText(String.valueOf(number));
                holder.mFileNumber.setVisibility(View.VISIBLE);
                SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
                holder.mFileNumber.append(mContext.getString(R.string.xiang) + " " + sdf.format(new Date(file.lastModified())));
                if (mContext.getFileType() == Constant.FILE_TYPE_IMG) {

                }
            }
        }else{
          holder.mFileNumber.setVisibility(View.GONE);
            holder.mChoose.setVisibility(View.VISIBLE);
            holder.mIcon.setOnClickListener(null);
            holder.mIcon.setClickable(false);
            List<String> alSelected=mContext.getSelectedData();
            if(alSelected.contains(data))
                holder.mChoose.setSelected(true);
            else
                holder.mChoose.setSelected(false);
            if(FileTypeUtils.isAudioFileType(data))
                holder.mIcon.setImageResource(R.drawable.audio_default);
            else if(FileTypeUtils.isVideoFileType(data))
                holder.mIcon.setImageResource(R.drawable.vedio_default);
            else if(FileTypeUtils.isImageFileType(data)) {
                holder.mIcon.setImageResource(R.drawable.image_default);
                mContext.getImageThumb(data, new BrowserActivity.ImageCallback() {
                    @Override
                    public void onFinish(Bitmap bmp) {
                        holder.mIcon.setImageBitmap(bmp);
                    }
                });
                holder.mIcon.setClickable(true);
                holder.mIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.showImageViewThumb(data);
                    }
                });
        }
            else if(FileTypeUtils.isAPKFile(data))
                holder.mIcon.setImageResource(R.drawable.apk_default);
            else if(FileTypeUtils.isTxtType(data))
                holder.mIcon.setImageResource(R.drawable.txt_default);
            else
                holder.mIcon.setImageResource(R.drawable.else_default);
        }
        if (TextUtils.isEmpty(mContext.getCurPath()))
            holder.mClientName.setText(mContext.getRootName(position));
        else
            holder.mClientName.setText(file.getName());
        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> alSelected=mContext.getSelectedData();
                if (TextUtils.isEmpty(mContext.getCurPath()))
                    mContext.setChooseCard(position,true);
                if(file.isDirectory())
                    mContext.refresh(data);
                else{
                    holder.mChoose.setSelected(!holder.mChoose.isSelected());
                    if(holder.mChoose.isSelected()) {
                        mSelectData.add(data);
                        alSelected.add(data);
                        mContext.setSendEnable(true);
                    }else {
                        mSelectData.remove(data);
                        alSelected.remove(data);
                        if (mSelectData.size() == 0)
                            mContext.setSendEnable(false);
                    }
                    mContext.setChooseNumber(alSelected.size());
                }
            }
        });
       }
    public void resetSelect()
    {
        mSelectData.clear();
    }
    @Override
    public int getItemCount() {
        return mNewData != null ? mNewData.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView mClientName;
        LinearLayout mItem;
        ImageView mIcon;
        ImageView mChoose;
        TextView mFileNumber;
        @SuppressLint("WrongViewCast")
        public ViewHolder(View view){
            super(view);
            mClientName=(TextView)view.findViewById(R.id.clientName);
            mItem=(LinearLayout)view.findViewById(R.id.layout);
            mIcon=(ImageView) view.findViewById(R.id.icon);
            mChoose=(ImageView)view.findViewById(R.id.choose);
            mFileNumber=(TextView)view.findViewById(R.id.filenumber);
        }
    }


}
