package com.dradenia.converter;

/**
 * Callers of updateProgress must handle or propagate its declared InterruptedException.
 */
public interface IProgressUpdate {
	
	/**
	 * Called during convertion process along its phases (see ConvertionStepEnum)
	 * 
	 * @param step : indicates the current phase
	 * @param percentComplete : completion percentage
	 * @throws InterruptedException 
	 */
	void updateProgress(ConvertionStepEnum step, float percentComplete) throws InterruptedException;
}
