// Stand-in for the host: an event sent by the native backend over IPC.
package com.ibm.workplace.notes.ipc.listener;

public class IpcEvent {
	public int type;
	/** The payload, a byte array. */
	public Object data;

	public IpcEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}
}
