/*
 * Loads one night's sleep record for a member from the summary, detail and analysis stores. When
 * analysis is missing, it computes one with the native sleep analysis and saves it. findDayData
 * does this synchronously and returns a DataBean, while FindDataRun does the same on a worker
 * thread and posts the DataBean to a Handler. Both first pick the summary by a type code, then
 * read detail and analysis by that summary's memberId and startTime. anysisList feeds the detail
 * arrays to SleepHelperJni, and SleepAnaly2Analysis copies the native output into an Analysis for
 * storage.
 */
package com.pelrerex.pro.server;

import android.os.Handler;

import com.renledex.jni.SleepAnalysis_Out;
import com.renledex.jni.SleepHelperJni;
import com.pelrerex.pro.bean.Analysis;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.SleepUtil;

import java.sql.SQLException;
import java.util.List;

public class DayServer {
	/**
	 * Message what-code that FindDataRun posts in both outcomes; obj is the DataBean, or null when
	 * no summary was found.
	 */
	public final static byte FindDataSuccess = 0x01;

	/**
	 * These instance DAOs back only the four getters below; findDayData and FindDataRun create
	 * their own.
	 */
	private SummaryDao summDao = new SummaryDao();
	private DetailDao detailDao = new DetailDao();
	private AnalysisDao analyDao = new AnalysisDao();

	/**
	 * Unboxes element by element: a null list gives null, an empty list gives an empty array, and
	 * a null element throws NullPointerException on unboxing.
	 */
	public static byte[] List2ByteArray(List<Byte> arr) {
		if (arr == null) {
			return null;
		}
		byte[] byarr = new byte[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			byarr[i] = arr.get(i);
		}
		return byarr;
	}

	/**
	 * Same contract as List2ByteArray, for Integer lists.
	 */
	public static int[] List2IntArray(List<Integer> arr) {
		if (arr == null) {
			return null;
		}
		int[] intarr = new int[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			intarr[i] = arr.get(i);
		}
		return intarr;
	}

	/**
	 * Keeps only the low 8 bits of each short, so 300 becomes 44 and 200 becomes -56.
	 */
	public static byte[] ListInt2ByteArray(List<Short> arr) {
		if (arr == null) {
			return null;
		}
		byte[] byarr = new byte[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			short v = arr.get(i);
			byarr[i] = (byte) v;
		}
		return byarr;
	}

