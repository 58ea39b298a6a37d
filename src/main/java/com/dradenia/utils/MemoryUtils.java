package com.dradenia.utils;

import com.dradenia.converter.TooManyRecursiveCallsException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class MemoryUtils {
	private static long LAST_GARBAGE_COLLECTION = 0;
	private static int GC_DELAY_MILLISECONDS = 100;
	private static int MAX_GC = 4;

	/**
	 * Runs up to MAX_GC collections and stops once total heap size stops changing. Skipped if a
	 * stable run finished within the last GC_DELAY_MILLISECONDS.
	 */
	public static synchronized void doGC() {
		Runtime runtime = Runtime.getRuntime();
		long totalMemoryBeforeGC = runtime.totalMemory();
		if (LAST_GARBAGE_COLLECTION + GC_DELAY_MILLISECONDS < System.currentTimeMillis()) {
			for (int i = 0; i < MAX_GC; i++) {
				// perform GC
				runtime.gc();

				// was something collected?
				long totalMemoryNow = runtime.totalMemory();
				if (totalMemoryNow == totalMemoryBeforeGC) {
					// The timestamp is set only when the heap stabilised. If all runs keep
					// changing it, the next call collects again.
					LAST_GARBAGE_COLLECTION = System.currentTimeMillis();
					break;
				}
				totalMemoryBeforeGC = totalMemoryNow;
			}
		}
	}

	public static long memoryUsed() {
		doGC();
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory());
	}

	public static long memoryFree() {
		doGC();
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Throws a TooManyRecursiveCallsException when the current stack trace
	 * contains <code>lookFor</code> more than <code>nbMax</code> times.
	 * 
	 * @param lookFor
	 *            text to look for in the stack trace (class|method)
	 * @param nbMax
	 *            maximum number of allowed occurrences
	 */
	public static void checkTooManyRecursiveCalls(String lookFor, int nbMax) {
		// detected looping?
		String stackTrace = ExceptionUtils.getStackTrace(new Exception());
		// Counts plain substring matches over the whole trace text, so any frame containing
		// lookFor counts. Exactly nbMax occurrences still passes.
		if (StringUtils.countMatches(stackTrace, lookFor) > nbMax) {
			throw new TooManyRecursiveCallsException("More than " + nbMax);
		}
	}
}
