/*
 * Builds a JSON crash record from a Throwable plus device and app details, and queues it for
 * sending as a SendRecordCommand tagged "crash.report". The work runs as a Runnable posted to a
 * static Handler, so initHandler must run first, on a thread with a Looper; that thread then
 * builds the JSON and enqueues the command. Every exception inside the runnable or from the post
 * is printed and swallowed, so reporting never throws to its caller.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashReporter {
	private static Handler handler;

	public static void initHandler()
	{
		// The handler binds to the calling thread's Looper, so each reportCrash runs its work on
		// that thread.
		handler = new Handler();
		
	}
	/**
	 * Takes any object and does nothing with it.
	 */
	public static void suppress(Object t) {
	}

	public static void reportCrash(final Throwable t) {
		Runnable runnable = new Runnable() {
			public void run(){
				try {
					Context context = PushRuntime.getInstance().getContext();
					String packageName = context.getPackageName();
					int packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
					JSONObject record = new JSONObject();
					record.put("os", "Android");
					record.put("os_version", Build.VERSION.SDK_INT);
					record.put("brand", Build.BRAND);
					record.put("device", Build.DEVICE);
					record.put("app_package", packageName);
					record.put("app_version", packageVersion);
					record.put("sdk_version", "1.0.0");
					record.put("description", t.toString());
					record.put("message", t.getMessage());
		
					JSONArray stacktrace = new JSONArray();
					// One JSON object per stack frame, in the Throwable's frame order, each
					// holding file, class, method and line.
					for (StackTraceElement traceElem : t.getStackTrace()) {
						JSONObject entity = new JSONObject();
						entity.put("file", traceElem.getFileName());
						entity.put("class", traceElem.getClassName());
						entity.put("method", traceElem.getMethodName());
						entity.put("line", traceElem.getLineNumber());
						stacktrace.put(entity);
					}
		
					record.put("stacktrace", stacktrace);

					String tag = "crash.report";
					SendRecordCommand sendRecordCommand = new SendRecordCommand(tag, record);
					CommandQueue queue = PushRuntime.getInstance().getCommandQueue();
					queue.enqueue(sendRecordCommand, null, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		};
		
		try {
			// If initHandler was never called, handler is null and the post throws; the catch
			// below prints that.
			handler.post(runnable);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}


}
