/*
 * Generic callback carrying an int value and a typed payload.
 */
package com.pelrerex.pro.server;

public interface SleepCallBack<T> {
	void sleepCallBack(int value, T obj);

}
