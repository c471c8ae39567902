package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

public interface SocketCallBack {
	/**
	 * @param frame the reply, or null when none came in time
	 */
	public void callBack(FrameBean frame);
}
