/*
 * Lets the user choose which charts are shown, and in what order, for either the day chart set or
 * the week chart set, picked by a byte extra. onCreate picks the order server, and setListData
 * splits the full id range into a shown list in saved order and a hidden list; two adapters then
 * render those lists. Dragging reorders the shown list, swiping moves an item to the hidden list,
 * and the add button moves a hidden item to the end of the shown list. The listeners and adapters
 * share both lists, and each change refreshes the affected adapters. onPause joins the shown ids
 * with commas and hands that string to the order server.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.GraphOrderServer;
import com.pelrerex.pro.server.impl.DayGrphOrderServerImpi;
import com.pelrerex.pro.server.impl.WeekGraphOrderServerImpi;
import com.pelrerex.pro.ui.guide.EditorGuide;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.draglist.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class EditorGraphViews extends BaseActivity {
    public static final String FromLabel="FromLabel";
    private ImageView btnLeft;
    private GraphOrderServer orderServer;
    private List<ShowBean> showedBeans;
    private List<ShowBean> noShowBeans;
    private DragSortListView dragListView;
    private ListView noListView;
    // 2 = day charts, 18 = week charts
    private byte fromFragment=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 2, the day chart set. Any value other than 2 or 18 leaves
        // orderServer unset.
        fromFragment=getIntent().getByteExtra(FromLabel,(byte)2);
        switch (fromFragment){
            case 2:
                orderServer=(new DayGrphOrderServerImpi(this,true));
                break;
            case 18:
                orderServer=(new WeekGraphOrderServerImpi(this));
                break;
        }
        setContentView(R.layout.activity_editor_graphview);
        dragListView=(DragSortListView)findViewById(R.id.dragSortListview);
        showedBeans=new ArrayList<ShowBean>();
        noShowBeans=new ArrayList<ShowBean>();
        // Must run after both lists are created and orderServer is chosen, and before the adapters
        // are attached, because the adapters read the lists directly.
        setListData();
        dragListView.setAdapter(showedAdapter);
        dragListView.setDropListener(onDropListener);
        dragListView.setRemoveListener(onRemoveListener);
        dragListView.setDragEnabled(true);
        noListView=(ListView)findViewById(R.id.noshowList);
        noListView.setAdapter(noShowedAdapter);
        btnLeft=(ImageView)findViewById(R.id.btn_back);
        btnLeft.setOnClickListener(this);
        // The guide appears while the "editorGuide" preference is absent or true, and only for the
        // zh and en interface languages; nothing here sets the flag to false.
        boolean editorGuideShow = getSharedPreferences("app",MODE_PRIVATE).getBoolean("editorGuide", true);
        if(editorGuideShow){
            String language = GlobalInfo.languageAssign;
            if("zh".equals(language)||"en".equals(language)){
                EditorGuide editorGuide = new EditorGuide(mContext);
                editorGuide.show();
            }
        }
    }

    /**
     * Writes the shown ids in display order, so shown ids 3, 1, 5 become "3,1,5", and an empty
     * shown list gives an empty string. Hidden ids are not stored; setListData rebuilds them as
     * the ids missing from this string.
     */
    private void saveShowedGraph(){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<showedBeans.size();i++){
            sb.append(showedBeans.get(i).id);
            if(i!=showedBeans.size()-1){
                sb.append(",");
            }
        }
        orderServer.saveOrder(sb.toString());
    }
    private DragSortListView.DropListener onDropListener=new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Removes by object, then inserts at the target index, so the bean moves from one
            // position to the other; for example, from 0 to 2 on [A,B,C] gives [B,C,A].
            ShowBean bean=showedBeans.get(from);
            showedBeans.remove(bean);
            showedBeans.add(to,bean);
            showedAdapter.notifyDataSetChanged();
        }
    };
    private DragSortListView.RemoveListener onRemoveListener=new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // A swiped item goes to the end of the hidden list, so both adapters must refresh.
            ShowBean bean=showedBeans.get(which);
            showedBeans.remove(which);
            noShowBeans.add(bean);
            showedAdapter.notifyDataSetChanged();
            noShowedAdapter.notifyDataSetChanged();
        }
    };
    private void setListData(){
        noShowBeans.clear();
        // Full id range: 1 to 7 for the day set, widened to 1 to 8 for the week set, where id 8 is
        // the leave-bed count.
        byte[] nums={1,2,3,4,5,6,7};
        switch (fromFragment){
            case 18:
                nums=new byte[]{1,2,3,4,5,6,7,8};
                break;
        }

        // Starts with every id; each saved id is then removed, so the ids left over are the hidden
        // ones, in ascending order.
        List<Byte> hiddenIds=new ArrayList<Byte>();
        for(int i=0;i<nums.length;i++){
            hiddenIds.add(nums[i]);
        }
        showedBeans.clear();
        byte[] orders=orderServer.getOrderData();
        // With no saved order, nothing is shown and every id lands in the hidden list.
        if(orders!=null) {
            for(int i=0;i<orders.length;i++){
                // Byte.valueOf forces the remove(Object) overload; a bare byte would widen to int
                // and remove by index instead. For example, a day order of [3,1] gives shown [3,1]
                // and hidden [2,4,5,6,7].
                hiddenIds.remove(Byte.valueOf(orders[i]));
                switch (fromFragment) {
                    case 2:
                        showedBeans.add(createDayShowBean(orders[i]));
                        break;
                    case 18:
                        showedBeans.add(createWeekShowBean(orders[i]));
                        break;
                }
            }
        }
        for(int i=0;i<hiddenIds.size();i++){
            switch (fromFragment) {
                case 2:
                    noShowBeans.add(createDayShowBean(hiddenIds.get(i)));
                    break;
                case 18:
                    noShowBeans.add(createWeekShowBean(hiddenIds.get(i)));
                    break;
            }
        }

    }


    /**
     * Maps week ids 1 to 8 to an icon and a label. Only id 1 sets nameRes2, a second label that
     * the rows append after the first.
     */
    private ShowBean createWeekShowBean(byte id) {
        ShowBean bean=new ShowBean();
        bean.id=id;
        switch (id){
            case 1:
                bean.ImgRes=R.drawable.icon_chart_sleeptime;
                bean.nameRes= R.string.Label_Avg_SleepTime;
                bean.nameRes2= R.string.AvgDeepSleepTime;
                break;
            case 2:
                bean.ImgRes=R.drawable.icon_chart_bedtime;
                bean.nameRes= R.string.GoBedTime;
                break;
            case 3:
                bean.ImgRes=R.drawable.icon_chart_fallsleep;
                bean.nameRes=R.string.AvgASleepTime;//睡着时间 平均入睡时间
                break;
            case 4:
                bean.ImgRes=R.drawable.icon_chart_getup;
                bean.nameRes= R.string.label_wakeUpTime;//起床时间 平均醒来时间
                break;
            case 5:
                bean.ImgRes=R.drawable.heart_w2x;
                bean.nameRes= R.string.avg_heart;//心率
                break;
            case 6:
                bean.ImgRes=R.drawable.huxi_whitebg;
                bean.nameRes= R.string.avg_breath; //呼吸率
                break;
            case 7:
                bean.ImgRes=R.drawable.icon_chart_wake;//起夜次数
                bean.nameRes= R.string.AvgWakeUpTimes;
                break;
            case 8:
                bean.ImgRes=R.drawable.icon_chart_leave;//离床次数
                // This label resource comes from SleepUtil rather than being fixed here.
                bean.nameRes= SleepUtil.getLeaveDeviceCountLabelRes();
                break;
        }
        return bean;
    }

    /**
     * Maps day ids 1 to 7 to an icon and a label; no day id sets nameRes2, so these rows show a
     * single label.
     */
    private ShowBean createDayShowBean(byte id) {
        ShowBean bean=new ShowBean();
        bean.id=id;
        switch (id){
            case 1:
                bean.ImgRes=R.drawable.heart_w2x;
                bean.nameRes=R.string.label_heart_rate;
                break;
            case 2:
                bean.ImgRes=R.drawable.huxi_whitebg;
                bean.nameRes= R.string.label_breath_rate;
                break;
            case 3:
                bean.ImgRes=R.drawable.icon_chart_turnover;
                bean.nameRes=R.string.label_turnOver;
                break;
            case 4:
                bean.ImgRes=R.drawable.icon_chart_temperature;
                bean.nameRes=R.string.tempi_label;
                break;
            case 5:
                bean.ImgRes=R.drawable.icon_chart_humidity;
                bean.nameRes=R.string.humidity_label;
                break;
            case 6:
                bean.ImgRes= R.drawable.icon_chart_noise;
                bean.nameRes=R.string.noise_label;
                break;
            case 7:
                bean.ImgRes=R.drawable.icon_chart_brightness;
                bean.nameRes= R.string.light_label;
                break;
        }
        return bean;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause persists the order whenever the screen leaves the foreground, which
        // covers both exit paths below.
        saveShowedGraph();
    }


    @Override
    protected void onSleepClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
               // The back button and the back key both report RESULT_OK before exiting.
               setResult(Activity.RESULT_OK);
               exit();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * id is the chart id written to the order string. ImgRes and nameRes are resource ids.
     * nameRes2 is an optional second label, where 0 means none.
     */
    public class ShowBean{
        public byte id;
        public int ImgRes;
        public int nameRes;
        public int nameRes2;
    }
    /**
     * Adapter for the hidden list. getItem and getItemId return the position, not the bean.
     */
    private BaseAdapter noShowedAdapter=new BaseAdapter() {
        @Override
        public int getCount() {
            return noShowBeans.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View root, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the recycled view passed in.
            View view= LayoutInflater.from(EditorGraphViews.this).inflate(R.layout.item_show_graph,null);
            ImageView imgIcon=(ImageView)view.findViewById(R.id.icon_item);
            TextView label=(TextView)view.findViewById(R.id.tv_label);
            ShowBean bean=noShowBeans.get(i);
            ImageView imgLeft=(ImageView)view.findViewById(R.id.iv_left);
            imgLeft.setImageResource(R.drawable.btn_add);
            imgIcon.setImageResource(bean.ImgRes);
            StringBuffer sb=new StringBuffer(getString(bean.nameRes));
            if(bean.nameRes2!=0){
                sb.append(",");
                sb.append(getString(bean.nameRes2));
            }
            label.setText(sb.toString());

            ImageView imgOpt=(ImageView)view.findViewById(R.id.drag_handle);
            // The hidden list cannot be reordered, so the drag handle is hidden and the left
            // button becomes an add button.
            imgOpt.setVisibility(View.GONE);
            imgLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured when the row is bound. notifyDataSetChanged rebinds
                    // every row, so later clicks see the updated positions after this removal.
                    ShowBean show=noShowBeans.get(i);
                    noShowBeans.remove(i);
                    showedBeans.add(show);
                    noShowedAdapter.notifyDataSetChanged();
                    showedAdapter.notifyDataSetChanged();
                }
            });
            return view;
        }
    };
    /**
     * Adapter for the shown list in display order. The left button is hidden and the drag handle
     * stays visible for DragSortListView.
     */
    private BaseAdapter showedAdapter=new BaseAdapter() {
        @Override
        public int getCount() {
           return showedBeans.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View root, ViewGroup viewGroup) {
            View view= LayoutInflater.from(EditorGraphViews.this).inflate(R.layout.item_show_graph,null);
            ImageView imgIcon=(ImageView)view.findViewById(R.id.icon_item);
            ImageView imgLeft=(ImageView)view.findViewById(R.id.iv_left);
            imgLeft.setVisibility(View.GONE);
            TextView label=(TextView)view.findViewById(R.id.tv_label);
            ShowBean bean=showedBeans.get(i);
            imgIcon.setImageResource(bean.ImgRes);
            StringBuffer sb=new StringBuffer(getString(bean.nameRes));
            if(bean.nameRes2!=0){
                // Joins the two labels with "、", whereas the hidden list joins them with ",".
                sb.append("、");
                sb.append(getString(bean.nameRes2));
            }
            label.setText(sb.toString());

            return view;
        }


    };
}
