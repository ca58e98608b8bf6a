/*
 * Lists three callback request kinds plus an UNDEFINED value.
 */
package com.solralio.vmf.ijack;

public enum CallbackRequestType
{
	EMV_TRANSACTION_REQUEST,
	EXTERNAL_CARD_READER_REQUEST,
	TRACE_DATA_FOLLOWS,
	UNDEFINED
}
