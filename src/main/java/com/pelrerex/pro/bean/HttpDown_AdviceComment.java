/*
 * Parses the server's advice and comment reply for the language in GlobalInfo.languageAssign.
 * parseJson opens "data", picks that language's pair of objects and passes them to parseAdvice and
 * parseComment. Those two walk every key and build one value object per key, using jsonArray2List
 * for string arrays. Only the chosen language's two maps are set on the returned AdviceComment.
 * The data, msg and status fields hold a reply envelope only when a caller sets them.
 */
package com.pelrerex.pro.bean;

import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.SleepAdviceVo;
import com.pelrerex.pro.server.impl.SleepCommentVo;
import com.pelrerex.pro.utils.GlobalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDown_AdviceComment {
    private AdviceComment data;
	private String msg;
	private int status;
	public AdviceComment getData() {
		return data;
	}
	public void setData(AdviceComment data) {
		this.data = data;
	}
	
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Builds one SleepCommentVo per key. If name, good, normal, poor, wonderful or risks is
	 * missing or of the wrong type, the JSONException skips that whole key, because put runs only
	 * after every field is read.
	 */
	public Map<String, SleepCommentVo> parseComment(JSONObject json) {
		Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
		Iterator<String> it=json.keys();
		while(it.hasNext()){
			String key=it.next();
			try {
				JSONObject advicJson=json.getJSONObject(key);
				SleepCommentVo comm=new SleepCommentVo();
				comm.setName(advicJson.getString("name"));
				comm.setGood(jsonArray2List(advicJson.getJSONArray("good")));
				comm.setNormal(jsonArray2List(advicJson.getJSONArray("normal")));
				comm.setPoor(jsonArray2List(advicJson.getJSONArray("poor")));
				comm.setWonderful(jsonArray2List(advicJson.getJSONArray("wonderful")));
				comm.setRisks(jsonArray2List(advicJson.getJSONArray("risks")));
				
				maps.put(key, comm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		return maps;
		
	}
	/**
	 * Every one of the eleven fields must be present. An entry lacking "iconUrl", for example,
	 * throws before put and is left out of the map, while the other keys are still kept.
	 */
	public Map<String, SleepAdviceVo> parseAdvice(JSONObject json) {
		Map<String, SleepAdviceVo> maps = new HashMap<String, SleepAdviceVo>();
		Iterator<String> it=json.keys();
		while(it.hasNext()){
			String key=it.next();
			try {
				JSONObject jsonObj=json.getJSONObject(key);
				SleepAdviceVo sleepAdvice=new SleepAdviceVo();
				sleepAdvice.setName(jsonObj.getString("name"));
				sleepAdvice.setAdvices(jsonArray2List(jsonObj.getJSONArray("advices")));
				sleepAdvice.setAdvicesTitle(jsonObj.getString("advicesTitle"));
				sleepAdvice.setFactor(jsonObj.getString("factor"));
				sleepAdvice.setFactorTitle(jsonObj.getString("factorTitle"));
				sleepAdvice.setRisks(jsonArray2List(jsonObj.getJSONArray("risks")));
				sleepAdvice.setRisksTitle(jsonObj.getString("risksTitle"));
				sleepAdvice.setTitle(jsonObj.getString("title"));
				sleepAdvice.setWhat(jsonObj.getString("what"));
				sleepAdvice.setWhatTitle(jsonObj.getString("whatTitle"));
				sleepAdvice.setIconUrl(jsonObj.getString("iconUrl"));
				maps.put(key, sleepAdvice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		return maps;
		
	}
	/**
	 * 解析json
	 * @param array
	 * @return
	 */
	public List<String> jsonArray2List(JSONArray array){
		// An element getString can't read is skipped, so the list can come out shorter than the
		// array.
		List<String> list=new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Never returns null: on a missing "data" or language object the exception is printed and the
	 * object comes back as filled so far. Each branch fetches both objects before setting either
	 * map, so if one is missing neither map is set.
	 */
	public AdviceComment parseJson(String result) {
		AdviceComment comm=new AdviceComment();
		try {
			JSONObject obj=new JSONObject(result);
			JSONObject data=obj.getJSONObject("data");
			String language=GlobalInfo.languageAssign;
			if ("zh".equals(language)) {
				JSONObject zhComm=data.getJSONObject("zhComments");
				JSONObject zhAdvice=data.getJSONObject("zhAdvices");
				comm.setZhAdvices(parseAdvice(zhAdvice));
				comm.setZhComments(parseComment(zhComm));
			}else if("zh-tw".equals(language)){
				JSONObject zhComm=data.getJSONObject("zhComments");
				JSONObject zhAdvice=data.getJSONObject("zhAdvices");
				comm.setZhAdvices(parseAdvice(zhAdvice));
				comm.setZhComments(parseComment(zhComm));
			}else if("nl".equals(language)){
				JSONObject nlComm=data.getJSONObject("nlComments");
				JSONObject nlAdvice=data.getJSONObject("nlAdvices");
				comm.setNlAdvices(parseAdvice(nlAdvice));
				comm.setNlComments(parseComment(nlComm));
			}else if("fr".equals(language)){
				JSONObject frComm=data.getJSONObject("frComments");
				JSONObject frAdvice=data.getJSONObject("frAdvices");
				comm.setFrAdvices(parseAdvice(frAdvice));
				comm.setFrComments(parseComment(frComm));
			}else if("de".equals(language)){
				JSONObject deComm=data.getJSONObject("deComments");
				JSONObject deAdvice=data.getJSONObject("deAdvices");
				comm.setDeAdvices(parseAdvice(deAdvice));
				comm.setDeComments(parseComment(deComm));
			}else if("it".equals(language)){
				JSONObject itComm=data.getJSONObject("itComments");
				JSONObject itAdvice=data.getJSONObject("itAdvices");
				comm.setItAdvices(parseAdvice(itAdvice));
				comm.setItComments(parseComment(itComm));
			}else if("ru".equals(language)){
				JSONObject ruComm=data.getJSONObject("ruComments");
				JSONObject ruAdvice=data.getJSONObject("ruAdvices");
				comm.setRuAdvices(parseAdvice(ruAdvice));
				comm.setRuComments(parseComment(ruComm));
			}else if("es".equals(language)){
				JSONObject esComm=data.getJSONObject("esComments");
				JSONObject esAdvice=data.getJSONObject("esAdvices");
				comm.setEsAdvices(parseAdvice(esAdvice));
				comm.setEsComments(parseComment(esComm));
			}else{
				//默认英文
				JSONObject enAdvices=data.getJSONObject("enAdvices");
				JSONObject enComm=data.getJSONObject("enComments");
				comm.setEnAdvices(parseAdvice(enAdvices));
				comm.setEnComments(parseComment(enComm));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comm;
	}
	
    
}
