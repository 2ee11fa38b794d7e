/*
 * Runs tasks on sixteen pool threads with a sixteen-slot queue; when both are full, execute throws
 * RejectedExecutionException under the default policy.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(
			16, 16, 20000,TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>(16));

	public BackgroundExecutor() {

	}
	public void execute(Runnable task) {
		executor.execute(task);
	}
}
