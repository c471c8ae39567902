package com.renledex.socket.bean;

import com.renledex.socket.ConnConfig;

/**
 * Fixed-size FIFO of bytes, used to spot the frame end marker inside a message.
 */
public class MyQueue {
	private byte[] data;
	private int head;
	private int count;

	public MyQueue(int size) {
		data = new byte[size];
	}

	public boolean write(byte b) {
		if (isFull()) {
			return false;
		}
		data[(head + count) % data.length] = b;
		count++;
		return true;
	}

	public byte read() {
		byte b = data[head];
		head = (head + 1) % data.length;
		count--;
		return b;
	}

	public boolean isFull() {
		return count == data.length;
	}

	public void clear() {
		head = 0;
		count = 0;
	}

	/**
	 * @return true when the bytes held, oldest first, equal the frame end marker
	 */
	public boolean TryToMatchEnd() {
		byte[] end = ConnConfig.endWith.getBytes();
		if (count != end.length) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (data[(head + i) % data.length] != end[i]) {
				return false;
			}
		}
		return true;
	}
}
