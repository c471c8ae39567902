/*
 * Persists a comma-separated ordering string in the orderSP preferences and returns it as a byte
 * array, one byte per entry.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrerex.pro.server.GraphOrderServer;

public class DayGrphOrderServerImpi implements GraphOrderServer{

    private SharedPreferences orderSP;
     private String SPNAME = "orderSP";
     private String orderName = "orderName";
    private boolean needEvrion;
    
    public DayGrphOrderServerImpi(Context context,boolean needEvrion){
    	orderSP=context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
    	this.needEvrion=needEvrion;
    }
    
	@Override
	public void saveOrder(String order) {
		SharedPreferences.Editor editor = orderSP.edit();
		editor.putString(orderName, order);
		// commit writes synchronously, so the value is stored before saveOrder returns.
		editor.commit();
	}

	@Override
	public byte[] getOrderData() {
		// Defaults to 1 through 7 when nothing is saved; without needEvrion the saved value is
		// ignored and 1,2,3 is used.
		String order = orderSP.getString(orderName, "1,2,3,4,5,6,7");
		if(!needEvrion){
			order="1,2,3";
		}
		byte[] orderByte = null;
		if(!TextUtils.isEmpty(order)){
			// Empty entries stay 0, e.g. "1,,3" gives {1, 0, 3}; an empty saved string yields
			// null, and a non-numeric entry throws NumberFormatException.
			String[] orderSplit = order.split(",");
			if(orderSplit != null && orderSplit.length > 0){
				orderByte = new byte[orderSplit.length];
				for (int i = 0; i < orderSplit.length; i++) {
					if(!TextUtils.isEmpty(orderSplit[i])){
						orderByte[i] = Byte.parseByte(orderSplit[i]);
					}
				}
			}
		}
		return orderByte;
	}

}
