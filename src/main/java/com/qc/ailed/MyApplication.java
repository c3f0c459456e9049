/*
 * Application subclass whose onCreate creates the shared PrefsHelper, starts the AppCache scan
 * refresh and installs CrashHandler as the default handler. Other code reads the PrefsHelper
 * through getManager() or COMPANION.getManager().
 */
package com.qc.ailed;

import android.app.Application;

import com.qc.ailed.alarm.PrefsHelper;
import com.qc.ailed.util.AppCache;
import com.qc.ailed.util.CrashHandler;

public final class MyApplication extends Application {
	//首选项操作类
	private static PrefsHelper manager;
	public static final Companion COMPANION = new Companion();

	@Override
	public void onCreate() {
		super.onCreate();
		// Both getManager() accessors return null until this line has run.
		manager = new PrefsHelper(this);
		// 启动数据自动刷新机制
		AppCache.ScanManager.getInstance().start();
		
		//设置该CrashHandler为程序的默认处理器  
        CrashHandler catchExcep = CrashHandler.getInstance();  
        catchExcep.init(this); 
	}

	public static final class Companion {
		public final PrefsHelper getManager() {
			return MyApplication.getManager();
		}

		private Companion() {
		}
	}

	public static final PrefsHelper getManager() {
		return manager;
	}
}
