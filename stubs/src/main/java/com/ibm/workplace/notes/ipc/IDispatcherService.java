// Stand-in for the host: the IPC dispatcher service that carries requests to the native backend.
package com.ibm.workplace.notes.ipc;

import com.ibm.workplace.notes.ipc.listener.IpcListener;

public interface IDispatcherService {
	/**
	 * Sends the request to the backend. responses[0] receives the answer, responses[1] an error
	 * text; the return code is 0 on success.
	 */
	int sendMessageToBackgroundThread(String request, byte[][] responses);

	/** Delivers the backend's events of the given type to the listener. */
	void addListener(int type, IpcListener listener);
}
