package com.pelrerex.pro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;

/** The login reply's rules: device type from the id, avatar URLs, clock weekday arrays and bitmasks. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	@Test
	public void deviceIdDecidesTheDeviceType() throws Exception {
		assertEquals(1, JsonParser.parseUserInfo(new JSONObject("{userId:5,deviceId:'Z1-0123456789'}")).bleDevice.deviceType);
		assertEquals(9, JsonParser.parseUserInfo(new JSONObject("{deviceId:'Z2-0123456789'}")).bleDevice.deviceType);
		assertEquals(3, JsonParser.parseUserInfo(new JSONObject("{deviceId:'P1-0123456789'}")).bleDevice.deviceType);
		UserInfo nox = JsonParser.parseUserInfo(new JSONObject("{memberId:7,deviceId:'Z1-short'}"));
		assertEquals("Z1-short", nox.nox.deviceId);
		assertNull(nox.bleDevice);
		assertEquals(7, nox.userId);
	}

	@Test
	public void relativeAvatarGetsThePhotoBase() throws Exception {
		assertEquals(WebUrlConfig.URL_PHOTO_LITE + "a.jpg", JsonParser.parseUserInfo(new JSONObject("{avatar:'a.jpg'}")).picUrl);
		assertEquals("http://x/a.jpg", JsonParser.parseUserInfo(new JSONObject("{avatar:'http://x/a.jpg'}")).picUrl);
	}

	@Test
	public void clockWeekdaysAreReversedAndRemindIsABitmask() throws Exception {
		SmartClock clock = JsonParser.parseClock(new JSONObject("{seqid:3,isOpen:1,hour:7,minute:30,weekday:'[9,1,0,0,0,0,0,1]',lightIntensity:40}"));
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 1 }, clock.repeat);
		assertEquals(true, clock.lightRemind);
		BaseClock remind = JsonParser.parseSleepRemind(new JSONObject("{flag:1,weekday:5,hour:22}"));
		assertEquals(1, remind.repeat[0]);
		assertEquals(0, remind.repeat[1]);
		assertEquals(1, remind.repeat[2]);
	}
}
