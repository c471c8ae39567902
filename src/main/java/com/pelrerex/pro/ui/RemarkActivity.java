/*
 * Lets the user annotate the record whose start time arrives in the StartTime intent extra with
 * typed text, a slider feeling level and a set of predefined remarks, then stores and uploads the
 * result. onCreate picks a localized key-to-text JSON map, packs its entries into rows of up to
 * three by measured text width, and starts DBThread. DBThread loads the stored record off the main
 * thread and posts UPDATEREMARK, where the handler marks the stored remarks, fills the text box
 * and sets the slider once. Clicks toggle per-slot flags on the shared remarks rows, and
 * saveRemark reads those flags. The upload reports back as SAVERESULT, and on success the screen
 * closes after 500 ms.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.RemarkBean;
import com.pelrerex.pro.dao.RemarkBeanDao;
import com.pelrerex.pro.dao.RemarkTimePreference;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.RemarkUtil;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemarkActivity extends Activity implements View.OnClickListener {
    /**
     * What values the upload result message carries as SAVERESULT and BACK. UPDATEREMARK uses
     * 3001, so none of the three handler codes collide.
     */
    public final static byte SAVERESULT = 0;
    public final static byte BACK = 3;
    private final int UPDATEREMARK = 3001;

    /**
     * Starts as an empty bean holding only the start time, then DBThread replaces it with the
     * record loaded from the DAO. The handler and saveRemark both read it.
     */
    private RemarkBean lastBean;

    public final static String StartTime = "StartTime";

    private Button btn_left;
    private Button btn_right;
    private TextView title;

    // 初始条件列表
    private ListView listview;
    private List<RemarkRes> remarks = null;
    private RemakAdapter remarkAdapter;
    private EditText feelings;

    // 当前感觉选项
    private TextView tv_feels;
    private SeekBar sb_feels;
    private RemarkUtil util;
    /** 进度改变的监听器 */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeLis = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also runs when onCreate and showDataView call setProgress, so the label follows
            // every slider change, not only ones made by touch.
            setTvFeels(progress);
        }
    };

    /**
     * Maps a level to one of four labels with exclusive lower bounds: 80 gives SUPERB, 60 GOOD, 50
     * GENERAL (50 is not above 50), and 25 or less BAD.
     */
    private void setTvFeels(int feels) {
        if (feels > 75) {
            tv_feels.setText(getResources().getString(R.string.SUPERB));
        } else if (feels > 50) {
            tv_feels.setText(getResources().getString(R.string.GOOD));
        } else if (feels > 25) {
            tv_feels.setText(getResources().getString(R.string.GENERAL));
        } else {
            tv_feels.setText(getResources().getString(R.string.BAD));
        }
    }

    /**
     * Holds the slider value to compare against on back. It is 70 until the stored record loads,
     * and then it is that record's level.
     */
    private int level = 70;

    /**
     * Set by any remark toggle and never reset, so toggling a remark twice still counts as a
     * change.
     */
    private boolean remarksChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_remark);
        btn_left = (Button) findViewById(R.id.btn_back);
        btn_left.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_share);
        btn_right.setBackgroundResource(R.drawable.bg_btn_save);
        btn_right.setOnClickListener(this);
        btn_right.setVisibility(View.VISIBLE);
        title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(R.string.SelfComm_Title));

        lastBean = new RemarkBean();
        // A missing extra gives start time 0, and that value is used for both the DB lookup and
        // the save.
        lastBean.setStartTime(getIntent().getIntExtra(StartTime, 0));

        String json = "";
        String anguage = GlobalInfo.languageAssign;
        // Each branch yields a JSON object mapping fixed English keys to display text. Only the
        // text differs by language, so saved selections are the same in every language.
        if ("zh".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"睡前运动过量\",\"coffeeDrinking\":\"喝咖啡了\",\"tiredAllDay\":\"今天太累了\",\"drinking\":\"喝酒喝多了\",\"sleepTooLate\":\"睡得太晚了\",\"tooNoise\":\"太吵了\",\"tooHot\":\"天气太热\",\"tooCool\":\"天气太冷\",\"somethingInMinds\":\"有心事\",\"eatTooMuch\":\"吃得太饱\",\"drinkTea\":\"喝茶了\",\"sick\":\"身体不舒服\",\"AuntCame\":\"大姨妈来了\"}";
        } else if ("zh-tw".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"睡前運動過量\",\"coffeeDrinking\":\"喝咖啡了\",\"tiredAllDay\":\"今天太累了\",\"drinking\":\"喝酒喝多了\",\"sleepTooLate\":\"睡得太晚了\",\"tooNoise\":\"太吵了\",\"tooHot\":\"天氣太熱\",\"tooCool\":\"天氣太冷\",\"somethingInMinds\":\"有心事\",\"eatTooMuch\":\"吃得太飽\",\"drinkTea\":\"喝茶了\",\"sick\":\"身體不舒服\",\"AuntCame\":\"大姨媽來了\"}";
        } else if ("nl".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"Teveel beweging\",\"coffeeDrinking\":\"Het drinken van cafeïnehoudende dranken\",\"tiredAllDay\":\"Vermoeiende dag gehad\",\"drinking\":\"Alcohol gedronken\",\"sleepTooLate\":\"Telaat naar bed\",\"tooNoise\":\"Geluid\",\"tooHot\":\"Warmte\",\"tooCool\":\"Koude\",\"somethingInMinds\":\"Te veel zorgen\",\"eatTooMuch\":\"Volle maag\",\"drinkTea\":\"Thee gedronken\",\"sick\":\"Ziek\",\"AuntCame\":\"Menstruatiepijnen\"}";
        } else if ("fr".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"Trop d'activité physique\",\"coffeeDrinking\":\"Trop de boissons caféinées\",\"tiredAllDay\":\"Passé un jour épuisant\",\"drinking\":\"Trop d'alcool\",\"sleepTooLate\":\"Endormi(e) trop tard\",\"tooNoise\":\"Bruit\",\"tooHot\":\"Chaleur\",\"tooCool\":\"Froid\",\"somethingInMinds\":\"Trop préoccupé(e)\",\"eatTooMuch\":\"Estomac rempli\",\"drinkTea\":\"Bu du thé\",\"sick\":\"Nauséeux(se)\",\"AuntCame\":\"Douleurs menstruelles\"}";
        } else if ("de".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"zu viel Sport \",\"coffeeDrinking\":\"Trinken koffeinhaltiger Getränke\",\"tiredAllDay\":\"Hatte einen anstrengenden Tag\",\"drinking\":\"Trinken von zu viel Alkohol\",\"sleepTooLate\":\"Schlafe zu lange\",\"tooNoise\":\"Lärm\",\"tooHot\":\"Wärme\",\"tooCool\":\" Kälte\",\"somethingInMinds\":\"Zu viele Gedanken\",\"eatTooMuch\":\"Voller Magen\",\"drinkTea\":\"Trinken von Tee\",\"sick\":\"Sich krank fühlen\",\"AuntCame\":\"Schmerzen Menstruationszyklus\"}";
        } else if ("it".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"Troppo esercizio\",\"coffeeDrinking\":\"troppe bevande con caffeina\",\"tiredAllDay\":\"giornata faticosa\",\"drinking\":\"si beve troppo alcol\",\"sleepTooLate\":\"si va a dormire troppo tardi\",\"tooNoise\":\"rumore\",\"tooHot\":\"caldo\",\"tooCool\":\"freddo\",\"somethingInMinds\":\"si hanno troppe cose in mente\",\"eatTooMuch\":\"stomaco pieno\",\"drinkTea\":\"bereil tè\",\"sick\":\"sensazione di malessere\",\"AuntCame\":\"dolori mestruali\"}";
        } else if ("ru".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"Слишком большие физические нагрузки\",\"coffeeDrinking\":\"Употребление содержащих кофеин напитков\",\"tiredAllDay\":\"Был тяжелый день\",\"drinking\":\"Злоупотребление алкоголем\",\"sleepTooLate\":\"Слишком поздний отход ко сну\",\"tooNoise\":\"Шум\",\"tooHot\":\"Жара\",\"tooCool\":\"Холод \",\"somethingInMinds\":\"Слишком много переживаний\",\"eatTooMuch\":\"Полный желудок\",\"drinkTea\":\"Употребление чая\",\"sick\":\"Плохое самочувствие\",\"AuntCame\":\"Боли менструального периода\"}";
        } else if ("es".equals(anguage)) {
            json = "{\"tooMuchExericise\":\"Demasiado ejercicio\",\"coffeeDrinking\":\"Consumir bebidas con cafeína\",\"tiredAllDay\":\"Un día agotador\",\"drinking\":\"Beber demasiado alcohol\",\"sleepTooLate\":\"Irse a dormir demasiado tarde\",\"tooNoise\":\"Ruido\",\"tooHot\":\"Calor\",\"tooCool\":\"Frío\",\"somethingInMinds\":\"Demasiadas cosas en su mente\",\"eatTooMuch\":\"Dormir con pesadez de estómago\",\"drinkTea\":\"Tomar té\",\"sick\":\"Sentirse enfermo\",\"AuntCame\":\"Dolores menstruales\"}";
        } else {
            json = "{\"tooMuchExericise\":\"Too much exercise\",\"coffeeDrinking\":\"Drinking coffee\",\"tiredAllDay\":\"Had at tiring day\",\"drinking\":\"Drinking too much alcohol\",\"sleepTooLate\":\"Sleeping too late\",\"tooNoise\":\"Noise\",\"tooHot\":\"Heat\",\"tooCool\":\"Cold\",\"somethingInMinds\":\"Too much on your mind\",\"eatTooMuch\":\"Full stomach\",\"drinkTea\":\"Drinking tea\",\"sick\":\"Feeling sick\",\"AuntCame\":\"Menstrual cycle pains\"}";
        }
        if (TextUtils.isEmpty(json)) {
            json = "{\"tooMuchExericise\":\"Too much exercise\",\"coffeeDrinking\":\"Drinking coffee\",\"tiredAllDay\":\"Had at tiring day\",\"drinking\":\"Drinking too much alcohol\",\"sleepTooLate\":\"Sleeping too late\",\"tooNoise\":\"Noise\",\"tooHot\":\"Heat\",\"tooCool\":\"Cold\",\"somethingInMinds\":\"Too much on your mind\",\"eatTooMuch\":\"Full stomach\",\"drinkTea\":\"Drinking tea\",\"sick\":\"Feeling sick\",\"AuntCame\":\"Menstrual cycle pains\"}";
        }
        // Rows must exist before the adapter is built and before DBThread's result arrives,
        // because analyRemarks walks this same list.
        remarks = getList(json);
        remarkAdapter = new RemakAdapter(remarks);
        listview = (ListView) findViewById(R.id.lv_remark);
        listview.setAdapter(remarkAdapter);
        // The list height is set to the helper's computed content height plus 30 dp, so the view
        // is sized to all rows instead of its layout height.
        int h = ActivityUtil.getListViewHeightBasedOnChildren(listview);
        android.view.ViewGroup.LayoutParams pm = listview.getLayoutParams();
        pm.height = h + DensityUtil.dip2px(this, 30);
        listview.setLayoutParams(pm);

        feelings = (EditText) findViewById(R.id.et_remark_feel);
        tv_feels = (TextView) findViewById(R.id.tv_selectFeels);

        sb_feels = (SeekBar) findViewById(R.id.sb_feel);
        sb_feels.setOnSeekBarChangeListener(onSeekBarChangeLis);
        // A false tag means the stored level has not been applied yet. showDataView sets the tag
        // to true after applying it once.
        sb_feels.setTag(false);
        // This runs the change listener, so the label starts at GOOD for 70.
        sb_feels.setProgress(level);

        DBThread dbThread = new DBThread(lastBean.getStartTime());
        dbThread.start();

    }

    /**
     * Turns the key-to-text JSON into display rows. Keys come in JSONObject's iteration order. A
     * JSON parse failure only prints the trace and leaves an empty or partial list.
     */
    private List<RemarkRes> getList(String json) {
        List<RemarkResBean> l = new ArrayList<RemarkResBean>();

        try {
            JSONObject jo = new JSONObject(json);

            Iterator it = jo.keys();
            while (it.hasNext()) {
                RemarkResBean rb = new RemarkResBean();
                rb.name = (String) it.next();
                rb.res = jo.getString(rb.name);
                // The "AuntCame" entry is dropped when getCurrentUserSex() returns 1, so that user
                // never sees or saves it.
                if (rb.name.equals("AuntCame") && SleepApplication.getInstance().getCurrentUserSex() == 1) {
                    continue;
                } else {
                    l.add(rb);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<RemarkRes> list = new ArrayList<RemarkRes>();
        int index = -1;

        Paint paint = new Paint();
        // The 18 sp paint and the screen width minus 90 dp approximate the space a row's texts can
        // use.
        int textSize = DensityUtil.sp2px(this, 18);
        paint.setTextSize(textSize);

        int width = ActivityUtil.getScreenWidth(this) - DensityUtil.dip2px(this, 90);
        // Pack up to three remarks per row while their measured widths fit on screen
        while (++index <= l.size() - 1) {
            RemarkResBean first = l.get(index);
            float l1 = paint.measureText(first.res);
            RemarkRes bean = new RemarkRes();
            bean.remark1 = first;
            // When the current entry is the last one, it becomes a single-item row and packing
            // ends.
            if (index + 1 > l.size() - 1) {
                list.add(bean);
                break;
            }
            float l2 = paint.measureText(l.get(index + 1).res);
            // The second entry joins only if both texts together are narrower than width. For
            // example, with width 900 and widths 300 and 400, 700 < 900, so it is taken.
            if ((l1 + l2) < width) {
                index++;
                bean.remark2 = l.get(index);
            }

            // Continuing the example, a third entry of width 150 gives 850 < 900, so the row holds
            // three. If the second was not taken, l3 measures that same entry again, the sum is at
            // least l1 + 2·l2, and the third is never taken.
            if (index < l.size() - 1) {
                float l3 = paint.measureText(l.get(index + 1).res);
                if ((l1 + l2 + l3) < width) {
                    index++;
                    bean.remark3 = l.get(index);
                }
            }
            list.add(bean);

        }
        return list;
    }

    /**
     * name is the JSON key, which is what gets saved and matched. res is the localized text shown
     * to the user.
     */
    public class RemarkResBean {
        String name;
        String res;
    }

    /**
     * One list row holds up to three remarks. remark1 is always set, while remark2 and remark3 may be null.
     * The isWrited flags hold whether each slot is selected.
     */
    class RemarkRes {
        public boolean isWrited1;
        public RemarkResBean remark1;
        public boolean isWrited2;
        public RemarkResBean remark2;
        public boolean isWrited3;
        public RemarkResBean remark3;
    }

    @Override
    public void onClick(View v) {
        // Always false, so the two ternaries below set the flag to false when it was set and to
        // true otherwise, which is a plain toggle.
        boolean flag = false;
        switch (v.getId()) {
        case R.id.btn_back:
            String reason = feelings.getText().toString().trim();
            // Leaving via back skips saving only when nothing was typed, no remark was toggled
            // and the slider still equals level, which is the stored level once the record has
            // loaded and 70 before that. Any other change is saved before leaving.
            if (TextUtils.isEmpty(reason) && level == sb_feels.getProgress() && !remarksChanged) {
                finish();
                return;
            }
            saveRemark(SleepApplication.getInstance().getCurrentUserMemberID());
            break;
        case R.id.btn_share:
            saveRemark(SleepApplication.getInstance().getCurrentUserMemberID());
            break;
        default:
            // Remark views carry their row position as a tag set in getView. Any view reaching
            // this branch must have that tag, or the unboxing throws.
            int index = (Integer) v.getTag();
            remarksChanged = true;
            switch (v.getId()) {
            case R.id.tv_item_remark_txt1:
                remarks.get(index).isWrited1 = !remarks.get(index).isWrited1;
                break;
            case R.id.tv_item_remark_txt2:
                // The second and third text views are GONE when their slot is empty, so they can
                // only be clicked on rows that have those remarks.
                remarks.get(index).isWrited2 = remarks.get(index).isWrited2 ? flag : true;
                break;
            case R.id.tv_item_remark_txt3:
                remarks.get(index).isWrited3 = remarks.get(index).isWrited3 ? flag : true;
                break;
            }
            // Redraws so the toggled slot switches between the RealTime_Warn and white_30 colours.
            remarkAdapter.notifyDataSetChanged();
            break;
        }
    }

    class RemakAdapter extends BaseAdapter {

        List<RemarkRes> beans;
        LayoutInflater inflater;

        RemakAdapter(List<RemarkRes> beans) {
            this.beans = beans;
            inflater = LayoutInflater.from(RemarkActivity.this);
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row. Nothing in this class reads it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // Views are inflated once and then recycled through the ViewHolder tag, so every
                // field below is set again on each call. This includes visibility, to clear state
                // left by the row the view showed before.
                convertView = inflater.inflate(R.layout.item_remark_btn, null);
                holder = new ViewHolder();
                holder.remarkText1 = (TextView) convertView.findViewById(R.id.tv_item_remark_txt1);
                holder.remarkText2 = (TextView) convertView.findViewById(R.id.tv_item_remark_txt2);
                holder.remarkText3 = (TextView) convertView.findViewById(R.id.tv_item_remark_txt3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RemarkRes bean = beans.get(position);

            holder.remarkText1.setText(bean.remark1.res);
            if (bean.isWrited1) {
                holder.remarkText1.setTextColor(getResources().getColor(R.color.RealTime_Warn));
            } else {
                holder.remarkText1.setTextColor(getResources().getColor(R.color.white_30));
            }

            if (bean.remark2 == null) {
                holder.remarkText2.setVisibility(View.GONE);
            } else {
                holder.remarkText2.setVisibility(View.VISIBLE);
                holder.remarkText2.setText(bean.remark2.res);
                if (bean.isWrited2) {
                    holder.remarkText2.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                } else {
                    holder.remarkText2.setTextColor(getResources().getColor(R.color.white_30));
                }
            }

            if (bean.remark3 == null) {
                holder.remarkText3.setVisibility(View.GONE);
            } else {
                holder.remarkText3.setVisibility(View.VISIBLE);
                holder.remarkText3.setText(bean.remark3.res);
                if (bean.isWrited3) {
                    holder.remarkText3.setTextColor(getResources().getColor(R.color.RealTime_Warn));
                } else {
                    holder.remarkText3.setTextColor(getResources().getColor(R.color.white_30));
                }
            }
            // Tags and listeners are rebound every time because a recycled view may have shown a
            // different row.
            holder.remarkText1.setTag(position);
            holder.remarkText2.setTag(position);
            holder.remarkText3.setTag(position);
            holder.remarkText1.setOnClickListener(RemarkActivity.this);
            holder.remarkText2.setOnClickListener(RemarkActivity.this);
            holder.remarkText3.setOnClickListener(RemarkActivity.this);

            return convertView;
        }

    }

    class ViewHolder {
        TextView remarkText1;
        TextView remarkText2;
        TextView remarkText3;
    }

    /**
     * A null bean or null remark clears the text and all remark flags. Otherwise the stored remark
     * is URL-decoded into the text box.
     */
    private void showDataView(RemarkBean bean) {
        if (bean == null || bean.getRemark() == null) {
            feelings.setText("");
            clearRemarks(true);
            return;
        }
        String show_infos = toURLDecoded(bean.getRemark());
        feelings.setText(show_infos);
        // The slider and level are taken from the stored record only the first time. Later calls
        // leave the user's slider position and the back-button baseline alone.
        boolean initFeels = Boolean.valueOf(sb_feels.getTag().toString());
        if (!initFeels) {
            sb_feels.setTag(true);
            sb_feels.setProgress(bean.getLevel());
            setTvFeels(bean.getLevel());
            level = bean.getLevel();
        }
    }

    /**
     * Resets every selection flag. isFresh chooses whether the list redraws now; analyRemarks
     * passes false because its caller redraws after re-marking.
     */
    private void clearRemarks(boolean isFresh) {
        for (int i = 0; i < remarks.size(); i++) {
            RemarkRes re = remarks.get(i);
            re.isWrited1 = false;
            re.isWrited2 = false;
            re.isWrited3 = false;
        }
        if (isFresh) {
            remarkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null array clears everything and redraws. Otherwise every slot whose key matches any
     * stored name is marked, so a duplicate name only marks the same slot again, and names with no
     * slot are ignored.
     */
    private void analyRemarks(String[] strs) {
        if (strs == null) {
            clearRemarks(true);
            return;
        }
        clearRemarks(false);
        for (String s : strs) {
            for (int i = 0; i < remarks.size(); i++) {
                RemarkRes re = remarks.get(i);
                if (s.equals(re.remark1.name)) {
                    re.isWrited1 = true;
                }
                if (re.remark2 != null && s.equals(re.remark2.name)) {
                    re.isWrited2 = true;
                }
                if (re.remark3 != null && s.equals(re.remark3.name)) {
                    re.isWrited3 = true;
                }
            }
        }
    }

    /**
     * Null or empty input gives "", and any exception is swallowed and also gives "". URLEncoder
     * turns spaces into "+" and non-ASCII text into %XX sequences, which toURLDecoded reverses.
     */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }
        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
        }
        return "";
    }

    public static String toURLDecoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }
        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLDecoder.decode(str, "UTF-8");
            return str;
        } catch (Exception localException) {
        }
        return "";
    }

    /**
     * Builds a new record from the current screen state: the loaded start time, the slider level,
     * the URL-encoded text and the selected keys.
     */
    private void saveRemark(int memberId) {
        RemarkBean bean = new RemarkBean();
        bean.setStartTime(lastBean.getStartTime());
        bean.setLevel(sb_feels.getProgress());
        String re = feelings.getText().toString().trim();
        String result = toURLEncoded(re);
        bean.setRemark(result);
        // Collects keys in row order, slot 1 to 3 within each row. A set isWrited2 or isWrited3
        // implies that slot's remark is non-null, since empty slots are hidden and analyRemarks
        // skips them.
        List<String> selects = new ArrayList<String>();
        for (int i = 0; i < remarks.size(); i++) {
            RemarkRes res = remarks.get(i);
            if (res.isWrited1) {
                selects.add(res.remark1.name);
            }

            if (res.isWrited2) {
                selects.add(res.remark2.name);
            }

            if (res.isWrited3) {
                selects.add(res.remark3.name);
            }
        }
        String[] sysTemRemarks = new String[selects.size()];

        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < sysTemRemarks.length; i++) {
            sysTemRemarks[i] = selects.get(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append(sysTemRemarks[i]);
        }
        sb.append("]");
        bean.setSysRemarks(sysTemRemarks);
        Gson gson = new Gson();
        // Gson serializes the array as a JSON array string, which is the format DBThread parses
        // back with a List<String> TypeToken.
        String str = gson.toJson(sysTemRemarks);
        bean.setSystemRemark(str);
        bean.setState(1);

        RemarkBeanDao dao = new RemarkBeanDao();
        // The record is written locally first and then uploaded. RemarkUtil is given the handler,
        // and the upload result is handled as SAVERESULT.
        dao.insert(bean, memberId);

        util = new RemarkUtil();
        List<RemarkBean> list = new ArrayList<RemarkBean>();
        list.add(bean);
        util.up(list, memberId, handler);
    }

    /**
     * Created on the UI thread, so DBThread's message and the upload result are handled on the UI
     * thread and can touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATEREMARK:
                if (lastBean != null) {
                    // Marks the stored keys on the rows, redraws, and then applies the text and
                    // one-time slider level.
                    analyRemarks(lastBean.getSysRemarks());
                    remarkAdapter.notifyDataSetChanged();
                    showDataView(lastBean);
                }
                break;
            case SAVERESULT:
                // msg.obj must be a Boolean, or this cast fails.
                boolean r = (Boolean) msg.obj;
                if (r) {
                    RemarkTimePreference preference = new RemarkTimePreference(SleepApplication.getInstance());
                    // On success, stores the record's start time under "RemarkTime" for the
                    // current member. The screen then closes after 500 ms through BACK.
                    preference.setInt("RemarkTime", lastBean.getStartTime(), SleepApplication.getInstance().getCurrentUserMemberID());
                    sendEmptyMessageDelayed(BACK, 500);
                } else {
                    // On failure a tip is shown and the screen stays open, so the user can retry.
                    DialogUtil.showTips(RemarkActivity.this, R.string.SaveRemark_ERR);
                }
                break;
            case BACK:
                finish();
                break;
            }
        };
    };

    /**
     * Runs the DB query off the main thread and hands the result to the handler by reassigning
     * lastBean.
     */
    private class DBThread extends Thread {

        private int beginTime;

        public DBThread(int beginTime) {
            this.beginTime = beginTime;
        }

        public void run() {

            RemarkBeanDao dao = new RemarkBeanDao();
            lastBean = dao.queryByStartTime(beginTime);

            Gson gson = new Gson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            // A null or empty systemRemark makes fromJson return null. That case becomes an empty
            // array, so analyRemarks clears the flags instead of receiving null.
            List<String> list = gson.fromJson(lastBean.getSystemRemark(), type);
            String[] remarkArray;
            if (list == null) {
                remarkArray = new String[] {};
            } else {
                remarkArray = new String[list.size()];
                remarkArray = list.toArray(remarkArray);
            }
            lastBean.setSysRemarks(remarkArray);
            // Only a message is posted. The handler reads lastBean directly, so this assignment
            // must happen before the send.
            handler.sendEmptyMessage(UPDATEREMARK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
