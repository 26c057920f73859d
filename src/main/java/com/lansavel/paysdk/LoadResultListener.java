/*
 * Callback pair that reports a finished load with a numeric code and model string, or a failed
 * load.
 */
package com.lansavel.paysdk;

/**
 * 
 * LoadResultListener 定义Listener
 */
public interface LoadResultListener {
	
	void onLoadFinish(int code, String model);
	
	void onLoadError();
}
