package com.renledex.socket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the callback of each request by its serial number until the reply comes. A request left
 * unanswered for TIMEOUT ms is dropped and its callback gets null.
 */
public class CacheCommUtils {
	private static final long TIMEOUT = 10 * 1000;
	private static final long CHECK_PERIOD = 500;

	private final Map<Short, CacheBean> caches = new ConcurrentHashMap<Short, CacheBean>();
	private Thread worker;
	private volatile boolean working;

	public static class CacheBean {
		private short msgType;
		private short noticeCode;
		private SocketCallBack cb;
		private long putTime;

		public SocketCallBack getCb() {
			return cb;
		}

		public short getNoticeCode() {
			return noticeCode;
		}
	}

	public void putCache(short serial, short msgType, short noticeType, SocketCallBack cb) {
		CacheBean bean = new CacheBean();
		bean.msgType = msgType;
		bean.noticeCode = noticeType;
		bean.cb = cb;
		bean.putTime = System.currentTimeMillis();
		caches.put(serial, bean);
	}

	public boolean cacheIsExit(short serial) {
		return caches.containsKey(serial);
	}

	/**
	 * Takes the request out: a request is answered once.
	 */
	public CacheBean getCache(short serial) {
		return caches.remove(serial);
	}

	public synchronized void startWork() {
		if (working) {
			return;
		}
		working = true;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (working) {
					try {
						Thread.sleep(CHECK_PERIOD);
					} catch (InterruptedException e) {
						break;
					}
					checkTimeout();
				}
			}
		});
		worker.start();
	}

	private void checkTimeout() {
		long now = System.currentTimeMillis();
		List<CacheBean> timeouts = new ArrayList<CacheBean>();
		Iterator<Map.Entry<Short, CacheBean>> it = caches.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Short, CacheBean> entry = it.next();
			CacheBean bean = entry.getValue();
			if (now - bean.putTime >= TIMEOUT
					&& ((ConcurrentHashMap<Short, CacheBean>) caches).remove(entry.getKey(), bean)) {
				timeouts.add(bean);
			}
		}
		for (CacheBean bean : timeouts) {
			SocketLog.e("CacheCommUtils", "no reply to msgType " + bean.msgType);
			if (bean.cb != null) {
				bean.cb.callBack(null);
			}
		}
	}

	public synchronized void finishCache() {
		working = false;
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		caches.clear();
	}
}
