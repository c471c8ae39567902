/*
 * Holds shared constants for sleep stages, rating levels, environment and vital-sign limits,
 * device modes, collection states, settings keys, relationship states and update types, plus a few
 * non-final static fields for the socket host and port. Nothing runs here except one derived int
 * and the MusicType enum's byte codes. Other code reads these values directly, and because the
 * socket fields are not final, any reassignment is seen by every later reader in the process.
 */
package com.pelrerex.pro.config;

public class SleepConfig {

	/**
	 * Four distinct stage codes from 0 to 3, ordered as the names run from waking to deep sleep.
	 */
	public static final int WAKE = 0;   
	public static final int LIGHTSleep = 1;
	public static final int REMSleep = 2;   
	public static final int DeepSleep = 3;

	/**
	 * Rating codes where a larger value is better, from BAD at 1 up to GOOD at 3.
	 */
	public static final int GOOD = 3;
	public static final int GENEAL = 2;
	public static final int BAD = 1;

	public static final byte WakeUpTimesHigh = 2;
	/**
	 * Takes its value from WakeUpTimesHigh, so changing that limit changes both.
	 */
	public static final byte LeaveBedTimesHigh = WakeUpTimesHigh;
	public static final byte FallASleepTimeHigh = 30;

	public static final int ELightInvoid = 65535;	
	public static final byte ELightHighValue = 20;
	public static final byte ETempHighValue = 26;
	public static final byte ETempLowValue = 16;
	public static final byte EWetHighValue = 70;	
	public static final byte EWetLowValue= 35;	
	public static final short ENoiseHighValue = 50;
	public static final float ETempInvoid = 327;
	/**
	 * Derived by scaling the float by 100 and casting. 327f * 100 gives 32700, and the cast drops
	 * any fraction.
	 */
	public static final int ETempInvoid1 = (int)(100*ETempInvoid);

	/**
	 * EnoiseInvoid, EWetInvoid and BreathAndHeartInvoid all share 255, the largest unsigned byte
	 * value.
	 */
	public static final int EnoiseInvoid = 255;
	public static final short EWetInvoid = 255;	
	public static final short BreathAndHeartInvoid = 255;

	/**
	 * These limits are bytes, so each must stay within -128 to 127.
	 */
	public static final byte HeartHighValue = 100;
	public static final byte HeartLowValue = 60;
	public static final byte ReportHeartHightValue = 100;
	public static final byte ReportHeartLowValue = 50;
	public static final byte BreathHightValueBoy = 20;
	public static final byte BreathHightValueGirl = 20;
	public static final byte BreathLowValueBoy = 10;
	public static final byte BreathLowValueGirl = 12;
	public static final byte SleepDiff = 6;

	public static final byte Model_Test = 0;
	public static final byte Model_nomal = 1;
	public static final byte Model_sleepHelper = 2;
	public static final byte Model_Alarm = 3;

	/**
	 * InitValue and ConnTimeOut are negative, so they cannot collide with the state codes NoCollet
	 * (0) and Conllecting (1).
	 */
	public static final byte InitValue = -2;
	public static final byte NoCollet = 0;
	public static final byte Conllecting = 1;
	public static final byte ConnTimeOut = -1;

	public static final String English = "en-us";
	public static final String Chinese = "zh-cn";

	public static final byte Save_Success = 1;
	public static final byte Save_Cancel = 0;

	public static final byte Source_Reston =  1;
	public static final byte Source_Milky = 10;
	/**
	 * The negative value keeps this source distinct from the positive codes above it.
	 */
	public static final byte Source_App = -1;


	public static final  byte NightSleepCondition = 3;

	public static final String SOCKETADDRESS_OVERSEA = "overseas.example";
	public static final String SOCKETADDRESS_CHINA = "china.example";
	/**
	 * Not final: it starts as the China host and can be reassigned at runtime, for example to
	 * SOCKETADDRESS_OVERSEA.
	 */
	public static String SOCKETADRESS=SOCKETADDRESS_CHINA;
	public static String Long_SOCKETADRESS="203.0.113.10";


	/**
	 * Both ports are mutable statics, so a reassignment affects every reader that runs afterwards.
	 */
	public static int SOCKETPORT=9010;
	public static int Long_SOCKETPORT=8071;

	public static final String CONFIG_FILENAME ="proConfig";   // 配置文件的名称
	public static final String CONFIG_USER ="user";
	public static final String CONFIG_APP ="app";
	public static final String CONFIG_CLOCK= "clock";  
	public static final String GUIDE_SYNC_DATA="syncDataGuide";
	public static final String GUIDE_SEE_SCORE="seeScoreGuide";
	public static final String GUIDE_SCORE_DETAIL="scoreDetailGuide";
	public static final String GUIDE_LEFT_MENU="leftMenuGuide";
	public static final String GUIDE_REALTIME="realTimeGuide";
	public static final String GUIDE_EDITOR="editorGuide";
	public static final String GUIDE_CHART="chartGuide";
	public static final String GUIDE_DAY_REPORT="dayReportGuide";
	public static final String GUIDE_MONITOR="monitorGuide";
	public static final String FUN_CLOCK="clockFunTips";
	public static final String RESTON_AUTO_START="restonAutoStart";
	public static final String SOCKET_FAIL_FILENAME ="socket_fail";
    public static final String SOCKET_FAIL_KEY ="fail_times";

	/**
	 * Each constant carries a one-byte code. toString returns that code as decimal text, so
	 * SleepHelper prints "1" and Clock prints "2", not the constant name.
	 */
	public	static enum MusicType{
		SleepHelper( (byte) 0x01),
		Clock( (byte) 0x02 );

		public byte value;
		private MusicType(byte value){
			this.value = value;
		}
		
		@Override
		public String toString() {
			return String.valueOf(value);
		}

	}


	public static final String ZH_CN = "CN";
	public static final String SLEEPFONT = "sans-serif-light";
	public static final String CACHE_DIR ="/medica/images";
	/**
	 * Six distinct relationship state codes, numbered 0 to 5.
	 */
	public static final byte RELATIONSHIP_NONE = 0;
	public static final byte RELATIONSHIP_INVITED = 1;
	public static final byte RELATIONSHIP_WAIT = 2;
	public static final byte RELATIONSHIP_IGNORE = 3;
	public static final byte RELATIONSHIP_FRIEND = 4;
	public static final byte RELATIONSHIP_DELETE = 5;

	public static final String LANG_EN="en";
	public static final String LANG_ZH="zh";

	public static final int APP_STATUS=3;
	public static final int PACKAGE_ENVIRONMENT=3;
	public static final int STATUS_SUCCESS=0;	
	public static final  int HttpPostLeatTime=2000;

	/**
	 * Account kinds are strings rather than numbers, so comparing them needs equals rather than
	 * ==.
	 */
	public static final String ACCOUNT_EMAIL="1";
	public static final String ACCOUNT_PHONE="2";
	public static final short REALTIME_FREQUENCY_DEFAULT=50;
	public static final short REALTIME_FREQUENCY_SAMSUNG_NOTE2=150;

	public static final int MAX_MONITOR_TIME=960;
	public static final int UPDATE_TYPE_NONE=0;
	public static final int UPDATE_TYPE_RECOMM=1;
	public static final int UPDATE_TYPE_FORCE=2;
}
