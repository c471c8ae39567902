/*
 * Contract for supplying order bytes and saving an order string.
 */
package com.pelrerex.pro.server;

public interface GraphOrderServer {
	byte[] getOrderData();

	void saveOrder(String orderStr);
}
