/*
 * Edits the signed-in user's profile: avatar, nickname, sex, birthday, height and weight, shown in
 * centimetres or kilograms (unit type 1) or in converted units (type 2). initUI copies
 * GlobalInfo.userInfo into working fields and into init* baselines, and every editor sets a
 * *Changed flag by comparing its new value with that baseline. Saving runs checkUserInfo, then
 * UploadPhotoTask if the avatar changed, then SaveUserInfoTask for the changed fields, then
 * ChangeUnitTask if a unit type changed; each step starts the next from its onPostExecute. The
 * chain ends in goWhere, which picks the next screen from the "from" intent extra. onResume runs
 * GetUnitTask, which aligns the local unit types with the server's.
 */
package com.pelrerex.pro.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.bean.VersionInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.ui.help.AutoStartHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.ImageUtils;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.UnitConversionUtils;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.PopupDialog;
import com.pelrerex.pro.view.SelectBirthdayDialog;
import com.pelrerex.pro.view.SelectHeightWeightDialog;
import com.pelrerex.pro.view.SelectSexDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    /**
     * Key in the "user" preferences for the height unit type; initUI reads it with a default of 1.
     */
    private static final String HEIGHT_UNIT_TYPE_KEY = "height_unit_type_key";
    /**
     * Request codes passed to startActivity4Result and dispatched in onActivityResult; camera and
     * gallery results both lead to crop, which comes back as REQCODE_CUT.
     */
    private static final int REQCODE_CAMERA = 1;
    private static final int REQCODE_GALLERY = 2;
    private static final int REQCODE_CUT = 3;

    private PopupDialog picDialog;
    /**
     * Set only when a camera result arrives; it names the same file that camera() passes as
     * EXTRA_OUTPUT.
     */
    private File tempFile;
    /**
     * Shared by camera() and the REQCODE_CAMERA branch of onActivityResult; both must use this
     * name so the crop step reads the file the camera wrote.
     */
    public static final String PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * height and weight hold display strings in the current unit type, while initHeight and
     * initWeight keep the loaded centimetre and kilogram values as strings, with "0" meaning
     * unset.
     */
    private String birthday, nickName, height, initHeight, initWeight, weight;
    private ImageView ivPhoto;
    private TextView tvSex, tvAge, tvHeight, tvWeight;
    /**
     * A gender of 0 means unset, and checkUserInfo rejects it.
     */
    private int gender, initGender;
    private SharedPreferences loginPref;
    private EditText etName;
    private Button btnComplete;
    /**
     * Intent extra that decides whether the back key prompts and where goWhere goes; the values
     * compared are "userInfo", "createAccount", "setMainAccount" and "login".
     */
    private String from;
    /**
     * Absolute path of the cropped avatar; saveUserInfo uploads this file whenever photoChanged is
     * true.
     */
    private String tmpPhotoPath, initNickName;
    /**
     * Shared by UploadPhotoTask and SaveUserInfoTask. It is dismissed but never reset to null, so
     * later saves reuse the same dialog object.
     */
    private LoadingDialog loadingDialog;
    /**
     * Each flag is cleared only after the matching upload succeeds. Any true flag makes the back
     * arrow and back key ask before leaving.
     */
    private boolean photoChanged, nameChanged, sexChanged, ageChanged, heightChanged, weightChanged;

    private View sexLayout, ageLayout, heightLayout, weightLayout;

    private static final String WEIGHT_UNIT_TYPE_KEY = "weight_unit_type_key";
    /**
     * Set by the height and weight dialogs when the user picks another unit, and by GetUnitTask
     * when the server's unit differs. They make uploadUserInfo send weight and make
     * SaveUserInfoTask go on to uploadHeightOrWeightUnit.
     */
    private boolean weightUnitChanged, heightUnitChanged;
    /**
     * Defaults of 1 apply only until initUI reads the stored preferences.
     */
    private int heightUnitType = 1, weightUnitType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before initListener, because listeners attach to the views it looks
        // up; initUI runs last to fill those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        findView();
        initListener();
        initUI();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate and each return from the
        // camera, gallery or crop screens.
        super.onResume();
        new GetUnitTask(mContext).execute();
    }

    @Override
    protected void findView() {
        // ivLeft, ivRight and tvTitle are inherited fields; onSleepClick compares clicked views
        // against these references.
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        ivRight = (ImageView) findViewById(R.id.iv_right);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);

        sexLayout = (View) findViewById(R.id.layout_sex);
        ageLayout = (View) findViewById(R.id.layout_age);
        heightLayout = (View) findViewById(R.id.layout_height);
        weightLayout = (View) findViewById(R.id.layout_weight);

        etName = (EditText) findViewById(R.id.et_name);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        btnComplete = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    protected void initListener() {
        // Every click registers the activity itself, and onSleepClick tells the views apart by
        // identity.
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        // Registered before initUI calls etName.setText, so the watcher already sees the initial
        // nickname.
        etName.addTextChangedListener(textChangedListener);
    }

    @Override
    protected void initUI() {
        loginPref = getSharedPreferences("user", Context.MODE_PRIVATE);
        // Unit types are read first because the height and weight display below depends on them.
        heightUnitType = loginPref.getInt(HEIGHT_UNIT_TYPE_KEY, 1);
        weightUnitType = loginPref.getInt(WEIGHT_UNIT_TYPE_KEY, 1);

        TextView userinfo_tips=(TextView)findViewById(R.id.userinfo_tips);
        userinfo_tips.setText(StringUtil.stringNameReplace(R.string.userinfo_tips,1000));
        from = getIntent().getStringExtra("from");
        tvTitle.setText(R.string.userinfo);
        picDialog = new PopupDialog(this, R.layout.dialog_popu, new int[]{R.id.camera, R.id.albums, R.id.cancel});
        picDialog.setOnItemClickListener(itemClickListener);

        // Each chained assignment fills both the working value and the baseline the change flags
        // compare against.
        nickName = initNickName = GlobalInfo.userInfo.nickname;
        gender = initGender = GlobalInfo.userInfo.gender;
        if (!TextUtils.isEmpty(GlobalInfo.userInfo.birthday)) {
            // Keeps the text before the first space, e.g. "1990-05-01 08:00:00" becomes
            // "1990-05-01"; the stored value is expected to contain a space.
            birthday = GlobalInfo.userInfo.birthday.substring(0, GlobalInfo.userInfo.birthday.indexOf(" "));
        }
        height = initHeight = String.valueOf(GlobalInfo.userInfo.height);
        weight = initWeight = String.valueOf(GlobalInfo.userInfo.weight);

        etName.setText(initNickName);
        etName.setSelection(etName.length());
        tvSex.setText(SleepUtil.getSexValue(mContext, initGender));

        int age = SleepUtil.getAge(birthday);
        // An age of 0 is shown as an empty field.
        String tmpAge = age == 0 ? "" : String.valueOf(age);
        tvAge.setText(tmpAge);

        // In unit 1, height stays the centimetre string. In unit 2 it is replaced by the converted
        // string, while initHeight keeps centimetres.
        if (heightUnitType == 1) {
            String s = initHeight.equals("0") ? "" : initHeight;
            tvHeight.setText(s);
        } else {
            String s = initHeight.equals("0") ? "" : UnitConversionUtils.cmToFtIn(Integer.parseInt(initHeight));
            height = s;
            tvHeight.setText(s);
        }

        if (weightUnitType == 1) {
            String tmpWeight = initWeight.equals("0") ? "" : initWeight;
            tvWeight.setText(tmpWeight);
        } else {
            // The weight is converted from whole kilograms and stored as the display string, so
            // weight and tvWeight agree in unit 2.
            String s = initWeight.equals("0") ? "" : String.valueOf(UnitConversionUtils.kgToLb(Integer.parseInt(initWeight)));
            weight = s;
            tvWeight.setText(s);
        }

        // Without a URL the layout's default image stays in place.
        if (!TextUtils.isEmpty(GlobalInfo.userInfo.picUrl)) {
            ImageLoader.getInstance().displayImage(GlobalInfo.userInfo.picUrl, ivPhoto, SleepApplication.getInstance().getImageOption());
        }

        // When opened from "userInfo", the title-bar back and confirm icons replace the bottom
        // button and the tip text; both confirm paths call saveUserInfo.
        if ("userInfo".equals(from)) {
            ivLeft.setVisibility(View.VISIBLE);
            ivRight.setVisibility(View.VISIBLE);
            ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
            ivRight.setImageResource(R.drawable.btn_ok);

            findViewById(R.id.userinfo_tips).setVisibility(View.GONE);
            btnComplete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            // Declining the save prompt still leaves the screen, because goWhere is passed as the
            // cancel action.
            saveUserInfo(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere();
                }
            });
        } else if (v == ivRight) {
            // The confirm icon saves directly, without a prompt.
            saveUserInfo();
        } else if (v == ivPhoto) {
            picDialog.show();
        } else if (v == sexLayout) {
            new SelectSexDialog(this, gender, onSelectedListener).show();
        } else if (v == ageLayout) {
            final SelectBirthdayDialog dateDialog = new SelectBirthdayDialog(mContext, birthday);
            dateDialog.setOKListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The age is shown at once. ageChanged compares the pick with the date
                    // currently held, which is either the loaded date or the previous pick.
                    String str = dateDialog.getDate();
                    int age = SleepUtil.getAge(str);
                    LogUtil.showMsg(TAG + " onClick birthday:" + birthday + ",str:" + str + ",age:" + age);
                    tvAge.setText(String.valueOf(age));

                    if (!str.equals(birthday)) {
                        ageChanged = true;
                    } else {
                        ageChanged = false;
                    }
                    birthday = str;
                }
            });
            dateDialog.show();
        } else if (v == heightLayout) {
            // Turns the shown height back into centimetres to seed the dialog; an empty field
            // seeds 0.
            String strHeight = tvHeight.getText().toString().trim();
            int tmpHeight;

            if (heightUnitType == 1) {
                if (TextUtils.isEmpty(strHeight)) {
                    tmpHeight = 0;
                } else {
                    tmpHeight = Integer.valueOf(strHeight);
                }
            } else {
                if (TextUtils.isEmpty(strHeight)) {
                    tmpHeight = 0;
                } else {
                    tmpHeight = UnitConversionUtils.FtInToCm(strHeight);
                }
            }

            // The second argument is 0 here and 1 in the weight branch below, which selects height
            // or weight mode in the shared dialog.
            final SelectHeightWeightDialog dataDialog = new SelectHeightWeightDialog(mContext, 0, gender, tmpHeight, heightUnitType);

            dataDialog.setOKListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getData returns the value in whatever unit the user picked in the dialog, so
                    // height stays in display units.
                    height = dataDialog.getData();
                    int tempHeightUnitType = dataDialog.getUnitType();
                    if (tempHeightUnitType != heightUnitType) {
                        heightUnitChanged = true;
                    } else {
                        heightUnitChanged = false;
                    }

                    heightUnitType = tempHeightUnitType;
                    // The unit choice is saved to preferences as soon as the dialog confirms,
                    // before any upload.
                    loginPref.edit().putInt(HEIGHT_UNIT_TYPE_KEY, heightUnitType).commit();

                    if (heightUnitType == 1) {
                        tvHeight.setText(String.valueOf(height));
                    } else {
                        tvHeight.setText(height);
                    }
                    // The baseline is converted into the picked unit before comparing: in unit 2
                    // with a nonzero initHeight it becomes cmToFtIn(initHeight), otherwise the raw
                    // initHeight string is used.
                    heightChanged = !height.equals(heightUnitType == 2 && !initHeight.equals("0") ? UnitConversionUtils.cmToFtIn(Integer.parseInt(initHeight)) : initHeight) ? true : false;
                }
            });
            dataDialog.show();
        } else if (v == weightLayout) {
            String strWeight = tvWeight.getText().toString().trim();
            // The shown weight is parsed as a whole number in either unit; an empty field seeds 0.
            int tmpWeight = TextUtils.isEmpty(strWeight) ? 0 : Integer.valueOf(strWeight);

            final SelectHeightWeightDialog dataDialog = new SelectHeightWeightDialog(mContext, 1, gender, tmpWeight, weightUnitType);
            dataDialog.setOKListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    weight = dataDialog.getData();
                    int tempWeightUnitType = dataDialog.getUnitType();
                    if (tempWeightUnitType != weightUnitType) {
                        weightUnitChanged = true;
                    } else {
                        weightUnitChanged = false;
                    }

                    weightUnitType = tempWeightUnitType;
                    // As with height, the unit is saved to preferences when the dialog confirms.
                    loginPref.edit().putInt(WEIGHT_UNIT_TYPE_KEY, weightUnitType).commit();

                    if (weightUnitType == 1) {
                        tvWeight.setText(weight);
                    } else {
                        tvWeight.setText(weight);
                    }
                    // Same rule as for height: in unit 2 with a nonzero initWeight, the baseline
                    // is kgToLb(initWeight) as a string.
                    weightChanged = !weight.equals(weightUnitType == 2 && !initWeight.equals("0") ? String.valueOf(UnitConversionUtils.kgToLb(Integer.parseInt(initWeight))) : initWeight) ? true : false;
                }
            });
            dataDialog.show();
        } else if (v == btnComplete) {
            saveUserInfo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!"createAccount".equals(from)) {
                saveUserInfo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goWhere();
                    }
                });
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void saveUserInfo(View.OnClickListener cancelListener) {
        // Only field edits trigger the prompt. Changing only a unit skips it and goes straight to
        // goWhere.
        if (photoChanged || nameChanged || sexChanged || ageChanged || heightChanged || weightChanged) {
            // The shared confirmation layout is reused with its title hidden.
            final Dialog dialog = new Dialog(this, R.style.myDialog);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_defaultlayout, null);
            (v.findViewById(R.id.tv_title)).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.tv_content)).setText(R.string.confirm_save_data);

            TextView back = (TextView) v.findViewById(R.id.tv_close);
            back.setText(R.string.cancel);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // A null listener just closes the dialog; both callers in this class pass
                    // goWhere.
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }
            });
            TextView ok = (TextView) v.findViewById(R.id.tv_ok);
            ok.setText(R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Confirming runs the validating save. If checkUserInfo fails, the user stays
                    // on the screen to correct the field.
                    saveUserInfo();
                }
            });
            dialog.setContentView(v);
            dialog.show();
        } else {
            goWhere();
        }
    }

    /**
     * Checks run in order, and only the first failure shows its tip. Height passes when null or
     * when it holds an apostrophe, as a converted feet string does, without being parsed; "0" or
     * an empty string fails. Weight must parse to a nonzero number. A nickname longer than 16
     * characters is rejected only after every other check has passed.
     */
    private boolean checkUserInfo() {
        boolean res = false;
        if (TextUtils.isEmpty(nickName)) {
            DialogUtil.showTips(this, R.string.userinfo_name_empty);
        } else if (gender == 0) {
            DialogUtil.showTips(this, R.string.userinfo_sex_empty);
        } else if (TextUtils.isEmpty(birthday)) {
            DialogUtil.showTips(this, R.string.userinfo_age_empty);
        } else if (height != null && (height.isEmpty() || !height.contains("'") && Integer.parseInt(height) == 0)) {
            DialogUtil.showTips(this, R.string.userinfo_height_empty);
        } else if (TextUtils.isEmpty(weight) || Integer.parseInt(weight) == 0) {
            DialogUtil.showTips(this, R.string.userinfo_weight_empty);
        } else if (nickName.length() > 16) {
            DialogUtil.showTips(this, R.string.userinfo_nickname_more_than_16);
        } else {
            res = true;
        }
        return res;
    }

    private void saveUserInfo() {
        // The photo goes first; UploadPhotoTask's onPostExecute then calls uploadUserInfo, so both
        // uploads share one loading dialog.
        if (checkUserInfo()) {
            if (photoChanged) {
                File file = new File(tmpPhotoPath);
                new UploadPhotoTask(this, file).execute();
            } else {
                uploadUserInfo();
            }
        }
    }

    /**
     * Uploads the cropped avatar file. On success it stores the returned path in
     * GlobalInfo.userInfo.picUrl and continues the save chain.
     */
    class UploadPhotoTask extends BaseTask<Void, Void, Boolean> {
        File file;

        UploadPhotoTask(Context context, File file) {
            super(context);
            this.file = file;
        }

        @Override
        protected void onPreExe() {
            // This dialog is stored in the activity field. SaveUserInfoTask reuses it when the
            // field is already set, so one dialog spans both the photo upload and
            // the field upload.
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.uploading_avatar);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A status of 0 in the JSON reply means success, and data.filePath becomes the new
                // avatar URL on the global user.
                String res = HttpUtil.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE, file, null);
                LogUtil.showMsg(TAG + " upload photo res:" + res + ",filename:" + file.getName());
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) {
                        json = json.optJSONObject("data");
                        GlobalInfo.userInfo.picUrl = json.optString("filePath");
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null reply, a nonzero status or any caught exception gives false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // RESULT_OK tells the calling screen the avatar changed, even if the field upload
                // that follows fails.
                photoChanged = false;
                setResult(RESULT_OK);
                if (nameChanged || sexChanged || ageChanged || heightChanged || weightChanged) {
                    uploadUserInfo();
                } else {
                    // A new account is validated and sent through uploadUserInfo even when no
                    // field changed; with nothing to send, uploadUserInfo dismisses the dialog and
                    // calls goWhere.
                    if ("createAccount".equals(from)) {
                        if (checkUserInfo()) {
                            uploadUserInfo();
                        }else
                        	loadingDialog.dismiss(); 
                    } else {
                        loadingDialog.dismiss();
                        int msgRes = R.string.save_data_success;
                        DialogUtil.showTips(mContext, msgRes, 1500, new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                UserInfoActivity.this.goWhere();
                            }
                        });
                    }
                }
            } else {
                // photoChanged stays true on failure, so the next save retries the upload.
                loadingDialog.dismiss();
                DialogUtil.showTips(mContext, R.string.save_data_fail);
            }
        }
    }

    /**
     * Builds the request from changed fields only, converting height to centimetres and weight to
     * kilograms when unit type 2 is active. An empty request skips the network call and leaves
     * through goWhere.
     */
    private void uploadUserInfo() {
        HashMap<String, String> args = new HashMap<String, String>();
        if (nameChanged) {
            // The nickname is URL-encoded before it goes into args, and the field keeps the
            // plain text.
            args.put("nickname", toURLEncoded(nickName));
        }

        if (sexChanged) {
            args.put("gender", String.valueOf(gender));
        }

        if (ageChanged) {
            args.put("birthday", birthday);
        }

        String heightCM, weightKG;
        heightCM = height;
        if (heightUnitType == 2) {
            // In unit 2, height holds a feet-and-inches string, which FtInToCm turns back into
            // centimetres.
            heightCM = String.valueOf(UnitConversionUtils.FtInToCm(height));
        }
        if (heightChanged) {
            args.put("height", String.valueOf(heightCM));
        }

        weightKG = weight;
        if (weightUnitType == 2) {
            // In unit 2, weight holds whole pounds, which lbToKg converts back to kilograms.
            weightKG = String.valueOf(UnitConversionUtils.lbToKg(Integer.parseInt(weight)));
        }

        if (weightChanged) {
            args.put("weight", String.valueOf(weightKG));
        }

        // A unit change alone still adds weight, so args is not empty and SaveUserInfoTask runs;
        // its onPostExecute then sends the unit types.
        if (weightUnitChanged || heightUnitChanged) {
            args.put("weight", String.valueOf(weightKG));
        }

        if (args.size() > 0) {
            new SaveUserInfoTask(mContext, args).execute();
        } else {
            // The dialog is null here when no photo upload has run during this activity's life.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            goWhere();
        }
    }

    /**
     * Sends only the unit types that changed, as weightType and heightType; with neither changed
     * it goes straight to goWhere.
     */
    private void uploadHeightOrWeightUnit() {
        HashMap<String, String> args = new HashMap<String, String>();
        if (weightUnitChanged) {
            args.put("weightType", String.valueOf(weightUnitType));
        }

        if (heightUnitChanged) {
            args.put("heightType", String.valueOf(heightUnitType));
        }
        if (args.size() > 0) {
            new ChangeUnitTask(mContext, args).execute();
        } else {
            goWhere();
        }
    }

    /**
     * Returns "" for null or empty input and also when encoding throws. Otherwise it returns the
     * UTF-8 form encoding, e.g. "a b" becomes "a+b".
     */
    public static String toURLEncoded(String paramString) {
        String str = "";
        if (paramString == null || paramString.equals("")) {
            return str;
        }
        try {
            str = URLEncoder.encode(new String(paramString.getBytes(), "UTF-8"), "UTF-8");
            return str;
        } catch (Exception e) {

        }
        return str;
    }

    /**
     * Posts the changed profile fields. On success it replaces the global user with the server's
     * copy. For a new account it also stores credentials and fetches the sleep-helper and sleep
     * configuration on the same background thread.
     */
    class SaveUserInfoTask extends BaseTask<Void, Void, Boolean> {
        private HashMap<String, String> args;
        /**
         * Sorts the sleep and clock music lists after a new account loads them.
         */
        private MusicComparator musicComparator = new MusicComparator();

        SaveUserInfoTask(Context context, HashMap<String, String> args) {
            super(context);
            this.args = args;
        }

        @Override
        protected void onPreExe() {
            // Reuses the dialog left by UploadPhotoTask so a single dialog covers the whole save.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(mContext);
                loadingDialog.setMessage(R.string.waiting);
                loadingDialog.show();
            } else {
                loadingDialog.setMessage(R.string.waiting);
                loadingDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USERINFO, args);
                LogUtil.showMsg(TAG + " edit res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) { // success
                        JSONObject data = json.optJSONObject("data");
                        UserInfo user = JsonParser.parseUserInfo(data);
                        // The locally held password is copied onto the parsed user before it
                        // becomes the current user.
                        user.password = GlobalInfo.userInfo.password;
                        GlobalInfo.setCurrentUserInfo(user);
                        if ("createAccount".equals(from)) {
                            // Saves the account email, password and raw user JSON so the new
                            // account is kept in preferences.
                            SharedPreferences.Editor editor = loginPref.edit();
                            editor.putString("account", GlobalInfo.userInfo.email);
                            editor.putString("password", GlobalInfo.userInfo.password);
                            editor.putString("userInfo", data.toString());
                            editor.commit();
                            String language = GlobalInfo.languageAssign;
                            String key = "musicVersion1_" + language;
                            // The music version is kept per language under "musicVersion1_" plus
                            // the language, and 0 is sent when none is stored.
                            long musicVersion = loginPref.getLong(key, 0);
                            HashMap<String, String> temp = new HashMap<String, String>();
                            temp.put("musicVersion", String.valueOf(musicVersion));
                            String sleepHelperConfig = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, temp);
                            if (!TextUtils.isEmpty(sleepHelperConfig)) {
                                json = new JSONObject(sleepHelperConfig);
                                status = json.optInt("status");
                                if (status == 0) { // success
                                    json = json.optJSONObject("data");
                                    if (json != null) {
                                        musicVersion = json.optLong("musicVersion");
                                        loginPref.edit().putLong("musicVersion1_" + language, musicVersion).commit();
                                        JSONArray jarr = json.optJSONArray("allMusicSleep");
                                        // A missing or empty list falls back to the local music
                                        // for the language. A non-empty one clears the global
                                        // list, caches the raw JSON per language and parses it.
                                        // The sort runs in both cases.
                                        int musicCount = jarr == null ? 0 : jarr.length();
                                        if (musicCount > 0) {
                                            GlobalInfo.sleepMusics.clear();
                                            key = "sleepMusic_" + language;
                                            loginPref.edit().putString(key, jarr.toString()).commit();
                                            JsonParser.parseSleepMusic(jarr);
                                        } else {
                                            SleepUtil.loadLocalSleepMusic(language);
                                        }
                                        Collections.sort(GlobalInfo.sleepMusics, musicComparator);

                                        jarr = json.optJSONArray("allMusicClock");
                                        musicCount = jarr == null ? 0 : jarr.length();
                                        // Clock music follows the same rule as sleep music, cached
                                        // under "clockMusic_" plus the language.
                                        if (musicCount > 0) {
                                            GlobalInfo.clockMusics.clear();
                                            key = "clockMusic_" + language;
                                            loginPref.edit().putString(key, jarr.toString()).commit();
                                            JsonParser.parseClockMusic(jarr);
                                        } else {
                                            SleepUtil.loadLocalClockMusic(language);
                                        }
                                        Collections.sort(GlobalInfo.clockMusics, musicComparator);

                                        JSONArray alarmClock = json.optJSONArray("alarmClock");
                                        LogUtil.showMsg(TAG + " alarmClock:" + alarmClock);
                                        int clockCount = alarmClock == null ? 0 : alarmClock.length();
                                        // Clocks are cleared unconditionally, so a missing or
                                        // empty "alarmClock" array leaves the global list empty.
                                        GlobalInfo.clocks.clear();
                                        if (clockCount > 0) {
                                            for (int i = 0; i < clockCount; i++) {
                                                JSONObject obj = alarmClock.optJSONObject(i);
                                                SmartClock clock = JsonParser.parseClock(obj);
                                                GlobalInfo.clocks.add(clock);
                                            }
                                        }

                                        JSONObject config = json.optJSONObject("sleepAiding");
                                        LogUtil.showMsg(TAG + " sleephelper config:" + config);
                                        if (config != null) {
                                            SleepHelperConfig sc = JsonParser.parseSleepHelperConfig(config);
                                            // The parsed config is copied into the existing global
                                            // sleepConfig object, which is then saved locally.
                                            GlobalInfo.sleepConfig.copy(sc);
                                            SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
                                        }
                                    }
                                }
                            }

                            res = HttpUtil.sendPost(WebUrlConfig.URL_GET_SLEEP_CONFIG, null);
                            LogUtil.showMsg(TAG + " sleepConfig get res:" + res);
                            if (!TextUtils.isEmpty(res)) {
                                json = new JSONObject(res);
                                status = json.optInt("status");
                                if (status == 0) { // success
                                    json = json.optJSONObject("data");
                                    JSONObject jsonRemind = json.optJSONObject("remind");
                                    if (jsonRemind != null) {
                                        GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jsonRemind);
                                    }
                                    JSONObject jsonAutoStart = null;
                                    // Auto-start settings load only when a device is bound. Device
                                    // type 10 reads the first entry of "timingWithEnd"; other
                                    // types read the "timing" object.
                                    if (GlobalInfo.userInfo.bleDevice != null) {
                                        JSONArray ja = null;
                                        if (GlobalInfo.userInfo.bleDevice.deviceType == 10) {
                                            ja = json.optJSONArray("timingWithEnd");
                                            if (ja != null) {
                                                jsonAutoStart = ja.optJSONObject(0);
                                            }
                                        } else {
                                            jsonAutoStart = json.optJSONObject("timing");
                                        }

                                        if (jsonAutoStart != null) {
                                            GlobalInfo.userInfo.bleDevice.autoStart = JsonParser
                                                    .parseAutoStart(jsonAutoStart);
                                            AutoStartHelper.saveConfig2Local(GlobalInfo.userInfo.bleDevice.autoStart);
                                        }
                                    }
                                }
                            }
                        }
                        // The result is true once the edit succeeds, even if a follow-up request
                        // returns nothing or a nonzero status. An exception in any follow-up still
                        // falls through to false.
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (result) {
                // Only the field flags are cleared here; the unit flags stay set so
                // uploadHeightOrWeightUnit can send them.
                nameChanged = false;
                sexChanged = false;
                ageChanged = false;
                heightChanged = false;
                weightChanged = false;
                if (weightUnitChanged || heightUnitChanged) {
                    uploadHeightOrWeightUnit();
                } else {
                    String msgRes = getString(R.string.save_data_success);
                    // A new account gets a welcome message in place of the generic success text.
                    if ("createAccount".equals(from)) {
                        msgRes = StringUtil.stringNameReplace(R.string.welcome_pelrerex, 1000);
                    }
                    DialogUtil.showTips(mContext, msgRes, 1500, new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            UserInfoActivity.this.goWhere();
                        }
                    });
                }
            } else {
                // The flags stay set on failure, so the next save sends the same fields again.
                DialogUtil.showTips(mContext, R.string.save_data_fail);
            }
        }

    }

    /**
     * Fetches the server's unit types on every resume and flags each one that differs from the
     * local type. It uses its own non-cancelable dialog, held in a field that hides the activity's
     * loadingDialog.
     */
    class GetUnitTask extends BaseTask<Void, Void, Boolean> {

        LoadingDialog loadingDialog;

        GetUnitTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_GET_USER_EXT_INFO, null);
                LogUtil.showMsg(TAG + " GetUnitTask task res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) { // success
                        // getJSONObject and getInt throw when a key is missing, so an incomplete
                        // reply gives false and no unit is switched.
                        JSONObject data = json.getJSONObject("data");
                        int tempHeightUnitType = data.getInt("heightType");
                        // Set here; updateHeightAndWeight clears them once the unit is switched.
                        if (tempHeightUnitType != heightUnitType) {
                            heightUnitChanged = true;
                        }
                        int tempWeightUnitType = data.getInt("weightType");
                        if (tempWeightUnitType != weightUnitType) {
                            weightUnitChanged = true;
                        }
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (result) {
                // Nothing is converted unless the fetch succeeded.
                updateHeightAndWeight();
            }
        }
    }

    /**
     * Posts the changed unit types. On success it records them on the global user and in
     * preferences, then leaves through goWhere; on failure it shows the server's message or a
     * generic one.
     */
    class ChangeUnitTask extends BaseTask<Void, Void, Boolean> {

        LoadingDialog loadingDialog;
        String errMsg;
        private HashMap<String, String> args;

        ChangeUnitTask(Context context, HashMap<String, String> args) {
            super(context);
            this.args = args;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_EDIT_USER_EXT_INFO, args);
                LogUtil.showMsg(TAG + " ChangeUnitTask task res:" + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) { // success
                        return true;
                    }
                    // Reached only when the status is nonzero; the server's "msg" becomes the
                    // failure text.
                    errMsg = json.optString("msg");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            if (result) {
                weightUnitChanged = false;
                heightUnitChanged = false;
                // Preferences were already written when the dialogs confirmed; writing them again
                // keeps them equal to what the server accepted.
                GlobalInfo.userInfo.heightUnitType = heightUnitType;
                GlobalInfo.userInfo.weightUnitType = weightUnitType;

                loginPref.edit().putInt(WEIGHT_UNIT_TYPE_KEY, weightUnitType).commit();
                loginPref.edit().putInt(HEIGHT_UNIT_TYPE_KEY, heightUnitType).commit();

                String msgRes = getString(R.string.save_data_success);
                if ("createAccount".equals(from)) {
                    msgRes = StringUtil.stringNameReplace(R.string.welcome_pelrerex, 1000);
                }
                DialogUtil.showTips(mContext, msgRes, 1500, new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        UserInfoActivity.this.goWhere();
                    }
                });
            } else {
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.save_data_fail);
                }
                DialogUtil.showTips(mContext, errMsg);
            }
        }

    }

    // Updates the sex field when a value is chosen in the sex dialog
    private SelectSexDialog.OnSelectedListener onSelectedListener = new SelectSexDialog.OnSelectedListener() {
        // sexChanged compares against initGender, so picking the original sex again clears the
        // flag.
        @Override
        public void onSelected(int sex) {
            gender = sex;
            tvSex.setText(SleepUtil.getSexValue(UserInfoActivity.this, gender));
            sexChanged = gender != initGender;
        }
    };

    /**
     * Only afterTextChanged changes state. The nickname is trimmed, so adding spaces around the
     * original name does not count as a change.
     */
    private final TextWatcher textChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Logs the edit only; no state changes here.
            LogCustom.w(TAG, "---onTextChanged---s： " + s + "   start: " + start + "  before: " + before
                    + "  count:" + count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            LogCustom.w(TAG, "---beforeTextChanged---s： " + s + "   start: " + start + "  after: " + after
                    + "  count:" + count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogCustom.w(TAG, "---afterTextChanged---nickName： " + s.toString());
            nickName = s.toString().trim();
            nameChanged = !nickName.equals(initNickName);
        }
    };

    private PopupDialog.OnItemClickListener itemClickListener = new PopupDialog.OnItemClickListener() {

        @Override
        public void onItemClick(PopupDialog dialog, int position) {
            // Positions 0, 1 and 2 are handled as camera, album and cancel; each one closes the
            // sheet first.
            if (dialog == picDialog) {
                if (position == 0) {
                    dialog.dismiss();
                    camera();
                } else if (position == 1) {
                    dialog.dismiss();
                    albums();
                } else if (position == 2) {
                    dialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so cancelling the camera, picker or crop
        // leaves the avatar unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQCODE_CAMERA) {
                if (SleepUtil.hasSdcard()) {
                    // The camera wrote to the fixed file named in camera(), so the returned intent
                    // is not read here.
                    tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                    crop(tempFile.getPath());
                } else {
                    Toast.makeText(UserInfoActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == REQCODE_GALLERY) {
                if (data != null) {
                    Uri uri = data.getData();
                    // Turns the picked content URI into a file path through the MediaStore DATA
                    // column, which the crop screen takes as "path".
                    Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                    cursor.moveToFirst();
                    String path = cursor.getString(0);
                    cursor.close();
                    crop(path);
                }
            } else if (requestCode == REQCODE_CUT) {
                try {
                    // The crop screen returns a path relative to external storage in "result". Any
                    // failure here is caught and leaves photoChanged false.
                    tmpPhotoPath = Environment.getExternalStorageDirectory() + data.getStringExtra("result");
                    Bitmap bitmap = BitmapFactory.decodeFile(tmpPhotoPath);
                    ivPhoto.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
                    // The flag is set only after the cropped image has been decoded and shown in
                    // round form.
                    photoChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void albums() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivity4Result(intent, REQCODE_GALLERY);
    }

    public void camera() {
        // The capture target is the fixed file on external storage, and onActivityResult crops
        // that same file.
        if (SleepUtil.hasSdcard()) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));

            startActivity4Result(intent, REQCODE_CAMERA);
        } else {
            Toast.makeText(UserInfoActivity.this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
        }
    }

    private void crop(String path) {
        // ImageCropActivity gets the source path in "path" and replies under REQCODE_CUT.
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("path", path);
        startActivity4Result(intent, REQCODE_CUT);
    }

    /**
     * Leaves the screen according to from: a new account goes to device selection, and
     * "setMainAccount" and "login" continue into the app. Any other value, including "userInfo" or
     * null, just exits.
     */
    private void goWhere() {
        if ("createAccount".equals(from)) {
            Intent intent = new Intent(mContext, SelectDeviceActivity.class);
            intent.putExtra("from", from);
            startActivity4I(intent);
            exit();
        } else if ("setMainAccount".equals(from)) {
            // Continues when the global profile is complete or the local fields pass
            // checkUserInfo; otherwise checkUserInfo's tip shows and the user stays.
            if ((!TextUtils.isEmpty(GlobalInfo.userInfo.nickname) && GlobalInfo.userInfo.gender != 0 && !TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
                    && GlobalInfo.userInfo.height != 0 && GlobalInfo.userInfo.weight != 0) || checkUserInfo()) {
                boolean needUpdate = false;
                // The firmware check runs only when the inherited server is an
                // OnlyRODeviceServerImpi, and then reads the bound device's type.
                if (server != null && server instanceof OnlyRODeviceServerImpi) {
                    VersionInfo bleVer = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
                    if (bleVer.hasNewVersion()) {
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    intent.putExtra("from", from);
                    intent.putExtra("device", GlobalInfo.userInfo.bleDevice);
                    startActivity4I(intent);
                    exit();
                } else {
                    // With a network connection the flow goes to DownHistoryActivity first,
                    // otherwise straight to MainActivity.
                    if (NetWorkUtil.isNetworkConnected(this)) {
                        startActivity(DownHistoryActivity.class);
                    } else {
                        startActivity(MainActivity.class);
                    }
                    SleepApplication.getInstance().popActivity(this);
                }
            }

        } else if ("login".equals(from)) {
            // A login with all five profile fields empty simply exits; otherwise the same firmware
            // check runs, passing "login2" to UpgradeActivity.
            if (TextUtils.isEmpty(GlobalInfo.userInfo.nickname) && GlobalInfo.userInfo.gender == 0 && TextUtils.isEmpty(GlobalInfo.userInfo.birthday)
                    && GlobalInfo.userInfo.height == 0 && GlobalInfo.userInfo.weight == 0) {
                exit();
            } else {
                boolean needUpdate = false;
                if (server != null && server instanceof OnlyRODeviceServerImpi) {
                    VersionInfo bleVer = GlobalInfo.getBleVersion(GlobalInfo.userInfo.bleDevice.deviceType);
                    if (bleVer.hasNewVersion()) {
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    intent.putExtra("from", "login2");
                    intent.putExtra("device", GlobalInfo.userInfo.bleDevice);
                    startActivity4I(intent);
                    finish();
                    SleepApplication.getInstance().popActivity(this);
                } else {
                    startActivity(MainActivity.class);
                    finish();
                    SleepApplication.getInstance().popActivity(this);
                }
            }
        } else {
            exit();
        }
    }

    /**
     * Switches each flagged measure to the other unit type, converts its working value, updates
     * the display and saves the type. With exactly two types, switching whenever the server's type
     * differed lands on the server's type. Example: type 1 with height "170" becomes type 2 with
     * height cmToFtIn(170).
     */
    private void updateHeightAndWeight() {
        if (heightUnitChanged) {
            heightUnitChanged = false;
            String strHeight;
            if (heightUnitType == 1) {
                heightUnitType = 2;
                tvHeight.setText(UnitConversionUtils.cmToFtIn(Integer.parseInt(height)));
                height = UnitConversionUtils.cmToFtIn(Integer.parseInt(height));
            } else {
                heightUnitType = 1;
                strHeight = String.valueOf(UnitConversionUtils.FtInToCm(height));
                height = String.valueOf(UnitConversionUtils.FtInToCm(height));
                tvHeight.setText(strHeight);
            }
            // The new type is saved so the next initUI starts in the server's unit.
            loginPref.edit().putInt(HEIGHT_UNIT_TYPE_KEY, heightUnitType).commit();
        }

        if (weightUnitChanged) {
            weightUnitChanged = false;
            String strWeight;
            if (weightUnitType == 1) {
                weightUnitType = 2;
                weight = String.valueOf(UnitConversionUtils.kgToLb(Integer.parseInt(weight)));
                tvWeight.setText(weight);
            } else {
                weightUnitType = 1;
                // An empty weight stays empty when switching back to kilograms.
                strWeight = TextUtils.isEmpty(weight) ? "" : String.valueOf(UnitConversionUtils.lbToKg(Integer.parseInt(weight)));
                weight = strWeight;
                tvWeight.setText(strWeight);
            }
            loginPref.edit().putInt(WEIGHT_UNIT_TYPE_KEY, weightUnitType).commit();
        }
    }
}