	// 分析这一晚的数据
	public static SleepAnalysis_Out anysisList(Summary sum, Detail detail, byte sex, DataBean pm) {
		// Heart, breath and status arrays come from detail, but the motion array comes from pm;
		// findDayData passes the same Detail in both places. Any exception during conversion or
		// the native call yields null, and callers treat null as no analysis.
		SleepAnalysis_Out out = null;
		try {
			// The default motion source is the detail's status values, which stay in place if the
			// source check below throws, for example when pm holds no analysis.
			int[] motionArr = pm.getDetail().getStatusValue();
			try {
				// 来源为 -1 或 10 时优先使用分析结果中的体动强度
				if (pm.getSumm().getSource() == SleepConfig.Source_App || pm.getSumm().getSource() == SleepConfig.Source_Milky) {
					motionArr = pm.getAnaly().getMotionIntensityArray();
					// A missing or empty intensity array falls back to the status values.
					if(motionArr==null||motionArr.length==0){
						motionArr = pm.getDetail().getStatusValue();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			SleepHelperJni help = new SleepHelperJni();
			byte heartA[] = SleepUtil.int2ByteArray(detail.getHeartRate());
			byte br[] = SleepUtil.int2ByteArray(detail.getBreathRate());
			byte state[] = SleepUtil.int2ByteArray(detail.getStatus());
			byte stateVa[] = SleepUtil.int2ByteArray(motionArr);
			// The timezone is converted to seconds before the cast, so a half hour is kept; 8
			// gives 28800 s.
			out = help.sleepAnalysis(sum.getStartTime(), (int) (sum.getTimezone() * 60 * 60), sex, sum.getTimeStep(),
					sum.getRecordCount(), br, heartA, state, stateVa, (byte) sum.getSource());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return out;
	}

	/**
	 * Maps the native output field by field. memberId and startTime come from the arguments, not
	 * from out, so the stored row is keyed like its summary. out must not be null.
	 */
	public static Analysis SleepAnaly2Analysis(SleepAnalysis_Out out, int memberId, int startTime) {
		Analysis anay = new Analysis();
		anay.setApneaCount(out.MdBreathStopCnt);
		anay.setApneaDuration(out.MdBreathStopAllTime);

		anay.setAsleepTime(out.MdFallasleepTime);
		anay.setAvgBreathRate(out.MdAverBreathRate);

		anay.setAvgHeartRate(out.MdAverHeartRate);
		anay.setBodyMoveCount(out.MdBodyMoveCnt);

		anay.setBradycardiaDuration(out.MdHeartRateLowAllTime);
		anay.setBradypneaDuration(out.MdBreathRateLowAllTime);

		anay.setDeepSleepDuration(out.MdDeepAllTime);
		anay.setDuration(out.mdSleepAllTime);

		anay.setHeartbeatPauseCount(out.MdHeartStopCnt);
		anay.setHeartbeatPauseDuration(out.MdHeartStopAllTime);
		anay.setLightSleepDuration(out.MdLightAllTime);
		anay.setMaxBreathRate(out.MdBreathRateMax);

		anay.setMaxHeartRate(out.MdHeartRateMax);
		anay.setMdDeepSleepPerc(out.MdDeepSleepPerc);
		anay.setMdLightSleepPerc(out.MdLightSleepPerc);
		anay.setMdRemSleepPerc(out.MdRemSleepPerc);
		anay.setMdWakeSleepPerc(out.MdWakeSleepPerc);

		anay.setMdWakeUpTime(out.MdWakeUpTime);
		anay.setMemberId(memberId);
		anay.setMinBreathRate(out.MdBreathRateMin);
		anay.setMinHeartRate(out.MdHeartRateMin);

		anay.setOutOfBedCount(out.MdLeaveBedCnt);
		anay.setOutOfBedDuration(out.MdLeaveBedAllTime);
		anay.setRemSleepDuration(out.MdRemAllTime);
		anay.setScale(out.sleepScore);

		anay.setStartTime(startTime);
		anay.setTachycardiaDuration(out.MdHeartRateHigthAllTime);
		anay.setTachypneaDuration(out.MdBreathRateHigthAllTime);

		anay.setTurningOverCount(out.MdTurnOverCnt);
		anay.setWake(out.MdWakeAllTime);
		anay.setWakeTimes(out.MdWakeAllTimes);
		return anay;

	}


	/**
	 * Passed to the next and previous summary queries, and also read by FindDataRun through the
	 * enclosing instance; it is false with the no-argument constructor.
	 */
	private boolean nightModel;

	public DayServer() {
		super();
	}

	public DayServer(boolean nightModel) {
		super();
		this.nightModel = nightModel;
	}

	/**
	 * type 1 takes the next summary after summ's startTime, 0 the one at it, -1 the previous one,
	 * and -2 the member's latest with nightModel forced false. Any other code keeps summ itself.
	 * Returns null when no summary is found, otherwise a DataBean even if detail or analysis is
	 * null. sex is forwarded only to the native analysis.
	 */
	public DataBean findDayData(Summary summ, boolean needAnaly, byte type, byte sex) {

		if (summ.getStartTime() == 1446811479) {
			System.out.println("dfsdfsdf");
		}

		DayServer.DataBean pn = null;
		Summary sumn = summ;
		AnalysisDao Adao = new AnalysisDao();
		DetailDao dDao = new DetailDao();
		SummaryDao summD = new SummaryDao();
		switch (type) {
			case 1:
				sumn = summD.queryNextDataByStartTime(summ.getMemberId(), summ.getStartTime(), this.nightModel);
				break;
			case 0:
				sumn = summD.queryData(summ.getMemberId(), summ.getStartTime());
				break;
			case -1:
				sumn = summD.queryLastDataByStartTime(summ.getMemberId(), summ.getStartTime(), this.nightModel);
				break;
			case -2:
				sumn = summD.queryLastData(summ.getMemberId(), false);
				break;

		}
		if (sumn == null) {
			pn = null;
		} else {

			// The detail is re-keyed from the summary and its saveInfo is cleared; saveInfo is set
			// to the detail's JSON only right before a save below.
			Detail detail = dDao.queryData(sumn.getMemberId(), sumn.getStartTime());

			if (detail != null) {
				detail.setMemberId(sumn.getMemberId());
				detail.setStartTime(sumn.getStartTime());
				detail.setSaveInfo(null);
			}

			pn = new DayServer.DataBean();

			Analysis anl = Adao.queryData(sumn.getMemberId(), sumn.getStartTime());

			pn.setAnaly(anl);

			// Analysis runs only when none is stored, needAnaly is true and judgeNight accepts
			// recordCount × 60.
			if (anl == null && needAnaly) {
				if (SleepUtil.judgeNight(sumn.getRecordCount() * 60)) {
					if (anl == null || detail.getSleepState() == null) {
						pn.setDetail(detail);
						pn.setSumm(sumn);
						// pn must hold the summary and detail before this call, because anysisList
						// reads the source, analysis and status values from it.
						SleepAnalysis_Out sleepa = DayServer.anysisList(sumn, detail, sex, pn);

						if (sleepa != null) {
							// Sleep stages are written onto detail before toJson, so the saved
							// JSON includes them.
							detail.setSleepState(sleepa.SleepStages);

							anl = DayServer.SleepAnaly2Analysis(sleepa, sumn.getMemberId(), sumn.getStartTime());
							// The analysis row is created before the detail, so if that insert
							// throws, the detail is not saved. An SQLException is only printed,
							// and the computed analysis is still returned.
							try {
								Adao.create(anl, sumn.getTimezone());
								String mDetailStr = detail.toJson(detail);
								detail.setSaveInfo(mDetailStr);
								dDao.create(detail, sumn.getTimezone());

							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}

				}
				// Refreshes the bean with the computed analysis, or with null when analysis failed
				// or was skipped.
				pn.setAnaly(anl);
			}

			pn.setDetail(detail);
			pn.setSumm(sumn);
		}

		return pn;
	}

	/**
	 * Single-record lookups through the instance DAOs; these run no analysis.
	 */
	public Summary getSummary(int memberId, int startTime) {

		return summDao.queryData(memberId, startTime);
	}

	public Summary getSummarybyLast(int memberId, boolean nightModel) {
		return summDao.queryLastData(memberId, nightModel);
	}

	public Detail getDetail(int memberId, int startTime) {
		return detailDao.queryData(memberId, startTime);
	}

	public Analysis getAnalysis(int memberId, int startTime) {
		return analyDao.queryData(memberId, startTime);
	}

	/**
	 * Result holder for one night; detail and analysis may be null.
	 */
	public static class DataBean {
		private Detail detail;

		private Analysis analy;
		private Summary summ;

		public Analysis getAnaly() {
			return analy;
		}

		public Detail getDetail() {
			return detail;
		}

		public Summary getSumm() {

			return summ;
		}

		public void setAnaly(Analysis analy) {
			this.analy = analy;
		}

		public void setDetail(Detail detail) {
			this.detail = detail;
		}

		public void setSumm(Summary summ) {
			this.summ = summ;
		}

		@Override
		public String toString() {
			return "DataBean [detail=" + detail + "," + "************ analy=" + analy + "," + " *********summ=" + summ
					+ "]";
		}

	}

	/**
	 * Non-static, so run can read the enclosing DayServer's nightModel. Start it with start(); the
	 * result arrives on the handler's thread as a FindDataSuccess message.
	 */
	public class FindDataRun extends Thread {
		private Summary summ;
		private boolean needAnaly;
		private Detail detail;
		private Analysis analy;
		private Handler handler;
		/**
		 * A type code with the same meaning as in findDayData.
		 */
		private byte findState;

		public FindDataRun(Summary summ, boolean needAnaly, byte type, Handler handler) {
			this.summ = summ;
			this.handler = handler;
			this.findState = type;
			this.needAnaly = needAnaly;
		}

		@Override
		public void run() {
			Summary summTemp = summ;
			AnalysisDao Adao = new AnalysisDao();
			DetailDao dDao = new DetailDao();
			SummaryDao summD = new SummaryDao();
			// Unlike findDayData, summ itself is replaced here, so later steps and the posted bean
			// use the summary that was found.
			switch (findState) {
				case 1:
					summTemp = summD.queryNextDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
					summ = summTemp;
					break;
				case 0:
					summTemp = summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
					break;
				case -1:
					summTemp = summ = summD.queryLastDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
					break;
				case -2:
					summTemp = summ = summD.queryLastData(summ.getMemberId(), false);
					break;

			}
			if (summTemp == null) {
				this.handler.obtainMessage(FindDataSuccess, null).sendToTarget();
			} else {
				this.detail = dDao.queryData(summTemp.getMemberId(), summTemp.getStartTime());
				if (detail != null) {
					detail.setMemberId(summ.getMemberId());
					detail.setStartTime(summ.getStartTime());
					detail.setSaveInfo(null);
				}
				// The analysis is read from storage only when needAnaly and judgeNight both pass.
				// Otherwise analy stays null, and the bean carries no analysis even if one is
				// stored.
				if (needAnaly && SleepUtil.judgeNight(summ.getRecordCount() * 60)) {
					analy = Adao.queryData(summTemp.getMemberId(), summTemp.getStartTime());
					// Also recomputes when a stored analysis exists but the detail has no sleep
					// stages.
					if (analy == null || (detail != null && detail.getSleepState() == null)) {
						// sex comes from the application's current user rather than from a
						// parameter.
						byte sex = SleepApplication.getInstance().getCurrentUserSex();
						DayServer.DataBean pn = new DataBean();
						pn.setAnaly(analy);
						pn.setDetail(detail);
						pn.setSumm(summ);
						SleepAnalysis_Out sleepa = DayServer.anysisList(summTemp, detail, sex, pn);
						if (sleepa != null) {
							detail.setSleepState(sleepa.SleepStages);
							analy = DayServer.SleepAnaly2Analysis(sleepa, summTemp.getMemberId(),
									summTemp.getStartTime());
							try {
								Adao.create(analy, summTemp.getTimezone());
								String mDetailStr = detail.toJson(detail);
								detail.setSaveInfo(mDetailStr);
								dDao.create(detail, summTemp.getTimezone());
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A fresh bean is posted, separate from the one built for anysisList.
				DataBean pn = new DataBean();
				pn.setAnaly(analy);
				pn.setDetail(detail);
				pn.setSumm(summ);

				handler.obtainMessage(FindDataSuccess, pn).sendToTarget();
			}
		}
	}
}
