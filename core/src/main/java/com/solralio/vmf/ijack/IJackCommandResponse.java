/*
 * Pairs each command outcome with a fixed byte array, and exposes its first and second bytes
 * through getSW1 and getSW2. Several constants share identical bytes, so a byte pair alone does
 * not identify one constant.
 */
package com.solralio.vmf.ijack;

public enum IJackCommandResponse
{
  CARD_POLLING_CARD_DETECTED(new byte[]
  {
    (byte) 0x90, 0x00
  }),
  /**
   * Empty arrays like this make getSW1 and getSW2 throw ArrayIndexOutOfBoundsException; only
   * getResponse works for them.
   */
  CARD_POLLING_CARD_NOT_INSERTED(new byte[]
  {
  }),
  CARD_POLLING_ABORTED(new byte[]
  {
  }),
  CARD_POLLING_ERROR(new byte[]
  {
  }),
  OK(new byte[]
  {
    (byte) 0x90, 0x00
  }),
  ERROR(new byte[]
  {
  }),
  SYSTEM_ABORT_OK(new byte[]
  {
  }),
  SMARTCARD_DETECT_CARD_DETECTED_NOT_ACTIVE(new byte[]
  {
    (byte) 0x90, 0x00
  }),
  SMARTCARD_DETECT_CARD_REMOVED(new byte[]
  {
    (byte) 0x94, 0x01
  }),
  SMARTCARD_DETECT_CARD_ERROR(new byte[]
  {
    (byte) 0x94, 0x03
  }),
  SMARTCARD_DETECT_CARD_DETECTED_ACTIVE(new byte[]
  {
    (byte) 0x90, 0x04
  }),
    SMARTCARD_ACTIVATE_CARD_ACTIVE(new byte[]
    {
        (byte) 0x90, 0x00
    }),
    SMARTCARD_ACTIVATE_CARD_REMOVED(new byte[]
    {
        (byte) 0x94, 0x01
    }),
    SMARTCARD_ACTIVATE_CARD_ERROR(new byte[]
    {
        (byte) 0x94, 0x03
    }),
    SMARTCARD_EXCH_APDU_OK(new byte[]
    {
        (byte) 0x90, 0x00
    }),
    SMARTCARD_EXCH_APDU_REMOVED(new byte[]
    {
        (byte) 0x94, 0x01
    }),
    SMARTCARD_EXCH_APDU_ERROR(new byte[]
    {
        (byte) 0x94, 0x03
    }),
    SMARTCARD_DEACTIVE_OK(new byte[]
    {
        (byte) 0x90, 0x00
    }),
    SMARTCARD_DEACTIVE_ERROR(new byte[]
    {
        (byte) 0x94, 0x03
    }),
    EMV_OK(new byte[]
    {
        (byte) 0x90, 0x00
    }),
    /**
     * With a single byte, getSW1 returns 0x94 but getSW2 throws ArrayIndexOutOfBoundsException.
     */
    EMV_ERROR(new byte[]
    {
        (byte) 0x94
    }),

  PED_ENABLE_OK(new byte[] { (byte)0x90, 0x00} ),
  PED_ENABLE_ERROR(new byte[] {} ),
  PED_GET_PIN_OK(new byte[] { (byte)0x90, 0x00} ),
  PED_GET_PIN_ERROR(new byte[] { (byte)0x64} );

  /**
   * Package-private and not final, so same-package code can replace it.
   */
  byte[] response;

  private IJackCommandResponse(byte[] response)
  {
    this.response = response;
  }

  /**
   * Returns the stored array itself, so a caller writing into it changes what every later call on
   * this constant sees.
   */
  public byte[] getResponse()
  {
    return response;
  }

  public byte getSW1()
  {
    return response[0];
  }

  public byte getSW2()
  {
    return response[1];
  }
}
