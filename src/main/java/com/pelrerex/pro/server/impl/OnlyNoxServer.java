/*
 * Runs realtime sleep collection on the phone, through the realtime server of AppDeviceServerImpi,
 * on top of the LightAndRODeviceServer socket session. Starting collection, through realtimeAction
 * or realtimeActionNotCallNox, resets the send flags, registers appRealTimeCB and starts the
 * realtime server. Each algorithm result then drives reconnects, alarm ringing, stopping the sleep
 * helper and periodic realtime reports. Stopping halts collection and, if records exist, sends
 * notifyServerDownEnvrioment before answering the caller. ConnAndLogin assigns
 * appDeviceServerImpi, so it must run before the other methods, and the shared notCallNox flag
 * changes how queryDeviceWorkModel and setConnState behave.
 */
package com.pelrerex.pro.server.impl;

import android.app.Activity;

import com.renledex.jni.Algorithm_OUT_ACT;
import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.AlarmUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.TraceLog;

public class OnlyNoxServer extends LightAndRODeviceServer {
	
	/**
	 * Counts consecutive results whose alarm flag is 0. It runs from 1 to 20 and is reset to 0
	 * when the report is sent.
	 */
	private int count=0;
	
	private AlarmUtil alarmUtil;
	/**
	 * Must run before appRealTimeCB is registered, because the callback dereferences alarmUtil.
	 * Both start paths call it first, so every session starts with a fresh AlarmUtil and cleared
	 * send flags.
	 */
	public void initLabel(){
		beginGetData=false;
		sleepMusicHasSend=false;
		alarmMusicHadSend=false;
		alarmUtil = new AlarmUtil();
		alarmUtil.init();
	}
	@Override
	public void upateAlarm(){
		if(alarmUtil!=null){
			alarmUtil.init();
		}
	}
	@Override
	public void getCollectState(SleepCallBack callBack){
		try{
		    if(appDeviceServerImpi.getAppRealTimeServer().getCollectState()){//采集开启
		        setCollectState((byte)1,false);
		    }else{
		        setCollectState((byte)0,false);
		    }
			if(callBack!=null)callBack.sleepCallBack(0, "");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Assigned only in ConnAndLogin. beginTest, endTest and the realtime paths dereference it
	 * without a null check.
	 */
	private AppDeviceServerImpi appDeviceServerImpi;
	
	@Override
	public void beginTest(SleepCallBack PhoneTestTip){
		appDeviceServerImpi.beginTest(PhoneTestTip);
	}
	
	@Override
	public void endTest(){
		appDeviceServerImpi.endTest();
	}

	@Override
	public void ConnAndLogin(String linkAddr,int port,String wifiMac,final SleepCallBack cb){
		appDeviceServerImpi=AppDeviceServerImpi.getInstance(SleepApplication.getInstance());
		SleepCallBack _cb=new SleepCallBack(){
			@Override
			public void sleepCallBack(int res, Object obj) {
				LogUtil.showMsg("LightAndRODeviceServer ConnAndLogin "+"res:"+res+",obj:"+obj+",cb:"+cb);
				if(res==0){
					lookRealData(true, (short) 2, new SleepCallBack(){

						@Override
						public void sleepCallBack(int res, Object obj) {
							if(res==6){//连接失败，显示无法获取实时状态
								Activity a=SleepApplication.getInstance().currentActivity();
								if(a instanceof MainActivity){
									MainActivity main=(MainActivity) a;
									main.addException(R.drawable.bg_luna_nolink);
								}
									
							}							
						}
						
					});
				}
				if(cb!=null)
					cb.sleepCallBack(res, obj);
			}};
		super.ConnAndLogin(linkAddr, port, wifiMac, _cb);
	}
	/**
	 * Both flags stop the same command from being re-sent on every result while one is pending.
	 * Setting a flag back to false lets the next result retry.
	 */
	private boolean sleepMusicHasSend;
	private boolean alarmMusicHadSend;
	/**
	 * obj is cast to Algorithm_OUT_ACT, and a null result is ignored. The placement flag goes to
	 * the phone-test callback first. When the connect time has come, the rest of this result is
	 * skipped; otherwise alarm, sleep-helper and report handling follow.
	 */
	private SleepCallBack appRealTimeCB=new SleepCallBack(){
		public void sleepCallBack(int res, Object obj) {
			Algorithm_OUT_ACT result=(Algorithm_OUT_ACT)obj;
			if(result!=null){
				SleepCallBack tmpCB=appDeviceServerImpi.getPhoneTestCB();
				if(tmpCB!=null)
					tmpCB.sleepCallBack(0, result.getFlag_placetest());
				if(alarmUtil.connTimeCome()){//连接时间到，重连
				    if (GlobalInfo.userInfo.nox != null) {
                        String devId = GlobalInfo.userInfo.nox.deviceId;
                        ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, devId, null);
                        String str = "LightAndRODeviceServer connecttime------did:" + devId;
                        LogUtil.logTemp(str);
                    }
				}else{
					boolean alarmTimeCome=false;
					if(alarmUtil.alarmTime()){//闹钟触发时间
						alarmTimeCome=true;
						appDeviceServerImpi.getAppRealTimeServer().setAlertEnable(alarmUtil.getAlarmRangeTime());
						String str = "LightAndRODeviceServer " + "alarmtime------";
                        LogUtil.logTemp(str);
					}
					// The flag is set before the command goes out, so results that arrive while it
					// is in flight do not send it again.
					if(result.getFlag_sleepmusic()==0&&!sleepMusicHasSend){//如果要求停止播放哄睡音频，且没有发送过停止播放哄睡音频命令，就停止哄睡音频
					    String str="LightAndRODeviceServer stop sleephelper------bconns:"+getbConnState();
						LogUtil.logTemp(str);
					    TraceLog.LogAction(TraceLog.EndSleepHelper, 200);
						sleepMusicHasSend=true;
						// When not connected, this logs in again instead. The flag is cleared only
						// on a successful login, so the next result retries the stop; after a
						// failed login the flag stays true.
						if(getbConnState()!=ConnState_Success){
						    if (GlobalInfo.userInfo.nox != null) {
    							String devId = GlobalInfo.userInfo.nox.deviceId;
    							ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, devId, new SleepCallBack(){
    								@Override
    								public void sleepCallBack(int res, Object obj) {
    									if(res==0){
    										sleepMusicHasSend=false;
    									}
    								}});
						    }
						}else{
						    // On failure the flag is cleared so the next result retries, and the
						    // counter grows. Trace from 0: failures 1 to 11 raise it to 11, and
						    // the twelfth failure sees 11 > 10, resets it and closes the server,
						    // as success does.
						    actionSleepHelper(GlobalInfo.SleepHelperAction.SLOW_STOP,(byte)0,(byte)0,new SleepCallBack(){
								@Override
								public void sleepCallBack(int res, Object obj) {
								    String str="LightAndRODeviceServer actionSleepHelper------res:"+res+",SleepHelpOverReTryTime:"+(int)SleepHelpOverReTryTime;
									LogUtil.logTemp(str);
									if(res==0){
									    SleepHelpOverReTryTime=0;
										closeServer();
									}else{
                                        if(SleepHelpOverReTryTime>10){
                                            SleepHelpOverReTryTime=0;
                                            closeServer();
                                        }else{
                                            sleepMusicHasSend=false;
                                            SleepHelpOverReTryTime++;
                                        }
									}
								}});
						}
					}
					if(result.getFlag_alarmclock()==0){//闹钟没触发，每20次上报一次实时状态
						count=count+1;
						// The report is a RealTimeBean with sleep flag 0 and device state 0, sent
						// through putRealTime.
						if(count%20==0){
							RealTimeBean bean=new RealTimeBean();
							bean.setSleepFlag(0);
							bean.setDeviceState((short)0);
							putRealTime(bean);
							count=0;
						}
					}else if(alarmTimeCome&&result.getFlag_alarmclock()==1){//闹钟触发
						if(!alarmMusicHadSend){
							String str="LightAndRODeviceServer smart clock trigger----------bConnS:"+getbConnState();
							LogUtil.logClock(str);
						    alarmMusicHadSend=true;
						    if(getbConnState()!=ConnState_Success){
						        if (GlobalInfo.userInfo.nox != null) {
    								String devId = GlobalInfo.userInfo.nox.deviceId;
    								ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, devId, new SleepCallBack(){
    									@Override
    									public void sleepCallBack(int res, Object obj) {
    									    alarmMusicHadSend=false;
    									}});
    	                        }
						    }else{
						    	// Uses the first entry of GlobalInfo.clocks, so that list must not
						    	// be empty here.
						    	SmartClock clock=GlobalInfo.clocks.get(0);
						    	beginAlartRing(true, clock.id, new SleepCallBack(){
								@Override
								public void sleepCallBack(int res, Object obj) {
								    String str="LightAndRODeviceServer smart clock trigger----------------res:"+res+",obj:"+obj+",clock:"+clock;
									LogUtil.logClock(str);
									if(res==0){
										if (clock.getWeekRepeat()==0) {//如果是单次的闹钟触发就做触发一次后的处理
											clock.enable = 0;
											ClockHelper.saveClock2Server(clock, null);
										}
										alarmMusicHadSend=true;
										AlarmSendReTryTime=0;
									}else{
										// Trace from 0: failures 1 to 9 clear the flag so the next
										// result retries, and the tenth failure gives up by
										// setting the flag and resetting the counter.
										AlarmSendReTryTime++;
										if(AlarmSendReTryTime<10){
											alarmMusicHadSend=false;
										}else{
											alarmMusicHadSend=true;
											AlarmSendReTryTime=0;
										}
									}
								}});
						    }
						}
					}
				}
			}
		}
	};
	
	/**
	 * Byte counters shared by all the asynchronous callbacks above. Each one is reset only on
	 * success or when the code gives up.
	 */
	private byte SleepHelpOverReTryTime=0;
	private byte AlarmSendReTryTime=0;
	
	/**
	 * Set by realtimeActionNotCallNox and cleared by realtimeAction. The next queryDeviceWorkModel
	 * also clears it and skips the device query. While it is set, setConnState reports every state
	 * as success.
	 */
	private boolean notCallNox = false;
	/**
	 * 开关实时采集，不与nox交互
	 * @param isBegin
	 * @param cb
	 */
	public void realtimeActionNotCallNox(boolean isBegin, SleepCallBack cb) {
		// Starts or stops local collection as realtimeAction does, but never calls
		// super.realtimeAction. cb must be non-null and always receives 0 at once.
		if(isBegin){
			initLabel();
			TraceLog.LogAction((short) 2001, 111);
			setCollectState((byte)1,false);
			appDeviceServerImpi.getAppRealTimeServer().setCallBack(appRealTimeCB);
			appDeviceServerImpi.getAppRealTimeServer().startSleep(false);
		}else{
			appDeviceServerImpi.getAppRealTimeServer().stopSleep(false);
			setCollectState((byte)0, false);
	}
		notCallNox = true;
		cb.sleepCallBack(0, "");
		//记录开始还是结束监测的时间
		setStartMonitorTime(isBegin);
	}
	
	@Override
	public void queryDeviceWorkModel(SleepCallBack cb) {
		// The flag is used up here, and cb is never called on this path.
		if (notCallNox) {
			notCallNox = false;
		} else {
			super.queryDeviceWorkModel(cb);

		}
	}
	
	@Override
	public void realtimeAction(final boolean isBegin, final SleepCallBack cb) {
		notCallNox = false;
		if(isBegin){
			initLabel();
			SleepCallBack sleepCB = new SleepCallBack() {
				@Override
				public void sleepCallBack(int res, Object obj) {
					if(res==0){
						TraceLog.LogAction((short) 2001, 111);
						setCollectState((byte) 1, false);
						appDeviceServerImpi.getAppRealTimeServer().setCallBack(appRealTimeCB);
						appDeviceServerImpi.getAppRealTimeServer().startSleep(false);
					}
					cb.sleepCallBack(res, obj);
				}
			};
			super.realtimeAction(isBegin, sleepCB);
		}else{
			// Reset on every stop, so counting starts again from the device answer.
			getUpCount = 0;
			SleepCallBack getUpCallBack = new SleepCallBack() {

				@Override
				public void sleepCallBack(int res, Object obj) {
					if (res == 0 || res == 11) {
						getUpCount++;
						if (getUpCount == 1) {
							// 停止采集
							appDeviceServerImpi.getAppRealTimeServer().stopSleep(false);
							setCollectState((byte) 0, false);

							// Read after stopSleep, so it is the final record count of the
							// session.
							int miCount = appDeviceServerImpi.getAppRealTimeServer().getSleepCount();
							if (miCount > 0 && GlobalInfo.userInfo != null && GlobalInfo.userInfo.nox != null) {
								//通知服务器起床
								notifyServerDownEnvrioment(GlobalInfo.userInfo.nox.deviceId,
										(short) 2, GlobalInfo.userInfo.userId,
										appDeviceServerImpi.getAppRealTimeServer().getStartTime(), miCount, this);
							} else {
								cb.sleepCallBack(0, obj);
							}
						} else if (getUpCount == 2) {
							cb.sleepCallBack(res, obj);
						}
					} else {
						cb.sleepCallBack(res, obj);
					}

				}
			};

			super.realtimeAction(isBegin, getUpCallBack);
		}
		//记录开始还是结束监测的时间
		setStartMonitorTime(isBegin);
	}

	@Override
	public void onAppExit(){
		super.onAppExit();
		realtimeAction(false, new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
			}
		});
	}
	
	/**
	 * 通知服务器下发环境数据:0x0043
	 * @param deviceID
	 * @param device
	 * @param userId
	 * @param startTime
	 * @param recordCount
	 */
	public void notifyServerDownEnvrioment(String deviceID,short device,int userId,int startTime,int recordCount,SleepCallBack cb){
		if(changeSocketIsNotLive(cb))
			return;
		
		byte []arr=new byte[30];
		int index=0;
		System.arraycopy(ByteUtils.short2byte((short) 67), 0, arr, index, 2);
		index=index+2;
		System.arraycopy(ByteUtils.Str2Byte(deviceID), 0, arr, index, 14);
		index=index+14;
		System.arraycopy(ByteUtils.short2byte(device), 0, arr, index, 2);
		index=index+2;
		System.arraycopy(ByteUtils.int2byte(userId), 0, arr, index, 4);
		index=index+4;
		System.arraycopy(ByteUtils.int2byte(startTime), 0, arr, index, 4);
		index=index+4;
		System.arraycopy(ByteUtils.int2byte(recordCount), 0, arr, index, 4);
		index=index+4;
		socket.putMsg2Server(arr,(short)256, (short) 67, PackageUtils.POST, notifyAck(cb));
	}
	
	@Override
	public void downHistory(final int startUTC, final int endUTC, final SleepCallBack callBack) {
		new Thread(){
			public void run() {
				// An interrupt is caught on each sleep, and the loop goes on.
				for (int i = 0; i < 15; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				AppRealtimeServer realtimeServer = appDeviceServerImpi.getAppRealTimeServer();
				System.out.println("得到的数据个数："+(realtimeServer == null ? 0 : realtimeServer.getSleepCount()));
				if (realtimeServer != null && realtimeServer.getSleepCount() > 0) {
					HistoryDataServer server = new HistoryDataServer();
					Detail envDetail = server.downHistoryEnvrionmentData(appDeviceServerImpi.getAppRealTimeServer().getStartTime() - 1
							, appDeviceServerImpi.getAppRealTimeServer().getStartTime() + 1, 1, 1);
					int iRes = 0;
					if (appDeviceServerImpi.getAppRealTimeServer() != null) {
						Algorithm_OUT_ACT sleepResult = appDeviceServerImpi.getAppRealTimeServer()
								.getSleepResult();
						if (sleepResult != null) {
							ClientAnalyzeData cad = new ClientAnalyzeData();
							// Environment arrays are passed only when temperature data came back;
							// otherwise all four are null.
							if (envDetail != null && envDetail.geteTemp() != null) {
								cad.analyzeAppRealData(appDeviceServerImpi.getAppRealTimeServer().getStartTime()
										, SleepApplication.getInstance().getCurrentUserMemberID(), "", sleepResult, envDetail.geteTemp()
										, envDetail.geteHumidity(), envDetail.geteNoise(), envDetail.geteLight());
							} else {
								cad.analyzeAppRealData(appDeviceServerImpi.getAppRealTimeServer().getStartTime()
										, SleepApplication.getInstance().getCurrentUserMemberID(), "", sleepResult, null, null, null, null);
							}
							iRes = 1;
						}
					}
					if (callBack != null) {
						callBack.sleepCallBack(0, iRes);
					}
				} else {
					if (callBack != null) {
						callBack.sleepCallBack(0, 0);
					}
				}
			};
		}.start();
	}
	
	@Override
	public void setConnState(byte connState, boolean needCB) {
	    if(notCallNox){
	        connState=ConnState_Success;
	    }
		if (appDeviceServerImpi != null) {
			if (appDeviceServerImpi.getAppRealTimeServer()!=null&&getCollectState() == 1) {
				if (connState != ConnState_Success)
					super.setConnState(connState, false);
				else
					super.setConnState(connState, true);
			}else{
				super.setConnState(connState, needCB);
			}
		}else{
			super.setConnState(connState, needCB);
		}
	}

	private int getUpCount = 0;
	
	@Override
	public void getDeviceVersion(String wifiMac, SleepCallBack callBack) {
		super.getDeviceVersion(wifiMac, callBack);
	}
}
