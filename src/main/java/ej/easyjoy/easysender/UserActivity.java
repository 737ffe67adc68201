/*
 * Shows and edits one contact's profile, passed in as a serialized ClientData under the intent
 * extra "data". In onCreate the record's uid is checked against Tools.getUID(). If it matches, the
 * user edits their own nickname, sex, birthday and location through dialogs. If not, only the
 * remark field can be edited. Edits land in the views or directly in mClientData, and a shared
 * TextWatcher raises bChanged and shows the save button. saveInfo then copies the view text back
 * into mClientData, updates ClientDatabase when a row for the uid exists, pushes the record to
 * JobService and broadcasts "refreshUser".
 */
package ej.easyjoy.easysender;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.dialog.DatePickerDialogBox;
import ej.easyjoy.dialog.LocationDialogBox;
import ej.easyjoy.dialog.LocationSelectAdapter;
import ej.easyjoy.dialog.SexSelectDialogBox;
import ej.easyjoy.easysender.cn.R;
import ej.easyjoy.view.UserButton;
import ej.easyjoy.wheelview.MyDatePicker;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserActivity extends BaseActivity{

    /**
     * Shared database singleton. saveInfo uses it only to update rows that already exist; it never
     * inserts.
     */
    private ClientDatabase mClientDatabase;
    /**
     * The record being edited. Listeners write sex, birthday and location into it as soon as they
     * are picked, and saveInfo fills in nickname, remark and location from the views.
     */
    private ClientData mClientData;
    private LinearLayout backBtn;

    private EditText loginName;
    private ImageView loginIcon;
    private TextView loginLocation;
    private TextView  loginBirth;
    private LinearLayout sexArea, birthArea, locationArea, nicknameArea;
    private UserButton mSave;
    private Context context;
    private List<String> locList;
    private SexSelectDialogBox sexSelectDialogBox;
    private LocationDialogBox locationDialogBox;
    private DatePickerDialogBox datePickerDialog;
    private LinearLayout remarkArea;
    private EditText remarkName;
    private TextView loginSex;

    /**
     * Date most recently reported by the picker's onChange. It is copied into mPdate only when the
     * picker's confirm button is pressed.
     */
    private Date mPTemp;
    /**
     * Currently chosen birthday. datePickerShow uses it to position the picker, so it must be
     * non-null before that dialog opens; the parse fallback in onCreate guarantees this.
     */
    private Date mPdate;
    private TextView  mDeviceName;
    private TextView  mNickNameText;
    private TextView  mTitle;
    private ImageView mNicknameIcon;
    /**
     * True when the record is the device's own profile. It decides which edit field
     * hideInputMethod uses and whether the nickname pencil icon comes back.
     */
    private boolean bSelf;

    /**
     * Set by mTextWatcher on any text change and cleared by saveInfo. It only decides whether the
     * "saved" toast appears.
     */
    boolean bChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the caller to supply the record; a missing extra would make mClientData null and
        // the later field reads fail.
        mClientData = (ClientData)getIntent().getSerializableExtra("data");
        bChanged = false;

        setContentView(R.layout.user_login_activity_layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = getApplicationContext();

        mClientDatabase = ClientDatabase.getInstance(this);

        mDeviceName   = (TextView) findViewById(R.id.device_name);

        loginIcon = (ImageView)findViewById(R.id.user_login_icon);
        loginSex = (TextView) findViewById(R.id.user_login_sex);
        loginBirth = (TextView) findViewById(R.id.user_login_birth);
        loginName = (EditText) findViewById(R.id.user_login_name);
        backBtn = (LinearLayout) findViewById(R.id.backbtn);

        sexArea = (LinearLayout) findViewById(R.id.user_sex_area);
        birthArea = (LinearLayout)findViewById(R.id.user_birth_area);
        locationArea = (LinearLayout) findViewById(R.id.user_location_area);
        nicknameArea = (LinearLayout) findViewById(R.id.user_name_area);

        mNicknameIcon = (ImageView) findViewById(R.id.nickname_icon);

        loginLocation = (TextView) findViewById(R.id.user_login_location);
        mSave = (UserButton) findViewById(R.id.confirm);

        mTitle = (TextView) findViewById(R.id.clientName);

        // Birthdays are stored as MM/dd/yyyy, the same layout datePickerShow writes back. An empty
        // or malformed string falls into the catch and starts from today's date, leaving the
        // birthday label unset.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try
        {
            mPdate = format.parse(mClientData.birthday);
            mPdate.setMonth(mPdate.getMonth());
            loginBirth.setText(mClientData.birthday);
            datePickerDialog = new DatePickerDialogBox(UserActivity.this, mPdate);
        }
        catch(Exception e)
        {
            mPdate = new Date();
            datePickerDialog = new DatePickerDialogBox(UserActivity.this, new Date());
        }

        sexSelectDialogBox = new SexSelectDialogBox(UserActivity.this);
        // Sex is stored as 0 for man and any other value for woman; the dialog is told which one
        // to preselect.
        sexSelectDialogBox.setSex(mClientData.sex == 0);

        remarkArea = (LinearLayout) findViewById(R.id.user_remark_area);
        remarkName = (EditText) findViewById(R.id.remark_name_edit);

        loginSex.setText(mClientData.sex == 0 ? getResources().getString(R.string.sex_man) : getResources().getString(R.string.sex_woman));
        mDeviceName.setText(mClientData.phoneType);

        locationDialogBox = new LocationDialogBox(UserActivity.this);

        // Own profile: sex, birthday, location and nickname become editable, and the remark row is
        // hidden.
        if(mClientData.uid.equals(Tools.getUID()))
        {
            if(mClientData.sex == 0)
                loginIcon.setImageResource(R.drawable.big_self_man);
            else
                loginIcon.setImageResource(R.drawable.big_self_woman);

            bSelf = true;
            remarkArea.setVisibility(View.GONE);
            loginName.setText(mClientData.nickName);

            datePickerDialog.setDialogBoxListener(new DatePickerDialogBox.DatePickerClickListener() {
                @Override
                public void pickerDate(String date) {
                    loginBirth.setText(date);
                    mClientData.birthday = date;
                }
            });

            // The dialog returns the displayed string, so sex is recovered by comparing it with
            // the sex_man resource; any other string counts as woman (1).
            sexSelectDialogBox.setDialogBoxListener(new SexSelectDialogBox.SexSelectClickListener() {
                @Override
                public void getSex(String sex) {
                    loginSex.setText(sex);
                    if (sex.equals(UserActivity.this.getResources().getString(R.string.sex_man)))
                        mClientData.sex = 0;
                    else
                        mClientData.sex = 1;

                    if(mClientData.uid.equals(Tools.getUID()))
                    {
                        if(mClientData.sex == 0)
                            loginIcon.setImageResource(R.drawable.big_self_man);
                        else
                            loginIcon.setImageResource(R.drawable.big_self_woman);
                    }
                    else
                    {
                        if(mClientData.sex == 0)
                            loginIcon.setImageResource(R.drawable.other_male);
                        else
                            loginIcon.setImageResource(R.drawable.other_female);
                    }
                }
            });

            // Finds the stored location in the country_name array so the list dialog opens on it.
            // If no entry matches, index 0 is used, so the label shows the first country. saveInfo
            // would then write that first country back into local.
            String [] locationList = getResources().getStringArray(R.array.country_name);
            int selectindex = 0;
            for(int i = 0; i < locationList.length; i++)
            {
                if(locationList[i].equals(mClientData.local))
                {
                    selectindex = i;
                    loginLocation.setText(mClientData.local);
                    break;
                }
            }
            // Overrides the text set inside the loop and also covers the no-match case, so the
            // label always shows a list entry.
            loginLocation.setText(locationList[selectindex]);
            locList = Arrays.asList(locationList);
            locationDialogBox.setLocationListAdapter(locList, selectindex);

            // Picking a location writes it to the record at once and closes the list dialog.
            locationDialogBox.setLocationCallBack(new LocationSelectAdapter.LocationSelectCallback() {
                @Override
                public void locationSelect(String location) {
                    hideInputMethod();
                    loginLocation.setText(location);
                    mClientData.local = location;
                    locationDialogBox.dismissDialog();
                }
            });

            sexArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInputMethod();
                    sexSelectDialogBox.showDialog();
                    Analytics.logEvent(UserActivity.this, "modify sex");
                }
            });

            // Birthday editing uses the dialog built in datePickerShow, not the datePickerDialog
            // box created earlier.
            birthArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInputMethod();
                    datePickerShow();

                    Analytics.logEvent(UserActivity.this, "modify birthday");
                }
            });

            locationArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationDialogBox.showDialog();
                    Analytics.logEvent(UserActivity.this, "modify location");
                }
            });

            // Focuses the nickname field with the cursor at the end, forces the keyboard up, and
            // hides the pencil icon while editing.
            nicknameArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginName.requestFocus();
                    loginName.setSelection(loginName.getText().toString().length());
                    loginName.setCursorVisible(true);
                    ShowKeyboard(loginName);
                    mNicknameIcon.setVisibility(View.GONE);

                    Analytics.logEvent(UserActivity.this, "modify nickname");
                }
            });

            // Gaining focus by any route, not only through the row click, shows the save button.
            loginName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                    {
                        loginName.requestFocus();
                        loginName.setSelection(loginName.getText().toString().length());
                        loginName.setCursorVisible(true);
                        ShowKeyboard(loginName);
                        Analytics.logEvent(UserActivity.this, "modify nickname");
                        mSave.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        else
        {
            // Someone else's profile: nickname is read-only, and only the remark can be edited.
            if(mClientData.sex == 0)
                loginIcon.setImageResource(R.drawable.other_male);
            else
                loginIcon.setImageResource(R.drawable.other_female);

            loginLocation.setText(mClientData.local);

            mNicknameIcon.setVisibility(View.GONE);

            bSelf = false;
            remarkArea.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(mClientData.remark))
                loginName.setText(mClientData.nickName);
            else
                loginName.setText(mClientData.remark);

            loginName.setEnabled(false);
            loginName.setClickable(false);

            nicknameArea.setEnabled(false);
            nicknameArea.setClickable(false);

            // Same focus-and-keyboard handling as the own nickname row, applied to the remark
            // field.
            remarkArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remarkName.requestFocus();
                    remarkName.setSelection(remarkName.getText().toString().length());
                    remarkName.setCursorVisible(true);
                    ShowKeyboard(remarkName);

                    Analytics.logEvent(UserActivity.this, "modify remark");
                }
            });

            remarkName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                    {
                        remarkName.requestFocus();
                        remarkName.setSelection(remarkName.getText().toString().length());
                        remarkName.setCursorVisible(true);
                        ShowKeyboard(remarkName);
                        Analytics.logEvent(UserActivity.this, "modify remark");
                    }
                }
            });
        }

        // These initial texts, like the birthday and location labels set above, are written before
        // the watcher is attached, so loading the screen does not raise bChanged or show the save
        // button.
        loginName.setText(mClientData.nickName);
        remarkName.setText(mClientData.remark);

        // One watcher serves all five views, so a change to any of them marks the screen as
        // changed.
        loginName.addTextChangedListener(mTextWatcher);
        remarkName.addTextChangedListener(mTextWatcher);
        loginBirth.addTextChangedListener(mTextWatcher);
        loginLocation.addTextChangedListener(mTextWatcher);
        loginSex.addTextChangedListener(mTextWatcher);

        Calendar.getInstance();

        // Hides the input method, then saves and finishes 100 ms later on the main-thread Handler.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideInputMethod();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        {
                            saveInfo();
                            UserActivity.this.finish();
                        }

                    }
                }, 100);

            }
        });

        // Saves without leaving, then clears focus from both edit fields and hides the save button
        // until the next change.
        mSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveInfo();
                hideInputMethod();

                loginName.clearFocus();
                remarkName.clearFocus();

                mSave.setVisibility(View.GONE);
            }
        });

        // Starts hidden; the watcher, the nickname focus listener or the UserButton callback
        // reveal it.
        mSave.setVisibility(View.GONE);

        UserButton ub = (UserButton) findViewById(R.id.testButton);

        // When the callback reports false, the save button and separator are hidden and focus is
        // dropped. The pencil icon comes back only for the own profile, because it was hidden for
        // other profiles in onCreate.
        ub.setListener(new UserButton.onSoftChangeListener()
        {
            public void onChange(boolean bShow)
            {
                if (!bShow)
                {
                    showButton(false);

                    loginName.clearFocus();
                    remarkName.clearFocus();

                    if (bSelf)
                        mNicknameIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    showButton(true);
                    mNicknameIcon.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(UserActivity.this, SettingActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * Toggles the save button together with the separator view R.id.sper so the two always appear
     * and disappear as a pair.
     */
    private void showButton(boolean b)
    {
        if (b)
        {
            mSave.setVisibility(View.VISIBLE);
            findViewById(R.id.sper).setVisibility(View.VISIBLE);
        }
        else
        {
            mSave.setVisibility(View.GONE);
            findViewById(R.id.sper).setVisibility(View.GONE);
        }
    }

    //如果有修改的数据，询问用户是否要保存

    private void showSaveDlg()
    {
        // Builds a confirmation dialog from the delete_alert layout with custom text. Confirm
        // saves and finishes, cancel finishes without saving.
        View layout =getLayoutInflater().inflate(R.layout.delete_alert, null);

        LinearLayout confirm = (LinearLayout)layout.findViewById(R.id.confirm) ;
        LinearLayout cancel = (LinearLayout)layout.findViewById(R.id.cancel) ;
        TextView text = (TextView)layout.findViewById(android.support.v4.R.id.text);
        text.setText(getResources().getString(R.string.user_back_tips));

        final Dialog dlg = new Dialog(this, R.style.dialog_Transparent);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(layout);

        WindowManager.LayoutParams p = dlg.getWindow().getAttributes();

        // The dialog width is 80% of the screen width as reported by Tools.
        p.width = (int) (Tools.getScreenWidth(this) * 0.8);
        dlg.getWindow().setAttributes(p);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveInfo();
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        dlg.show();
    }

    /**
     * Takes the window token from whichever field is editable in this mode: the nickname for the
     * own profile, the remark otherwise.
     */
    protected void hideInputMethod()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            if(bSelf)
                imm.hideSoftInputFromWindow(loginName.getWindowToken(), 0);
            else
                imm.hideSoftInputFromWindow(remarkName.getWindowToken(), 0);
        }
    }

    /**
     * Static helper. SHOW_FORCED asks the input method to show even when the view did not get
     * focus through a touch.
     */
    public static void ShowKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always saves before finishing, with no prompt; returning true stops the default
        // back handling from finishing the activity a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //拦截返回键
            {
                saveInfo();
                finish();

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // datePickerDialog is assigned in both the try and the catch of onCreate, so it is
        // non-null here once onCreate has passed that block.
        datePickerDialog.release();
    }

    /**
     * Reads nickname, remark and location from the views, so it must run while those views still
     * hold the edited text. For another user's profile the nickname field is disabled but is still
     * read back.
     */
    private void saveInfo()
    {
        mClientData.nickName = loginName.getText().toString();

        // An empty nickname falls back to the device model, for example "" becomes the phoneType
        // value.
        if(TextUtils.isEmpty(mClientData.nickName))
            mClientData.nickName = mClientData.phoneType;

        mClientData.remark = remarkName.getText().toString();
        mClientData.local = loginLocation.getText().toString();

        // Only existing rows are updated; for an unknown uid the database is left alone, but the
        // record is still sent to JobService and broadcast.
        if(mClientDatabase.getDataByUID(mClientData.uid) != null)
            mClientDatabase.update(mClientData);

        JobService.updateOneWithRemark(mClientData);

        // Other screens receive the updated record through the "refreshUser" broadcast, carried in
        // the same "data" extra this activity reads.
        Intent it = new Intent("refreshUser");
        it.putExtra("data", mClientData);
        sendBroadcast(it);

        if (bChanged)
            Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

        // Cleared after every save, so a second save with no new edits stays silent.
        bChanged = false;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs on every text change, including changes made by the dialogs through setText on the
        // labels.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            bChanged = true;
            showButton(true);
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    protected  void datePickerShow(){  //用来显示日期控件用的dialog

        final  Dialog dialog=new Dialog(this,R.style.dialog_Transparent);

        View view=LayoutInflater.from(this).inflate(R.layout.layout_dialog,null);
        dialog.setContentView(view);

        WindowManager windowManager=getWindowManager();
        Display display=windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp=dialog.getWindow().getAttributes();
        // The dialog is 80 pixels narrower than the display.
        lp.width=display.getWidth()-80;
        dialog.getWindow().setAttributes(lp);


        final MyDatePicker dpicker = (MyDatePicker) dialog.findViewById(R.id.datepicker_layout);
        TextView btBeDown = (TextView)dialog.findViewById(R.id.datepicker_btsure);
        // The picker reports a 1-based month and a four-digit year. Date wants year minus 1900 and
        // a 0-based month, so 1995, 3, 7 becomes setYear(95), setMonth(2), setDate(7).
        dpicker.setOnChangeListener(new MyDatePicker.OnChangeListener() {
            @Override
            public void onChange(int year, int month, int day_of_month,int dayOfWeek) {
                mPTemp = new Date();
                // Day 1 first, so today's day cannot roll the year or month over.
                mPTemp.setDate(1);
                mPTemp.setYear(year - 1900);
                mPTemp.setMonth(month-1);
                mPTemp.setDate(day_of_month);
            }
        });

        //设置当前时间
        Log.i("easySender", " mPdate.getYear() = " + mPdate.getYear());
        // Positions the picker on mPdate, undoing Date's offsets: year 95 shows as 1995 and month
        // index 2 shows as 3.
        dpicker.setYear(mPdate.getYear() + 1900);
        dpicker.setMonth(mPdate.getMonth() + 1);
        dpicker.setDay(mPdate.getDate());


        //确定事件
        btBeDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Writes the same MM/dd/yyyy layout that onCreate parses. The month is converted
                // back to 1-based and the year gets its 1900 back (see above), for example
                // "03/07/1995".
                loginBirth.setText(String.format("%02d", (mPTemp.getMonth() + 1)) + "/" + String.format("%02d", mPTemp.getDate()) + "/" + (mPTemp.getYear() + 1900));
                // The record takes the exact label text, and mPdate moves to the chosen date so
                // the next opening starts there.
                mClientData.birthday = loginBirth.getText().toString();
                mPdate = mPTemp;
                dialog.dismiss();
                hideInputMethod();
            }
        });

        dialog.setCancelable(false);    //设置按回退键dialog不消失

        //监听回退按钮用
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back closes the dialog by hand, because setCancelable(false) above stops it from
                // closing on its own. Returning false still lets other key handling run.
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:   //按回退按钮dialog消失
                        dialog.dismiss();
                        break;
                }

                return false;
            }
        });


        dialog.show();
        // Set after show, so a touch outside the dialog closes it without applying the picked
        // date.
        dialog.setCanceledOnTouchOutside(true);
    }
}
