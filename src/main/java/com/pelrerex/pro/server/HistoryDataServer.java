/*
 * Downloads a member's sleep history from the server, stores each record through the DAOs, and
 * reports progress to an Android Handler. It also re-uploads history that earlier failed to send
 * and re-fetches records listed as lost. In downHistory, the calling thread fetches every page in
 * order and queues one MyTask per page on the pool. The tasks wait on the shared poolStatus flag:
 * they parse only once the last page has arrived, and they quit if any request fails. The counters
 * hasLoadCount, recordCount, totalPages and hasPages are shared between the fetching thread and
 * the pool. downHistoryCount is a sequential variant that saves each page as soon as it is
 * fetched.
 */
package com.pelrerex.pro.server;

import android.os.Handler;
import android.text.TextUtils;

import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.HistoryDwon;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.bean.HttpResult;
import com.pelrerex.pro.bean.UpHistorysErr;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.AnalysisDao;
import com.pelrerex.pro.dao.DetailDao;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.dao.SummaryDao;
import com.pelrerex.pro.dao.UpHistoryErrDao;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataServer {
	private static final String TAG = HistoryDataServer.class.getSimpleName();
	/**
	 * Message what codes sent to the Handler: DownImg carries progress in arg1/arg2, while DownErr
	 * is sent empty.
	 */
	public static final int DownImg = 0;
	public static final int DownErr = 1;
	/**
	 * Download phase shared with MyTask. 1 means pages are still being fetched and tasks sleep, 2
	 * means the last page arrived and tasks may parse, 3 means a request failed and tasks exit
	 * without parsing.
	 */
	int poolStatus = 1;
	/**
	 * Number of records saved in the current run. downHistoryDataWithBeginGetPageSize resets it to
	 * 0, and parseAndInsert raises it under the instance lock.
	 */
	volatile int hasLoadCount;
	/**
	 * Total record count reported by the server on the first page; downHistory compares
	 * hasLoadCount against it to detect completion.
	 */
	int recordCount;
	int totalPages;
	/**
	 * Number of parseAndInsert calls finished. It grows once per page even when the page held
	 * nothing to save.
	 */
	volatile int hasPages;
	public ThreadPoolExecutor executor;

	public HistoryDataServer() {
		super();
		// Ten core and ten maximum threads with an unbounded queue, so pages beyond ten are queued
		// rather than rejected. The 200 ms keep-alive has no effect on core threads.
		executor = new ThreadPoolExecutor(10, 10, 200L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	// Creates an instance without a thread pool.
	public HistoryDataServer(int unused) {
	}

	/**
	 * Runs on its own thread. Each stored failed upload is posted again as the "historyList"
	 * parameter, and its row is deleted only when the server answers status 0.
	 */
	public void uploadErrHistory(final int memberId) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				UpHistoryErrDao errDao = new UpHistoryErrDao();
				List<UpHistorysErr> listHis = errDao.queryDataByMemeberId(memberId);
				// No stored failures for this member means there is nothing to send.
				if (listHis == null) {
					return;
				}
				for (UpHistorysErr his : listHis) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("historyList", his.getHistoryJson());
					try {
						String strResult = "";
						LogCustom.i(TAG, "上传上次失败的数据成功----0----map: " + map);
						strResult = HttpUtil.sendPost(WebUrlConfig.URL_UPLOAD_HISTORY, map);
						LogCustom.i(TAG, "上传上次失败的数据成功----1----strResult: " + strResult);
						HttpResult hRst = HttpResult.parse(strResult);
						LogCustom.i(TAG, "上传上次失败的数据成功----2----result: " + hRst);
						// A failed parse, a non-zero status or an IOException leaves the row in
						// place, so the next call retries it.
						if (hRst != null && hRst.getStatus() == 0) {
							// 主动清楚之前添加的历史记录上传接口没有上传成功的数据
							errDao.delete(his.getId());
							LogCustom.w(TAG, "上传上次失败的数据成功----3");
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		}.start();

	}

	// 返回值为历史数据总页数
	public int downHistory(Handler handler) {
		// Blocks the calling thread until the download ends, so it must not run on the UI thread
		// (downHistoryWithThread wraps it). It returns totalPages, which is -1 when the page count
		// could not be read.
		long stime = System.currentTimeMillis();
		LogCustom.e(TAG, "----downHistory----------start: " + stime);
		SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		// Starts one second after the newest locally saved record, so that record is not
		// downloaded again.
		int startTime = dataRemarkDao.getSleepData(memberId) + 1;
		Date date = new Date();
		// Server times are in epoch seconds, so milliseconds are divided by 1000.
		int endTime = (int) (date.getTime() / 1000);
		totalPages = 0;
		hasPages = 0;
		poolStatus = 1;
		int page = 1;
		// This request reads only the counts of page 1. It also sets recordCount, resets
		// hasLoadCount and, on a network error, sets poolStatus to 3.
		totalPages = downHistoryDataWithBeginGetPageSize(startTime, endTime, 1, page);
		if (totalPages == -1) {
			if (handler != null) {
				handler.sendEmptyMessage(DownErr);
			}
			return totalPages;
		}
		// Nothing to download: DownImg is sent with arg1 and arg2 both 0, since hasPages was just
		// reset.
		if (totalPages == 0) {
			if (handler != null) {
				handler.obtainMessage(DownImg, hasPages, totalPages).sendToTarget();
			}
			return totalPages;
		}
		// Pages are fetched one at a time on this thread, with page 1 requested again here. For
		// totalPages = 3 the calls use pages 1, 2 and 3.
		while (page <= totalPages) {
			LogCustom.w(TAG, "----downHistory----------page: " + page + "   totalPages: " + totalPages + "  poolStatus: " + poolStatus);
			page++;
			downHistoryDataWithBegin(startTime, endTime, 1, page - 1);
			// A failed fetch has already told any waiting MyTask instances to quit, so the
			// remaining pages are not requested.
			if (poolStatus == 3) {
				executor.shutdown();
				if (handler != null) {
					handler.sendEmptyMessage(DownErr);
				}
				return totalPages;
			}
		}
		// shutdown lets the queued MyTask instances finish but takes no new tasks, so a second
		// downHistory on this instance cannot queue work.
		executor.shutdown();
		while (true) {
			LogCustom.w(TAG, "----downHistory----------hasLoadCount: " + hasLoadCount + "   recordCount: " + recordCount);
			LogCustom.w(TAG, "----downHistory----------hasPages: " + hasPages + "   totalPages: " + totalPages + "  poolStatus: " + poolStatus);
			// Progress is only meaningful once parsing has begun, which happens in status 2.
			if (handler != null && poolStatus == 2) {
				handler.obtainMessage(DownImg, hasLoadCount, recordCount).sendToTarget();
			}
			// Finished when every counted record has been saved. Records skipped by the filter in
			// parseAndInsert keep this from ever matching, and the hasPages check below covers
			// that case.
			if (hasLoadCount == recordCount) {
				return totalPages;
			}
			if (poolStatus == 3) {
				if (handler != null) {
					handler.sendEmptyMessage(DownErr);
				}
				return totalPages;
			}
			// All pages have been parsed, whether or not every record was saved. DownImg 0,0 then
			// signals the end of the run.
			if (hasPages == totalPages) {
				if (handler != null) {
					handler.obtainMessage(DownImg, 0, 0).sendToTarget();
				}
				LogCustom.e(TAG, "----downHistory----------break---end：" + System.currentTimeMillis());
				LogCustom.e(TAG, "----downHistory----------break---用时time：" + (System.currentTimeMillis() - stime));
				return totalPages;
			}
			try {
				// Polls every 100 ms. Each pass logs and, in status 2, posts a progress message.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-downloads the history records that are marked as lost.
	 */
	public void downHistoryLost() {
		// Runs on its own thread and handles the pages of each lost start time sequentially,
		// without the pool or poolStatus. The page-size call it makes resets hasLoadCount and
		// overwrites recordCount.
		new Thread() {
			public void run() {
				long stime = System.currentTimeMillis();
				SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
				// Mode 3 yields the lost start times joined by '+'. Empty pieces from the split
				// are skipped below.
				String stringSet = dataRemarkDao.SleepDataLost(3, 0, SleepApplication.getInstance().getCurrentUserMemberID());
				LogCustom.e(TAG, "----downHistoryLost-----00-----stringSet: " + stringSet);
				String[] lostStartTimes = stringSet.split("[+]");
				for (String string : lostStartTimes) {
					LogCustom.w(TAG, "----downHistoryLost-----11-----string: " + string);
					if (!string.equals("")) {
						int page = 1;
						// Begin and end are the same second, so the request is narrowed to the
						// record that starts at that time.
						int startTimeLost = Integer.parseInt(string);
						int endTimeLost = Integer.parseInt(string);
						int totalPagesLost = downHistoryDataWithBeginGetPageSize(startTimeLost, endTimeLost, 1, page);
						LogCustom.e(TAG, "----downHistoryLost-----12-----page: " + page + "   totalPages: " + totalPagesLost);
						if (totalPagesLost > 0) {
							while (page <= totalPagesLost) {
								LogCustom.e(TAG, "----downHistoryLost-----13-----page: " + page + "   totalPages: " + totalPagesLost);
								page++;
								// Parses and saves inline through parseAndInsert before the next
								// page is fetched.
								downHistoryDataWithBeginLost(startTimeLost, endTimeLost, 1, page - 1);
							}

						}
					}
				}

			}
		}.start();
	}

	/**
	 * Runs getHistorySize off the calling thread and posts the count as arg1 with the given what
	 * code. The handler must be non-null.
	 */
	public void getHistroySizeByThread(final Handler handler, final int what) {
		new Thread() {
			public void run() {
				super.run();
				int count = getHistorySize();
				handler.obtainMessage(what, count, 0).sendToTarget();
			}
		}.start();
	}

	/**
	 * 用于获取需要下载多少条历史数据
	 */
	public int getHistorySize() {
		// Uses the same start/end window as downHistory. Returns 0 when the response is empty or a
		// network or JSON error occurs, so 0 does not prove there is nothing to fetch.
		SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		int startTime = dataRemarkDao.getSleepData(memberId) + 1;
		LogCustom.e(TAG, "+++getHistorySize+++startTime: " + startTime);
		Date date = new Date();
		int endTime = (int) (date.getTime() / 1000);
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", String.valueOf(SleepApplication.getInstance().getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(startTime));
		map.put("endTime", String.valueOf(endTime));
		String result = "";
		int size = 0;
		try {
			result = HttpUtil.sendPost(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, map);

			if (!TextUtils.isEmpty(result)) {
				JSONObject jObj = new JSONObject(result);
				JSONObject jData = jObj.getJSONObject("data");
				size = jData.getInt("count");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Gives downHistory a background thread, because it blocks while polling; results arrive only
	 * through the Handler.
	 */
	public void downHistoryWithThread(final Handler handler) {
		new Thread() {
			public void run() {
				downHistory(handler);
			};
		}.start();
	}

	/**
	 * Fetches one page only to read data.recordCount into the shared field and data.totalPages as
	 * the return value. The records on that page are not saved.
	 */
	public int downHistoryDataWithBeginGetPageSize(int begin, int end, int order, int page) {

		LogCustom.i(TAG, "****downHistoryDataWithBeginGetPageSize***1***" + System.currentTimeMillis());
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", String.valueOf(SleepApplication.getInstance().getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(begin));
		map.put("endTime", String.valueOf(end));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String result = "";
		// Stays -1 when the request fails or the response has no data object. Only the exception
		// paths also set poolStatus to 3.
		int _totalPages = -1;
		hasLoadCount = 0;
		try {
			result = HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, map);
			// The motion arrays are turned into strings before HistoryDwon.parse sees the
			// response.
			result = replaceArrayWithString(result);
			LogCustom.e(TAG, "+++++++++++++downHistoryDataWithBeginGetPageSize+++++++result:  " + result);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			poolStatus = 3;
			return _totalPages;
		} catch (IOException e) {
			e.printStackTrace();
			poolStatus = 3;
			return _totalPages;
		}

		LogCustom.e(TAG, "-----downHistoryDataWithBeginGetPageSize url:" + WebUrlConfig.URL_DOWN_HISTORY + "*****result======" + result);
		LogCustom.i(TAG, "****downHistoryDataWithBeginGetPageSize***2***" + System.currentTimeMillis());
		if (!TextUtils.isEmpty(result)) {
			HistoryDwon his = HistoryDwon.parse(result);
			if (his.getData() != null) {
				recordCount = his.getData().getRecordCount();
				_totalPages = his.getData().getTotalPages();
			}
		}
		LogCustom.i(TAG,
				"****downHistoryDataWithBeginGetPageSize***3***recordCount:  " + recordCount + "    totalPages:  " + _totalPages);
		LogCustom.e(TAG, "****downHistoryDataWithBeginGetPageSize***4***totalPages: " + _totalPages);
		return _totalPages;
	}

	/**
	 * Fetches one page on the caller's thread and hands the raw response to a pooled MyTask, which
	 * converts and saves it later. It always returns null; its outcome is reported only through
	 * poolStatus.
	 */
	public int[] downHistoryDataWithBegin(int begin, int end, int order, int page) {
		LogCustom.w(TAG, "****downHistoryDataWithBegin***0***page: " + page);
		LogCustom.w(TAG, "****downHistoryDataWithBegin***1***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		Map<String, String> map = new HashMap<String, String>();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		map.put("userId", String.valueOf(memberId));
		map.put("startTime", String.valueOf(begin));
		map.put("endTime", String.valueOf(end));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String result;
		try {
			result = HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			poolStatus = 3;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			poolStatus = 3;
			return null;
		}
		LogCustom.i(TAG, "historydata url:" + WebUrlConfig.URL_DOWN_HISTORY + "?userId=" + memberId + "&startTime=" + begin + "&endTime="
				+ end + "&order=" + order + "&page=" + page);
		LogCustom.w(TAG, "****downHistoryDataWithBegin***2***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		if (!TextUtils.isEmpty(result)) {
			// Pages arrive in order and any earlier failure ends the loop in downHistory. Reaching
			// the last page with a non-empty response therefore means every page is queued, and
			// the tasks may start parsing.
			if (page == totalPages) {
				poolStatus = 2;
			}
			MyTask myTask = new MyTask(result);
			executor.execute(myTask);
		} else {
			// An empty response counts as a failure: every waiting task quits and downHistory
			// sends DownErr.
			poolStatus = 3;
		}
		LogCustom.w(TAG, "****downHistoryDataWithBegin***3***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		return null;
	}

	/**
	 * Like downHistoryDataWithBegin, but the page is saved at once on the calling thread. Failures
	 * return null without touching poolStatus.
	 */
	public int[] downHistoryDataWithBeginLost(int begin, int end, int order, int page) {
		LogCustom.w(TAG, "****downHistoryDataWithBeginLost***1***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		Map<String, String> map = new HashMap<String, String>();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		map.put("userId", String.valueOf(memberId));
		map.put("startTime", String.valueOf(begin));
		map.put("endTime", String.valueOf(end));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String result = "";
		try {
			result = HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, map);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		LogCustom.i(TAG, "historydata url:" + WebUrlConfig.URL_DOWN_HISTORY + "?userId=" + memberId + "&startTime=" + begin + "&endTime="
				+ end + "&order=" + order + "&page=" + page);
		LogCustom.w(TAG, "****downHistoryDataWithBeginLost***2***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		if (!TextUtils.isEmpty(result)) {
			parseAndInsert(result);
		}
		LogCustom.w(TAG, "****downHistoryDataWithBeginLost***3***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		return null;
	}

	/**
	 * Holds one page's raw response until poolStatus leaves 1. It parses the page on 2 and drops
	 * it on 3. Any other value would keep it looping without sleeping.
	 */
	class MyTask implements Runnable {

		String result;

		public MyTask(String result) {
			super();
			this.result = result;
		}

		@Override
		public void run() {
			boolean waiting = true;
			while (waiting) {
				// The 2-second sleep means a task can start parsing up to two seconds after the
				// last page arrives.
				switch (poolStatus) {
					case 1:
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						parseAndInsert(result);
						waiting = false;
						break;
					case 3:
						waiting = false;
						break;
				}
			}
		}

	}

	/**
	 * Converts the response, then saves each qualifying record as an analysis row, a summary row
	 * and a detail row. Once per call it counts one more finished page, and it is shared by the
	 * pooled path and the lost-record path.
	 */
	public void parseAndInsert(String result) {
		LogCustom.e(TAG, "****parseAndInsert***1***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		if (!TextUtils.isEmpty(result)) {
			// Runs replaceArrayWithString again here because downHistoryDataWithBegin queues the
			// unconverted text.
			HistoryDwon his = HistoryDwon.parse(replaceArrayWithString(result));
			if (his.getData() != null) {
				SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
				List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
				if (list != null) {
					SummaryDao summDao = new SummaryDao();
					DetailDao detaDao = new DetailDao();
					AnalysisDao analysisDao = new AnalysisDao();
					LogCustom.i(TAG, "+++++++++++++parseAndInsert+++++++list.size():  " + list.size());
					LogCustom.i(TAG, "+++++++++++++parseAndInsert+++++++hasLoadCount:  " + hasLoadCount);
					for (HistoryDwon_Data_bean itemTem : list) {

						Detail detail = itemTem.getDetail();

						// The server's timezone offset is in seconds and is stored in hours; for
						// example, 28800 becomes 8.0.
						itemTem.getSummary().setTimezone(itemTem.getSummary().getTimezone() / 3600f);
						itemTem.getSummary().setMemberId(memberId);

						// Records without detail, or whose summary recordCount is below 10, are
						// skipped. They add nothing to hasLoadCount.
						if (detail != null && itemTem.getSummary().getRecordCount() >= 10) {
							detail.setMemberId(memberId);
							detail.checkArray();
							String detailStr = "";
							try {
								if (itemTem.getAnalysis() != null) {
									itemTem.getDetail().setSleepState(itemTem.getAnalysis().getSleepState());
									itemTem.getDetail().setSleep_Curve(itemTem.getAnalysis().getSleepCurveArray());
									itemTem.getDetail().setSleep_Event(itemTem.getAnalysis().getSleepEventArray());
									itemTem.getAnalysis().setMemberId(memberId);
									itemTem.getSummary().setScore(itemTem.getAnalysis().getScale());
									detailStr = detail.toJson(itemTem.getDetail());
									// Mode 1 is called before the three inserts and mode 2 after
									// them. A record interrupted in between can therefore still
									// appear in the mode-3 list that downHistoryLost reads.
									dataRemarkDao.SleepDataLost(1, itemTem.getSummary().getStartTime(), memberId);
									analysisDao.create(itemTem.getAnalysis(), itemTem.getSummary().getTimezone());
									summDao.create(itemTem.getSummary());
									itemTem.getDetail().setSaveInfo(detailStr);
									detaDao.create(itemTem.getDetail(), itemTem.getSummary().getTimezone());
									// Pool threads run parseAndInsert concurrently, and the
									// instance lock keeps the increments from being lost.
									synchronized (this) {
										hasLoadCount++;
									}
									dataRemarkDao.SleepDataLost(2, itemTem.getSummary().getStartTime(), memberId);
									// Records this start time as saved, which moves the start
									// point used by later downHistory and getHistorySize runs.
									dataRemarkDao.saveSleepData(itemTem.getSummary().getStartTime(), memberId);
								} else {
									dataRemarkDao.SleepDataLost(1, itemTem.getSummary().getStartTime(), memberId);
									// Without a server analysis, ClientAnalyzeData analyzes the
									// detail and saves it instead of the three inserts above.
									ClientAnalyzeData analyzeData = new ClientAnalyzeData();
									analyzeData.analyzeDataAndSave2Server(itemTem.getSummary().getStartTime(), itemTem.getSummary()
											.getTimezone(), SleepApplication.getInstance().getCurrentUserSex(), (byte) itemTem
											.getSummary().getTimeStep(), itemTem.getDetail(), itemTem.getSummary());
									synchronized (this) {
										hasLoadCount++;
									}
									dataRemarkDao.SleepDataLost(2, itemTem.getSummary().getStartTime(), memberId);
									dataRemarkDao.saveSleepData(itemTem.getSummary().getStartTime(), memberId);
								}
							} catch (SQLException e) {
								// An SQLException abandons only the current record. The loop goes
								// on with the rest, and the record is not counted.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// Counted even for empty or unparseable responses, so downHistory's hasPages check still
		// completes.
		synchronized (this) {
			hasPages++;
		}
		LogCustom.e(TAG, "****parseAndInsert***2***Thread.currentThread().getId(): " + Thread.currentThread().getId()
				+ "    System.currentTimeMillis():  " + System.currentTimeMillis());
	}

	/**
	 * Returns the Detail of the first record on the requested page, or null on a network failure
	 * or an empty page. Nothing is stored.
	 */
	public Detail downHistoryEnvrionmentData(int begin, int end, int order, int page) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", String.valueOf(SleepApplication.getInstance().getCurrentUserMemberID()));
		map.put("startTime", String.valueOf(begin));
		map.put("endTime", String.valueOf(end));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String result = "";
		HistoryDwon his;
		Detail item = null;
		try {
			result = HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, map);
			result = replaceArrayWithString(result);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return item;
		} catch (IOException e) {
			e.printStackTrace();
			return item;
		}
		if (!TextUtils.isEmpty(result)) {
			his = HistoryDwon.parse(result);
			if (his.getData() != null) {
				List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
				if (list != null) {
					for (HistoryDwon_Data_bean itemTem : list) {
						item = itemTem.getDetail();
						break;
					}
				}
			}
		}
		return item;
	}


	/**
	 * Sequential download: each page is saved as soon as it is fetched, and progress is sent as
	 * DownImg with the saved count and the server total. For a total of 25 saved in pages of 10,
	 * 10 and 5, it stops after page 3 with 25.
	 */
	public int downHistoryCount(Handler handler) {
		SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		int startTime = dataRemarkDao.getSleepData(memberId) + 1;
		Date date = new Date();
		int endTime = (int) (date.getTime() / 1000);
		int[] pageCounts;
		int page = 1;
		int _count = 0;
		int _totalSize = 0;
		LogCustom.e(TAG, "------downHistoryCount-------startTime:" + startTime + "  endTime: " + endTime);
		while (true) {
			page++;
			// A null result means the request failed; the loop ends and DownErr is sent below.
			pageCounts = downHistoryDataWithBeginCount(startTime, endTime, 1, page - 1);
			if (pageCounts == null) {
				break;
			}
			// The total is taken from the first page that reports a non-zero one.
			if (_totalSize == 0) {
				_totalSize = pageCounts[1];
			}
			_count += pageCounts[0];
			if (handler != null) {
				handler.obtainMessage(DownImg, _count, _totalSize).sendToTarget();
			}
			LogCustom.e(TAG, "------downHistoryCount-------stime:" + startTime + ",etime:" + endTime + ",a[0]:" + pageCounts[0] + ",a[1]:" + pageCounts[1]);
			if (_count >= _totalSize) {
				break;
			}
			// A page that saved nothing ends the loop, so the method cannot keep requesting empty
			// pages when the total is never reached.
			if (pageCounts[0] == 0) {
				break;
			}
		}
		if (pageCounts == null) {
			if (handler != null) {
				handler.sendEmptyMessage(DownErr);
			}
		}
		return _count;
	}

	/**
	 * Fetches and saves one page, returning {saved count, server total}, or null on a network
	 * failure. Unlike parseAndInsert, it does not filter on recordCount, does not update
	 * hasLoadCount, and does not call the mode 1/2 marks.
	 */
	public int[] downHistoryDataWithBeginCount(int begin, int end, int order, int page) {
		Map<String, String> map = new HashMap<String, String>();
		int memberId = SleepApplication.getInstance().getCurrentUserMemberID();
		map.put("userId", String.valueOf(memberId));
		map.put("startTime", String.valueOf(begin));
		map.put("endTime", String.valueOf(end));
		map.put("order", String.valueOf(order));
		map.put("page", String.valueOf(page));
		String result;
		HistoryDwon his;
		int count = 0;
		int allCount = 0;
		try {
			result = HttpUtil.sendPost(WebUrlConfig.URL_DOWN_HISTORY, map);
			result = replaceArrayWithString(result);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (!TextUtils.isEmpty(result)) {
			his = HistoryDwon.parse(result);
			if (his.getData() != null) {
				allCount = his.getData().getRecordCount();
				SleepDataRemarkDao dataRemarkDao = new SleepDataRemarkDao();
				List<HistoryDwon_Data_bean> list = his.getData().getRecordList();
				if (list != null) {
					SummaryDao summDao = new SummaryDao();
					DetailDao detaDao = new DetailDao();
					AnalysisDao analysisDao = new AnalysisDao();
					for (HistoryDwon_Data_bean itemTem : list) {
						Detail detail = itemTem.getDetail();
						itemTem.getSummary().setTimezone(itemTem.getSummary().getTimezone() / 3600f);
						itemTem.getSummary().setMemberId(memberId);
						// Any record with detail is saved here, even one with a summary
						// recordCount below 10.
						if (detail != null) {
							detail.setMemberId(memberId);
							detail.checkArray();
							String detailStr = "";
							try {
								if (itemTem.getAnalysis() != null) {
									itemTem.getDetail().setSleepState(itemTem.getAnalysis().getSleepState());
									itemTem.getDetail().setSleep_Curve(itemTem.getAnalysis().getSleepCurveArray());
									itemTem.getDetail().setSleep_Event(itemTem.getAnalysis().getSleepEventArray());
									itemTem.getAnalysis().setMemberId(memberId);
									itemTem.getSummary().setScore(itemTem.getAnalysis().getScale());
									detailStr = detail.toJson(itemTem.getDetail());
									analysisDao.create(itemTem.getAnalysis(), itemTem.getSummary().getTimezone());
									summDao.create(itemTem.getSummary());
									itemTem.getDetail().setSaveInfo(detailStr);
									detaDao.create(itemTem.getDetail(), itemTem.getSummary().getTimezone());
									dataRemarkDao.saveSleepData(itemTem.getSummary().getStartTime(), memberId);
									count++;
								} else {

									ClientAnalyzeData analyzeData = new ClientAnalyzeData();
									analyzeData.analyzeDataAndSave2Server(itemTem.getSummary().getStartTime(), itemTem.getSummary()
											.getTimezone(), SleepApplication.getInstance().getCurrentUserSex(), (byte) itemTem
											.getSummary().getTimeStep(), itemTem.getDetail(), itemTem.getSummary());
									dataRemarkDao.saveSleepData(itemTem.getSummary().getStartTime(), memberId);
									count++;
								}
							} catch (SQLException e) {
								e.printStackTrace();
								// The first SQLException stops the page and reports what was saved
								// so far.
								return new int[] { count,
										allCount };
							}
						}
					}
				}
			}
		}
		return new int[] { count,
				allCount };
	}

	/**
	 * 替换解析数据从服务端 将“motionIntensityArray”和“motionDensityArray”的数组形式改成字符串形式
	 */
	private String replaceArrayWithString(String result) {
		// Rewrites the motion arrays in each record's analysis as strings by plain text
		// substitution. Old and new forms are gathered into parallel lists first, so the text is
		// rewritten only after every record has been read.
		ArrayList<String> motionDensityArrayListOld = new ArrayList<String>();
		ArrayList<String> motionDensityArrayListNew = new ArrayList<String>();
		ArrayList<String> motionIntensityArrayListOld = new ArrayList<String>();
		ArrayList<String> motionIntensityArrayListNew = new ArrayList<String>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject data = jsonObject.optJSONObject("data");
			JSONArray jsonArray = data.optJSONArray("recordList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonJsonObject = jsonArray.getJSONObject(i);
				JSONObject jsonobj = jsonJsonObject.optJSONObject("analysis");
				if (jsonobj != null) {
					JSONArray array = jsonobj.optJSONArray("motionDensityArray");
					// The old form must match the raw text exactly. For [1,2,3], Arrays.toString
					// gives "[1, 2, 3]" and removing spaces gives [1,2,3]. A response with spaces
					// inside the array would not match and stays unchanged.
					motionDensityArrayListOld.add("\"motionDensityArray\":"
							+ Arrays.toString(getArrayFromJSONArray(array)).replace(" ", ""));
					motionDensityArrayListNew.add(JsonParser.replaceArrayWithString(getArrayFromJSONArray(array)));
					array = jsonobj.optJSONArray("motionIntensityArray");
					motionIntensityArrayListOld.add("\"motionIntensityArray\":"
							+ Arrays.toString(getArrayFromJSONArray(array)).replace(" ", ""));
					motionIntensityArrayListNew.add(JsonParser.replaceArrayWithString(getArrayFromJSONArray(array)));
				}
			}
			// String.replace changes every identical occurrence, so two records with equal arrays
			// both receive the same string.
			for (int i = 0; i < motionDensityArrayListOld.size(); i++) {
				result = result.replace(motionDensityArrayListOld.get(i), "\"motionDensityArray\":\""
						+ motionDensityArrayListNew.get(i) + "\"");
			}
			for (int i = 0; i < motionIntensityArrayListOld.size(); i++) {
				result = result.replace(motionIntensityArrayListOld.get(i), "\"motionIntensityArray\":\""
						+ motionIntensityArrayListNew.get(i) + "\"");
			}
		} catch (Exception e) {
			// Any failure, such as a missing data, recordList or array, returns the text as it
			// stood. If the failure happens while reading, that is the unchanged response.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 从jsonArray中获取数组
	 */
	private int[] getArrayFromJSONArray(JSONArray array) {
		// Copies the array's elements as ints. A null array throws here, which the caller's catch
		// absorbs.
		int[] arr = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			try {
				// An element that cannot be read as an int leaves 0 at that index.
				arr[i] = array.getInt(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr;
	}

}
