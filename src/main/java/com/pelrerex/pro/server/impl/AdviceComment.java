/*
 * Turns a JSON string of sleep advice and sleep comments into language-specific maps held on an
 * AdviceComment, with getters and setters for each map and for a version number. parseJson reads
 * "data.version" and then picks one language block according to GlobalInfo.languageAssign. From
 * that block it builds four comment entries (day, night, month, week) with parseSingleComment and
 * an advice map with parseAdvice. Both helpers turn JSON string arrays into lists through
 * jsonArray2List. Only the two maps for the chosen language are set on the returned object, and
 * every other language map stays null. parseComment builds a keyed comment map from every entry of
 * an object, but parseJson does not use it.
 */
package com.pelrerex.pro.server.impl;

import android.text.TextUtils;
import android.util.Log;

import com.pelrerex.pro.utils.GlobalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceComment {
	
	private static final String TAG = "AdviceComment";

	/**
	 * Advice entries keyed by their JSON key within the "zhAdvices" block. parseJson fills this
	 * only when the language is "zh".
	 */
	private Map<String, SleepAdviceVo> zhAdvices;
	
	private Map<String, SleepAdviceVo> enAdvices;

	/**
	 * Comment entries keyed "Comment_day", "Comment_night", "Comment_month" and "Comment_week", as
	 * parseJson builds them for the "zh" language.
	 */
	private Map<String, SleepCommentVo> zhComments;
	
	private Map<String, SleepCommentVo> enComments;

	//繁体
	private Map<String, SleepAdviceVo> zh_tw_Advices;
	/**
	 * Filled from the "zh_twAdvices" block when the language is "zh-tw". Note the hyphen in the
	 * language value and the underscore in the JSON key.
	 */
	private Map<String, SleepCommentVo> zh_tw_Comments;
	/**
	 * Copied from "data.version" by parseJson. It stays 0 when the result is empty or the version
	 * cannot be read, because the exception is caught before any setter runs.
	 */
	private int Verson;
	
	/**
	 * @return the nlAdvices
	 */
	public Map<String, SleepAdviceVo> getNlAdvices() {
		// Null unless setNlAdvices was called on this instance. parseJson fills a new instance,
		// not the receiver.
		return nlAdvices;
	}
	/**
	 * @return the frAdvices
	 */
	public Map<String, SleepAdviceVo> getFrAdvices() {
		return frAdvices;
	}

	/**
	 * @return the nlComments
	 */
	public Map<String, SleepCommentVo> getNlComments() {
		return nlComments;
	}
	/**
	 * @return the frComments
	 */
	public Map<String, SleepCommentVo> getFrComments() {
		return frComments;
	}
	/**
	 * @return the deAdvices
	 */
	public Map<String, SleepAdviceVo> getDeAdvices() {
		return deAdvices;
	}
	/**
	 * @return the itAdvices
	 */
	public Map<String, SleepAdviceVo> getItAdvices() {
		return itAdvices;
	}
	/**
	 * @return the deComments
	 */
	public Map<String, SleepCommentVo> getDeComments() {
		return deComments;
	}
	/**
	 * @return the itComments
	 */
	public Map<String, SleepCommentVo> getItComments() {
		return itComments;
	}
	/**
	 * @return the ruAdvices
	 */
	public Map<String, SleepAdviceVo> getRuAdvices() {
		return ruAdvices;
	}
	/**
	 * @return the esAdvices
	 */
	public Map<String, SleepAdviceVo> getEsAdvices() {
		return esAdvices;
	}
	/**
	 * @return the ruComments
	 */
	public Map<String, SleepCommentVo> getRuComments() {
		return ruComments;
	}
	/**
	 * @return the esComments
	 */
	public Map<String, SleepCommentVo> getEsComments() {
		return esComments;
	}

	//nl
	private Map<String, SleepAdviceVo> nlAdvices;
	/**
	 * Filled from the "frAdvices" block when the language is "fr". The other fields in this group
	 * follow the same pattern, each with its own block key and language value.
	 */
	private Map<String, SleepAdviceVo> frAdvices;
	private Map<String, SleepCommentVo> nlComments;
	private Map<String, SleepCommentVo> frComments;
	//德语
	private Map<String, SleepAdviceVo> deAdvices;
	//意大利
	private Map<String, SleepAdviceVo> itAdvices;
	private Map<String, SleepCommentVo> deComments;
	private Map<String, SleepCommentVo> itComments;
	//俄语
	private Map<String, SleepAdviceVo> ruAdvices;
	/**
	 * Filled from the "esAdvices" block when the language is "es".
	 */
	private Map<String, SleepAdviceVo> esAdvices;
	private Map<String, SleepCommentVo> ruComments;
	private Map<String, SleepCommentVo> esComments;

	/**
	 * @return the zhAdvices
	 */
	public Map<String, SleepAdviceVo> getZhAdvices() {
		return zhAdvices;
	}

	/**
	 * @param zhAdvices the zhAdvices to set
	 */
	public void setZhAdvices(Map<String, SleepAdviceVo> zhAdvices) {
		this.zhAdvices = zhAdvices;
	}

	/**
	 * @return the enAdvices
	 */
	public Map<String, SleepAdviceVo> getEnAdvices() {
		return enAdvices;
	}

	/**
	 * @param enAdvices the enAdvices to set
	 */
	public void setEnAdvices(Map<String, SleepAdviceVo> enAdvices) {
		this.enAdvices = enAdvices;
	}

	/**
	 * @return the zhComments
	 */
	public Map<String, SleepCommentVo> getZhComments() {
		return zhComments;
	}

	/**
	 * @param zhComments the zhComments to set
	 */
	public void setZhComments(Map<String, SleepCommentVo> zhComments) {
		this.zhComments = zhComments;
	}

	/**
	 * @return the enComments
	 */
	public Map<String, SleepCommentVo> getEnComments() {
		return enComments;
	}

	/**
	 * @param enComments the enComments to set
	 */
	public void setEnComments(Map<String, SleepCommentVo> enComments) {
		this.enComments = enComments;
	}

	/**
	 * @return the zh_tw_Advices
	 */
	public Map<String, SleepAdviceVo> getZh_tw_Advices() {
		return zh_tw_Advices;
	}

	/**
	 * @param zh_tw_Advices the zh_tw_Advices to set
	 */
	public void setZh_tw_Advices(Map<String, SleepAdviceVo> zh_tw_Advices) {
		this.zh_tw_Advices = zh_tw_Advices;
	}

	/**
	 * @return the zh_tw_Comments
	 */
	public Map<String, SleepCommentVo> getZh_tw_Comments() {
		return zh_tw_Comments;
	}

	/**
	 * @param zh_tw_Comments the zh_tw_Comments to set
	 */
	public void setZh_tw_Comments(Map<String, SleepCommentVo> zh_tw_Comments) {
		this.zh_tw_Comments = zh_tw_Comments;
	}

	/**
	 * @return the verson
	 */
	public int getVerson() {
		return Verson;
	}

	/**
	 * @param verson the verson to set
	 */
	public void setVerson(int verson) {
		Verson = verson;
	}

	//解析多条评论
	public Map<String, SleepCommentVo> parseComment(JSONObject json) {
		// Treats each value of json as a comment object. The try sits inside the loop, so a bad
		// entry is dropped alone and the remaining keys still parse. For example, {"a":{full
		// comment},"b":5} yields a map holding only "a".
		Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject advicJson = json.getJSONObject(key);
				SleepCommentVo comm = new SleepCommentVo();
				// All six fields are required. A missing one throws before put, so the whole entry
				// for that key is left out.
				comm.setName(advicJson.getString("name"));
				comm.setGood(jsonArray2List(advicJson.getJSONArray("good")));
				comm.setNormal(jsonArray2List(advicJson
						.getJSONArray("normal")));
				comm.setPoor(jsonArray2List(advicJson.getJSONArray("poor")));
				comm.setWonderful(jsonArray2List(advicJson
						.getJSONArray("wonderful")));
				comm.setRisks(jsonArray2List(advicJson.getJSONArray("risks")));
				maps.put(key, comm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return maps;

	}

	public SleepCommentVo parseSingleComment(JSONObject advicJson) {
		// The fields are read in order, and a JSONException stops at the first one that is
		// missing. The half-filled object is still returned. For example, if "poor" is missing,
		// name, good and normal are set, while poor, wonderful and risks keep their defaults.
		SleepCommentVo comm = new SleepCommentVo();
		try {
			comm.setName(advicJson.getString("name"));
			comm.setGood(jsonArray2List(advicJson.getJSONArray("good")));
			comm.setNormal(jsonArray2List(advicJson.getJSONArray("normal")));
			comm.setPoor(jsonArray2List(advicJson.getJSONArray("poor")));
			comm.setWonderful(jsonArray2List(advicJson
					.getJSONArray("wonderful")));
			comm.setRisks(jsonArray2List(advicJson.getJSONArray("risks")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comm;
	}
	
	public Map<String, SleepAdviceVo> parseAdvice(JSONObject json) {
		// Iterates every key of a language block, which also holds the Comment_* entries that
		// parseJson reads separately.
		Map<String, SleepAdviceVo> maps = new HashMap<String, SleepAdviceVo>();
		Iterator<String> it = json.keys();

		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject jsonObj = json.getJSONObject(key);
				// Only entries that have an "advices" key become advice. Entries without it are
				// skipped silently, with no error.
				if (jsonObj.has("advices")) {
					SleepAdviceVo sleepAdvice = new SleepAdviceVo();
					// Nine further fields are required here. Because put comes last, any one of
					// them missing throws and drops the whole entry, not just the field.
					String name = jsonObj.getString("name");
					sleepAdvice.setName(name);
					sleepAdvice.setAdvices(jsonArray2List(jsonObj
							.getJSONArray("advices")));
					sleepAdvice.setAdvicesTitle(jsonObj
							.getString("advicesTitle"));
					sleepAdvice.setFactor(jsonObj.getString("factor"));
					sleepAdvice.setFactorTitle(jsonObj.getString("factorTitle"));
					sleepAdvice.setRisks(jsonArray2List(jsonObj
							.getJSONArray("risks")));
					sleepAdvice.setRisksTitle(jsonObj.getString("risksTitle"));
					sleepAdvice.setTitle(jsonObj.getString("title"));
					sleepAdvice.setWhat(jsonObj.getString("what"));
					sleepAdvice.setWhatTitle(jsonObj.getString("whatTitle"));
					sleepAdvice.setIconUrl(jsonObj.getString("iconUrl"));
					maps.put(key, sleepAdvice);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return maps;
	}

	public List<String> jsonArray2List(JSONArray json) {
		// Reads the elements by index in array order. An element that getString rejects is
		// skipped, so the list can be shorter than the array and later items move up one index.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			try {
				list.add(json.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public AdviceComment parseJson(String result) {
		// Builds and returns a new instance rather than filling this one, so the receiver's maps
		// and version are left untouched.
		AdviceComment comm = new AdviceComment();
		Log.e(TAG, "parseJson============== result = " + result);
		// A null or empty result skips parsing and returns an instance with version 0 and every
		// map null.
		if (!TextUtils.isEmpty(result)) {

			try {
				JSONObject obj = new JSONObject(result);
				// If "data" is missing, the exception is caught at the end and the same empty
				// instance is returned.
				JSONObject data = obj.getJSONObject("data");
				// The version is set before any language block is read. A later failure therefore
				// still returns the version, with both language maps null.
				comm.setVerson(data.getInt("version"));
				// The language comes from shared global state read at call time. Any value not
				// matched below, including null, falls through to the English branch.
				String language = GlobalInfo.languageAssign;
				if ("zh".equals(language)) {
					JSONObject zhAdvice = data.getJSONObject("zhAdvices");
					// The four comment keys are fixed. If any Comment_* object is missing,
					// getJSONObject throws and the rest of the branch is abandoned, so neither the
					// comments nor the advice for this language get set.
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(zhAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(zhAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(zhAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(zhAdvice
									.getJSONObject("Comment_week")));
					comm.setZhComments(maps);
					// Runs after the comments map is stored, over the same block. A failure inside
					// parseAdvice is caught per entry and does not undo the comments.
					comm.setZhAdvices(parseAdvice(zhAdvice));
				} else if ("zh-tw".equals(language)) {
					// Same steps as the "zh" branch, reading the "zh_twAdvices" block and storing
					// the results through the zh_tw setters.
					JSONObject zh_twAdvice = data.getJSONObject("zh_twAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(zh_twAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(zh_twAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(zh_twAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(zh_twAdvice
									.getJSONObject("Comment_week")));
					comm.setZh_tw_Comments(maps);
					comm.setZh_tw_Advices(parseAdvice(zh_twAdvice));
				} else if ("nl".equals(language)) {
					// Same steps as the "zh" branch, reading the "nlAdvices" block.
					JSONObject nlAdvice = data.getJSONObject("nlAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(nlAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(nlAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(nlAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(nlAdvice
									.getJSONObject("Comment_week")));
					comm.setNlComments(maps);
					comm.setNlAdvices(parseAdvice(nlAdvice));
				} else if ("fr".equals(language)) {
					// Same steps as the "zh" branch, reading the "frAdvices" block.
					JSONObject frAdvice = data.getJSONObject("frAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(frAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(frAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(frAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(frAdvice
									.getJSONObject("Comment_week")));
					comm.setFrComments(maps);
					comm.setFrAdvices(parseAdvice(frAdvice));
				} else if ("de".equals(language)) {
					// Same steps as the "zh" branch, reading the "deAdvices" block.
					JSONObject deAdvice = data.getJSONObject("deAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(deAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(deAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(deAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(deAdvice
									.getJSONObject("Comment_week")));
					comm.setDeComments(maps);
					comm.setDeAdvices(parseAdvice(deAdvice));
				} else if ("it".equals(language)) {
					// Same steps as the "zh" branch, reading the "itAdvices" block.
					JSONObject itAdvice = data.getJSONObject("itAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(itAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(itAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(itAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(itAdvice
									.getJSONObject("Comment_week")));
					comm.setItComments(maps);
					comm.setItAdvices(parseAdvice(itAdvice));
				} else if ("ru".equals(language)) {
					// Same steps as the "zh" branch, reading the "ruAdvices" block.
					JSONObject ruAdvice = data.getJSONObject("ruAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(ruAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(ruAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(ruAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(ruAdvice
									.getJSONObject("Comment_week")));
					comm.setRuComments(maps);
					comm.setRuAdvices(parseAdvice(ruAdvice));
				} else if ("es".equals(language)) {
					// Same steps as the "zh" branch, reading the "esAdvices" block.
					JSONObject esAdvice = data.getJSONObject("esAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(esAdvice
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(esAdvice
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(esAdvice
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(esAdvice
									.getJSONObject("Comment_week")));
					comm.setEsComments(maps);
					comm.setEsAdvices(parseAdvice(esAdvice));
				} else {
					// The fallback for every unmatched language value. It requires an "enAdvices"
					// block, and without one the maps stay null.
					JSONObject enAdvices = data.getJSONObject("enAdvices");
					Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
					maps.put("Comment_day",
							parseSingleComment(enAdvices
									.getJSONObject("Comment_day")));
					maps.put("Comment_night",
							parseSingleComment(enAdvices
									.getJSONObject("Comment_night")));
					maps.put("Comment_month",
							parseSingleComment(enAdvices
									.getJSONObject("Comment_month")));
					maps.put("Comment_week",
							parseSingleComment(enAdvices
									.getJSONObject("Comment_week")));
					comm.setEnComments(maps);
					comm.setEnAdvices(parseAdvice(enAdvices));
				}
			} catch (Exception e1) {
				// The catch takes any Exception, so a malformed string, a missing key or a wrong
				// type all end here. The caller gets whatever was set on comm before the failure.
				e1.printStackTrace();
			}

		}

		// Always returns a non-null instance. Callers must check the language maps for null
		// instead of expecting an exception.
		return comm;
	}	
	/**
	 * @param nlAdvices the nlAdvices to set
	 */  
	public void setNlAdvices(Map<String, SleepAdviceVo> nlAdvices) {
		// Called by the "nl" branch of parseJson on the new instance it returns.
		this.nlAdvices = nlAdvices;
	}
	/**
	 * @param frAdvices the frAdvices to set
	 */
	public void setFrAdvices(Map<String, SleepAdviceVo> frAdvices) {
		this.frAdvices = frAdvices;
	}

	/**
	 * @param nlComments the nlComments to set
	 */
	public void setNlComments(Map<String, SleepCommentVo> nlComments) {
		this.nlComments = nlComments;
	}
	/**
	 * @param frComments the frComments to set
	 */
	public void setFrComments(Map<String, SleepCommentVo> frComments) {
		this.frComments = frComments;
	}
	/**
	 * @param deAdvices the deAdvices to set
	 */
	public void setDeAdvices(Map<String, SleepAdviceVo> deAdvices) {
		this.deAdvices = deAdvices;
	}
	/**
	 * @param itAdvices the itAdvices to set
	 */
	public void setItAdvices(Map<String, SleepAdviceVo> itAdvices) {
		this.itAdvices = itAdvices;
	}
	/**
	 * @param deComments the deComments to set
	 */
	public void setDeComments(Map<String, SleepCommentVo> deComments) {
		this.deComments = deComments;
	}
	/**
	 * @param itComments the itComments to set
	 */
	public void setItComments(Map<String, SleepCommentVo> itComments) {
		this.itComments = itComments;
	}
	/**
	 * @param ruAdvices the ruAdvices to set
	 */
	public void setRuAdvices(Map<String, SleepAdviceVo> ruAdvices) {
		this.ruAdvices = ruAdvices;
	}
	/**
	 * @param esAdvices the esAdvices to set
	 */
	public void setEsAdvices(Map<String, SleepAdviceVo> esAdvices) {
		this.esAdvices = esAdvices;
	}
	/**
	 * @param ruComments the ruComments to set
	 */
	public void setRuComments(Map<String, SleepCommentVo> ruComments) {
		// Called by the "ru" branch of parseJson. The comment map passed in holds the four fixed
		// Comment_* keys.
		this.ruComments = ruComments;
	}
	/**
	 * @param esComments the esComments to set
	 */
	public void setEsComments(Map<String, SleepCommentVo> esComments) {
		this.esComments = esComments;
	}
}
