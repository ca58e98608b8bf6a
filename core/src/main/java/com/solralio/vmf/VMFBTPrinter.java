/*
 * Bridges printer requests from native callers to a Printer client, and also offers direct wrapper
 * calls for the middleware. process picks a handler from the message instruction. Each handler
 * reads its arguments from messageIn's data with a Decoder, calls the matching client method,
 * encodes the integer result (plus any payload) with an Encoder, and writes the reply into
 * messageOut through vmfFillMessage. The client and the optional PrinterDataListener are the only
 * shared state, and either can be replaced at any time. Handlers rely on client being set: if it
 * is null the call throws inside the try, is logged, and no reply is written.
 */
package com.solralio.vmf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solralio.vmf.api.VMF;

import java.util.Arrays;

/**
 * JNI Client Library for external Native MicroApplications<br>
 * Gives access to some of VMF modules as if called them from a VMF Java MicroApplication<br>
 *
 */
class VMFBTPrinter {	
	private static final String TAG = "VMFBTPrinter";
	
	/* Member variables ------------------------------------------------------- */
	private Printer client;  
	/**
	 * When non-null, printer commands are handed to this listener instead of being printed.
	 */
	private VMF.PrinterDataListener listener;
	
	/**
	 * Constructor
	 * @param printerBluetoothClient java object
	 */
	public VMFBTPrinter(Printer printerBluetoothClient) {
		// May be null. The public wrappers check for this; the message handlers do not.
		client = printerBluetoothClient;
	} 
	
	/**
	 * Provide Version
	 * @return Printer Version String
	 */
    public String getVersionLib() {
        // Without a client there is no version to report, so null is returned rather than
        // throwing.
        if(client == null)
            return null;
        return client.vmfPrtGetVersionLib();
    }	

	/**
	 * Set printer object
	 * @param printer Printer object
	 */
	public void setPrinter(Printer printer) {
	    // Later requests use the new printer. Passing null makes the wrappers return VMF_FAIL or
	    // false.
	    client = printer;
	}
	
    /**
     * Process calls from external Native MicroApplications equivalent to calling the corresponding VMF library function
     * @param messageIn message being processed 
     * @param messageOut result message
     * @return zero for success, negative otherwise 
     */ 
    protected int process(Message messageIn, Message messageOut) {
        // An unmatched instruction returns -5 and leaves messageOut untouched, so the caller gets
        // no reply data.
        int retValue = -5; // Interface not Supported
        
        switch (messageIn.getInstruction()) {
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_SEND_PRINTER_CMD:
                retValue = vmfSendPrinterCommand(messageIn, messageOut);
                break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_SEND_RAW_DATA:
                retValue = vmfPrtSendRawData(messageIn, messageOut);
                break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_PRINT_IMAGE:
                retValue = vmfPrtImage(messageIn, messageOut);
                break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_STORE_IMAGE:
                retValue = vmfPrtStoreImage(messageIn, messageOut);
                break;  
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_SELECT_FONT:
                retValue = vmfPrtSelectFont(messageIn, messageOut);
                break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_GET_STATUS:
                retValue = vmfPrtGetStatus(messageIn, messageOut);
                break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_SET_PROPERTY:
            	retValue = vmfPrtSetProperty(messageIn, messageOut);
            	break;
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_GET_PROPERTY:
                retValue = vmfPrtGetProperty(messageIn, messageOut);
                break;  
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_RESET:
                retValue = vmfPrtReset(messageIn, messageOut);
                break;                
            case Constants.VMF_PRT_INSTRUCTION.VMF_PRT_SELFTEST:
                retValue = vmfPrtSelfTest(messageIn, messageOut);
    			break;
            default:
                break;
        }
    	
        return retValue;
    }
    
    private int vmfPrtGetStatus(Message messageIn, Message messageOut) {
    	int retValue = -1;
    	Encoder encoder = new Encoder();

        try {
        	// The client's status code is both the encoded reply and the return value. If an
        	// exception occurs, -1 is returned and messageOut is left as it was.
        	retValue = client.vmfPrtGetStatus();
        	encoder.encode(retValue);
            // output message    
            vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        } catch( Exception e ) {
            Log.e(TAG, e.getMessage());
        }	
        
        // The encoder is closed on both the success and the exception path.
        encoder.close();
        return retValue;
    }
    
