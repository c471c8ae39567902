/*
 * Lets the user pick a Wi-Fi network and hands the choice back to the calling screen as an
 * activity result. initUI turns Wi-Fi on if it is off, fills WiFiAdapter from the current scan
 * results, registers wifiReceiver and starts a fresh scan. Each scan-results broadcast then
 * filters, sorts and reloads the adapter, until onDestroy unregisters the receiver. Tapping a
 * network row returns its SSID and an encryption flag. Tapping the extra last row opens
 * AddNetworkActivity, and an OK result from it is passed back unchanged.
 */
package com.pelrerex.pro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiListActivity extends BaseActivity {
	private ListView listView;
	private LayoutInflater inflater;
	private WifiManager wifiManager;
	private WiFiAdapter wifiAdapter;
	
	/**
	 * Request code that onActivityResult matches to recognise the return from AddNetworkActivity.
	 */
	private final static int REQCODE_ADD_WIFI=100;
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Branches on row type rather than position. The adapter always appends one menu row
			// after the networks, so only that last position opens the add-network screen.
			int itemType=wifiAdapter.getItemViewType(position);
			if(itemType==WiFiAdapter.ITEM_TYPE_SR){
				ScanResult sr=wifiAdapter.getItem(position);
				Intent data=new Intent();
				data.putExtra("ssid", sr.SSID);
				// safeWayIdx is 1 for a network whose capabilities mention WPA or WEP, otherwise
				// 0.
				data.putExtra("safeWayIdx", getSafeWayIdx(sr));
				setResult(RESULT_OK, data);
				exit();
			}else if(itemType==WiFiAdapter.ITEM_TYPE_MENU){
				startActivity4Result(AddNetworkActivity.class, REQCODE_ADD_WIFI);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views must be found before listeners are attached and before initUI
		// configures them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifilist);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft=(ImageView)findViewById(R.id.iv_left);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		listView=(ListView)findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.title_select_wifi);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		inflater=getLayoutInflater();
		// Wi-Fi is switched on so that a scan can run. setWifiEnabled only requests the change, so
		// the first getScanResults may still return nothing.
		if(!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
		}
		List<ScanResult> list=wifiManager.getScanResults();
		list=removeHideWiFiAndSort(list);
		wifiAdapter=new WiFiAdapter(list);
		listView.setAdapter(wifiAdapter);

		// The receiver is registered before startScan so the broadcast for this scan is not
		// missed; it stays registered until onDestroy.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}
	
	// Drops hidden networks and the device's own hotspot, then sorts by signal strength
	private List<ScanResult> removeHideWiFiAndSort(List<ScanResult> list) {
		// A null list counts as size 0 and is returned as null, so the adapter then shows only the
		// menu row.
		int size=list==null ? 0 : list.size();
		LogUtil.showMsg(TAG+" removeHideWiFiAndSort size:"+size);
		if(size>0){
			ScanResult sr;
			Iterator<ScanResult> iter=list.iterator();
			while(iter.hasNext()){
				sr=iter.next();
				// Drops rows with no SSID and any SSID that contains "Pelrerex Nox" anywhere.
				// Removal goes through the iterator, so the passed list itself is changed.
				if(TextUtils.isEmpty(sr.SSID)||sr.SSID.indexOf("Pelrerex Nox")!=-1){
					iter.remove();
				}
			}
			// Sorts in place with comparator, strongest signal first.
			Collections.sort(list, comparator);
		}
		return list;
	}

	@Override
	public void onSleepClick(View v) {
		// Only the back icon, wired to this activity in initListener, is handled, and it closes
		// the screen.
		if(v==ivLeft){
			exit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initUI, which onCreate runs.
		unregisterReceiver(wifiReceiver);
	}
	
	/**
	 * Sorts by descending level. Levels are dBm, where a value closer to zero is stronger: for -70
	 * and -40, compare returns 1, so -40 sorts first.
	 */
	private Comparator<ScanResult> comparator=new Comparator<ScanResult>() {
		@Override
		public int compare(ScanResult sRes1, ScanResult sRes2) {
			if(sRes1.level < sRes2.level){
				return 1;
			}else if(sRes1.level > sRes2.level){
				return -1;
			}else{
				return 0;
			}
		}
	};

	/**
	 * Lower-cases capabilities and returns 1 if they contain "wpa" or "wep", else 0. For example,
	 * "[WPA2-PSK-CCMP][ESS]" gives 1, while "[ESS]" or an empty string gives 0. This is the same
	 * test WiFiAdapter.isEncrypted uses for icons.
	 */
	private int getSafeWayIdx(ScanResult sr) {
		boolean isEncrypted=false;
		String capabilities=sr.capabilities;
		if(TextUtils.isEmpty(capabilities)){
			isEncrypted=false;
		}else{
			capabilities=capabilities.toLowerCase();
			isEncrypted=capabilities.contains("wpa")  || capabilities.contains("wep");
		}
		return isEncrypted ? 1 : 0;
	}

	private final BroadcastReceiver wifiReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread for each scan-results broadcast, so the adapter's list is
			// swapped and redrawn in step with getView.
			List<ScanResult> list=wifiManager.getScanResults();
			list=removeHideWiFiAndSort(list);
			wifiAdapter.setData(list);
			wifiAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the add-network screen is forwarded; a cancel leaves this list
		// open.
		if(requestCode == REQCODE_ADD_WIFI && resultCode==RESULT_OK){
			setResult(RESULT_OK, data);
			exit();
		}
	}
	
	/**
	 * Shows the filtered scan results plus one trailing "other network" row. Both row types share
	 * one layout and differ only in text, icon and the icon's right margin.
	 */
	class WiFiAdapter extends BaseAdapter{
		final static int ITEM_TYPE_SR=0;
		final static int ITEM_TYPE_MENU=1;

		private List<ScanResult> list;
		int itemRightMargin=0;
		int menuRightMargin=0;
		
		/**
		 * Both margins are read once, in pixels, and reused by every getView call.
		 */
		WiFiAdapter(List<ScanResult> list){
			this.list=list;
			itemRightMargin=mContext.getResources().getDimensionPixelSize(R.dimen.activity_margin);
			menuRightMargin=mContext.getResources().getDimensionPixelSize(R.dimen.dp30);
		}
		
		/**
		 * Only swaps the list reference; the caller must then call notifyDataSetChanged, as
		 * wifiReceiver does.
		 */
		public void setData(List<ScanResult> list) {
			this.list=list;
		}

		@Override
		public int getCount() {
			// One more than the network count: for example, 5 networks give 6 rows, and a null
			// list still yields the single menu row.
			return list==null ? 1 : (list.size() + 1);
		}
		
		@Override
		public int getItemViewType(int position) {
			// With 6 rows, position 5 is ITEM_TYPE_MENU and positions 0 to 4 are networks.
			return position==getCount()-1 ? ITEM_TYPE_MENU : ITEM_TYPE_SR;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the two type constants so that ListView recycles views per type.
			return 2;
		}

		@Override
		public ScanResult getItem(int position) {
			// Valid only for network positions; callers check getItemViewType first.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Rows are recycled, and the ViewHolder kept in the tag saves repeated findViewById
			// calls.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.list_wifi_item, null);
				holder=new ViewHolder();
				holder.tvName=(TextView)convertView.findViewById(R.id.tv_name);
				holder.ivIcon=(ImageView)convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			int itemType=getItemViewType(position);
			
			// The margin is set on every call because a recycled view may still carry the other
			// row type's margin.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) holder.ivIcon.getLayoutParams();
			switch(itemType){
				case ITEM_TYPE_SR:
					ScanResult item=getItem(position);
					holder.tvName.setText(item.SSID);
					// Passes the absolute level, so a larger number means a weaker signal: -85
					// becomes 85 and takes the first bracket, while -50 becomes 50 and takes the
					// last.
					setWifiIcon(holder.ivIcon, Math.abs(item.level), isEncrypted(item.capabilities));
					params.rightMargin=itemRightMargin;
					break;
				case ITEM_TYPE_MENU:
					holder.tvName.setText(R.string.other_network);
					holder.ivIcon.setImageResource(R.drawable.right_icon_r);
					params.rightMargin=menuRightMargin;
					break;
			}
			holder.ivIcon.setLayoutParams(params);
			
			return convertView;
		}
		
		private boolean isEncrypted(String capabilities){
			if(!TextUtils.isEmpty(capabilities)){
				String s=capabilities.toLowerCase();
				if(s.contains("wpa") || s.contains("wep")){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Picks one of three icons per encryption state: above 80, above 60 up to 80, or 60 and
		 * below. Encrypted rows use icon_wifi3, 2 and 1, and open rows use icon_wifi4, 5 and 6.
		 */
		private void setWifiIcon(ImageView ivIcon, int level, boolean isEncrypted) {
			if(isEncrypted){
				if(level > 80){
					ivIcon.setImageResource(R.drawable.icon_wifi3);
				}else if(level > 60){
					ivIcon.setImageResource(R.drawable.icon_wifi2);
				}else{
					ivIcon.setImageResource(R.drawable.icon_wifi1);
				}
			}else{
				if(level > 80){
					ivIcon.setImageResource(R.drawable.icon_wifi4);
				}else if(level > 60){
					ivIcon.setImageResource(R.drawable.icon_wifi5);
				}else{
					ivIcon.setImageResource(R.drawable.icon_wifi6);
				}
			}
		}
		
		class ViewHolder{
			ImageView ivIcon;
			TextView tvName;
		}
	}
}
