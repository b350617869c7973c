// Stand-in for the host: a provider's failure to deliver its settings.
package com.ibm.rcp.managedsettings.provider;

public class ProviderException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProviderException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
