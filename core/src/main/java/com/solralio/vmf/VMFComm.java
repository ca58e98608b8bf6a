/*
 * Carries out socket requests from native callers on one NSocket. process dispatches on the
 * instruction. Each handler decodes integer and octet-string arguments from messageIn, calls the
 * matching NSocket method, turns any negative result into VMF_FAIL, encodes it, and fills
 * messageOut with swapped source and destination ids. Descriptors returned by the socket request
 * are what later connect, send, recv, close and setsockopt requests pass back. The order of those
 * calls is therefore up to the caller, and this class keeps no per-socket state. Shutdown only
 * reports success, and status is answered as unsupported.
 */
package com.solralio.vmf;

import java.util.Arrays;

/**
 * JNI Client Library for external Native MicroApplications<br>
 * Gives access to some of VMF modules as if called them from a VMF Java MicroApplication<br>
 *
 */
class VMFComm {	
	private static final String TAG = "VMFComm";
    /**
     * A single NSocket instance serves every request for the lifetime of this object.
     */
    private NSocket nativeSocket = new NSocket();    
    
    /**
     * Caller-side option numbers that getSocketOptionNameMapping rewrites before calling
     * setsockopt.
     */
    private static final int SO_SNDTIMEO = 0x1005;
	private static final int SO_RCVTIMEO = 0x1006;
	
