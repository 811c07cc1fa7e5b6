/*
 * Logs messages to logcat and, when a static callback is set, forwards the same level, tag and
 * text to it. Each instance holds a base tag and optional sub-tag; by default the sub-tag becomes
 * a bracketed message prefix, while combined-name mode joins it to the tag instead. Static
 * switches affect all instances.
 */
package com.evrivel.unreal;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

	public static void setCallback(LogCallback newCallback) {
		callback = newCallback;
	}

	/**
	 * Stops logcat output and clears the tag-prefix flag; a set callback still receives messages.
	 */
	public static void disableLogging()
	{
		tagPrefixEnabled = false;
		logcatEnabled = false;
	}

	public interface LogCallback {
		void LoggerCallback(String level, String tag, String message);
	}

	private static LogCallback callback;

	private static boolean logcatEnabled = true;

	public Logger(String tag) {
		this(tag, "");
	}

	public Logger(String tag, String sub) {
		baseTag = tag;

		if (sub == null) {
			subTag = "";
		} else {
			subTag = sub;
		}

		// A null sub-tag becomes empty, so both mean no sub-tag.
		hasSubTag = !TextUtils.isEmpty(subTag);
	}

	private final String baseTag;
	private final String subTag;
	private boolean hasSubTag;

	private static boolean tagPrefixEnabled = true;
	private static boolean combinedNameMode = false;
	private static boolean cacheStale = false;
	private String cachedPrefix;
	private String prefixMessage(String message)
	{
		// With sub-tag "Net", the message "hello" becomes "[Net] hello"; in combined-name mode the
		// text is left unchanged.
		if (hasSubTag && !combinedNameMode)
		{
			if (cachedPrefix == null || cacheStale)
			{
				cacheStale = false;
				cachedPrefix = "[" + subTag + "] ";
			}

			return cachedPrefix + message;
		}

		return message;
	}

	private String cachedTag;
	private String buildTag()
	{
		// cacheStale is static, so clearing it here clears it for every Logger instance.
		if (cachedTag == null || cacheStale)
		{
			cacheStale = false;
			if (hasSubTag && combinedNameMode)
			{
				// Base "UE" with sub-tag "Net" gives the tag "UE-Net".
				cachedTag = baseTag + "-" + subTag;
			}
			else
			{
				cachedTag = baseTag;
			}
		}

		return cachedTag;
	}

	public void logDebug(String message)
	{
		if (logcatEnabled)
		{
			Log.d(buildTag(), prefixMessage(message));
		}

		if (callback != null)
		{
			callback.LoggerCallback("D/", buildTag(), prefixMessage(message));
		}
	}

	public void logError(String message)
	{
		if (logcatEnabled)
		{
			Log.e(buildTag(), prefixMessage(message));
		}

		if (callback != null)
		{
			callback.LoggerCallback("E/", buildTag(), prefixMessage(message));
		}
	}

	public void logException(String str, Throwable ex)
	{
		if (logcatEnabled)
		{
			Log.e(buildTag(), prefixMessage(str), ex);
		}

		if (callback != null)
		{
			// The callback receives only the text, never the throwable.
			callback.LoggerCallback("E/", buildTag(), prefixMessage(str));
		}
	}

	public void logInfo(String message)
	{
		if (logcatEnabled)
		{
			Log.i(buildTag(), prefixMessage(message));
		}

		if (callback != null)
		{
			callback.LoggerCallback("I/", buildTag(), prefixMessage(message));
		}
	}

	public void logVerbose(String message)
	{
		if (logcatEnabled)
		{
			Log.v(buildTag(), prefixMessage(message));
		}

		if (callback != null)
		{
			callback.LoggerCallback("V/", buildTag(), prefixMessage(message));
		}
	}

	public void logWarning(String message)
	{
		if (logcatEnabled)
		{
			Log.w(buildTag(), prefixMessage(message));
		}

		if (callback != null)
		{
			callback.LoggerCallback("W/", buildTag(), prefixMessage(message));
		}
	}
}
