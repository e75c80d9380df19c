package com.ellevik.newplayer;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.locks.LockSupport;

/**
 * On a device killProcess(myPid()) ends the process, so the thread that calls it goes no further; the crash
 * reporter's next call, System.exit, would end the tests' JVM.
 */
@Implements(Process.class)
public class DeviceProcessShadow extends ShadowProcess {
	@Implementation
	protected static void killProcess(int pid) {
		ShadowProcess.killProcess(pid);
		while (pid == Process.myPid())
			LockSupport.park();
	}
}
