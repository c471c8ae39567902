package com.pelrerex.pro.bluetooth;

/**
 * Ring buffer of bytes with n slots, one always kept free: it is full with n-1 bytes, and size()
 * gives the slot count n.
 */
public class Queue {
	private byte[] data;
	private int head;
	private int tail;

	public Queue(int n) {
		data = new byte[n];
	}

	public void write(byte b) {
		if (full()) {
			return;
		}
		data[tail] = b;
		tail = (tail + 1) % data.length;
	}

	public byte read() {
		byte b = data[head];
		if (head != tail) {
			head = (head + 1) % data.length;
		}
		return b;
	}

	/**
	 * @param i position counted from the oldest byte
	 */
	public byte get(int i) {
		return data[(head + i) % data.length];
	}

	public boolean full() {
		return (tail + 1) % data.length == head;
	}

	public int size() {
		return data.length;
	}

	public void clear() {
		head = 0;
		tail = 0;
	}
}
