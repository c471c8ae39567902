package com.pelrerex.pro.server.impl;

import com.google.gson.Gson;
import com.renledex.jni.SleepAnalysis_Out;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.MySleepScortPoint;
import com.pelrerex.pro.bean.PointsBean;
import com.pelrerex.pro.bean.Report_Advice;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.server.AnalysisServer;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Builds the night, week and month comments. A night is stored (Analysis.advice) as keys only:
 * the comment level, which of its texts, and the factors that cost points, so that the texts are
 * looked up in the advice data of the current language when shown.
 */
public class AnalysisServerImpi extends AnalysisServer {

	private static final String TAG = AnalysisServerImpi.class.getSimpleName();

	/** factor keys: the advice entry names in the advice data */
	private static final String SLEEP_DURATION = "sleepDuration";
	private static final String FALL_ASLEEP = "fallAsleep";
	private static final String WAKE_TIMES = "wakeTimes";
	private static final String DEEP_SLEEP = "deepSleep";
	private static final String BENIGN_SLEEP = "benignSleep";
	private static final String BED_TIME = "bedTime";
	private static final String BODY_MOVE = "bodyMove";
	private static final String SLEEP_EFFICIENCY = "sleepEfficiency";

	/** advices shown under a week or month comment */
	private static final int REPORT_ADVICE_COUNT = 3;

	private static final String[] LEVELS = { "poor", "normal", "good", "wonderful" };

	private final Random random = new Random();

	/** what Analysis.advice holds for one night */
	private static class NightKey {
		String level;
		int index;
		List<AdviceKey> keys;
	}

