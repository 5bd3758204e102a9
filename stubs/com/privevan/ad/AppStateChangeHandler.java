// Stand-in for the missing part of the Amaze ad SDK (com.privevan.ad): keeps the running ABNPs so AmazeAd.destroy() can stop them.
package com.privevan.ad;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class AppStateChangeHandler {
	private static final List<AppStateChangeCallBack> callBacks = new CopyOnWriteArrayList<AppStateChangeCallBack>();

	interface AppStateChangeCallBack {
		void doAppMoveToBackground();
		void doAppMoveToForeground();
		void doAppKilled();
	}

	static void registerABNP(ABNP abnp) {
		callBacks.add(abnp);
	}

	static void unregisterABNP(ABNP abnp) {
		callBacks.remove(abnp);
	}

	static void killAll() {
		for (AppStateChangeCallBack callBack : callBacks) {
			callBack.doAppKilled();
		}
		callBacks.clear();
	}
}