    /**
     * Process calls from external Native MicroApplications equivalent to calling the corresponding VMF library function
     * @param messageIn
     * @param messageOut
     * @return integer corresponding to the result from the call
     */ 
    public int process(Message messageIn, Message messageOut) {
        // An unmatched instruction returns -5 and writes no reply.
        int retValue = -5; // Interface not Supported
        
        switch (messageIn.getInstruction()) {
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_SOCKET:
                retValue = vmfComSocket(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_CONNECT:
                retValue = vmfComConnect(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_SEND:
                retValue = vmfComSend(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_RECV:
                retValue = vmfComRecv(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_CLOSE:
                retValue = vmfComClose(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_SET_SOCKOPT:
                retValue = vmfComSetSockOpt(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_TEST:
                retValue = vmfComTest(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_SHUTDOWN:
                retValue = vmfComShutdown(messageIn, messageOut);
                break;
            case Constants.VMF_COM_INSTRUCTION.VMF_COM_STATUS: //Not implemented
                // Returns VMF_UNSUPPORTED without filling messageOut.
                retValue = Constants.VMF_ERROR.VMF_UNSUPPORTED;
                break;
            default:
                break;
        }
        
        return retValue;
    }
    
    /**
     * check whether the given fd is valid for our implementation
     * @param messageIn
     * @param messageOut
     * @return non-negative for a valid fd, otherwise -2
     */
    
    private int vmfComTest(Message messageIn, Message messageOut)
    {
    	Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();
        int retValue = -1;
        
        try {
            int socket = decoder.getInt();
            // A non-negative result is returned unchanged. A negative result, or the -1 left by an
            // exception, becomes VMF_FAIL, and a reply is always written.
            retValue = nativeSocket.test(socket);
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage());
        }
        
        if(retValue < 0)
            retValue = Constants.VMF_ERROR.VMF_FAIL;
        
        encoder.encode(retValue);
        
        // output message    
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }
    
    /**
     * Create a connection endpoint
     * @param messageIn
     * @param messageOut
     * @return the socket descriptor, negative otherwise
     */
    private int vmfComSocket(Message messageIn, Message messageOut) {
        int retValue = -1;
        Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();
        
        try {
            // Domain, type and protocol are read in this order and forwarded unchanged. On success
            // the new descriptor is both encoded and returned.
            int domain = decoder.getInt();
            int type = decoder.getInt();
            int protocol = decoder.getInt();
            Log.d(TAG, "vmfComSocket domain: " + domain);
            Log.d(TAG, "vmfComSocket type: " + type);
            Log.d(TAG, "vmfComSocket protocol: " + protocol);
            retValue = nativeSocket.socket(domain, type, protocol);
            // If an exception occurs, the raw -1 is encoded instead, because this mapping is
            // skipped.
            if(retValue < 0)
            	retValue = Constants.VMF_ERROR.VMF_FAIL;
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage()); 
        }
        
        encoder.encode(retValue);
        // output message    
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }

    /**
     * Initiate a connection on a socket
     * @param messageIn
     * @param messageOut
     * @return non-negative for success, negative otherwise
     */
    private int vmfComConnect(Message messageIn, Message messageOut) {
        int retValue = -1;
        Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();

        try {
            // Wire order is socket, addrLen, family, then the address bytes. NSocket.connect takes
            // family and the bytes before addrLen.
            int socket = decoder.getInt();
            // Corresponding to socklen_t addrlen
        	int addrLen = decoder.getInt();
            //Corresponding to SocketAddress, refer to NSocket.cpp
        	int family = decoder.getInt();
        	//Corresponding to IPAddress, refer to NSocket.cpp
            byte[] data = decoder.getOctetString();
            Log.d(TAG, "vmfComSocket socket: " + socket);
            Log.d(TAG, "vmfComSocket addrLen: " + addrLen);
            Log.d(TAG, "vmfComSocket family: " + family);
            Log.d(TAG, "vmfComSocket data: " + Arrays.toString(data));
            retValue =  nativeSocket.connect(socket, family, data, addrLen);
            if(retValue < 0)
                retValue = Constants.VMF_ERROR.VMF_FAIL;
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage()); 
        }
        
        encoder.encode(retValue);
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }    

    /**
     * Send data on a connected socket
     * @param messageIn
     * @param messageOut
     * @return number of bytes sent, negative otherwise
     */
    private int vmfComSend(Message messageIn, Message messageOut) {
    	// The whole payload is logged as a String, including the encoded socket field.
    	Log.d(TAG, "vmfComSend IN: " + new String(messageIn.getData()));
        Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();
        int retValue = -1;
        
        try {
            int socket = decoder.getInt();
        	// Flags are always 0 here. The byte count sent to NSocket is the length of the decoded
        	// octet string.
        	int flags = 0;
            byte[] data = decoder.getOctetString();
            int dataSize = data.length;
            retValue = nativeSocket.send(socket, data, dataSize, flags);
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage()); 
        }
        
        if(retValue < 0)
            retValue = Constants.VMF_ERROR.VMF_FAIL;
        
        encoder.encode(retValue);
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }
    
    /**
     * Read data from a connected socket
     * @param messageIn
     * @param messageOut
     * @return number of bytes read, negative otherwise
     */
    private int vmfComRecv(Message messageIn, Message messageOut) {
        Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();
        int retValue = -1;
        int flags = 0;
        
        try {
            // The request holds the socket, the maximum byte count and the flags, in that order.
            int socket = decoder.getInt();
        	int dataSize = decoder.getInt();
        	flags = decoder.getInt();
        	// The buffer is sized by the caller. A negative size throws, and the catch then
        	// encodes -1.
        	byte[] data = new byte[dataSize];
            retValue = nativeSocket.recv(socket, data, dataSize, flags);
            if(retValue < 0)
                retValue = Constants.VMF_ERROR.VMF_FAIL;
            encoder.encode(retValue);
            // For example, with dataSize 256 and recv returning 10, the reply is 10 followed by a
            // 10-byte octet string. A return of 0 gives an empty octet string, and a failure gives
            // only VMF_FAIL.
            if (retValue > -1 )
            	encoder.encodeOctetString(Arrays.copyOf(data, retValue));
        } catch( Exception e ) {
        	encoder.encode(retValue);
        	Log.e(TAG, e.getMessage()); 
        }
        
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());

        decoder.close();
        encoder.close();
        return retValue;
    }

    /**
     * Close a socket
     * @param messageIn
     * @param messageOut
     * @return non-negative for success, negative otherwise
     */
    private int vmfComClose(Message messageIn, Message messageOut) {
        Decoder decoder = new Decoder(messageIn.getData());
    	Encoder encoder = new Encoder();
        int retValue = -1;
        
        try {
            int socket = decoder.getInt();
            // The result of closing is the only reply content. A negative result becomes VMF_FAIL
            // below.
            retValue = nativeSocket.close(socket);
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage()); 
        }
        
        if(retValue < 0)
            retValue = Constants.VMF_ERROR.VMF_FAIL;
        
        encoder.encode(retValue);
        // output message    
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }

    // Maps the caller's SO_SNDTIMEO / SO_RCVTIMEO values to the local ones (21 / 20)
    private int getSocketOptionNameMapping(int option){
    	// Any option number other than the two constants passes through unchanged.
    	switch(option){
    	case SO_SNDTIMEO:
    		return 21;
    	case SO_RCVTIMEO:
    		return 20;
    	default:
    			return option;
    	}
    }
    
    // Every level is mapped to SOL_SOCKET (1)
    private int getSocketLevelMapping(int level)
    {
        // The level argument is ignored.
        return 1;
    }
    
    /**
     * Set options on sockets 
     * @param messageIn
     * @param messageOut
     * @return non-negative for success, negative otherwise
     */
    private int vmfComSetSockOpt(Message messageIn, Message messageOut) {
        Decoder decoder = new Decoder(messageIn.getData());
        Encoder encoder = new Encoder();
        int retValue = -1;
        
        try {
            // Wire order is socket, level, option name, value bytes, then the value length, which
            // comes after the data.
            int socket = decoder.getInt();
        	int level = decoder.getInt();
            level = getSocketLevelMapping(level);
        	int optName = decoder.getInt();
            optName = getSocketOptionNameMapping(optName);
        	byte[] data = decoder.getOctetString();
            int length = decoder.getInt();
            Log.d(TAG, "vmfComSetSockOpt socket: " + socket);
            Log.d(TAG, "vmfComSetSockOpt level: " + level);
            Log.d(TAG, "vmfComSetSockOpt optName: " + optName);
            Log.d(TAG, "vmfComSetSockOpt data: " + Arrays.toString(data));
            // The length must lie within the value bytes. Otherwise setsockopt is not called and
            // the -1 becomes VMF_FAIL; for example, 4 data bytes with length 8 fail this way.
            if (length >= 0 && length <= data.length)
                retValue = nativeSocket.setsockopt(socket, level, optName, data, length);
        } catch( Exception e ) {
        	Log.e(TAG, e.getMessage()); 
        }
        
        if(retValue < 0)
            retValue = Constants.VMF_ERROR.VMF_FAIL;
        
        encoder.encode(retValue);
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        decoder.close();
        encoder.close();
        return retValue;
    }

    /**
     * Shutdown a full-duplex connection on sockets; nothing is done here and success is always reported
     * @param messageIn
     * @param messageOut
     * @return always zero
     */
    private int vmfComShutdown(Message messageIn, Message messageOut) {
        // Nothing is decoded and no socket is touched, so any request data is ignored.
        int retValue = 0;
        Encoder encoder = new Encoder();
        
        encoder.encode(retValue);
        vmfFillMessage(messageIn, messageOut, encoder.getEncodedData());
        
        encoder.close();
        return retValue;
    }

    /**
    * Fill a Message A with the data and interface from another Message B, and replace the source and destination Ids
    * @param messageIn source message
    * @param messageOut destination message
    * @param outData byte array of the data to fill the message with
    */        
    private void vmfFillMessage(Message messageIn, Message messageOut, byte[] outData) {
    	// Swaps the ids so the reply returns to the sender, and echoes type and instruction so the
    	// caller can match it to its request.
    	messageOut.setDestinationId(messageIn.getSourceId());
    	messageOut.setSourceId(messageIn.getDestinationId());
    	messageOut.setType(messageIn.getType());
    	messageOut.setInstruction(messageIn.getInstruction());
    	messageOut.setData(outData);
    }    
}
