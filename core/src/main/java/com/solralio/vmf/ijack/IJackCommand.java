/*
 * Defines a fixed set of command constants grouped by name prefix (SYSTEM, PERIPHERAL, SMARTCARD,
 * EMV, PED), each holding a byte array set once by the constructor and returned by getData.
 */
package com.solralio.vmf.ijack;

/**
 * Enum representing the iJACK commands
 *
 */
public enum IJackCommand {
	
	/**
	 * Every constant below is built with an empty array, so getData currently yields a zero-length
	 * array for each command.
	 */
	SYSTEM_TURN_ON ( new byte[]{}),
	SYSTEM_TURN_OFF ( new byte[]{}),
	SYSTEM_ABORT ( new byte[]{}),
	SYSTEM_GET_CONFIG ( new byte[]{}),
	SYSTEM_GET_STATUS ( new byte[]{}),
	SYSTEM_SELF_TEST ( new byte[]{}),
	SYSTEM_GET_KSN ( new byte[]{}),
	SYSTEM_AUTH ( new byte[]{}),

	PERIPHERAL_MSR_ENABLE ( new byte[]{}),
	PERIPHERAL_MSR_DISABLE( new byte[]{}),
	PERIPHERAL_MSR_READ ( new byte[]{}),

	SMARTCARD_ENABLE ( new byte[]{}),
	SMARTCARD_DISABLE ( new byte[]{}),
	SMARTCARD_DETECT( new byte[]{}),
	SMARTCARD_ACTIVATE ( new byte[]{}),
	SMARTCARD_EXCH_APDU ( new byte[]{}),
	SMARTCARD_DEACTIVE ( new byte[]{}),

	EMV_ENABLE ( new byte[]{}),
	EMV_DISABLE( new byte[]{}),
	EMV_SET_CONFIG ( new byte[]{}),
	EMV_GET_CONFIG ( new byte[]{}),
	EMV_APP_SET_CONFIG ( new byte[]{}),
	EMV_APP_GET_CONFIG ( new byte[]{}),
	EMV_CAPKEY_STORE_KEY ( new byte[]{}),
	EMV_START_TRANSACTION ( new byte[]{}),
	EMV_OFFLINE_TRANSACTION ( new byte[]{}),
	EMV_ONLINE_TRANSACTION ( new byte[]{}),

	PED_ENABLE ( new byte[]{}),
	PED_DISABLE ( new byte[]{}),
	PED_GET_PIN ( new byte[]{});

	byte[] data;
	private IJackCommand(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the stored array itself rather than a copy, so every caller shares the same
	 * instance.
	 */
	public byte[] getData() {
		return data;
	}
}
