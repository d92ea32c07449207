package com.eltevel.utils.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ... and makes them daemon threads, so that a program using the
 * clients can end.
 */
public class MyThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger(0);

	public MyThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet starts the numbering at 1 and keeps the numbers unique when threads are
		// made concurrently.
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
