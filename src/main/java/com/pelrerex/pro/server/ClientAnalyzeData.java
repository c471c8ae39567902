/*
 * Turns one night of sleep monitoring data into stored and uploaded records, through three entry
 * points: raw device arrays run through SleepHelperJni, an app-side Algorithm_OUT_ACT result, or
 * raw arrays run through MilkyAnalysJni. Each path fills a Detail, an Analysis and a Summary. It
 * asks AnalysisServer for a night comment, using advice text from AdviceCommentDao. It then writes
 * detail, analysis and summary through their DAOs, in that order. When the record's member id
 * equals GlobalInfo.userInfo.userId, the static update2Server posts the three records as one JSON
 * history entry. A failed upload is kept through UpHistoryErrDao.
 */
package com.pelrerex.pro.server;

import com.google.gson.Gson;
import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.jni.SleepAnalysis_Out;
import com.renledex.jni.SleepHelperJni;
import com.renledex.jni.milky.MilkyAnalysJni;
import com.renledex.jni.milky.MilkyAnalysOut;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.bean.HttpResult;
import com.pelrerex.pro.bean.MySleepScortPoint;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AdviceCommentDao;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.server.impl.AdviceComment;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.utils.FileUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.utils.TraceLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientAnalyzeData {

	private String ArithmeticVer = "";
	
	/**
	 * Runs the native sleep analysis and maps its output onto a new Analysis, including year,
	 * month and week derived from StartTime and a generated advice string. Returns null only when
	 * the native call throws; the caller treats null as "do not save".
	 */
	private Analysis AnalyzeData(int StartTime, float TimeZone, byte sex,
			byte offset, byte[] Breathrate, byte[] heartrate, byte[] status,
			byte[] statusValue, int memberId, int source) {
		SleepHelperJni helper = new SleepHelperJni();
		// TimeZone arrives in hours and the native call wants seconds, e.g. 8 gives 28800 and -5.5
		// gives -19800; the cast truncates any fraction of a second.
		int tmpTimeZone = (int) (TimeZone * 60 * 60);
		SleepAnalysis_Out sleepanalysis;
		try {
			// The record count passed to the native code is Breathrate.length, so the other three
			// arrays are expected to cover at least that many entries.
			sleepanalysis = helper.sleepAnalysis(StartTime, tmpTimeZone, sex,
					offset, Breathrate.length, Breathrate, heartrate, status,
					statusValue, (byte) source); // 算法处理函数
		} catch (Exception e) {
			e.printStackTrace();
			TraceLog.LogAction(TraceLog.AnalyData, 0);
			return null;
		}

		Analysis analysis = new Analysis();
			String Version = sleepanalysis.getMajor() + "." + sleepanalysis.getMinor()
					+ "." + sleepanalysis.getMinor_2();
			analysis.setAnalyVersion(Version);
		
			analysis.setApneaCount(sleepanalysis.MdBreathStopCnt); // 呼吸暂停次数
			analysis.setApneaDuration(sleepanalysis.MdBreathStopAllTime); // 呼吸暂停时间
			analysis.setAsleepTime(sleepanalysis.MdFallasleepTime); // 入睡时间
			analysis.setAvgBreathRate(sleepanalysis.MdAverBreathRate);
			analysis.setAvgHeartRate(sleepanalysis.MdAverHeartRate);
			analysis.setBodyMoveCount(sleepanalysis.MdBodyMoveCnt); // 体动次数
			analysis.setBradycardiaDuration(sleepanalysis.MdHeartRateLowAllTime); // 心跳过慢时间
			analysis.setBradypneaDuration(sleepanalysis.MdBreathRateLowAllTime); // 呼吸过慢时间
			analysis.setDeepSleepDuration(sleepanalysis.MdDeepAllTime); // 深度睡眠时间
			analysis.setDuration(sleepanalysis.mdSleepAllTime); // 总睡眠时间 总时间
			analysis.setHeartbeatPauseCount(sleepanalysis.MdHeartStopCnt); // 暂停心跳次数
			analysis.setHeartbeatPauseDuration(sleepanalysis.MdHeartStopAllTime); // 心跳暂停时间
			analysis.setLightSleepDuration(sleepanalysis.MdLightAllTime); // 浅睡时间
			analysis.setMaxBreathRate(sleepanalysis.MdBreathRateMax);
			analysis.setMaxHeartRate(sleepanalysis.MdHeartRateMax);
			analysis.setMdDeepSleepPerc(sleepanalysis.MdDeepSleepPerc);
			analysis.setMdLightSleepPerc(sleepanalysis.MdLightSleepPerc);
			analysis.setMdRemSleepPerc(sleepanalysis.MdRemSleepPerc);
			analysis.setMdWakeSleepPerc(sleepanalysis.MdWakeSleepPerc);

			analysis.setMdWakeUpTime(sleepanalysis.MdWakeUpTime);
			analysis.setMemberId(memberId);
			analysis.setMinBreathRate(sleepanalysis.MdBreathRateMin);
			analysis.setMinHeartRate(sleepanalysis.MdHeartRateMin);
			// shorts holds year at index 0, month at 1 and week at 2, read below for the Analysis
			// date fields.
			short[] shorts = TimeUtill.getSleepTimeInfo(StartTime, TimeZone);
			analysis.setMonth((byte) shorts[1]);
			analysis.setOutOfBedCount(sleepanalysis.MdLeaveBedCnt); // 离床次数
			analysis.setOutOfBedDuration(sleepanalysis.MdLeaveBedAllTime); // 离床时间
			analysis.setRemSleepDuration(sleepanalysis.MdRemAllTime); // 中度睡眠时间

			analysis.setScale(sleepanalysis.sleepScore);// 算法计算睡眠得分(0~100)
			analysis.setSleepState(sleepanalysis.SleepStages); // 睡眠状态数组
			analysis.setStartTime(StartTime); // 记录开始时间
			analysis.setTachycardiaDuration(sleepanalysis.MdHeartRateHigthAllTime); // 心跳过快时间
			analysis.setTachypneaDuration(sleepanalysis.MdBreathRateHigthAllTime); // 呼吸过快时间
			analysis.setTurningOverCount(sleepanalysis.MdTurnOverCnt); // 翻身次数
			analysis.setWake(sleepanalysis.MdWakeAllTime);
			analysis.setWakeTimes(sleepanalysis.MdWakeAllTimes); // 清醒次数
			analysis.setWeek((byte) shorts[2]);
			analysis.setYear(shorts[0]);
			analysis.setSleepCurveArray(sleepanalysis.SleepCycle_plot);
			analysis.setSleepEventArray(sleepanalysis.SleepFlag_array);
		
		// The advice string comes from the analyser output plus comment templates parsed from the
		// stored JSON. Only the benign-sleep factor of scortPoint is filled on this path.
		AnalysisServer server = new AnalysisServerImpi();
		AdviceCommentDao adviceComment = new AdviceCommentDao();
		String comm = adviceComment.getComment();

		AdviceComment adviceComm = new AdviceComment();
		adviceComm = adviceComm.parseJson(comm);
		MySleepScortPoint scortPoint = new MySleepScortPoint();
		scortPoint
				.setBenignSleepLow(sleepanalysis.md_perc_effective_sleep_decrease_scale);
		String pointStr = server.getNightCommentAndFactorKey(sleepanalysis,
				adviceComm, TimeZone, scortPoint);
		analysis.setAdvice(pointStr);
		
		TraceLog.LogAction(TraceLog.AnalyData, 1);
		return analysis;
	}

	/**
	 * Entry point for device data: the Detail arrays are narrowed to bytes, analysed, copied back
	 * into detail and summ, saved locally, then uploaded for the logged-in member only. Both
	 * detail and summ are changed in place.
	 */
	public void analyzeDataAndSave2Server(int StartTime, float TimeZone,
			byte sex, byte offset, Detail detail, Summary summ) {
		// Each int array is converted to a byte array because the native analyser takes byte
		// arrays.
		byte[] heartrate = SleepUtil.int2ByteArray(detail.getHeartRate());
		byte[] Breathrate = SleepUtil.int2ByteArray(detail.getBreathRate());
		byte[] status = SleepUtil.int2ByteArray(detail.getStatus());
		byte[] statusValue = SleepUtil.int2ByteArray(detail.getStatusValue());
		Analysis analysis = AnalyzeData(StartTime, TimeZone, sex, offset,
				Breathrate, heartrate, status, statusValue, summ.getMemberId(), summ.getSource());
		// 分析失败时不保存
		if (analysis == null) {
			return;
		}

		// 更新详细数据和详细生成的详细数据
		detail.setSleepState(analysis.getSleepState());
		detail.setSleep_Curve(analysis.getSleepCurveArray());
		detail.setSleep_Event(analysis.getSleepEventArray());
		detail.checkArray();
		// 更新平均数据和分析生成的平均数据
		summ.setScore(analysis.getScale());
		summ.setArithmeticVer(analysis.getAnalyVersion());
		// saveInfo holds the detail's own JSON for the local row; update2Server blanks it again
		// before upload.
		String saveInfo = detail.toJson(detail);
		detail.setSaveInfo(saveInfo);
		AnalysisDao analyDao = new AnalysisDao();
		DetailDao detailDao = new DetailDao();
		SummaryDao summDao = new SummaryDao();
		// Detail, analysis and summary are written in this order. An SQLException is only logged,
		// and the later rows are skipped. The upload below still runs either way.
		try {
			detailDao.create(detail, TimeZone);
			analyDao.create(analysis, TimeZone);
			summDao.create(summ);
			TraceLog.LogAction(TraceLog.Save2Sqlite, 1);
		} catch (SQLException e) {
			TraceLog.LogAction(TraceLog.Save2Sqlite, 0);
			e.printStackTrace();
		}
		// 更新到服务器
		if (summ.getMemberId() == GlobalInfo.userInfo.userId) {
			update2Server(summ, detail, analysis);
		}
	}

	/**
	 * Builds a single-entry history list, serialises it with Gson, turns the motion array fields
	 * into real JSON arrays and posts it as the "historyList" form field. Being static
	 * synchronized, uploads from any instance run one at a time. A non-zero status, an unparsable
	 * reply or an exception all lead to the payload being stored with the member id.
	 */
	private synchronized static void update2Server(Summary summ, Detail detail,
			Analysis analysis) {
		HistoryDwon_Data_bean bean = new HistoryDwon_Data_bean();
		bean.setAnalysis(analysis);
		// Clearing saveInfo keeps the local JSON copy out of the uploaded payload. Callers have
		// already saved the detail before this point.
		detail.setSaveInfo("");
		bean.setDetail(detail);
		// Time zones whose magnitude is under 100 are taken to be hours and turned into seconds,
		// e.g. 8 becomes 28800 and -5 becomes -18000. Values already in seconds, like 28800 or
		// -18000, are left alone. This changes the caller's summary in place.
		if(Math.abs(summ.getTimezone()) < 100) {
			summ.setTimezone(summ.getTimezone()*3600);
		}
		bean.setSummary(summ);
		List<HistoryDwon_Data_bean> list = new ArrayList<HistoryDwon_Data_bean>();
		list.add(bean);
		Gson gson = new Gson();
		String str = gson.toJson(list);
		// The Gson output is rewritten so motionDensityArray and motionIntensityArray are sent as
		// arrays rather than quoted strings.
		str = replaceArrayWithString(str);
		// 上传服务器
		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		// The start time and member are recorded in SleepDataRemarkDao before the request is sent.
		// The same call is repeated after a successful reply.
		remark.saveSleepData(summ.getStartTime(),summ.getMemberId());
		Map<String, String> map = new HashMap<String, String>();
		map.put("historyList", str);
		String strResult = null;
		try {
			strResult = HttpUtil
					.sendPost(WebUrlConfig.URL_UPLOAD_HISTORY, map);
			HttpResult result = HttpResult.parse(strResult);
			// A reply counts as accepted only when it parses and its status is 0.
			if (result != null && result.getStatus() == 0) {
				SleepDataRemarkDao remarkDao = new SleepDataRemarkDao();
				remarkDao.saveSleepData(summ.getStartTime(),	summ.getMemberId());
				TraceLog.LogAction(TraceLog.upData2Web, 1);
			} else {
				// 更新错误 保存到本地
				UpHistoryErrDao dao = new UpHistoryErrDao();
				dao.create(str, summ.getMemberId());
				TraceLog.LogAction(TraceLog.upData2Web, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The raw reply, which is null if sendPost itself threw, is written to a file before
			// the payload is kept locally.
			FileUtil.writeSDFileThread("report:    " + strResult);
			TraceLog.LogAction(TraceLog.upData2Web, 0);
			// 更新错误 保存到本地
			UpHistoryErrDao dao = new UpHistoryErrDao();
			dao.create(str, summ.getMemberId());
		}
	}

	/**
	 * Entry point for app-side monitoring, which has no heart or breath rate. The already computed
	 * Algorithm_OUT_ACT is reshaped into Summary, Detail and Analysis, then saved and uploaded
	 * like the other paths. temp, humi, noise and light are environment series; only temp is
	 * tested for null.
	 */
	public void analyzeAppRealData(int startTime, int memberId,
			String deviceId, Algorithm_OUT_ACT out_act,int[] temp,int[] humi,int[] noise,int[] light	) {
		Summary summary = new Summary();
		summary.setStartTime(startTime);
		summary.setMemberId(memberId);
		summary.setTimezone(TimeUtill.GetTimeZone());
		summary.setDeviceId(deviceId);
		// Each record is one minute: 60 seconds per step, and the record count equals
		// getMonitormins().
		summary.setTimeStep((short) 60);
		summary.setSource(SleepConfig.Source_App);
		summary.setArithmeticVer(out_act.getAnalysVer());// 分析版本
		short monitorTime = out_act.getMonitormins();
		summary.setRecordCount(monitorTime); // 数据条数
		
		Detail detail = new Detail();
		detail.setStartTime(startTime);
		detail.setMemberId(memberId);
		// Every per-minute array is sized from monitormins. getSleep_stage() and
		// getMotion_intensity() must hold at least that many entries, or the loop throws.
		int len = monitorTime;
		int[] heartRate =new int[len];
		int[] breakRate = new int[len];
		int[] statusType=new int[len];
		byte[] sleepStage = new byte[len];
		int[] motionInt=new int[len];
		// Heart and breath rate are filled with -1 and status with 7 for every minute. Stage and
		// motion are copied from the algorithm output, and stages are narrowed to byte.
		for(int i=0;i<breakRate.length;i++){
			heartRate[i]=-1;
			breakRate[i]=-1;
			statusType[i]=7;
			sleepStage[i]=(byte) out_act.getSleep_stage()[i];
			motionInt[i]=out_act.getMotion_intensity()[i];
		}
		
		detail.setBreathRate(breakRate);
		detail.setHeartRate(heartRate);
		detail.setSleepState(sleepStage);
		detail.setStatus(statusType);
		detail.setStatusValue(motionInt);
		detail.setSleep_Curve(out_act.getSleep_curve());
		detail.setSleep_Event(out_act.getSleep_event());
		
		// A null temp means no environment data, so all seven environment arrays are stored empty.
		// Otherwise humidity, light, noise and temp come from the arguments, and CO2 and the two
		// m-prefixed arrays stay empty.
		if (temp == null) {
			detail.seteCo2(new int[0]);
			detail.seteHumidity(new int[0]);
			detail.seteLight(new int[0]);
			detail.seteNoise(new int[0]);
			detail.seteTemp(new int[0]);
			detail.setmHumidity(new int[0]);
			detail.setmTemp(new int[0]);
		}else{
			detail.seteHumidity(humi);
			detail.seteLight(light);
			detail.seteNoise(noise);
			detail.seteTemp(temp);
			detail.seteCo2(new int[0]);
			detail.setmHumidity(new int[0]);
			detail.setmTemp(new int[0]);
		}
		Analysis analysis = new Analysis();
		analysis.setStartTime(startTime);
		analysis.setMemberId(memberId);
		
		analysis.setAsleepTime(out_act.getLatencymins());// 分析算法入睡时长
		analysis.setScale(out_act.getSleepscore());// 算法计算睡眠得分(0~100)
		summary.setScore(analysis.getScale());
		analysis.setSleepEfficient(out_act.getSleepefficient());
		// Sleep time is monitored minutes minus wake-after-getup minutes minus latency, e.g. 480 -
		// 20 - 15 = 445 minutes.
		int sleepTime =(monitorTime-out_act.getGetupwakemins()-out_act.getLatencymins());
		analysis.setDuration(sleepTime);//睡眠时长
		// Body move level is set to 1 here and replaced further down by getMotionfreq().
		analysis.setBodyMoveLevel(1);
		analysis.setAvgBreathRate(SleepConfig.BreathAndHeartInvoid);
		analysis.setAvgHeartRate(SleepConfig.BreathAndHeartInvoid);
		analysis.setWakeTimes(out_act.getWaketimesdurs());
		analysis.setMdDeepSleepPerc(out_act.getDeeppercent());
		analysis.setMdRemSleepPerc(out_act.getTranspercent());
		analysis.setMdLightSleepPerc(out_act.getLightpercent());
		analysis.setMdWakeSleepPerc(out_act.getWakepercent());
		// Deep sleep minutes are derived from the percentage with integer division, e.g. 25 * 480
		// / 100 = 120, and 33 * 100 / 100 = 33.
		analysis.setDeepSleepDuration(out_act.getDeeppercent()*(monitorTime)/100);
		analysis.setOutOfBedCount((short) -1);
		analysis.setBodyMoveLevel(out_act.getMotionfreq());
		analysis.setSleepCurveArray(out_act.getSleep_curve());
		analysis.setSleepEventArray(out_act.getSleep_event());
		analysis.setSleepState(sleepStage);
		analysis.setMotionIntensityArray(motionInt);
		analysis.setMdWakeUpTime(out_act.getGetupwakemins());
		
		// A bare SleepAnalysis_Out carries only the fields the comment generator reads on this
		// path: wake count, score and the scoring items.
		SleepAnalysis_Out sleepanalysis=new SleepAnalysis_Out();
		sleepanalysis.MdWakeAllTimes = (short) analysis.getWakeTimes();
		sleepanalysis.md_sleep_time_decrease_scale = out_act.getMarkitem01();
		sleepanalysis.sleepScore = out_act.getSleepscore();
		sleepanalysis.md_fall_asleep_time_decrease_scale=out_act.getMarkitem02();
		sleepanalysis.md_wake_cnt_decrease_scale=out_act.getMarkitem03();
		MySleepScortPoint scortPoint = new MySleepScortPoint();
		scortPoint.setBenignSleepLow(out_act.getMarkitem05());
		scortPoint.setBodyMoveLevel(out_act.getMarkitem06());
		sleepanalysis.md_perc_deep_decrease_scale=(byte) out_act.getMarkitem07();
		scortPoint.setPelrerexEfficientLow(out_act.getMarkitem04());
		
		AnalysisServer server = new AnalysisServerImpi();
		AdviceCommentDao adviceComment = new AdviceCommentDao();
		String comm = adviceComment.getComment();

		AdviceComment adviceComm = new AdviceComment();
		adviceComm = adviceComm.parseJson(comm);
		String pointStr = server.getNightCommentAndFactorKey(sleepanalysis,adviceComm, TimeUtill.GetTimeZone(), scortPoint);
		analysis.setAdvice(pointStr);
		String saveInfo = detail.toJson(detail);
		detail.setSaveInfo(saveInfo);
		
		AnalysisDao analyDao = new AnalysisDao();
		DetailDao detailDao = new DetailDao();
		SummaryDao summDao = new SummaryDao();
		try {
			detailDao.create(detail, TimeUtill.GetTimeZone());
			analyDao.create(analysis, TimeUtill.GetTimeZone());
			summDao.create(summary);
			TraceLog.LogAction(TraceLog.Save2Sqlite, 1);
		} catch (SQLException e) {
			TraceLog.LogAction(TraceLog.Save2Sqlite, 0);
			e.printStackTrace();
		}
		// 更新到服务器
		analysis.setSleepState(detail.getSleepState());
		analysis.setSleepCurveArray(out_act.getSleep_curve());
		analysis.setSleepEventArray(out_act.getSleep_event());
		if (summary.getMemberId() == GlobalInfo.userInfo.userId) {
			update2Server(summary, detail, analysis);
		}

	}  
	 	/**
	 	 * Entry point for raw arrays analysed with MilkyAnalysJni. Records the analyser flags as
	 	 * invalid are dropped with false, and nothing is stored. Otherwise summary is changed in
	 	 * place, the records are built, saved, marked and possibly uploaded, and true is returned
	 	 * even if the database write failed.
	 	 */
	 	public boolean milkyAnalysDataAndUpdate2Server(Summary summary,
			int[] Breathrate, int[] heartrate, int[] status) {

		MilkyAnalysJni jniHelper = new MilkyAnalysJni();

		//参数转化
		char[] breathrate_array= SleepUtil.int2CharArray(Breathrate);
		char[] heartrate_array= SleepUtil.int2CharArray(heartrate);
		char[] flag_array=SleepUtil.int2CharArray(status);
	
		MilkyAnalysOut analysOut=jniHelper.milkyAnalysis(summary.getStartTime(),
				 breathrate_array, heartrate_array, flag_array,0);
	
		//排除异常数据
		if(analysOut.getFlaginvalid()!=0&&summary.getRecordCount()<=270) {
			LogUtil.logE("过滤掉一条异常数据，数据长度："+summary.getRecordCount());
			LogUtil.logTemp("过滤掉一条长度异常数据---startTime:"+summary.getStartTime()+"---recordCount:"+summary.getRecordCount());
			return false;
		}else if((analysOut.getFlaginvalid()&0x0300)!=0) {
			LogUtil.logE("过滤掉一条Flaginvalid() & 0x0300) != 0异常数据");
			LogUtil.logTemp("过滤掉一条Flaginvalid() & 0x0300) != 0异常数据---startTime:"+summary.getStartTime()+"---recordCount:"+summary.getRecordCount());
			return false;
		}
		// The analyser's offset is in minutes, so it is multiplied by 60 and added to the start
		// time in seconds, e.g. offset 12 moves the start 720 seconds later. The unshifted start
		// is kept as the origin start time.
		int realStartTime = summary.getStartTime() + (analysOut.getOffsetMS() * 60);
		summary.setOriginStartTime(summary.getStartTime());
		summary.setStartTime(realStartTime);
		summary.setArithmeticVer(analysOut.getAnalysVer());// 分析版本
		// From here on the record count is the analyser's monitored minutes, not the length of the
		// input arrays.
		summary.setRecordCount(analysOut.getMonitormins()); 
		
		Detail detail = new Detail();
		detail.setStartTime(summary.getStartTime());
		detail.setMemberId(summary.getMemberId());
		
		int monitormins = analysOut.getMonitormins();
		byte[] SleepStages=new byte[monitormins];//睡眠状态
		float[] SleepCycle_plot =new float[monitormins];//睡眠变化曲线
		short[] SleepFlag_array = new short[monitormins];
		int[] Motion_intensity=new int[monitormins];

		// Per-minute motion, stage, curve and event values are copied for monitormins entries. The
		// analyser arrays must be at least that long.
		for(int i=0;i<monitormins;i++){

			Motion_intensity[i]=analysOut.getMotion_intensity()[i];

			byte tmpStage = (byte) analysOut.getSleep_stage()[i];
			// Stage value 5 is stored as 4, so saved stages never contain 5.
			if (tmpStage == 5) {
			tmpStage = 4;
			}
			SleepStages[i]=tmpStage;

			SleepCycle_plot[i]=  analysOut.getSleep_curve()[i];
			SleepFlag_array[i]=  analysOut.getSleep_event()[i];

		}
		
		// The raw breath, heart and status arrays are stored unchanged, so their length may differ
		// from the monitormins-long arrays set next to them.
		detail.setBreathRate(Breathrate);
		detail.setHeartRate(heartrate);
		detail.setStatus(status);
		detail.setSleepState(SleepStages);
		detail.setStatusValue(Motion_intensity);
		detail.setSleep_Curve(SleepCycle_plot);
		detail.setSleep_Event(SleepFlag_array);
		
		detail.seteCo2(new int[0]);
		detail.seteHumidity(new int[0]);
		detail.seteLight(new int[0]);
		detail.seteNoise(new int[0]);
		detail.seteTemp(new int[0]);
		detail.setmHumidity(new int[0]);
		detail.setmTemp(new int[0]);
		
		Analysis analysis = new Analysis();
		analysis.setStartTime(summary.getStartTime());
		analysis.setMemberId(summary.getMemberId());
		
		analysis.setAsleepTime(analysOut.getLatencymins());// 分析算法入睡时长
		analysis.setScale(analysOut.getSleepscore());// 算法计算睡眠得分(0~100)
		summary.setScore(analysis.getScale());
		int sleepTime =monitormins-analysOut.getGetupwakemins()-analysOut.getLatencymins();
		analysis.setDuration(sleepTime);//睡眠时长
		
		analysis.setSleepEfficient(analysOut.getSleepefficient());
		analysis.setBodyMoveLevel(analysOut.getMotionfreq());
		analysis.setAvgBreathRate(SleepConfig.BreathAndHeartInvoid);
		analysis.setSleepCurveArray(SleepCycle_plot);
		analysis.setSleepEventArray(SleepFlag_array);
		analysis.setSleepState(SleepStages);
		analysis.setMotionIntensityArray(Motion_intensity);
		analysis.setAvgHeartRate(SleepConfig.BreathAndHeartInvoid);
		analysis.setWakeTimes(analysOut.getWaketimesdurs());
		analysis.setWake(analysOut.getWakeminsdurs());
		analysis.setMdDeepSleepPerc(analysOut.getDeeppercent());
		analysis.setMdRemSleepPerc(analysOut.getTranspercent());
		analysis.setMdLightSleepPerc(analysOut.getLightpercent());
		analysis.setMdWakeSleepPerc(analysOut.getWakepercent());
		// Unlike the app path, deep sleep minutes come directly from the analyser instead of being
		// derived from the percentage.
		analysis.setDeepSleepDuration(analysOut.getDeepmins());
		analysis.setMdWakeUpTime(analysOut.getGetupwakemins());
		analysis.setOutOfBedCount((short) -1);
		analysis.setFlaginvalid(analysOut.getFlaginvalid());
		
		SleepAnalysis_Out sleepanalysis=new SleepAnalysis_Out();
		// Minute totals are stored as short. The wake count keeps only its low 8 bits.
		sleepanalysis.MdWakeAllTime=(short) analysOut.getWakemins();
		sleepanalysis.MdLightAllTime=(short) analysOut.getLightmins();
		sleepanalysis.MdRemAllTime=(short) analysOut.getTransmins();
		sleepanalysis.MdDeepAllTime=(short) analysOut.getDeepmins();
		sleepanalysis.MdWakeAllTimes=(short) (analysOut.getWaketimesdurs() & 0xff); //醒来次数
		sleepanalysis.mdSleepAllTime=(short) analysOut.getSleepmins();
		sleepanalysis.MdWakeUpTime = analysOut.getGetupwakemins();
		sleepanalysis.md_sleep_time_decrease_scale=analysOut.getMarkitem01();
		sleepanalysis.sleepScore=analysOut.getSleepscore();
		sleepanalysis.md_fall_asleep_time_decrease_scale=analysOut.getMarkitem02();
		sleepanalysis.md_wake_cnt_decrease_scale=analysOut.getMarkitem03();
		MySleepScortPoint scortPoint = new MySleepScortPoint();
		scortPoint.setBenignSleepLow(analysOut.getMarkitem05());
		scortPoint.setBodyMoveLevel(analysOut.getMarkitem06());
		sleepanalysis.md_start_time_decrease_scale=analysOut.getMarkitem07();
		scortPoint.setPelrerexEfficientLow((byte) analysOut.getMarkitem04());

		AnalysisServer server = new AnalysisServerImpi();
		AdviceCommentDao adviceComment = new AdviceCommentDao();
		String comm = adviceComment.getComment();

		AdviceComment adviceComm = new AdviceComment();
		adviceComm = adviceComm.parseJson(comm);
		String pointStr = server.getNightCommentAndFactorKey(sleepanalysis,adviceComm, TimeUtill.GetTimeZone(), scortPoint);
		analysis.setAdvice(pointStr);
		String saveInfo = detail.toJson(detail);
		detail.setSaveInfo(saveInfo);
		
		AnalysisDao analyDao = new AnalysisDao();
		DetailDao detailDao = new DetailDao();
		SummaryDao summDao = new SummaryDao();
		// 标记为已分析
		SleepDataRemarkDao remark = new SleepDataRemarkDao();
		remark.saveSleepData(summary.getStartTime(),summary.getMemberId());
		try {
			detailDao.create(detail, TimeUtill.GetTimeZone());
			analyDao.create(analysis, TimeUtill.GetTimeZone());
			summDao.create(summary);
			TraceLog.LogAction(TraceLog.Save2Sqlite, 1);
		} catch (SQLException e) {
			TraceLog.LogAction(TraceLog.Save2Sqlite, 0);
			e.printStackTrace();
		}
		// 更新到服务器
		analysis.setSleepState(detail.getSleepState());
		if (summary.getMemberId() == GlobalInfo.userInfo.userId) {
			update2Server(summary, detail, analysis);
		}
	
		return true;
		
	}
	 	
	 	/**
	 	 * Reads the first element of a JSON array and takes the string values of its "analysis"
	 	 * motionDensityArray and motionIntensityArray. Each string is parsed into an array by
	 	 * JsonParser. Every exact text occurrence of the quoted field is replaced with the
	 	 * Arrays.toString form, e.g. [1, 2, 3], so the field becomes a JSON array. On any
	 	 * exception, including a missing "analysis" object, the input is returned unchanged.
	 	 */
	 	public static String replaceArrayWithString(String result) {
			ArrayList<String> motionDensityArrayList = new ArrayList<String>();
			ArrayList<String> motionDensityArrayList2 = new ArrayList<String>();
			ArrayList<String> motionIntensityArrayList = new ArrayList<String>();
			ArrayList<String> motionIntensityArrayList2 = new ArrayList<String>();
			String s = result;
			try {
				JSONArray jsonArray = new JSONArray(result);
				// Only index 0 is examined; update2Server always passes a one-element list.
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				JSONObject analysis = jsonObject.optJSONObject("analysis");
				// 体动密度数组
				String motionDensityArray = analysis.optString("motionDensityArray");
				motionDensityArrayList.add(Arrays.toString(JsonParser.replaceStringWithArray(motionDensityArray)));
				motionDensityArrayList2.add(motionDensityArray);
				// 体动强度数组
				String motionIntensityArray = analysis.optString("motionIntensityArray");
				motionIntensityArrayList.add(Arrays.toString(JsonParser.replaceStringWithArray(motionIntensityArray)));
				motionIntensityArrayList2.add(motionIntensityArray);

				// Each list holds one entry, so each loop does a single literal String.replace
				// over the whole text.
				for (int i = 0; i < motionDensityArrayList.size(); i++) {
					s = s.replace("\"motionDensityArray\":\""+ motionDensityArrayList2.get(i) + "\"",
							"\"motionDensityArray\":" + motionDensityArrayList.get(i));
				}
				for (int i = 0; i < motionIntensityArrayList.size(); i++) {
					s = s.replace("\"motionIntensityArray\":\""+ motionIntensityArrayList2.get(i) + "\"",
							"\"motionIntensityArray\":" + motionIntensityArrayList.get(i));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

}
