/*
 * Gson model for a response carrying an integer status and a Remarks payload, with parse turning a
 * JSON string into it.
 */
package com.pelrerex.pro.httpUtils;

import com.google.gson.Gson;

public class Gson_downRemarks {
	private int status;
    private Gson_UpRemarks.Remarks data;
	public Gson_UpRemarks.Remarks getData() {
		return data;
	}
	
	public void setData(Gson_UpRemarks.Remarks data) {
		this.data = data;
	}

	// Returns null when the content cannot be parsed
	public static Gson_downRemarks parse(String content){
    	// A new Gson is built on every call.
    	Gson json = new Gson();
		Gson_downRemarks remarks = null;
		  try {
		           remarks = json.fromJson(content, Gson_downRemarks.class);
		  }
		  catch (Exception e) {
		  	}
		return remarks;
    	
    }

}
