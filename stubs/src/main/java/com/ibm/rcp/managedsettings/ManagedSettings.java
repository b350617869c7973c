// Stand-in for the host: the managed settings framework, which runs providers' updates.
package com.ibm.rcp.managedsettings;

import hoststub.Console;

public class ManagedSettings {
	public static void runUpdate(boolean force, boolean overrideFactorySettings) {
		Console.record("update force=" + force);
	}
}
