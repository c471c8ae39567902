package com.pelrerex.pro.utils;

/** Lets MainActivity hand the back key and header changes to the fragment on show. */
public interface FragCallBack {

	void goBack();

	boolean canGoBack();

	void changeMainHeader(boolean isshow);
}
