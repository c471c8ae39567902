/*
 * Backs a list of exception icons, each stored as a drawable resource id and shown as one
 * ImageButton row whose clicks are passed to an optional listener with that id. Adding or removing
 * certain no-link ids also sets the online flags on the application's device server. Adding the
 * luna no-link id first drops several related ids. The list never holds the same id twice.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.NetWorkUtil;

import java.util.ArrayList;

public class ExceptList extends BaseAdapter {

	private Context context;
	/**
	 * Ordered drawable ids, one per row; getItem unboxes each into the button background.
	 */
	private ArrayList<Integer> exceptDrawable = new ArrayList<Integer>();

	public ExceptList(Context activity) {
		this.context = activity;
	}

	@Override
	public int getCount() {
		return exceptDrawable.size();
	}

	@Override
	public Integer getItem(int position) {
		return exceptDrawable.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageButton btn = null;
		// The tag holds the ImageButton, so a recycled row skips findViewById.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_exception_list, null);
			btn = (ImageButton) convertView.findViewById(R.id.btn_except_item);
			convertView.setTag(btn);
		} else {
			btn = (ImageButton) convertView.getTag();
		}
		final int iconRes = getItem(position);
		btn.setBackgroundResource(iconRes);
		// A fresh listener is set on every bind so that a recycled button reports the id of its
		// current position, not the id it first showed.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks made before setExceptionIconClickListener, or after it is given null, do
				// nothing.
				if (exceptionIconClickListener != null) {
					exceptionIconClickListener.onExceptionIconClick(v, iconRes);
				}
			}
		});
		return convertView;
	}

	public void clearException() {
		exceptDrawable.clear();
		this.notifyDataSetChanged();
	}

	public boolean containsException(Integer iconRes) {
		return this.exceptDrawable.contains(iconRes);
	}

	public void removeException(Integer iconRes) {
		// iconRes is unboxed for these comparisons, so a null argument throws before anything is
		// removed.
		if (iconRes == R.drawable.bg_reston_no_link || iconRes == R.drawable.btn_pillow_nolink) {
			SleepApplication.getInstance().getDeviceServer().setBleOnLine(true);
		} else if (iconRes == R.drawable.bg_luna_nolink) {
			SleepApplication.getInstance().getDeviceServer().setNoxOnline(true);
		}
		
		// iconRes is an Integer, so this is remove(Object) and drops the id by value, not by index.
		this.exceptDrawable.remove(iconRes);
		this.notifyDataSetChanged();
	}

	public void addException(Integer iconRes) {
		DeviceServer dServer = SleepApplication.getInstance().getDeviceServer();
		boolean canAdd = true;
		// Adding this id marks the device offline and drops the reston and pillow no-link and
		// low-power ids, so that only the luna no-link entry remains among them.
		if (iconRes == R.drawable.bg_luna_nolink) {
			dServer.setNoxOnline(false);
			exceptDrawable.remove(Integer.valueOf(R.drawable.bg_reston_no_link));
			exceptDrawable.remove(Integer.valueOf(R.drawable.btn_pillow_nolink));
			exceptDrawable.remove(Integer.valueOf(R.drawable.bg_low_power));
			exceptDrawable.remove(Integer.valueOf(R.drawable.btn_lowpillow));
			exceptDrawable.remove(Integer.valueOf(R.drawable.milky_low_power));
			this.notifyDataSetChanged();
		} else if (iconRes == R.drawable.bg_reston_no_link || iconRes == R.drawable.btn_pillow_nolink) {
			// The BLE flag is cleared before the network check, so it changes even when the icon
			// is then held back.
			dServer.setBleOnLine(false);
			/* no network on a LightAndRODeviceServer: the exception is not shown */
			if(dServer instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(context)){
				canAdd = false;
			}
		}

		// The adapter is notified here only when the list actually gains an entry.
		if (!exceptDrawable.contains(iconRes) && canAdd) {
			this.exceptDrawable.add(iconRes);
			this.notifyDataSetChanged();
		}
	}

	public void setExceptionIconClickListener(
			ExceptionIconClickListener exceptionIconClickListener) {
		this.exceptionIconClickListener = exceptionIconClickListener;
	}

	private ExceptionIconClickListener exceptionIconClickListener;

	public interface ExceptionIconClickListener {
		public void onExceptionIconClick(View v, int iconRes);
	}
}
