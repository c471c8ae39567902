/*
 * Saves light settings for three modes in a preferences file, one comma-separated string per mode,
 * plus the current mode. getDaySummSet turns a stored or default string into a byte array and puts
 * the eighth value in a field. getProgress therefore reflects only the latest getDaySummSet call
 * on that instance.
 */
package com.pelrerex.pro.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelrerex.pro.ui.SleepApplication;

public class LightSetArgsDao {

	private final String DayModelSet_Model = "DayModelSet_Model";
	private final String DayModelSet_whit_rgb = "DayModelSet_whit_rgb";
	private final String DayModelSet_color_rgb = "DayModelSet_color_rgb";
	private final String DayModelSet_color_cycle = "DayModelSet_whit_cycle";

	public final static byte WhiteModel = 0;
	public final static byte ColorModel = 1;
	public final static byte ColorCycle = 2;

	private SharedPreferences sp;
	/**
	 * Set only by getDaySummSet; it stays 0 until then, and putDaySummSet does not change it.
	 */
	private int progress;

	public LightSetArgsDao() {
		sp = SleepApplication.getInstance().getSharedPreferences(
				"SleepHelperPerference", Context.MODE_PRIVATE);
	}

	public void putDayModelSet_Model(byte model) {
		Editor editor = sp.edit();
		editor.putInt(DayModelSet_Model, (int) model);
		editor.commit();
	}

	public int getDayModelSet_Model() {
		return sp.getInt(DayModelSet_Model, 0);
	}

	public void putDaySummSet(byte light, byte model, byte cycleModel,
			byte r256, byte g256, byte b256, byte w256, int progress) {
		String label = "";
		switch (model) {
		case WhiteModel:
			label = DayModelSet_whit_rgb;
			break;
		case ColorModel:
			label = DayModelSet_color_rgb;
			break;
		case ColorCycle:
			label = DayModelSet_color_cycle;
			break;
		default:
			break;
		}
		// Eight values in order: light, model, cycleModel, r256, g256, b256, w256 and progress.
		// getDaySummSet relies on this order.
		StringBuffer sb = new StringBuffer();
		sb.append(light).append(",");
		sb.append(model).append(",");
		sb.append(cycleModel).append(",");
		sb.append(r256).append(",");
		sb.append(g256).append(",");
		sb.append(b256).append(",");
		sb.append(w256).append(",");
		sb.append(progress);
		Editor editor = sp.edit();
		editor.putString(label, sb.toString());
		// Saving a mode's values also makes it the current mode read by getDayModelSet_Model.
		editor.putInt(DayModelSet_Model, (int) model);
		editor.commit();
	}

	public int getProgress() {
		return progress;
	}

	public byte[] getDaySummSet(byte model) {

		String defaultStr = "";
		String label = "";
		switch (model) {
		case WhiteModel:
			label = DayModelSet_whit_rgb;
			defaultStr = "100,0,-1,155,32,93,255,0";
			break;
		case ColorModel:
			label = DayModelSet_color_rgb;
			defaultStr = "100,0,-1,0,255,255,0,512";
			break;
		case ColorCycle:
			label = DayModelSet_color_cycle;
			defaultStr = "100,0,0,0,255,255,0,0";
			break;
		default:
			break;
		}
		String[] strs = sp.getString(label, defaultStr).split(",");
		// Seven bytes hold the first seven values, and the eighth goes to progress. Index 1 takes
		// the requested model rather than the stored one.
		byte[] data = new byte[7];
		short value;
		for (int i = 0; i < strs.length; i++) {
			if (i == 1) {
				data[i] = model;
			} else if (i == 7) {
				progress = Integer.valueOf(strs[i]);
			} else {
				// Parsing as short before the cast accepts values up to 255; for example, the text
				// 200 is stored as the byte -56.
				value = Short.valueOf(strs[i]);
				data[i] = (byte) value;
			}
		}
		return data;
	}
}
