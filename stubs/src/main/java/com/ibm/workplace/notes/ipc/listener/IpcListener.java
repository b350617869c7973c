// Stand-in for the host: receives the events that the native backend sends over IPC.
package com.ibm.workplace.notes.ipc.listener;

public interface IpcListener {
	void handleEvent(IpcEvent e);
}
