package com.solralio.vmf;

/**
 * Native socket calls from the NSocket library. Sockets are passed as int descriptors.
 */
class NSocket {
	static {
		try {
			// Loaded once, when the class is first initialized.
			System.loadLibrary("NSocket");
		} catch(UnsatisfiedLinkError e) {
			// The library is required on Dalvik; on other VMs (e.g. in tests)
			// a missing library is tolerated.
			if("Dalvik".equals(System.getProperty("java.vm.name"))) {
				throw e;
			}
		}
	}
	public native int socket(int domain, int type, int protocol);
	public native int connect(int socket, int port, byte[] addr, int addrlen);
	public native int close(int fd);
	public native int send(int socket, byte[] msg, int len, int flags);
	public native int recv(int socket, byte[] buf, int len, int flags);
	public native int setsockopt(int socket, int level, int opt, byte[] optval, int optlen);
	public native int test(int socket);
}
