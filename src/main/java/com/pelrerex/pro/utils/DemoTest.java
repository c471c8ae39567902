/*
 * Makes demo sensor readings by clamping values into fixed ranges. Temperature and humidity move
 * by the change since the previous raw reading, which is kept in static fields. Noise and light
 * move by a random step.
 */
package com.pelrerex.pro.utils;

import java.util.Random;

public class DemoTest {

	static byte last_temp = 26;
	static byte last_humi = 60;

	/**
	 * Example: last_temp 26, input 28 gives a clamped 28 plus a change of 2, so 30; input 40
	 * clamps to 30, adds 14 and clamps back to 30.
	 */
	public static byte TempToChang(byte temp) {
		byte tmp_temp = temp;
        if (tmp_temp <= 25) {
        	tmp_temp = 25;
        }
        
        if (tmp_temp >= 30) {
        	tmp_temp = 30;
        }

        // The difference is narrowed to a byte, so gaps beyond -128..127 wrap.
        int chang = (byte)(temp - last_temp);
        
        tmp_temp = (byte)(tmp_temp + chang);

        
        if (tmp_temp <= 25) {
        	tmp_temp = 25;
        }
        if (tmp_temp >= 30) {
        	tmp_temp = 30;
        }
        
        // The raw input is stored, not the clamped result, so the next change is measured between
        // raw readings.
        last_temp = temp;
        return tmp_temp;
	}

	public static byte HumiToChang(byte humi) {
	
		byte tmp_humi = humi;
        if (tmp_humi <= 60) {
        	tmp_humi = 60;
        }
        if (tmp_humi >= 70) {
        	tmp_humi = 70;
        }
        
        // Unlike temperature, there is no byte cast here; the wrap happens in the sum below, e.g.
        // 70+100=170 becomes -86 and then clamps to 60.
        int chang = (humi - last_humi);

        tmp_humi = (byte)(tmp_humi + chang);

        if (tmp_humi <= 60) {
        	tmp_humi = 60;
        }
        if (tmp_humi >= 70) {
        	tmp_humi = 70;
        }
        
        last_humi = humi;
        return tmp_humi;
	}

	public static byte NoiseToChang(byte noise) {
		byte tmp_noise = noise;
        if (tmp_noise <= 55) {
        	tmp_noise = 55;
        }
        if (tmp_noise >= 85) {
        	tmp_noise = 85;
        }
        
        
        int number = new Random().nextInt(2);
        int flag = 1;
        if (number == 0) {
            flag = -1;
        }
        
        
        // The step ranges from -9 to 9; 0 comes up with probability 1/10.
        int chang = (new Random().nextInt(10) * flag);
        
        tmp_noise = (byte)(tmp_noise + chang);
        
        if (tmp_noise <= 55) {
        	tmp_noise = 55;
        }
        if (tmp_noise >= 85) {
        	tmp_noise = 85;
        }
        
        
        return tmp_noise;
	}

	public static short LightToChang(short light) {
		
		short tmp_light = light;
        
        // Readings above 120 come back unchanged; only 120 or below get jitter within 90..120.
        if(tmp_light <= 120) {
        	if (tmp_light <= 90) {
            	tmp_light = 90;
            }
            if (tmp_light >= 120) {
            	tmp_light = 120;
            }

            
            
            int number = new Random().nextInt(2);
            int flag = 1;
            if (number == 0) {
                flag = -1;
            }
            
            
            int chang = (new Random().nextInt(10) * flag);
            
            tmp_light = (short)(tmp_light + chang);
            
            if (tmp_light <= 90) {
            	tmp_light = 90;
            }
            if (tmp_light >= 120) {
            	tmp_light = 120;
            }
        }
        
        return tmp_light;
	}
}
