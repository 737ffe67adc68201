/*
 * Lets the user browse internal storage and, when present, a removable card, list the files there
 * (all files or only images, audio or video, chosen by the "fileType" extra), select some, and
 * send, copy, cut, paste or delete them. For a typed mode, getTypeFiles first reads every matching
 * path from MediaStore into a per-type file list and a per-folder count map. refresh(path) then
 * rebuilds mNewDirPath, the list the adapter shows, either from those lists or straight from the
 * file system, and redraws the breadcrumb bar. Each file operation ends by running getTypeFiles
 * and refresh again, directly or after a media-scanner callback, so the counts and the list match
 * the disk.
 */
package ej.easyjoy.easysender;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ej.easyjoy.adapter.FileListAdapter;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserActivity extends BaseActivity{
	
	private View mBackBtn;
	private FrameLayout mMiddleView;
	private RecyclerView mListView;
	private View mBtnConfirm;
	
	/**
	 * Image files found by getAllImageFile. getOtherAllFiles and calOtherFileNumber read it in
	 * image mode.
	 */
	private ArrayList<File> mImageFile = new ArrayList<File>();
	/**
	 * Parallel to mFileNumber: index i of both lists describes the same row, which is why the sort
	 * in getOtherAllFiles swaps both lists together.
	 */
	private ArrayList<String> mFilePath = new ArrayList<String>();
	/**
	 * Row count: -1 for a plain file or a storage root, otherwise the number computed by
	 * calOtherFileNumber.
	 */
	private ArrayList<Integer> mFileNumber = new ArrayList<Integer>();
	private FileListAdapter mAdapter;
	// 文件类型：4384 全部文件，4385 音频，4386 视频，4505 图片
	private int mFileType;
	/**
	 * Backing list handed to the adapter. Each element is a one-entry map from absolute path to
	 * count. In all-files mode, directories come first and files are appended after them.
	 */
	private ArrayList<HashMap<String,Integer>> mNewDirPath = new ArrayList<HashMap<String,Integer>>();
	/**
	 * Plain files in all-files mode, with count 0. They are sorted separately and then appended to
	 * mNewDirPath.
	 */
	private ArrayList<HashMap<String,Integer>> mNewFilePath = new ArrayList<HashMap<String,Integer>>();
	/**
	 * getAllImageFile appends every image path here on each scan.
	 */
	private ArrayList<String> mOtherTypePath = new ArrayList<String>();
//	key 为目录，值为当前目录下文件个数
	private HashMap<String,Integer> mOtherNumber = new HashMap<String,Integer>();
	/**
	 * Audio files from MediaStore. getAllAudioFiles fills it the same way mImageFile is filled.
	 */
	private ArrayList<File> mAudioFile = new ArrayList<File>();
	private ArrayList<String> mAudTypePath = new ArrayList<String>();
	/**
	 * Audio counterpart of mOtherNumber: parent folder path to number of audio files directly
	 * inside it.
	 */
	private HashMap<String,Integer> mAudNumber = new HashMap<String,Integer>();
	private ArrayList<File> mVedioFile = new ArrayList<File>();
	private ArrayList<String> mVedTypePath = new ArrayList<String>();
	/**
	 * Video counterpart of mOtherNumber.
	 */
	private HashMap<String,Integer> mVedNumber = new HashMap<String,Integer>();
	/**
	 * Storage roots. refresh adds to this list on every call, so readers use fixed positions: 0 is
	 * internal storage and 1 is the card when one exists.
	 */
	private List<String> mRootPathList = new ArrayList<String>();
	/**
	 * Display names matching mRootPathList position by position.
	 */
	private List<String> mRootNameList = new ArrayList<String>();

	private LinearLayout mPathScroll;
	private HorizontalScrollView scrollbar;

	/**
	 * Folder currently listed. An empty string means the two-storage chooser is showing.
	 */
	private String mCurPath;
	/**
	 * Label shown for the root segment of the breadcrumb in place of the root's folder name.
	 */
	private StringBuilder mRootName;
	/**
	 * Root of the storage in use. The breadcrumb walk in refresh stops when it reaches this path.
	 */
	private String mRootPath;
	private int mCurIndex = 0;
	/**
	 * True once a storage has been entered. It is forced true when only one storage exists. While
	 * false with two storages, refresh shows the chooser instead of a folder.
	 */
	private boolean bChooseCard = false;
	/**
	 * True when Tools.getStoragePath reported a card path on the last refresh.
	 */
	private boolean bDoubleStorage = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread. Worker threads and scanner callbacks use it for all UI work.
	 */
	private Handler mHandler = new Handler();
	private ScanerRecevier mScanReceiver;

	private TextView mChooseNum;
	private TextView mBtnText;

	private View mCopy;
	private View mCut;
	private View mDel;
	private View mPast;

	private static final int OP_COPY = 1;
	private static final int OP_CUT = 2;
	private static final int OP_DEL = 3;
	/**
	 * Last operation chosen. Paste reads it to decide whether to copy or move, and the scanner
	 * receiver reads it to decide whether to rebuild.
	 */
	private int mOperate;


	
	@Override
	@SuppressLint({ "WrongViewCast", "WrongViewCast" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		// With no extra, the activity lists every file.
		mFileType = getIntent().getIntExtra("fileType", Constant.FILE_TYPE_ALL);
		mBtnConfirm = findViewById(R.id.btn_confirm);
		mListView = findViewById(R.id.files);
		mMiddleView = findViewById(R.id.middle_view);
		mPathScroll = findViewById(R.id.path_scroll);
		scrollbar = findViewById(R.id.scrollbar);
		mBackBtn = findViewById(R.id.btnBack);
		mChooseNum = findViewById(R.id.chooseNum);
		mBtnText = findViewById(R.id.btn_text);
		mCut = findViewById(R.id.cut);
		mCopy = findViewById(R.id.copy);
		mPast = findViewById(R.id.past);
		mDel = findViewById(R.id.del);

		getTypeFiles();
		DividerItemDecoration divider = new DividerItemDecoration(this,LinearLayoutManager.VERTICAL);
		// Scanner broadcasts carry a file: URI. addDataScheme("file") is needed because an intent
		// with data only matches a filter that declares its scheme.
		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentfilter.addDataScheme("file");
		mScanReceiver = new ScanerRecevier();
		registerReceiver(mScanReceiver, intentfilter);
		mListView.addItemDecoration(divider);
		mListView.setItemViewCacheSize(100);
		mListView.setDrawingCacheEnabled(true);
		mListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// The adapter keeps the same list object, so refresh's clear and add calls reach it once
		// notifyDataSetChanged is called.
		mAdapter = new FileListAdapter(this,mNewDirPath);
		mListView.setAdapter(mAdapter);
		LinearLayoutManager layout = new LinearLayoutManager(this);
		mListView.setLayoutManager(layout);
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever the adapter reports as chosen to the recipient picker.
				List<String> path = mAdapter.getChooseData();
				handlePicChoose(path);
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 equals Activity.RESULT_CANCELED.
				setResult(0);
				finish();
			}
		});
		mDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete only runs if the user confirms the dialog.
				showDialog(getString(R.string.is_delete), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mOperate = OP_DEL;
						if(mSelectData.size() == 0){
							Toast.makeText(BrowserActivity.this,getString(R.string.no_file_selected),1000).show();
						}else {
							// Deletes each selected path and tells MtpUtils about the removal. A
							// success toast is shown once per file.
							for (int i = 0;i < mSelectData.size();i++) {
								Tools.deleteFile(mSelectData.get(i));
								MtpUtils.scanDelete(BrowserActivity.this,mSelectData.get(i));
								ToastUtils.showToast(BrowserActivity.this,getString(R.string.del_success));
							}
							// Rebuilds 200 ms later: re-queries MediaStore, then re-lists the
							// current folder. The runnable does not read mSelectData, so clearing
							// it right after posting does not affect the rebuild.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.out.println("audio key path 执行后");
									getTypeFiles();
									refresh(mCurPath);
									mAdapter.notifyDataSetChanged();
								}
							},200);
							mSelectData.clear();
							setChooseNumber(0);
						}
					}
				});
			}
		});
		mCut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cut only records the operation. Nothing moves until paste.
				if (mSelectData.size() == 0) {
					Toast.makeText(BrowserActivity.this,getString(R.string.no_file_selected),1000).show();
				}else {
					mOperate = OP_CUT;
					Toast.makeText(BrowserActivity.this,getString(R.string.al_cut),1000).show();
				}
			}
		});

		mCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectData.size() == 0) {
					Toast.makeText(BrowserActivity.this,getString(R.string.no_file_selected),1000).show();
				}else {
					mOperate = OP_COPY;
					Toast.makeText(BrowserActivity.this,getString(R.string.al_copy),1000).show();
				}
			}
		});

		mPast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, paste does nothing and shows no message.
				if (mSelectData == null || mSelectData.size() == 0) {
					return;
				}
				if (mSelectData.size() == 0) {
					Toast.makeText(BrowserActivity.this, getString(R.string.no_file_selected), 1000).show();
				} else {
					// Copy keeps each file's name inside mCurPath. Each new file is scanned, and
					// the completion callback posts the rebuild to mHandler so list updates happen
					// on the UI thread. Each file triggers its own rebuild.
					if (mOperate == OP_COPY) {
						for (int i = 0;i < mSelectData.size();i++) {
							File file = new File(mSelectData.get(i));
							Tools.copyFile(mSelectData.get(i), mCurPath + "/" + file.getName());
							MediaScannerConnection.scanFile(BrowserActivity.this, new String[]{mCurPath + "/" + file.getName()}, null,
									new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
											Log.i("ExternalStorage", "Scanned " + path + ":");
											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													System.out.println("audio key path 执行后");
													getTypeFiles();
													refresh(mCurPath);
													mAdapter.notifyDataSetChanged();
												}
											}, 0);
										}
									}
							);
						}
					} else if (mOperate == OP_CUT) {
						for (int i = 0; i < mSelectData.size(); i++) {
							File file = new File(mSelectData.get(i));
							// A file already in the target folder is left in place rather than
							// copied onto itself and deleted.
							if(mCurPath.equals(file.getParent())){
								continue;
							}
							// The source is deleted only when Tools.copyFile returns 0. Any other
							// result leaves the original untouched.
							if (Tools.copyFile(mSelectData.get(i), mCurPath + "/" + file.getName()) == 0) {
								Tools.delete(mSelectData.get(i));
								MtpUtils.scanDelete(BrowserActivity.this, mSelectData.get(i));
								MediaScannerConnection.scanFile(BrowserActivity.this, new String[]{mCurPath + "/" + file.getName()}, null,
										new MediaScannerConnection.OnScanCompletedListener() {
											public void onScanCompleted(String path, Uri uri) {
												Log.i("ExternalStorage", "Scanned " + path + ":");
												mHandler.postDelayed(new Runnable() {
													@Override
													public void run() {
														System.out.println("audio key path 执行后");
														getTypeFiles();
														refresh(mCurPath);
														mAdapter.notifyDataSetChanged();
													}
												}, 0);
											}
										}
								);
							}
						}
					}
					// The selection is cleared after paste, so pasting again needs a new selection
					// and a new copy or cut.
					mSelectData.clear();
					setChooseNumber(0);
				}
			}
		});
		// Created here; the click handlers above only read it when a user taps, which happens
		// after this line.
		mSelectData = new ArrayList<String>();
		setSendEnable(false);
		// An empty path shows the storage chooser when a card exists, or the internal root
		// otherwise.
		refresh("");
	}

	/**
	 * Paths the user has selected. getSelectedData returns this same list object, not a copy.
	 */
	private List<String> mSelectData;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mScanReceiver);
	}


	public List<String> getSelectedData(){
		return mSelectData;
	}

	/**
	 * A null list does nothing. An empty list still opens ChooseUserActivity, with a zero-length
	 * "path" array.
	 */
	private void handlePicChoose(List<String> data){
		
		if(data == null){
			return ;
		}else{
			String[] path = new String[data.size()];
			data.toArray(path);
			Intent it = new Intent(this,ChooseUserActivity.class);
			it.putExtra("path", path);
			it.putExtra("fromMain", true);
			startActivity(it);
		}
		
		
		
	}
	
	public void scrollToEnd(){
		// The 100 ms delay lets the breadcrumb views just added be laid out before scrolling, so
		// the last segment ends up visible.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				scrollbar.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}
	
	/**
	 * pos indexes mRootNameList by position, so it follows the layout described on that field.
	 */
	public String getRootName(int pos){
		return mRootNameList.get(pos);
	}
	
	public String getCurPath(){
		return mCurPath;
	}
	
	public int getFileType(){
		return mFileType;
	}
	
	/**
	 * Fills mNewDirPath for path. In a typed mode it copies the parallel lists built by
	 * getOtherAllFiles one row at a time. In all-files mode it lists the directory itself:
	 * subfolders get their child count, files get 0.
	 */
	private void getAllFiles(String path){
		if(mFileType != Constant.FILE_TYPE_ALL){
			getOtherAllFiles(path);
			for(int i = 0;i < mFilePath.size();i++){
				HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
				hashMap.put(mFilePath.get(i), mFileNumber.get(i));
				mNewDirPath.add(hashMap);
			}
		}else{
			File dir = new File(path);
			File[] files = dir.listFiles();
			// listFiles returns null for an unreadable or missing folder. In that case nothing is
			// added and the list shows empty.
			if(files != null){
				for(int i = 0;i < files.length;i++){
					if(files[i].isDirectory()){
						HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
						hashMap.put(files[i].getAbsolutePath(), calOtherFileNumber(files[i]));
						mNewDirPath.add(hashMap);
					}else{
						
						if(mFileType == Constant.FILE_TYPE_ALL){
							HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
							hashMap.put(files[i].getAbsolutePath(), 0);
							mNewFilePath.add(hashMap);
						}else if(mFileType == Constant.FILE_TYPE_AUD){
							if(FileTypeUtils.isAudioFileType(files[i].getAbsolutePath())){
								HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
								hashMap.put(files[i].getAbsolutePath(), 0);
								mNewFilePath.add(hashMap);
							}
							
						}else if(mFileType == Constant.FILE_TYPE_VED){
							if(FileTypeUtils.isAudioFileType(files[i].getAbsolutePath())){
								HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
								hashMap.put(files[i].getAbsolutePath(), 0);
								mNewFilePath.add(hashMap);
							}
							
						}
					}
				}
				
				// Orders by raw path string, case-sensitive. For example, "/x/B" sorts before
				// "/x/a" because 'B' (66) is less than 'a' (97). The comparator never returns 0,
				// because paths listed from one folder are distinct.
				if(mNewDirPath.size() > 1){
					//排序
					Collections.sort(mNewDirPath, new Comparator<HashMap<String,Integer>>() {

						@Override
						public int compare(HashMap<String, Integer> o1,
								HashMap<String, Integer> o2) {
							Map.Entry<String, Integer> entry1 = o1.entrySet().iterator().next();
							Map.Entry<String, Integer> entry2 = o2.entrySet().iterator().next();
							if(entry1.getKey().compareTo(entry2.getKey()) <0){
								return -1;
							}else{
								return 1;
							}
						
						}

						
					});
				}
				if(mNewFilePath.size() > 1){
					Collections.sort(mNewFilePath, new Comparator<HashMap<String,Integer>>() {

						@Override
						public int compare(HashMap<String, Integer> o1,
								HashMap<String, Integer> o2) {
							Map.Entry<String, Integer> entry1 = o1.entrySet().iterator().next();
							Map.Entry<String, Integer> entry2 = o2.entrySet().iterator().next();
							if(entry1.getKey().compareTo(entry2.getKey()) <0){
								return -1;
							}else{
								return 1;
							}
							
						}
						
					});
				}
				
				// Directories first, then files, each group sorted.
				mNewDirPath.addAll(mNewFilePath);
			}
		}
		
	}
	
	
	
	
	/**
	 * Re-reads the MediaStore lists for the current type. All-files mode needs no index, so it
	 * does nothing.
	 */
	private void getTypeFiles(){
		if(mFileType == Constant.FILE_TYPE_VED){
			getAllVedFiles();
		}else if(mFileType == Constant.FILE_TYPE_AUD){
			getAllAudioFiles();
		}else if(mFileType == Constant.FILE_TYPE_IMG){
			getAllImageFile();
		}
	}
	
	/**
	 * True when mCurPath is exactly one of the storage roots.
	 */
	private boolean isInStorageChoose(){
		boolean res = false;
		
		for(String path:mRootPathList){
			if(path.equals(mCurPath)){
				res = true;
				break;
			}
		}
		
		return res;
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
	    	View v = mMiddleView.findViewWithTag("showView");
	    	if(v != null){
	    		mMiddleView.removeView(v);
	    	}else{
	    		// On the two-storage chooser mCurPath is empty, which matches no root, so that
	    		// case falls through to the bChooseCard check below.
	    		if(bDoubleStorage == false && mCurPath.equals(mRootPathList.get(0))){
	    			this.finish();  
	    		}else{
	    			if(isInStorageChoose()){
	    				//回到存储选择
	    				bChooseCard = false;
	    				mPathScroll.setVisibility(View.GONE);
	    				refresh("");
	    			}else if(bChooseCard == false){
	    				this.finish();
	    			}else{
	    				File file = new File(mCurPath);
	    				// Reached only below a root, so the parent folder exists.
	    				refresh(file.getParentFile().getAbsolutePath());
	    			}
	    		}
	    		
	    	}
	    	return true;
	    }else{  
	    	return super.onKeyDown(keyCode, event);  
	    }
	}
	
	/**
	 * Records which storage was picked, by position in the root lists. A false choose changes
	 * nothing. It has to run before refresh into that storage so the breadcrumb knows its root and
	 * label.
	 */
	public void setChooseCard(int pos,boolean choose){
		if(choose){
			bChooseCard = choose;
			mRootPath = mRootPathList.get(pos);
			mRootName = new StringBuilder(mRootNameList.get(pos));
			mPathScroll.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets mCurPath, resets the adapter's selection and rebuilds the list and breadcrumb. The
	 * storage probe runs on every call, so inserting or removing a card switches between chooser
	 * and single-root behaviour.
	 */
	public void refresh(String curPath){
		mCurPath = curPath;
		String inner = Tools.getSDCardPath();
		String sdcard = Tools.getStoragePath(BrowserActivity.this,true);
		mRootPathList.add(inner);
		mAdapter.resetSelect();
		if(!TextUtils.isEmpty(sdcard)){
			bDoubleStorage = true;
			mRootNameList.add(getString(R.string.ftp_choose_1));
			mRootPathList.add(sdcard);
			mRootNameList.add(getString(R.string.ftp_choose_2));
			//如果已经进入二级目录则不显示存储选择，直接显示已经进入的内容
			if(bChooseCard == false){
				// Chooser rows are the two roots with count -1. The early return skips the
				// breadcrumb, which setChooseCard hides anyway.
				String[] files = new String[]{inner,sdcard};
				mFilePath.clear();
				mFileNumber.clear();
				mNewDirPath.clear();
				for(int i = 0;i < files.length;i++){
					String path = files[i];
					mFileNumber.add(-1);
					mFilePath.add(path);
					HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
					hashMap.put(path, -1);
					mNewDirPath.add(hashMap);
				}
				mAdapter.notifyDataSetChanged();
				return;
			}
			
		}else{
			bDoubleStorage = false; 
			// With one storage there is no chooser, so it counts as already chosen. An empty path
			// maps to the internal root.
			bChooseCard = true;
			if(TextUtils.isEmpty(curPath)){
				mCurPath = Tools.getSDCardPath();
				mRootPath = mRootPathList.get(0);
				mRootNameList.add(getString(R.string.ftp_choose_1));
				mRootName = new StringBuilder(mRootNameList.get(0));
			}
			
		}
		
		// All four lists are cleared before getAllFiles, because it only appends.
		mFilePath.clear();
		mFileNumber.clear();
		mNewDirPath.clear();
		mNewFilePath.clear();
		getAllFiles(mCurPath);
		mAdapter.notifyDataSetChanged();
		
		mPathScroll.removeAllViews();
		
		int i = 0;
		StringBuilder name = new StringBuilder(mCurPath);
		List<String> item_names = new ArrayList<String>();
		// Walks up from mCurPath, dropping one trailing slash each step and the last segment when
		// no match is found. It stops only when the trimmed path equals mRootPath ignoring case,
		// so mCurPath must lie under mRootPath. For example, with root /storage/emulated/0 and
		// current folder /storage/emulated/0/DCIM/Camera, item_names becomes [.../DCIM/Camera,
		// .../DCIM, root], and the reversed loop adds root, DCIM, Camera. Only Camera gets
		// end=true, so no ">" follows it.
		while (++i > 0) {
			if (name.charAt(name.length() - 1) == '/') {
				name.deleteCharAt(name.length() - 1);
			}

			if (name.toString().equalsIgnoreCase(mRootPath.toString())) {
				item_names.add(mRootPath.toString());
				
				for(int j = item_names.size() -1;j >= 0 ;j--){
					addItemView(item_names.get(j), false,j == 0? true:false);
				}
				
				scrollToEnd();
				break;
			} else {
				item_names.add(name.toString());
				int nIndex = name.lastIndexOf("/");
				name = name.replace(nIndex, name.length(), "");
			}
		}
	}
	
	/**
	 * Adds one tappable breadcrumb segment. The root shows mRootName and other segments show their
	 * last path component. Tapping a segment refreshes to that folder. A ">" separator follows
	 * unless end is true.
	 */
	private void addItemView(final String path,boolean high,boolean end){
		int textSize = 16;
		TextView tv = new TextView(this);
		File file = new File(path);
		if(path.equalsIgnoreCase(mRootPath.toString())){
			tv.setText(mRootName);
		}else{
			tv.setText(file.getName());
		}
		 
		// Tools.getScaleSize scales the 20 padding for the display before it is applied on all
		// four sides.
		int padding = (int)Tools.getScaleSize(this, 20);
		if(high == true){
			tv.setTextColor(getResources().getColor(R.color.browser_path_high_text));
		}else{
			tv.setTextColor(getResources().getColor(R.color.black));
		}
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setTextSize(textSize);
		tv.getPaint().setFakeBoldText(true);
		tv.setPadding(padding, padding, padding, padding);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				refresh(path);
				
			}
		}); 
		mPathScroll.addView(tv);
		
		if(end == false){
			TextView sper = new TextView(this);
			sper.setTextColor(getResources().getColor(R.color.black));
			sper.setTextSize(textSize);
			sper.append(">");
			sper.getPaint().setFakeBoldText(true);
			mPathScroll.addView(sper);
		}
		
		
	}
	
	/**
	 * The button's selected state is always set to the opposite of its enabled state.
	 */
	public void setSendEnable(boolean enable){
		if(enable){
			mBtnConfirm.setEnabled(true);
			mBtnConfirm.setSelected(false);
		}else{
			mBtnConfirm.setSelected(true);
			mBtnConfirm.setEnabled(false);
		}
	}
	
	/**
	 * Zero clears the label and disables the confirm button. A positive count only updates the
	 * label and never enables the button; setSendEnable does that. For example, 3 shows the
	 * al_choose text followed by "(3)" and raises both text sizes from 16 to 20, while 1 keeps
	 * them at 16.
	 */
	public void setChooseNumber(int number){
		mBtnText.setTextSize(16);
		mChooseNum.setTextSize(16);
		if(number > 0){
			mChooseNum.setText(getString(R.string.al_choose) + "("+number+")");
			if(number > 1){
				mBtnText.setTextSize(20);
				mChooseNum.setTextSize(20);
			}
		}else{
			mBtnConfirm.setSelected(true);
			mBtnConfirm.setEnabled(false);
			mChooseNum.setText("");
		}
	}
	
	/**
	 * Synchronized on the activity, the same lock getImageThumb holds while copying mOtherNumber's
	 * keys. This way the thumbnail thread never copies the map halfway through this rebuild.
	 */
	private synchronized void getAllImageFile(){
		mImageFile.clear();
		mOtherNumber.clear();
		
		String[] columns = new String[] {
    			MediaStore.Images.Media.DATA,
    			MediaStore.Images.Media._ID,
    			MediaStore.Images.Media.TITLE,
    			MediaStore.Images.Media.DISPLAY_NAME//显示在图库中的文件名，自己取名字的文件名
    	};
    	// managedQuery returns a cursor whose lifecycle is tied to the activity. The DATA column
    	// holds each image's file path.
    	Cursor cursor = managedQuery(
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    			columns, null, null, null);
    	int fileColumn = cursor
    			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	int filnameColumn = cursor
    			.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
    	while (cursor.moveToNext()) {
    		String path = cursor.getString(fileColumn);
    		File file = new File(path);
    		mImageFile.add(file);
    	}
    	
    	if(mImageFile == null || mImageFile.size() == 0){
    		
    	}else{
    		for (File f:mImageFile){
        		// Counts images per parent folder. For example, /a/1.jpg, /a/2.jpg and /b/3.jpg
        		// give {/a=2, /b=1}.
        		String key = f.getParentFile().getAbsolutePath();
        		mOtherTypePath.add(f.getAbsolutePath());
        		if(mOtherNumber.containsKey(key)){
        			mOtherNumber.put(key, mOtherNumber.get(key) + 1 );
        		}else{
        			Log.i("", "key path = " + key);
        			mOtherNumber.put(key, 1);
        		}
        	}
    	}
    	
    	
	}

	/**
	 * Same flow as getAllImageFile, filling mAudioFile and mAudNumber from the audio table.
	 */
	private void getAllAudioFiles(){
		mAudioFile.clear();
		mAudNumber.clear();
		String[] columns = new String[] {
    			MediaStore.Audio.Media.DATA,
    			MediaStore.Audio.Media._ID,
    			MediaStore.Audio.Media.TITLE,
    			MediaStore.Audio.Media.DISPLAY_NAME//显示在图库中的文件名，自己取名字的文件名
    	};
    	Cursor cursor = managedQuery(
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    			columns, null, null, null);
    	int fileColumn = cursor
    			.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
    	while (cursor.moveToNext()) {
    		String path = cursor.getString(fileColumn);
    		File file = new File(path);
    		Log.i("", "audio key path = " + file.getAbsolutePath());
    		mAudioFile.add(file);
    	}
    	
    	if(mAudioFile == null || mAudioFile.size() == 0){
    		
    	}else{
    		for (File f:mAudioFile){
        		String key = f.getParentFile().getAbsolutePath();
        		mAudTypePath.add(f.getAbsolutePath());
        		if(mAudNumber.containsKey(key)){
        			mAudNumber.put(key, mAudNumber.get(key) + 1 );
        		}else{
        			mAudNumber.put(key, 1);
        		}
        	}
    	}
    	
    	
	}
	
	/**
	 * Same flow as getAllImageFile, filling mVedioFile and mVedNumber from the video table.
	 */
	private void getAllVedFiles(){
		mVedioFile.clear();
		mVedNumber.clear();
		
		String[] columns = new String[] {
    			MediaStore.Video.Media.DATA,
    			MediaStore.Video.Media._ID,
    			MediaStore.Video.Media.TITLE,
    			MediaStore.Video.Media.DISPLAY_NAME//显示在图库中的文件名，自己取名字的文件名
    	};
    	Cursor cursor = managedQuery(
    			MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    			columns, null, null, null);
    	int fileColumn = cursor
    			.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
    	int filnameColumn = cursor
    			.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
    	while (cursor.moveToNext()) {
    		String path = cursor.getString(fileColumn);
    		File file = new File(path);
    		mVedioFile.add(file);
    	}
    	
    	if(mVedioFile == null || mVedioFile.size() == 0){
    		
    	}else{
    		for (File f:mVedioFile){
        		String key = f.getParentFile().getAbsolutePath();
        		mVedTypePath.add(f.getAbsolutePath());
        		if(mVedNumber.containsKey(key)){
        			mVedNumber.put(key, mVedNumber.get(key) + 1 );
        		}else{
        			Log.i("", "key path = " + key);
        			mVedNumber.put(key, 1);
        		}
        	}
    	}
    	
	}
	
	
	
	
	/**
	 * Receives a decoded bitmap. getImageThumb always invokes it through mHandler, so it runs on
	 * the UI thread.
	 */
	public static interface ImageCallback{
		void onFinish(Bitmap b);
	}

	/**
	 * 获取缩略图
	 * @param path
	 * @param callback
	 */
	public void getImageThumb(final String path,final ImageCallback callback){
		// Thumbnail box is 15% of screen width, with height at 1.3636 times that. On a
		// 1080-pixel-wide screen that gives 162 by 220.
		int width = (int) (0.15 * Tools.getScreenWidth(BrowserActivity.this));
		final int height = (int) (1.3636f * width);
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				File file = new File(path);
				// A folder uses the first image inside it, and only folders keyed in mOtherNumber
				// (image folders) are considered. An exact key match posts one result and stops.
				// Otherwise, every key starting with path posts its own non-null result, so the
				// callback can run several times or not at all.
				if(file.isDirectory()){
					Set<String> keySet;
					synchronized (BrowserActivity.this) {
						keySet = new HashSet<String>(mOtherNumber.keySet());
					}
					for (String s : keySet){
						if (s.equals(path)) {
							final File thumbFile = getFirstInDir(s);
							BitmapFactory.Options op = new BitmapFactory.Options();
							op.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), op);
							final Bitmap bmp = BitmapUtils.getImageThumbnail(thumbFile.getAbsolutePath(), width, height, false);
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									callback.onFinish(bmp);
								}
							});
							return;
						} else {
							continue;
						}
					}

					for(String s: keySet){
						if(s.startsWith(path)){
							final File thumbFile = getFirstInDir(s);
							final Bitmap bmp = BitmapUtils.getImageThumbnail(thumbFile.getAbsolutePath(), width, height, false);
							if (bmp != null)
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										callback.onFinish(bmp);
									}
								});
						}
					}
					
					return;
				}
				
				// For a file, decoding moves to a second thread. When BitmapUtils returns null,
				// the image_default drawable is posted instead.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						BitmapFactory.Options op = new BitmapFactory.Options();
						op.inJustDecodeBounds = true;
						final Bitmap bmp = BitmapUtils.getImageThumbnail(path, width, height, false);
						if(bmp == null){
							final Bitmap def = BitmapFactory.decodeResource(getResources(), R.drawable.image_default);
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									callback.onFinish(def);
								}
							});
							return;
						}
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								callback.onFinish(bmp);
							}
						});
						
					}
				}).start();
				
			}
		};
		new Thread(task).start();
	}
	
	/**
	 * Returns the first child, in listFiles order, that FileTypeUtils sees as an image. Outside
	 * image mode, or when the folder can't be listed or has no image, it returns null.
	 */
	private File getFirstInDir(String path){
		File file = null;
		File dir = new File(path);
		File[] children = dir.listFiles();
		if(children == null){
			return file;
		}
		if(mFileType == Constant.FILE_TYPE_IMG){
			for(int i = 0;i < children.length;i++){
				if(FileTypeUtils.isImageFileType(children[i].getAbsolutePath())){
					return  children[i];
				}
			}
		}
		
		return file;
	}
	
	
	/**
	 * Builds the parallel rows for a typed folder. Matching files directly in path get -1.
	 * Subfolders get a row only when calOtherFileNumber is above 0.
	 */
	private void getOtherAllFiles(String path){
		ArrayList<File> destFiles = null;
		if(mFileType == Constant.FILE_TYPE_IMG){
			destFiles = mImageFile;
		}else if(mFileType == Constant.FILE_TYPE_AUD){
			destFiles = mAudioFile;
		}else if(mFileType == Constant.FILE_TYPE_VED){
			destFiles = mVedioFile;
		}
		File dir = new File(path);
		for(File f:destFiles){
			String absPath = f.getAbsolutePath();
			if(f.getParentFile().getAbsolutePath().equals(path)){
				Log.i("", "check result file = " + f.getAbsolutePath() + "," + path);
				mFileNumber.add(-1);
				mFilePath.add(f.getAbsolutePath());
			}
		}
		
		if(dir.isDirectory()){
			File[] sub_files = dir.listFiles();
			if(sub_files == null){
				return;
			}
			for(int i = 0;i < sub_files.length;i++){
				if(sub_files[i].isDirectory()){
				}else{
					continue;
				}
				int fileNumber = calOtherFileNumber(sub_files[i]);
				Log.i("", "check result dir = " + sub_files[i]+","+ fileNumber  + ","+ path );
				if(fileNumber > 0){
					mFilePath.add(sub_files[i].getAbsolutePath());
					if( fileNumber > 0){
						mFileNumber.add(fileNumber);
					}else{
						mFileNumber.add(-1);
					}
				}
			}	
		}
		
		//排序
		if(mFilePath.size() > 1){
			for(int i = 0;i < mFilePath.size();i++){
				for (int j = 0;j < mFilePath.size() - i - 1;j++){
					File f1 = new File(mFilePath.get(j));
					File f2 = new File(mFilePath.get(j+1));
					if(!f1.isDirectory() && f2.isDirectory()){
						Collections.swap(mFilePath, j,j+1);
						Collections.swap(mFileNumber, j,j+1);
					}else if(f1.isDirectory() && !f2.isDirectory()){
						
					}else if(f1.compareTo(f2) > 0){
						Collections.swap(mFilePath, j,j+1);
						Collections.swap(mFileNumber, j,j+1);
					}
				}
			}
		}
	}
	
	/**
	 * In all-files mode, returns the number of direct children, or 0 if the folder can't be
	 * listed. In a typed mode, returns the folder's own media count plus one per distinct media
	 * folder anywhere below it. For example, with {/a=2, /a/b=3, /a/b/c=1}, dir /a gives 2 + 1 + 1
	 * = 4.
	 */
	private int calOtherFileNumber(File dir){
		int number = 0;
		if(mFileType == Constant.FILE_TYPE_ALL){
			File[] files = dir.listFiles();
			if(files == null){
				number = 0;
			}else{
				number = files.length;
			}
		}else{
			HashMap<String, Integer> destNumber = null;
			ArrayList<File> destFiles = null;
			if(mFileType == Constant.FILE_TYPE_VED){
				destNumber = mVedNumber;
				destFiles = mVedioFile;
			}else if(mFileType == Constant.FILE_TYPE_AUD){
				destNumber = mAudNumber;
				destFiles = mAudioFile;
			}else if(mFileType == Constant.FILE_TYPE_IMG){
				destNumber = mOtherNumber;
				destFiles = mImageFile;
			}
			String key = dir.getAbsolutePath();
			if(destNumber.containsKey(key)){
				number = destNumber.get(key);
			}
			// The trailing slash keeps a sibling such as /ab from being counted under /a.
			key += "/";
			List<String> path = new ArrayList<String>();
			Set<String> keySet = destNumber.keySet();
			for(String s: keySet){
				String absPath = new File(s).getAbsolutePath();
				if(dir.getAbsolutePath().contains("DCIM")){
					int ss = 0;
					ss = ss+1;
				}
				if(s.startsWith(key) && s.length() != key.length() && !path.contains(s)){
					path.add(s);
					number ++;
				}
			}
			
			File[] files = dir.listFiles();
		}
		return number;
	}
	
	private boolean checkHasOtherType(File dir){
		boolean result = true;
		Log.i("", "checkHasOtherType" + dir.getAbsolutePath());
		File[] childs = dir.listFiles();
		if(mOtherNumber.containsKey(dir)){
			
		}else{
			for(File f:childs){
				if(f.isDirectory()){
					boolean b = checkHasOtherType(f);
					if(b){
						return result; 
					}
				}
			}
			result = false;
		}
		
		return result;
	}

	/**
	 * Decodes the full image and fades it in over 150 ms on top of the list. The "showView" tag is
	 * what onKeyDown looks up, so back or a tap removes the preview.
	 */
	public void showImageViewThumb(final String path){
		View root = LayoutInflater.from(this).inflate(R.layout.image_show, null);
		ImageView image = (ImageView) root.findViewById(R.id.thumb);
		image.setImageBitmap(BitmapFactory.decodeFile(path));
		AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f); 
        showAnimation.setDuration(150);
        showAnimation.setFillAfter(true);
		root.startAnimation(showAnimation);
		mMiddleView.addView(root);
		root.setTag("showView");
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMiddleView.removeView(root);
			}
		});
	}
	
	/**
	 * Rebuilds after a scanned file only when the last operation was cut. Copy already rebuilds
	 * from its scan-completion callback. On scan start, it opens an audio query and closes it
	 * without reading any rows.
	 */
	private class ScanerRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)){  
		        Uri uri = intent.getData();  	        
		        uri.getPath();
		        if (mOperate == OP_COPY) {
		        
		        }
		        else if (mOperate == OP_CUT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							System.out.println("audio key path 执行后");
							getTypeFiles();
							refresh(mCurPath);
							mAdapter.notifyDataSetChanged();
						}
					},0);
		      		
		        }
		    }else if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)){  
		        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DURATION,MediaStore.Audio.Media.ARTIST,MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null);
		        if(cursor != null){
		        	cursor.close();
		        }
		        
		    }else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
		      
		    }
			
			
		}
	}
	
	

	/**
	 * Shows a confirmation dialog at 80% of screen width with a transparent window background.
	 * Touching outside does not close it. Confirm runs listener and then dismisses; cancel only
	 * dismisses.
	 */
	private void showDialog(String _text, final View.OnClickListener listener) {
		View layout = getLayoutInflater().inflate(R.layout.delete_alert, null);
		LinearLayout confirm = layout.findViewById(R.id.confirm);
		LinearLayout cancel = layout.findViewById(R.id.cancel);
		TextView text = layout.findViewById(android.support.v4.R.id.text);
		text.setText(_text);
		final Dialog dlg = new Dialog(this, R.style.dialog_Transparent);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(layout);

		WindowManager.LayoutParams p = dlg.getWindow().getAttributes();
		p.width = (int) (Tools.getScreenWidth(this) * 0.8);
		dlg.getWindow().setAttributes(p);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dlg.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}
}
