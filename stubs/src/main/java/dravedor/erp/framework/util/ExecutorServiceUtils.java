/*
 * Stand-in for the Dravedor ERP framework's executor utilities: runs a fork/join task in the common pool.
 */
package dravedor.erp.framework.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public class ExecutorServiceUtils {

	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}
}
