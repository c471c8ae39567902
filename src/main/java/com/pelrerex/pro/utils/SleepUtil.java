/*
 * Collects static helpers built on the platform APIs: locale narrowing, temperature and score
 * conversions, sleep-score bands with their labels and colours, HTML body building for WebViews,
 * device-name validation and type codes, GraphView point lookups, weekday-repeat bit packing, and
 * task, process and package queries. Several methods read or change the shared GlobalInfo state:
 * the current user, the member and friend lists, and the music and clock lists. The loadLocal*
 * methods clear those lists and refill them from the "user" SharedPreferences file through
 * JsonParser. getLanguageFromAssign narrows the system language to a supported code, and
 * isChinese, isSimpleChinese and getDefaultLanguage all start from its result.
 */
package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jjoe64.graphview.GraphView;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.DayServer;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.ui.SelectMusicActivity;
import com.pelrerex.pro.ui.SleepApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SleepUtil {
	
	/**
	 * Sleep quality bands returned by getSleepLevel, where a higher value means a better score;
	 * getStrLevel and getColorLevel switch on them.
	 */
	public static final int SUPPER = 4;
	public static final int GOOD = 3;
	public static final int GENEAL = 2;
	public static final int BAD = 1;
	
	/**
	 * Log tag used only by isPhone; the language helpers log under a fixed tag instead.
	 */
	private static final String TAG = SleepUtil.class.getSimpleName();

	
	public static final int LIGHTSleep = 1;//浅睡眠
	public static final int REMSleep = 2;//快速眼动睡眠
	public static final int DeepSleep = 3;//深睡眠
	public static final int WAKE = 0;//清醒
	
	public static final int SLEEP_POINT = 1;//快速入睡点
	public static final int AWAKE_POINT = 2;//清醒点
	
	
	/**
	 * 把字符串显示到WebView上
	 * @param str 需要显示的字符串
	 * @param color 文字的颜色
	 * @param alpha 文字的不透明度（0-100）
	 * @param webView 需要显示的WebView
	 */
	public static void setWebviewContent(String str,int color,int alpha,WebView webView) {
		
		// toHexString of an opaque ARGB colour gives eight hex digits, and dropping the first two
		// leaves the RGB part for CSS, e.g. 0xFF336699 becomes "#336699".
		String c = "#" + Integer.toHexString(color).substring(2);
		
		// Maps the 0–100 alpha to a CSS opacity from 0.0 to 1.0, e.g. 80 gives 0.8; the float cast
		// keeps integer division from truncating it to 0.
		float a =(float) alpha/100;
	    
		StringBuilder sb = new StringBuilder();
		sb.append("<html>")
			.append("<head>")
			.append("</head>")
			.append("<body style=\"text-align:justify;color:").append(c)
			.append(";opacity:").append(a)
			.append(";font-family:sans-serif-light;font-size:18px;")
			.append("\">") ;
		sb.append(str)
			.append("</body></html>");
		// str is inserted without escaping, so any tags it contains are rendered as HTML; the page
		// is loaded as UTF-8 text/html.
		webView.loadDataWithBaseURL("", sb.toString(), "text/html", "utf-8", "");
		
	} 

	/**
	 * 把摄氏度转换成华氏度
	 * @param eTempC
	 * @return
	 */
	public static int eTempC2eTempF(int eTempC){
		// Adding 0.5 before the int cast rounds to nearest only when the product is non-negative,
		// because the cast truncates toward zero; e.g. 25 °C gives (int)45.5 + 32 = 77.
		return (int)(1.8f*eTempC+0.5f)+32;
	}
	/**
	 * 把华氏度转换成摄氏度
	 * @param eTempF
	 * @return
	 */
	public static int eTempF2eTempC(int eTempF){
		// e.g. 77 °F gives 45 / 1.8 + 0.5 = 25.5, which the cast truncates to 25.
		return (int)((eTempF-32)/1.8f+0.5f);
	}
	
	// 用于快速修改多个字符串
	public static String setReplaceStr(String srcStr,Map<String,String> map){
		
		// Replacements run in the map's iteration order, so text inserted by one key can be
		// rewritten by a later key. A null map returns the source unchanged, and a null value
		// makes String.replace throw.
		if(map!=null){
			for(String key:map.keySet()){
				String value=map.get(key);
				srcStr = srcStr.replace(key,value);
			}
			
			return srcStr;
		}else{
			return srcStr;
		}
	}	
	
	public static boolean judgeNight(int time){
		// Exactly 10800 counts as night and 10799 does not.
		if(time>=10800){//大于3小时
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 返回1到MaxValue之间的随机数
	 * @param MaxValue 指定范围
	 */
	 public static int GetRandom( int MaxValue ){
        // Math.random() lies in [0,1), so the truncated product is 0..MaxValue-1 and the +1 shifts
        // it to 1..MaxValue; e.g. 6 gives 1 to 6.
        return (int)( Math.random() * MaxValue )+1;
	 }
	/**
	 * 根据设备类型创建设备
	 * @return
	 */
	public static DeviceServer createDeviceServer(){
		// Stays null when the current user has no nox, so callers must handle a missing server;
		// GlobalInfo.userInfo itself must already be set.
		DeviceServer deviceServer = null;
		if(GlobalInfo.userInfo.nox != null){
			deviceServer = new LightAndRODeviceServer();
		}
		return deviceServer;
	}
	
	/**
	 * 获得系统语言
	 * @param context
	 * @return
	 */
	public static String getLanguage(Context context) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		// Reads the single, deprecated locale field of the configuration and returns its ISO
		// language code, such as "en".
		return conf.locale.getLanguage();
	}

	public static String getLanguageFromAssign(Context ctx) {
		// Supported codes; any other system language falls back to "en".
		ArrayList<String> languageList = new ArrayList<String>();
		languageList.add("nl");
		languageList.add("fr");
		languageList.add("de");
		languageList.add("it");
		languageList.add("ru");
		languageList.add("es");
		languageList.add("zh");
		languageList.add("en");

		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		String lang = conf.locale.getLanguage();
		LogCustom.e("pz", "-----getLanguageFromAssign-----language: " + lang);
		LogCustom.e("pz", "-----getLanguageFromAssign-----getCountry(context): "
				+ getCountry(ctx));
		// Chinese in the HK and MO regions maps to English, and Chinese in TW maps to "zh-tw"; zh
		// in every other region keeps plain "zh".
		if ("zh".equals(lang) && (getCountry(ctx).equals("HK") || getCountry(ctx).equals("MO"))) {
			lang = "en";
		} else if ("zh".equals(lang) && getCountry(ctx).equals("TW")) {
			lang = "zh-tw";
		} else {
			boolean flag = false;
			// Linear membership test, e.g. "de" is kept while "ja" is not found and becomes "en".
			for (int i = 0; i < languageList.size(); i++) {
				if (languageList.get(i).equals(lang)) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				lang = "en";
			}
		}

		return lang;
	}
	
	
	/**
	 * 获得系统国家/地区
	 * @param context
	 * @return
	 */
	public static String getCountry(Context context) {
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		// Locale.getCountry returns an empty string when the locale has no region, so the region
		// checks in the callers then simply fail.
		return conf.locale.getCountry();
	}
	/**
	 * 
	 * @param minValue  最小值
	 * @param maxValue  最大值
	 * @param averageNum  格数
	 * @return
	 */
	public static int getGraphMaxValue(int minValue,int maxValue,int averageNum){
		// Splits the span into whole steps of averageNum and places the upper bound two steps
		// beyond them, e.g. min 0, max 25, averageNum 10 gives tmp 2 and a bound of 0 + 10*4 = 40.
		// An averageNum of 0 throws ArithmeticException.
		int tmp = (maxValue-minValue)/averageNum;
		int tmpMax = minValue+averageNum*(tmp+2);
		// Keeps the bound at least one step above minValue; this is reached only when the step
		// count is negative, e.g. min 50, max 20, step 10 gives 40, which is raised to 60.
		if(tmpMax-minValue<averageNum)
			tmpMax = minValue+averageNum;
		
		
		return tmpMax;
	}
	
	public static int getGraphMaxValueCanMax(int maxValue,int averageNum){
		
		// Rounds maxValue up to the next multiple of averageNum with a floor of one step, and an
		// exact multiple still moves up a full step: (23,10) gives 10-3+23 = 30, (30,10) gives 40
		// and (5,10) gives 10.
		return maxValue<averageNum?averageNum:averageNum-maxValue%averageNum+maxValue;
	}
	
	/**
	 * 是否是简体中文
	 * @param context
	 * @return
	 */
	public static boolean isSimpleChinese(Context context) {
		String lan = getLanguageFromAssign(context);
		String country = getCountry(context);
		LogCustom.e("pz", "-----isSimpleChinese-----language: " + lan);
		LogCustom.e("pz", "-----isSimpleChinese-----country: " + country);
		// getLanguageFromAssign returns "zh" only outside HK, MO and TW, so the result is true
		// only for Chinese with region CN.
		if ("zh".equals(lan) && "CN".equals(country)) {
			return true;
		}
		return false;
	}
	/**
	 * 是否是中文
	 * @param context
	 * @return
	 */
	public static boolean isChinese(Context context) {
		
		String lan = getLanguageFromAssign(context);
		String country = getCountry(context);
		LogCustom.e("pz", "-----isChinese-----language: " + lan);
		LogCustom.e("pz", "-----isChinese-----country: " + country);
		// True for zh with region CN or for any locale mapped to "zh-tw"; other Chinese regions,
		// such as SG, give false.
		if ("zh".equals(lan) && "CN".equals(country)) {
			return true;
		} else if ("zh-tw".equals(lan) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Expands "zh" and "en" to region-qualified tags, and every other supported code, including
	 * "zh-tw", is returned unchanged. It reads the application singleton, so SleepApplication must
	 * already exist.
	 */
	public static String getDefaultLanguage() {
		String lan = getLanguageFromAssign(SleepApplication.getInstance());
		if ("zh".equals(lan)) {
			lan = "zh-cn";
		} else if ("en".equals(lan)) {
			lan = "en-us";
		}

		return lan;
	}
	
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; read-only media and every other state return false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 数据库中，性别值对应的字符串
	 * @param ctx
	 * @param sex 性别 0：无关；1：男；2：女
	 * @return 
	 */
	public static String getSexValue(Context ctx,int sex) {
		// Any code other than 1 or 2, including 0, gives an empty string.
		if (sex == 1) {
			return ctx.getString(R.string.male);
		} else if (sex == 2) {
			return ctx.getString(R.string.female);
		} else {
			return "";
		}
	}
	/**
	 * Reverses getSexValue by matching the localised label, so it only recognises labels produced
	 * under the current locale; unknown or null text gives an empty string.
	 */
	public static String getSexCode(Context ctx,String sex) {
		if (ctx.getString(R.string.male).equals(sex)) {
			return String.valueOf(1);
		} else if (ctx.getString(R.string.female).equals(sex)) {
			return String.valueOf(2);
		} else {
			return "";
		}
	}

	public static int getVerCode(Context context) {
		// Stays -1 when the package lookup fails.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		
		}
		return verCode;
	}

	public static String getVerName(Context context) {
		// Stays null when the package lookup fails, so callers need a null check.
		String verName = null;
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verName;
	}
	
	/**
	 * 根据生日计算年龄
	 * @param birthday 生日，格式为yyyy-MM-dd
	 * @return
	 */
	public static int getAge(String birthday) {
		int age = 0;
		// Returns 0 for null text or text with no dash after its first character.
		if (birthday == null || birthday.indexOf("-") <= 0) {
			return age;
		}
		
		// Cuts the text to its first ten characters so a trailing time part is dropped, e.g.
		// "1990-05-17 08:00" becomes "1990-05-17".
		if(birthday.length()>10){
			birthday = birthday.substring(0,10);
		}
		
		// Fewer than three dash-separated parts throw ArrayIndexOutOfBoundsException, and
		// non-numeric parts throw NumberFormatException.
		String[] strBirthday = birthday.split("-");
		

		int birthYear = Integer.valueOf(strBirthday[0]);
		int birthMonth = Integer.valueOf(strBirthday[1]);
		int day = Integer.valueOf(strBirthday[2]);

		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added to compare with the 1–12 month in the
		// text.
		int curMonth = c.get(Calendar.MONTH) + 1;
		int curDay = c.get(Calendar.DATE);

		age = curYear - birthYear;

		// The birthday counts as not yet passed when today's month is earlier, or it is the same
		// month and today's day is before the birth day. In that case one year is taken off,
		// but only while age is above 1. For example, born on this day 24 years ago gives 24.
		if ((curMonth - birthMonth <= 0) && (curMonth != birthMonth || (curDay - day < 0))) {
			if (age > 1) {
				age--;
			}
		} else {
			// This branch means the birthday has been reached this year; a birth earlier in the
			// current year gives 1 instead of 0.
			if (age == 0) {
				age++;
			}
		}

		return age;
	}


	/**
	 * 返回睡眠级别
	 * @param sleepScore
	 * @return
	 */
	public static int getSleepLevel(int sleepScore){
		int sleepLevel;
		// Bands are: 90 and up SUPPER, 75–89 GOOD, 60–74 GENEAL, below 60 BAD, so 74 gives GENEAL.
		// Scores below 0 or above 100 still fall into the end bands.
		if(sleepScore >= 90){
			sleepLevel = SUPPER;
		}else if(sleepScore >= 75){
			sleepLevel = GOOD;
		}else if(sleepScore >= 60){
			sleepLevel = GENEAL;
		}else{
			sleepLevel = BAD;
		}
		return sleepLevel;
	}
	
	/**
	 * 获取睡眠状态的描述
	 * @param sleepScore
	 * @return
	 */
	public static String getStrLevel(Context context,int sleepScore){
		String level;
		// getSleepLevel returns only the four band values, so the default branch is not reached.
		switch(getSleepLevel(sleepScore)){
		case BAD:
			level = context.getString(R.string.BAD);
			break;
		case GENEAL:
			level = context.getString(R.string.GENERAL);
			break;
		case GOOD:
			level = context.getString(R.string.GOOD);
			break;
		case SUPPER:
			level = context.getString(R.string.SUPERB);
			break;
		default:
			level = "";
			break;
		}
	
		return level;
	}

	/**
	 * 根据评分情况返回不同的颜色
	 * @param context
	 * @param sleepScore 睡眠分数
	 * @return 对应的颜色
	 */
	public static int getColorLevel(Context context,int sleepScore){
		int color;
		// Same band switch as getStrLevel; the default falls back to the bad colour.
		switch(getSleepLevel(sleepScore)){
		case BAD://bad
			color = context.getResources().getColor(R.color.monthring_bad);
			break;
		case GENEAL://general
			color = context.getResources().getColor(R.color.monthring_general);
			break;
		case GOOD://good
			color = context.getResources().getColor(R.color.monthring_good);
			break;
		case SUPPER://super
			color = context.getResources().getColor(R.color.monthring_super);
			break;
		default:
			color = context.getResources().getColor(R.color.monthring_bad);
			break;
		}
	
		return color;
	}
	
	public static GraphView.GraphViewData findNear(GraphView.GraphViewData[] graphDatas,int x){
		// Scans the array in order. It returns null for empty input, when x lies before the first
		// point, or when x lies past the last point; otherwise it returns the first point whose x
		// is at or beyond x. For example, xs 0, 10 and 20 with x 15 give the point at 20.
		if(graphDatas == null || graphDatas.length == 0){
			return null;
		}
		if(graphDatas[0].getX()>x){
			return null;
		}
		for(int i= 0;i<graphDatas.length;i++){
			if(graphDatas[i].getX()>=x){
				return graphDatas[i];
			}
		}
		return null;
	}
	public static GraphView.GraphViewData findNear(GraphView.GraphViewData[] graphDatas,int x,List<GraphView.GraphViewData> dt){
		if(graphDatas == null || graphDatas.length == 0){
			return null;
		}
		if(graphDatas[0].getX()>x){
			return null;
		}
		for(int i= 0;i<graphDatas.length;i++){
			if(graphDatas[i].getX()>=x){
				// If the found point's x equals the x of any point in dt, the next point is
				// returned instead, skipping exactly one position. When the match is the last
				// point it is returned anyway, and a null dt behaves like the two-argument form.
				if(dt != null){
					for(GraphView.GraphViewData gv:dt){
						if(gv.getX() == graphDatas[i].getX()){
							if(i+1<graphDatas.length){
								return graphDatas[i+1];
							}
						}
					}
				}
				return graphDatas[i];
			}
		}
		return null;
	}
	/**
	 * 两个数据对比
	 * @param lastVal 上次的数据
	 * @param newVal 新的数据
	 * @param percent 百分比，两个数据都不为0时，以上次的数据乘以此百分比作为相等的分界点
	 * @return 负值为新数据大于上次的数据，0为相等，正值为新数据小于上次的数据
	 */
	public static byte compareReault(int lastVal,int newVal,float percent){
		byte ret=0;
		// The tolerance is lastVal*percent truncated to int, and a difference strictly smaller
		// than it counts as equal. With lastVal 100 and percent 0.1 the tolerance is 10, so newVal
		// 109 gives 0 and newVal 110 gives -1.
		int val = (int) (lastVal*percent);
		if(lastVal!=0&&newVal!=0){
			if(newVal>lastVal){
				if((newVal-lastVal)<val){
					ret = 0;
				}else{
					ret = -1;
				}
			}else if(newVal<lastVal){
				if((lastVal-newVal)<val){
					ret = 0;
				}else{
					ret = 1;
				}
			}else{
				ret = 0;
			}
		}else{
			// If either value is 0 the tolerance is ignored and a plain comparison applies, e.g.
			// last 0 and new 5 give -1.
			if(lastVal>newVal){
				ret = 1;
			}else if(lastVal==newVal){
				ret = 0;
			}else{
				ret = -1;
			}
		}
		
		return ret;
	}
	public static String getWebViewContent(String str, int font, int color, int trans) {

		// Builds the same markup as setWebviewContent, with the same RGB extraction and opacity
		// mapping, but with a caller-chosen pixel font size; it returns the markup instead of
		// loading it.
		String c = "#" + Integer.toHexString(color).substring(2);

		float a = (float) trans / 100;

		StringBuilder sb = new StringBuilder();
		sb.append("<html>")
				.append("<head>")
				.append("</head>")
				.append("<body style=\"text-align:justify;color:").append(c)
				.append(";opacity:").append(a)
				.append(";font-family:sans-serif-light;font-size:").append(font).append("px;")
				.append("\">");
		sb.append(str).append("</body></html>");
		return sb.toString();

	}
	/**
	 * 判断是否安装了应用
	 * @param context 上下文
	 * @param packageName 应用的包名
	 * @return true为已经安装
	 */
	public static boolean isAppInstalled(Context context,String packageName) {  
	    // Copies every installed package name the platform reports into a list and checks
	    // membership, which is linear in the package count; isAppInstalled1 looks up one package
	    // directly.
	    PackageManager pm = context.getPackageManager();  
	    List<PackageInfo> pinfo = pm.getInstalledPackages(0);  
	    List<String> pName = new ArrayList<String>();  
	    if(pinfo != null) {  
	        for(int i = 0; i < pinfo.size(); i++) {  
	            String pn = pinfo.get(i).packageName;  
	            pName.add(pn);  
	        }  
	    }  
	    return pName.contains(packageName);  
	} 
	
	/**
	 * 方法描述：判断某一应用是否已安装
	 * @param context   上下文
	 * @param packageName 应用的包名
	 * @return true 表示已安装，false 表示未安装
	 */
	public static boolean isAppInstalled1(Context context, String packageName) {
		// A null or empty name returns false; otherwise NameNotFoundException from the lookup
		// means the package is not installed.
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}

		try {
			context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}
	
	/**
	 * 判断应用是否打开
	 * @param context
	 * @return
	 */
	public static boolean isAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Requires both the top and the base activity of a task to belong to this package,
		// checking at most 100 tasks.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(context.getPackageName())
					&& info.baseActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}

		}
		return false;
	}
	/**
	 * 判断Activity是否正在运行，根据传入的activity的类名
	 * @param context  本应用的上下文
	 * @param cls  某一个activity的类名
	 * @return  true 表示activity正在运行，false表示没有运行
	 */
	public static boolean isActivityRunning(Context context,String cls) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the first task, so an empty task list throws IndexOutOfBoundsException.
		// cls must be the fully qualified class name, because that is what
		// ComponentName.getClassName returns.
		ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
		return cn.getClassName().equals(cls);
	}
	
	
	
	/**
	 * 判断服务是否开启
	 * 
	 * @return
	 */
	public static boolean isServiceRunning(Context mContext, String className)
	{
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = activityManager
				.getRunningServices(100);
		if (myList == null)
		{
			return false;
		}
		int size = myList.size();
		for (int i = 0; i < size; i++)
		{
			String mName = myList.get(i).service.getClassName().toString();
			if (mName.equals(className))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	/**
	 * 判断应用在前台还是后台
	 * 返回true，表示再前台，返回false表示在后台
	 */
	public static boolean isAppForeground(Context context)
	{
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task is inspected, and a null or empty list counts as background.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0)
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity.getPackageName().equals(context.getPackageName()))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 获取当前屏幕的亮度（系统默认是全局变量）
	 * @param context
	 * @return
	 */
	public static int getScreenBrightness(Context context){
		int screenBrightness = 0;
		ContentResolver contentResolver = context.getContentResolver();
		try {
			// Reads the global system setting on the 0–255 scale, not the per-window value that
			// setScreenBrightness writes; a missing setting leaves 0.
			screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		return screenBrightness;
	} 
	
	/**
	 * 设置窗体亮度 
	 * @param activity 具体哪一个窗体
	 * @param brightness 从0到255
	 */
	public static void setScreenBrightness(Activity activity,int brightness){
		// 设置当前窗口亮度值
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Window brightness is a fraction from 0.0 to 1.0, so the 0–255 value is divided by 255,
		// e.g. 128 gives about 0.502. The float cast avoids integer division.
		lp.screenBrightness = brightness / (float) 255;
		// The changed attributes take effect only once they are written back to the window.
		activity.getWindow().setAttributes(lp);
	}
	
	/**
	 * 每天只保留一条时长最长的睡眠数据
	 */
	public static List<DayServer.DataBean> selectMonthResults(List<DayServer.DataBean> dataList) {
		// Keeps one bean per summary day, the one with the longest duration, and a tie keeps the
		// earlier bean. A replacement moves the winner to the end, so [A day5 300, B day6 100, C
		// day5 400] gives [B, C]. A null list gives an empty result.
		int size = dataList == null ? 0 : dataList.size();
		List<DayServer.DataBean> list = new ArrayList<DayServer.DataBean>(size);
		Map<Byte,DayServer.DataBean> map = new HashMap<Byte, DayServer.DataBean>();
		
		for(int i = 0; i < size; i++) {
			DayServer.DataBean bean = dataList.get(i);
			if(!map.containsKey(bean.getSumm().getDay())) {
				list.add(bean);
				map.put(bean.getSumm().getDay(), bean);
			} else {
				DayServer.DataBean kept = map.get(bean.getSumm().getDay());
				if(bean.getSumm().getDuration() > kept.getSumm().getDuration()) {
					list.remove(kept);
					list.add(bean);
					map.put(bean.getSumm().getDay(), bean);
				}
			}
		}
		
		return list;
	}
	
	public static void delMember(int deleteUserId) {
		// Removes only the first member with that id. The break stops the for-each right after the
		// removal, so the iterator is never advanced over the changed list.
		for(UserInfo u : GlobalInfo.members) {
			if(u.userId == deleteUserId) {
				GlobalInfo.members.remove(u);
				break;
			}
		}
	}
	
	/**
	 * Same first-match removal as delMember, applied to the friend list.
	 */
	public static void delFriend(int deleteUserId) {
		for(UserInfo u : GlobalInfo.friends) {
			if(u.userId == deleteUserId) {
				GlobalInfo.friends.remove(u);
				break;
			}
		}
	}
	
	
	public static String getMusicName(List<SleepMusic> smusics, int id) {
		// Stays null when the list is null or no entry has the id; otherwise it takes the name of
		// the first match.
		String name = null;
		if(smusics != null) {
			for(SleepMusic m : smusics) {
				if(m.id == id) {
					name = m.name;
					break;
				}
			}
		}
		return name;
	}
	
	public static String getUsersJsonArrayString(ArrayList<UserInfo> users) {
		StringBuilder sb = new StringBuilder();
		int size = users == null ? 0 : users.size();
		// Joins each user's getJsonString with commas inside brackets; a null or empty list gives
		// an empty string, not "[]".
		if(size > 0) {
			sb.append("[");
			for(int i = 0; i < size; ++i) {
				sb.append(users.get(i).getJsonString());
				if( i < size -1) {
					sb.append(",");
				}
			}
			sb.append("]");
		}
		
		return sb.toString();
	}
	
	/**
	 * 是否是当前月份
	 * @param year
	 * @param month
	 * @return true当前月，false非当前月
	 */
	public static boolean isCurrentMonth(int year, int month) {
		// month is 1-based to match the +1 applied to Calendar.MONTH, and both parts must equal
		// the calendar that TimeUtill.getCalendar returns.
		Calendar c = TimeUtill.getCalendar(-100f);
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;
		return year == curYear && month == curMonth;
	}
	
	public static boolean checkRestOnZ1(String deviceName) {
        // Each check* method requires the whole name to be a fixed prefix followed by exactly ten
        // ASCII letters or digits, e.g. "Z1-" plus ten characters, 13 in all; null or any other
        // length fails.
        if(deviceName==null) {
            return false;
        } else {
        	 String str1="Z1-";
             Pattern p=Pattern.compile("^("+str1+")[0-9a-zA-Z]{10}$");
             Matcher m=p.matcher(deviceName);
             return m.matches();
		} 	
    }
	
	public static boolean checkRestOnZ2(String deviceName) {
        if(deviceName==null) {
            return false;
        } else {
        	String str="Z2-";
            Pattern p=Pattern.compile("^("+str+")[0-9a-zA-Z]{10}$");
            Matcher m=p.matcher(deviceName);
            return m.matches();
		} 	
    }
	
	public static boolean checkPillowID(String deviceName) {
        if(deviceName==null) {
            return false;
        } else {
        	String str="P1-";
            Pattern p=Pattern.compile("^("+str+")[0-9a-zA-Z]{10}$");
            Matcher m=p.matcher(deviceName);
            return m.matches();
		} 	
    }
	
	public static boolean checkPillowBuckleID(String deviceName) {
        if(deviceName==null) {
            return false;
        } else {
        	// A character class, so the prefixes B1- through B9- pass and B0- fails.
        	String str="B[1-9]-";
            Pattern p=Pattern.compile("^("+str+")[0-9a-zA-Z]{10}$");
            Matcher m=p.matcher(deviceName);
            return m.matches();
		} 	
    }
	public static boolean checkNoxID(String deviceName) {
        if(deviceName==null) {
            return false;
        } else {
        	String str="N1-";
            Pattern p=Pattern.compile("^("+str+")[0-9a-zA-Z]{10}$");
            Matcher m=p.matcher(deviceName);
            return m.matches();
		} 	
    }
	
	/**
	 * 根据机型设置实时数据频率
	 * @param deviceServer
	 */
	public static void setRealTimeFrequency(DeviceServer deviceServer) {
		// Compares the model string exactly; every other model gets the default frequency.
		if("GT-N7108".equals(Build.MODEL)) {
			deviceServer.setRealTimeFrequency(SleepConfig.REALTIME_FREQUENCY_SAMSUNG_NOTE2);
		} else {
			deviceServer.setRealTimeFrequency(SleepConfig.REALTIME_FREQUENCY_DEFAULT);
		}
	}

	/**
	 * 三星note3
	 * @return
	 */
	public static boolean isSamsungNote3() {
		// The brand test is a case-insensitive substring search, and the model test is a
		// case-insensitive prefix check.
		return (Build.BRAND.toLowerCase().indexOf("samsung") != -1) && Build.MODEL.toUpperCase().startsWith("SM-N9");
	}
	public static boolean isHTC_M8St(){
		return Build.MODEL.toUpperCase().equals("HTC M8ST");
	}
	
	/**
	 * 获取星期重复
	 * @param weekRepeat
	 * @return
	 */
	public static byte getWeekRepeat(byte[] weekRepeat) {
		// Builds eight binary digits: a leading 0, then entries 6 down to 0, so index 0 (Monday)
		// becomes bit 0. For example {1,0,0,0,0,0,1} gives "01000001" = 65. Entries must be 0 or
		// 1, and the leading 0 keeps the value within a signed byte.
		StringBuilder sb = new StringBuilder("0");
		//星期一到星期天，写字转为星期天到星期一的重复
		for(int i = 6; i >= 0; --i) {
			sb.append(weekRepeat[i]);
		}
		return Byte.valueOf(sb.toString(), 2);
	}
	
	/**
	 * 将星期重复的整数型转为
	 * byte数组，星期重复顺序由星期一
	 * 到星期天
	 * @param weekRepeat
	 */
	public static byte[] getWeekRepeat(byte weekRepeat) {
		// Reverses the array form: it pads the binary string to seven digits and reads from the
		// right, so bit 0 goes to index 0; e.g. 65 gives "1000001" and then {1,0,0,0,0,0,1}.
		String repet = Integer.toBinaryString(weekRepeat);
		int len = 7 - repet.length();
		if(len > 0) {
			// Zero-pads on the left, e.g. 5 gives "101", which is padded with four zeros to
			// "0000101".
			String zero = String.format("%0"+len+"d", 0);
			repet = zero + repet;
		}
		byte[] ret = new byte[7];//星期一到星期天
		for(int i = 0; i < 7; ++i) {
			ret[i] = Byte.valueOf(String.valueOf(repet.charAt(repet.length() - 1 - i)));
		}
		
		return ret;
	}
	
	/**
	 * 加载本地睡眠音乐
	 */
	public static void loadLocalSleepMusic(String language) {
		// The key depends on the language, e.g. "sleepMusic_en". The list is cleared first, so a
		// missing or empty stored value leaves it empty, and a JSON error is only logged.
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
		String jsonArrStr = loginPref.getString("sleepMusic_" + language, null);
		GlobalInfo.sleepMusics.clear();
		if(!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseSleepMusic(jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 加载本地唤醒音乐
	 */
	public static void loadLocalClockMusic(String language) {
		SharedPreferences loginPref = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
		// Same clear-then-parse pattern as loadLocalSleepMusic, keyed by "clockMusic_" plus the
		// language.
		String jsonArrStr = loginPref.getString("clockMusic_" + language, null);
		GlobalInfo.clockMusics.clear();
		if(!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseClockMusic(jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 加载本地闹钟
	 */
	public static void loadLocalClock() {
		// Same clear-then-parse pattern, with a single "alarmClock" key that does not depend on
		// the language.
		String jsonArrStr = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("alarmClock", null);
		GlobalInfo.clocks.clear();
		if(!TextUtils.isEmpty(jsonArrStr)) {
			try {
				JSONArray jarr = new JSONArray(jsonArrStr);
				JsonParser.parseClock(jarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 此音乐是否已经下载
	 * @param musicType 音乐类型
	 * @param music
	 * @return true为已下载，false为未被下载
	 */
	public static boolean isMusicDownload(SleepConfig.MusicType musicType, SleepMusic music) {
		boolean ret = false;
		if(music.id != 1 && music.id != 2) {//id为1和2的音乐无需判断，其余需要判断是否被下载了
			// A file counts as downloaded only if it exists and its byte length equals music.size,
			// so a partial file counts as not downloaded. SleepHelper uses the sleep-music folder,
			// and every other type uses the clock-music folder.
			String filename = StringUtil.getFileNameFromUrl(music.fileUrl);
			File file;
			if(musicType == SleepConfig.MusicType.SleepHelper) {
				file = new File(SelectMusicActivity.SLEEP_MUSIC_DIR, filename);
			} else {
				file = new File(SelectMusicActivity.CLOCK_MUSIC_DIR, filename);
			}
			if(file.exists() && file.length() == music.size) {
				ret = true;
			}
		} else {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 判断是否绑定了Nox设备
	 * @return
	 */
	public static boolean isBindNox() {
		boolean ret = false;
		String str = SleepApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE)
			.getString("deviceInfo", "");
		if(!TextUtils.isEmpty(str)) {
			// Searches the stored JSON text for a substring instead of parsing it, so the match
			// depends on the exact spacing of "deviceType":2.
			if(str.indexOf("\"deviceType\":2") != -1) {//绑定了Nox设备
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 是否是google Nexus 6 
	 * @return
	 */
	public static boolean isGoogleNexus6() {
		// Exact, case-sensitive match of brand and model.
		return Build.BRAND.equals("google") && Build.MODEL.equals("Nexus 6");
	}
	
	/**
	 * 魅族m1
	 * @return
	 */
	public static boolean isMeizuM1() {
		return Build.BRAND.equals("Meizu") && Build.MODEL.equals("m1");
	}
	
	/**
	 * 是否需要禁用其他功能（Nexus 6 以外的机型）
	 * @return
	 */
	public static boolean needDisableOthers() {
		// True on every device except the one matched by isGoogleNexus6.
		return !isGoogleNexus6();
	}
	
	public static boolean isPhone() {
		// True only when the build model equals an entry of this one-item list, which holds the
		// same model string that setRealTimeFrequency checks.
		ArrayList<String> phoneModelArrayList = new ArrayList<String>();
		phoneModelArrayList.add("GT-N7108");
		String phoneModel=Build.MODEL;
		LogCustom.e(TAG,"----isPhone----phoneModel:  "+phoneModel);
		if (phoneModelArrayList == null || phoneModelArrayList.size() == 0)
		{
			return false;
		}
		int l = phoneModelArrayList.size();
		for (int i = 0; i < l; i++)
		{
			if (phoneModel.equals(phoneModelArrayList.get(i)))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * 根据Pid获取进程的名字
	 * 
	 * @param cxt
	 * @param pid
	 * @return
	 */
	public static String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am
				.getRunningAppProcesses();
		// Returns null when the process list is unavailable or no running process has the pid.
		if (runningApps == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}
	
	public static byte getTempUnit() {
		// Falls back to TempUnit_C unless the current user has a nox, in which case the nox's own
		// unit is used; GlobalInfo.userInfo must not be null.
		byte tempUnit = GlobalInfo.TempUnit_C;//默认摄氏度
		if(GlobalInfo.userInfo.nox != null) {
			tempUnit = GlobalInfo.userInfo.nox.tempUnit;
		}
		return tempUnit;
	}
	
	/**
	 * 根据设备类型获得，下床或离开的资源ID
	 * @return
	 */
	public static int getLeaveDeviceLabelRes() {
		int res = R.string.Label_LeaveBed;
		// Types 1 and 9, other types and no device all keep the bed label; only type 3, the code
		// getDeviceTypeByName gives to P1- names, switches to the pillow label.
		if(GlobalInfo.userInfo.bleDevice != null) {
			if(GlobalInfo.userInfo.bleDevice.deviceType == 1 || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
				res = R.string.Label_LeaveBed;
			} else if(GlobalInfo.userInfo.bleDevice.deviceType == 3) {
				res = R.string.leave_pillow;
			}
		}
		return res;
	}
	/**
	 * 根据设备类型获得，下床或离开的次数的资源ID
	 * @return
	 */
	public static int getLeaveDeviceCountLabelRes() {
		int res = R.string.label_leaveBedTimes;
		// Same device-type rule as getLeaveDeviceLabelRes, with the count labels.
		if(GlobalInfo.userInfo.bleDevice != null) {
			if(GlobalInfo.userInfo.bleDevice.deviceType == 1 || GlobalInfo.userInfo.bleDevice.deviceType == 9) {
				res = R.string.label_leaveBedTimes;
			} else if(GlobalInfo.userInfo.bleDevice.deviceType == 3) {
				res = R.string.leave_pillow_count;
			}
		}
		return res;
	}
	
	public static short getDeviceTypeByName(String deviceName) {
		// Returns the code of the first validator that matches: N1- gives 2, Z1- 1, Z2- 9, P1- 3
		// and B1- to B9- 10, while null or anything else gives -1. The prefixes do not overlap, so
		// the order does not change the result.
		short type = -1;
		if(SleepUtil.checkNoxID(deviceName)) {
			type = 2;
		} else if(SleepUtil.checkRestOnZ1(deviceName)) {
			type = 1;
		} else if(SleepUtil.checkRestOnZ2(deviceName)) {
			type = 9;
		} else if(SleepUtil.checkPillowID(deviceName)) {
			type = 3;
		} else if(SleepUtil.checkPillowBuckleID(deviceName)){
			type = 10;
		}
		return type;
	}
	
	public static byte[] int2ByteArray(int[] intAry) {
		byte[] byteAry = new byte[intAry.length];
		for(int i = 0; i < byteAry.length; ++i) {
			// A narrowing cast keeps only the low 8 bits, e.g. 300 becomes 44 and 200 becomes -56.
			byteAry[i] = (byte) intAry[i];
		}
		return byteAry;
	}
	
	public static short[] int2ShortArray(int[] intAry) {
		short[] shortAry= new short[intAry.length];
		for(int i = 0; i < shortAry.length; ++i) {
			// Keeps the low 16 bits, e.g. 70000 becomes 4464.
			shortAry[i] = (short) intAry[i];
		}
		return shortAry;
	}
	
	public static char[] int2CharArray(int[] intAry) {
		char[] charAry= new char[intAry.length];
		for(int i = 0; i < charAry.length; ++i) {
			// Each int becomes a UTF-16 code unit and bits above 0xFFFF are lost; e.g. 65 becomes
			// 'A'.
			charAry[i] = (char) intAry[i];
		}
		return charAry;
	}
	
	/**
	 * 此方法可以获得R文件中的id的名字 反射 
	 * @param id
	 */
	public static String getId(int id) {
		String idStr = null;
		try {
			// Walks R.id's fields by reflection and returns the name of the first one whose value
			// equals id, or null when none matches or reflection throws. For static fields getInt
			// ignores its argument, so the field name passed to it has no effect.
			Field[] fields = R.id.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				int resId = field.getInt(field.getName());
				if(resId == id) {
					idStr = field.getName();
					break;
				}
			}
		} catch (Exception e) {
		}
	
		return idStr;
	}
	
	public static void dismissDialog(Dialog dialog){
		// Any exception from dismiss is logged and swallowed, for example when the dialog is no
		// longer attached to a window; a null dialog also ends in the catch.
		try {
			dialog.dismiss();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