	/**
	 * Fetches the advice data when the server has a newer version than the stored one, and stores
	 * the reply as ReadAssetAdvice does. Runs on its own thread.
	 */
	@Override
	public void DownCommentDataFromServer(final int version) {
		final AdviceCommentDao dao = new AdviceCommentDao();
		if (version <= dao.getVersion()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Map<String, String> args = new HashMap<String, String>();
				args.put("version", String.valueOf(dao.getVersion()));
				try {
					String res = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_ADVICECOMMENT, args);
					if (res == null) {
						return;
					}
					JSONObject json = new JSONObject(res);
					JSONObject data = json.optJSONObject("data");
					if (json.optInt("status") == 0 && data != null && data.optInt("version") > dao.getVersion()) {
						dao.setComment(res, data.optInt("version"));
					}
				} catch (Exception e) {
					LogCustom.e(TAG, "DownCommentDataFromServer: " + e);
				}
			}
		}.start();
	}

	@Override
	public Report_Advice getWeekComment(List<Analysis> thisWeek, List<Analysis> lastWeek, AdviceComment adviceCalss) {
		return getReport(thisWeek, lastWeek, adviceCalss, Comment_week, null);
	}

	@Override
	public Report_Advice getMonthComment(List<Analysis> myData, List<Analysis> lastData, AdviceComment adviceClass,
			List<Summary> sumarr) {
		return getReport(myData, lastData, adviceClass, Comment_month, sumarr);
	}

	/**
	 * The third argument is not used: callers pass the time zone there, and the score is read from
	 * sleepa.sleepScore.
	 */
	@Override
	public String getNightCommentAndFactorKey(SleepAnalysis_Out sleepa, AdviceComment adviceClass, float score,
			MySleepScortPoint sleepScortPoint) {
		NightKey night = new NightKey();
		night.level = LEVELS[SleepUtil.getSleepLevel(sleepa.sleepScore) - 1];
		night.index = randomIndex(getComments(adviceClass), Comment_night, night.level);

		Map<String, Integer> points = new LinkedHashMap<String, Integer>();
		points.put(SLEEP_DURATION, (int) sleepa.md_sleep_time_decrease_scale);
		points.put(FALL_ASLEEP, (int) sleepa.md_fall_asleep_time_decrease_scale);
		points.put(WAKE_TIMES, (int) sleepa.md_wake_cnt_decrease_scale);
		points.put(DEEP_SLEEP, (int) sleepa.md_perc_deep_decrease_scale);
		points.put(BED_TIME, (int) sleepa.md_start_time_decrease_scale);
		if (sleepScortPoint != null) {
			points.put(BENIGN_SLEEP, sleepScortPoint.getBenignSleepLow());
			points.put(BODY_MOVE, sleepScortPoint.getBodyMoveLevel());
			points.put(SLEEP_EFFICIENCY, sleepScortPoint.getPelrerexEfficientLow());
		}
		night.keys = new ArrayList<AdviceKey>();
		for (Map.Entry<String, Integer> e : sortByPoints(points)) {
			AdviceKey key = new AdviceKey();
			key.setName(e.getKey());
			key.setDeductMark(String.valueOf(e.getValue()));
			night.keys.add(key);
		}
		return new Gson().toJson(night);
	}

	/**
	 * Turns a stored night (see getNightCommentAndFactorKey) into the comment text of the given
	 * comment key and the advices of its factors, in the current language. Unknown input gives an
	 * empty comment and no advices.
	 */
	@Override
	public CommentAdvice parseComment(String comment, String key) {
		CommentAdvice result = new CommentAdvice();
		result.commentStr = "";
		result.adviceVos = new ArrayList<PointsBean>();
		NightKey night = parseNight(comment);
		if (night == null) {
			return result;
		}
		AdviceComment advice = loadAdviceComment();
		result.commentStr = commentText(getComments(advice), key, night.level, night.index);
		Map<String, SleepAdviceVo> advices = getAdvices(advice);
		if (night.keys != null && advices != null) {
			for (AdviceKey k : night.keys) {
				SleepAdviceVo vo = advices.get(k.getName());
				if (vo != null) {
					result.adviceVos.add(new PointsBean(k.getName(), parseInt(k.getDeductMark()), vo));
				}
			}
		}
		return result;
	}

	private Report_Advice getReport(List<Analysis> data, List<Analysis> lastData, AdviceComment adviceClass,
			String commentKey, List<Summary> summaries) {
		int score = averageScore(data);
		if (score < 0 && summaries != null && summaries.size() > 0) {
			int sum = 0;
			for (Summary s : summaries) {
				sum += s.getScore();
			}
			score = sum / summaries.size();
		}
		List<PointsBean> advices = new ArrayList<PointsBean>();
		if (score < 0) {
			return new Report_Advice("", advices, 0, averageScore(lastData));
		}
		Map<String, SleepCommentVo> comments = getComments(adviceClass);
		String level = LEVELS[SleepUtil.getSleepLevel(score) - 1];
		String comment = commentText(comments, commentKey, level, randomIndex(comments, commentKey, level));

		// points lost per factor over the period, averaged per night
		Map<String, Integer> points = new HashMap<String, Integer>();
		int nights = 0;
		if (data != null) {
			for (Analysis analysis : data) {
				NightKey night = parseNight(analysis.getAdvice());
				if (night == null || night.keys == null) {
					continue;
				}
				nights++;
				for (AdviceKey k : night.keys) {
					Integer p = points.get(k.getName());
					points.put(k.getName(), (p == null ? 0 : p) + parseInt(k.getDeductMark()));
				}
			}
		}
		Map<String, SleepAdviceVo> adviceMap = getAdvices(adviceClass);
		if (adviceMap != null) {
			for (Map.Entry<String, Integer> e : sortByPoints(points)) {
				SleepAdviceVo vo = adviceMap.get(e.getKey());
				if (vo != null && advices.size() < REPORT_ADVICE_COUNT) {
					advices.add(new PointsBean(e.getKey(), Math.round((float) e.getValue() / nights), vo));
				}
			}
		}
		return new Report_Advice(comment, advices, score, averageScore(lastData));
	}

	/** entries with points above 0, most points first */
	private static List<Map.Entry<String, Integer>> sortByPoints(Map<String, Integer> points) {
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>();
		for (Map.Entry<String, Integer> e : points.entrySet()) {
			if (e.getValue() != null && e.getValue() > 0) {
				list.add(e);
			}
		}
		Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				return b.getValue() - a.getValue();
			}
		});
		return list;
	}

	/** -1 when there is no data */
	private static int averageScore(List<Analysis> data) {
		if (data == null || data.size() == 0) {
			return -1;
		}
		int sum = 0;
		for (Analysis analysis : data) {
			sum += analysis.getScale();
		}
		return sum / data.size();
	}

	private int randomIndex(Map<String, SleepCommentVo> comments, String key, String level) {
		List<String> texts = getTexts(comments, key, level);
		return texts == null || texts.size() == 0 ? 0 : random.nextInt(texts.size());
	}

	private static String commentText(Map<String, SleepCommentVo> comments, String key, String level, int index) {
		List<String> texts = getTexts(comments, key, level);
		if (texts == null || texts.size() == 0) {
			return "";
		}
		return comments.get(key).getSleepComment(level, index);
	}

	private static List<String> getTexts(Map<String, SleepCommentVo> comments, String key, String level) {
		SleepCommentVo vo = comments == null ? null : comments.get(key);
		if (vo == null) {
			return null;
		}
		if ("poor".equals(level)) {
			return vo.getPoor();
		} else if ("normal".equals(level)) {
			return vo.getNormal();
		} else if ("good".equals(level)) {
			return vo.getGood();
		} else if ("wonderful".equals(level)) {
			return vo.getWonderful();
		}
		return null;
	}

	private static NightKey parseNight(String comment) {
		try {
			return new Gson().fromJson(comment, NightKey.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static AdviceComment loadAdviceComment() {
		return new AdviceComment().parseJson(new AdviceCommentDao().getComment());
	}

	/** AdviceComment.parseJson fills the maps of one language only: the first non-null one */
	private static Map<String, SleepCommentVo> getComments(AdviceComment a) {
		if (a == null) {
			return null;
		}
		return firstNonNull(a.getZhComments(), a.getZh_tw_Comments(), a.getNlComments(), a.getFrComments(),
				a.getDeComments(), a.getItComments(), a.getRuComments(), a.getEsComments(), a.getEnComments());
	}

	private static Map<String, SleepAdviceVo> getAdvices(AdviceComment a) {
		if (a == null) {
			return null;
		}
		return firstNonNull(a.getZhAdvices(), a.getZh_tw_Advices(), a.getNlAdvices(), a.getFrAdvices(),
				a.getDeAdvices(), a.getItAdvices(), a.getRuAdvices(), a.getEsAdvices(), a.getEnAdvices());
	}

	@SafeVarargs
	private static <T> T firstNonNull(T... maps) {
		for (T map : maps) {
			if (map != null) {
				return map;
			}
		}
		return null;
	}
}