    private int vmfPrtReset(Message messageIn, Message messageOut) {
		int retValue = -1;
		Encoder encoder = new Encoder();

		try {
			// Same pattern as status: the client's code is echoed in the reply and returned.
			retValue = client.vmfPrtReset();
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		encoder.close();
		return retValue;
	}
    
    private int vmfPrtSelfTest(Message messageIn, Message messageOut) {
		int retValue = -1;
		Encoder encoder = new Encoder();

		try {
			// Same pattern as status: the client's code is echoed in the reply and returned.
			retValue = client.vmfPrtSelfTest();
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		encoder.close();
		return retValue;
	}
    
    private int vmfPrtGetProperty(Message messageIn, Message messageOut) {
		int retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
		Decoder decoder = new Decoder(messageIn.getData());
		Encoder encoder = new Encoder();

		try {
			// The request holds the property index followed by the size of the caller's buffer in
			// bytes, counting the terminator.
			int prop = decoder.getInt();
			int dataSize = decoder.getInt();
			StringBuffer propertyValue = new StringBuffer("");

			String property = null; 
			// The index is used as an ordinal into PrinterProperty.values(). An out-of-range index
			// throws, which leaves VMF_INVALID_PARAM as the return value and writes no reply.
			int retVal = client.vmfPrtGetProperty(Printer.PrinterProperty.values()[prop], propertyValue);
			if (retVal == 0){ 
				property = propertyValue.toString();
				// The value plus one terminator byte must fit the caller's buffer. For example,
				// "ABC" needs 3+1=4 bytes, so dataSize 4 succeeds, while dataSize 3 yields a reply
				// of -6 with no string.
				if(property != null && (property.getBytes().length+1) <= dataSize){
					// The terminator is appended so the native side receives a C string. The reply
					// is 0 followed by those bytes.
					property += "\0";
					retValue = 0;
					encoder.encode(retValue);
					encoder.encodeOctetString(property.getBytes());
				} else {
					if(property == null)
						encoder.encode(retValue);
					else{
						retValue = -6;
						encoder.encode(retValue);			
					}
				}
			} else {
				// When the client fails, only its own code is encoded and no string follows.
				encoder.encode(retVal);			
			}
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		decoder.close();
		encoder.close();
		return retValue;
	}
    
    private int vmfPrtSetProperty(Message messageIn, Message messageOut) {
    	int retValue = -1;
    	Decoder decoder = new Decoder(messageIn.getData());
    	Encoder encoder = new Encoder();
    	
    	try {
    		// The request holds the property index followed by an octet string.
    		int prop = decoder.getInt();
    		// Null-terminated property value; the terminator is dropped
            byte[] value = decoder.getOctetString();
            // An empty octet string gives copyOf a length of -1, which throws. In that case -1 is
            // returned and no reply is written. The remaining bytes are turned into a String with
            // the platform default charset.
            byte[] value2 = Arrays.copyOf(value,value.length - 1);
            retValue = client.vmfPrtSetProperty(Printer.PrinterProperty.values()[prop], new String(value2));
    		encoder.encode(retValue);
            // output message    
            vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
    	} catch( Exception e ) {
    		Log.e(TAG, e.getMessage());
    	}
    	
    	decoder.close();
    	encoder.close();
    	return retValue;
    }
    
    private int vmfPrtSelectFont(Message messageIn, Message messageOut) {
		int retValue = -1;
		Decoder decoder = new Decoder(messageIn.getData());
		Encoder encoder = new Encoder();

		try {
			// Font type and size are read in that order and passed to the client unchanged.
			int type = decoder.getInt();
			int size = decoder.getInt();
			retValue = client.vmfPrtSelectFont(type, size);
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		decoder.close();
		encoder.close();
		return retValue;
	}

    private int vmfPrtSendRawData(Message messageIn, Message messageOut) {
		int retValue = -1;
		Decoder decoder = new Decoder(messageIn.getData());
		Encoder encoder = new Encoder();

		try {
			// The bytes go to the printer as-is, and the reply carries only the result code.
			byte[] data = decoder.getOctetString();
			retValue = client.vmfPrtSendRawData(data);
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		decoder.close();
		encoder.close();
		return retValue;
	}

    private int vmfPrtStoreImage(Message messageIn, Message messageOut) {
		int retValue = -1;
		Decoder decoder = new Decoder(messageIn.getData());
		Encoder encoder = new Encoder();

		try {
			// The request holds the image id, then the encoded image bytes.
			int imageId = decoder.getInt();
			byte[] image = decoder.getOctetString();
			// BitmapFactory returns null for bytes it cannot decode, and that null is passed to
			// the client as-is.
			Bitmap bitmap = BitmapFactory
					.decodeByteArray(image, 0, image.length);

			retValue = client.vmfPrtStoreImage(imageId, bitmap);
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		decoder.close();
		encoder.close();
		return retValue;
	}

    private int vmfPrtImage(Message messageIn, Message messageOut) {
		int retValue = -1;
		Decoder decoder = new Decoder(messageIn.getData());
		Encoder encoder = new Encoder();

		try {
			byte[] image = decoder.getOctetString();
			// BitmapFactory returns null for undecodable bytes, and the client receives that null
			// unchanged.
			Bitmap bitmap = BitmapFactory
					.decodeByteArray(image, 0, image.length);

			retValue = client.vmfPrtImage(bitmap);
			encoder.encode(retValue);
			// output message
			vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		decoder.close();
		encoder.close();
		return retValue;
	}
    
    /**
     * Treat a received printer command
     * Passes the data to the registered listener if there is one, otherwise prints it as text on the connected printer.
     * Refer to {@link VMF.PrinterDataListener#onReceive(byte[])} for more details.
     * @param messageIn charstring containing the data to send to the printer
     * @param messageOut integer containing the result from the call
     * @return zero for success, negative otherwise
     */
    private int vmfSendPrinterCommand(Message messageIn, Message messageOut) {
        // Starts at 0 so that a hand-off to the listener reports success.
        int retValue = 0;
        Encoder encoder = new Encoder();
        
        byte[] prnData =  messageIn.getData();
        // Null or empty data is rejected before any decoding.
        if(prnData != null && prnData.length > 0){
        	Decoder decoder = new Decoder(prnData);
    	
	        try{
	        	byte[] data = decoder.getOctetString();
		        // The listener takes precedence over the printer even when one is connected.
		        if (listener != null)
		            listener.onReceive(data);
		        else {
		            // isConnected is also false when client is null, so that case falls through to
		            // VMF_PRT_NO_PRINTER.
		            if (isConnected()) {
		                retValue = client.vmfPrtText(new String(data));
		            }
		            else
		                retValue = Constants.VMF_ERROR.VMF_PRT_NO_PRINTER;
		        }
	        } catch (Exception e) {
        		// Any exception from decoding, the listener or the client is reported as
        		// VMF_INVALID_PARAM instead of being propagated.
        		retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
        	} 
        } else
        	retValue = Constants.VMF_ERROR.VMF_INVALID_PARAM;
    	
        // Unlike the other handlers, this one always writes a reply, including on failure.
        encoder.encode(retValue);
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        encoder.close();
        return retValue;
    }    
    
    /* Public Methods */
     
    /**
     * Set a listener to receive Printer commands instead of having them printed on the printer<br>
     * @param prtListener concrete class implementing the methods for the listener
     */
    public void setPrinterListener(VMF.PrinterDataListener prtListener) {
        // Passing null clears the listener, so commands are printed again.
        listener = prtListener;
    }        
    
    /**
    * Fill a Message A with the data and interface from another Message B, and replace the source and destination Ids
    * @param messageIn source message
    * @param messageOut destination message
    * @param outData byte array of the data to fill the message with
    */        
    private void vmfFillMessage(Message messageIn, Message messageOut, byte[] outData) {
    	// Source and destination are swapped so the reply routes back to the sender. Type and
    	// instruction are echoed so the caller can match the reply to its request.
    	messageOut.setDestinationId(messageIn.getSourceId());
    	messageOut.setSourceId(messageIn.getDestinationId());
    	messageOut.setType(messageIn.getType());
    	messageOut.setInstruction(messageIn.getInstruction());
    	messageOut.setData(outData);
    }

	/* Wrapper methods ------------------------------------------------------- */
    
    /**
     * Connect to the printer
	 * Wrapper method, internally used by middleware<br>
     * @param activity Activity the caller would like to block for the connection operation.
     * @param listener  listener to get notified about connection operations results
     * @return Zero for success, negative otherwise
     */
    public int connect(Activity activity, VMF.ConnectionListener listener){
        // The connection result comes straight from the client. Without a client, VMF_FAIL is
        // returned.
        if(client == null)
            return Constants.VMF_ERROR.VMF_FAIL;
        return client.vmfPrtConnect(activity,listener);
    }

    /**
     * Disconnect from printer
	 * Wrapper method, internally used by middleware<br>
     * @return Zero for success, negative otherwise
     */
    public int disconnect(){
        if(client == null)
            return Constants.VMF_ERROR.VMF_FAIL;
        // Delegates to the client and returns its code unchanged.
        return client.vmfPrtDisconnect();
    }    
    
    /**
    * Check if the connection to the printer is open or not
	 * Wrapper method, internally used by middleware<br>
    * @return true when the connection is open, false otherwise	
    */
    public boolean isConnected(){
        if(client == null)
            return false;
        // Reports the client's own connection state.
        return client.vmfPrtIsConnected();
    }

    /**
     * Send raw data to the printer
	 * Wrapper method, internally used by middleware<br>
     * @param data data in raw format to be sent to the printer
     * @return zero for success, negative otherwise
     */
    public int print(byte[] data){
        if(client == null)
            return Constants.VMF_ERROR.VMF_FAIL;
        // Same client call as the VMF_PRT_SEND_RAW_DATA handler, but without message encoding.
        return client.vmfPrtSendRawData(data);
    }
    
}
