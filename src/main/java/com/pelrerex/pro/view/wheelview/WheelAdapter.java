package com.pelrerex.pro.view.wheelview;

/** The items a WheelView shows. */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
