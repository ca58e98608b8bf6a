/*
 * Keeps one Bluetooth serial (RFCOMM) link to a paired device and moves raw bytes over it.
 * connect() picks the first bonded device whose name contains the given text, and open() connects
 * a socket to it and starts a reader thread; that thread gathers each burst of incoming bytes and
 * hands it to the data listener through processIncomingMessage. sendData writes on the caller's
 * thread, and disconnect closes the streams and socket and nulls them, which is what makes
 * isConnected false. A broadcast receiver registered in connect() watches for the chosen device's
 * link dropping; if disconnect() was not asked for first, it tears the link down and notifies the
 * connection listeners.
 */
package com.solralio.vmf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.solralio.vmf.api.VMF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class BTClient {
	private static final String TAG = "BTClient";
	private BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and both streams are nulled together by disconnect(); isConnected() needs all
     * three to be non-null.
     */
    private BluetoothSocket mmSocket;
    private BluetoothDevice mDevice ;
    protected OutputStream mmOutputStream;
    private InputStream mmInputStream;
    /**
     * open() sets this to false and a successful disconnect() sets it to true, so the receiver can
     * tell a requested close from an unexpected drop.
     */
    private boolean userRequestedToDisconnect; //see why our app disconnected
    private BluetoothDevice[] mAllBondedDevices; //the paired devices
    private Thread workerThread;
    /**
     * Volatile because disconnect() writes it on the caller's thread while the reader thread polls
     * it.
     */
    private volatile boolean stopWorker;
    
    /**
     * Notified from open() on the connecting thread and from the broadcast receiver on unexpected
     * drops.
     */
    private List<VMF.ConnectionListener> connectionListeners = new ArrayList<VMF.ConnectionListener>();

    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;
    
    public BTClient()  {   
    	// One receiver instance is reused, so every register and unregister call in connect() and
    	// onReceive refers to the same object.
    	bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();    	    	

   }
    
    /**
     * Collects one burst of incoming bytes; it is recreated per connection and emptied after each
     * delivery.
     */
    protected ByteArrayOutputStream readBuffer;
    /**
     * Must actually be a DataReceiverListener, because processIncomingMessage casts it to that
     * type before calling it.
     */
    protected BTDataReceiverListener dataReceiverListener;
    interface BTDataReceiverListener {
    }
    
    interface DataReceiverListener extends BTDataReceiverListener {
        /**
         * Receives the whole burst gathered by the reader thread, not a framed message.
         */
        void onReceived(byte[] message);
    }
    
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {        
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Bundle b = intent.getExtras();
                BluetoothDevice device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                
                if (mDevice != null && device != null){
                	// Devices are matched by address. Once ours drops, the receiver unregisters
                	// whether or not the close was requested; drops of other devices leave it
                	// registered.
                	if (device.getAddress().equals(mDevice.getAddress())) { 
                		//it is our device
                		if (!userRequestedToDisconnect){
                			// Unexpected disconnect
                    		disconnect();
                    		String deviceName = device.getName();
                    		// Listeners hear only about unexpected drops, and the device name is
                    		// taken from the broadcast.
                    		for (VMF.ConnectionListener listener : connectionListeners) {
            	            	listener.onDisconnected(deviceName);
            				}
                		}
                    	
                    	//unregister the broadcastreceiver
                    	ctx.getApplicationContext().unregisterReceiver(bluetoothBroadcastReceiver);	                    	
                    }
                }
                
            }
        }
        
    }
    
    /**
     * Connects to the first paired device whose name contains the given name.
     */
    public int connect(Activity activity, String name) {
    	// Stays VMF_FAIL unless some open() succeeds.
    	int retVal = Constants.VMF_ERROR.VMF_FAIL;
    	
        // This is null on hardware without Bluetooth.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // register the IntentFilter for receiving a bt disconnect
    	IntentFilter btReceiverFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Registered on the application context, so it stays active after the activity ends. It
		// unregisters itself when our device's link drops, and here when no device opens.
		activity.getApplicationContext().registerReceiver(bluetoothBroadcastReceiver, btReceiverFilter);
        
        // The receiver was already registered above, so this early return must unregister it.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Device not available.");
            activity.getApplicationContext().unregisterReceiver(bluetoothBroadcastReceiver);
            return retVal;
        }

        mAllBondedDevices = mBluetoothAdapter.getBondedDevices().toArray(new BluetoothDevice[0]);

        // Each name match is tried in bonded-set order until one opens. For example, the name
        // "VFI-PWM" matches both "VFI-PWM-sRDA" and "VFI-PWM-iPRN", and the one that comes first
        // is tried first; a failed attempt is logged and the loop moves on.
        if (mAllBondedDevices.length > 0){
            for (BluetoothDevice device: mAllBondedDevices) {
            	
            	// This is a case-sensitive substring test.
            	if ( device.getName().contains(name) ){
                	// Set before open() because open() and the receiver both read it; after a
                	// failed attempt it still holds that device.
                	mDevice = device;
                	try { 
                		Log.i(TAG, "Trying to connect to device: " + device.getName());
						open();
						retVal = Constants.VMF_ERROR.VMF_OK;
						break;
					} catch (IOException e) {
	                    e.printStackTrace();
					}
                }
            }
        }
        // If no device opened, the receiver registered above is removed.
        if (retVal != Constants.VMF_ERROR.VMF_OK)
            activity.getApplicationContext().unregisterReceiver(bluetoothBroadcastReceiver);
        
    	return retVal;
    }

	public boolean isConnected() {	
		// Only checks that the fields are set; a link that failed silently reads as connected
		// until disconnect() runs.
		return	(mmOutputStream != null && mmInputStream != null && mmSocket != null);
	}
	
    /**
     * Connects to the remote device.
     * @throws IOException
     */
    private void open() throws IOException {
    	try{
	    	// Cleared first so that any drop after this connect counts as unexpected.
	    	userRequestedToDisconnect = false;
	    	
	        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SPP UUID
	        // The insecure variant connects without requiring an authenticated link key.
	        mmSocket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
	        // Blocks until the remote accepts or an IOException is thrown.
	        mmSocket.connect();
	        
	        mmOutputStream = mmSocket.getOutputStream();
	        mmInputStream = mmSocket.getInputStream();
	        
	        // Reading starts before listeners are told, so bytes the device sends right away are
	        // already being collected.
	        beginListeningForData();
	
	        Log.i(TAG, "Connected to " + mDevice.getName());
	        
	        for (VMF.ConnectionListener listener : connectionListeners) {
            	listener.onConnectionEstablished();
			}
    	} catch(IOException e) {    		
    		for (VMF.ConnectionListener listener : connectionListeners) {
            	listener.onConnectionFailed();
    		}
    		// The failed socket is closed, then the error is rethrown so connect() moves on to the
    		// next matching device. Listeners get onConnectionFailed once per failed attempt.
    		if (mmSocket != null)
    			mmSocket.close();
    		// Rethrown so connect() tries the next matching device.
    		throw e;
    	}
        
    }
    
    
    /*
     * Starts the reader thread; called after open()
     */
	private void beginListeningForData()
    {
        // Reset so a stop flag left over from an earlier disconnect() does not end the new thread
        // at once.
        stopWorker = false;

        readBuffer = new ByteArrayOutputStream();
        // The reader keeps its own reference, so a disconnect() on another thread that nulls the
        // field can't make it throw; a call on the closed stream fails with an IOException.
        final InputStream inputStream = mmInputStream;
        workerThread = new Thread(new Runnable() 
        {
            public void run() 
            {                
                // The loop also ends once disconnect() nulls the field, checked before each
                // blocking read.
                while(!Thread.currentThread().isInterrupted() && !stopWorker && mmInputStream != null) 
                {
                    try 
                    {
                        byte[] packetBytes = new byte[1024];
                        int inboundByte;                                              
                        // Keeps reading while more bytes are already waiting, so one burst is
                        // delivered as one array. For example, if 1500 bytes are waiting, reads of
                        // 1024 and 476 bytes give one 1500-byte delivery; boundaries follow
                        // timing, not message framing.
                        do
                        {
                            inboundByte = inputStream.read(packetBytes);
                            readBuffer.write(packetBytes, 0, inboundByte);                         
                        } while(inputStream.available() > 0);
                        
                            final StringBuilder log = new StringBuilder();
                            for (byte b: readBuffer.toByteArray())
                            {
                            	// Masking with 0xFF prints each byte as unsigned two-digit hex, so
                            	// the byte -1 becomes "ff ".
                            	log.append(String.format("%02x ", b&0xFF));
                            }
                            Log.d(this.getClass().getName(), "--> " + readBuffer.toByteArray().length + " bytes received");
                            Log.d(this.getClass().getName(), log.toString());
                            // toByteArray hands the listener its own copy, so the reset afterwards
                            // does not alter it.
                            processIncomingMessage(readBuffer.toByteArray());
                    } 
                    catch (IOException ex) 
                    {
                        // A read on a stream closed by disconnect() or by a dropped link ends the
                        // thread here.
                        stopWorker = true;
                    }
                }
            }
        });

        workerThread.start();
    }
    
    /**
     * Runs on the reader thread, so the listener is called there. The parameter shadows the field,
     * which is why the reset uses this.readBuffer.
     */
    protected void processIncomingMessage(final byte[] readBuffer){
    	if (dataReceiverListener != null){
    		((DataReceiverListener)dataReceiverListener).onReceived(readBuffer);
    	}
    	// The buffer is emptied after delivery so the next burst starts fresh.
    	this.readBuffer.reset();  
    }

    /**
     * Sends data to the connected device.
     * @param data The string to write
     */
    public int sendData(String data) {
        // Encodes with the platform default charset.
        return sendData(data.getBytes());
    }

    /**
     * Sends data to the connected device.
     * @param data The array to write
     */
    protected int sendData(byte[] data) {
        int retValue = Constants.VMF_ERROR.VMF_FAIL;
        
        if (isConnected()) {
        	// Null data returns VMF_FAIL without logging.
        	if (data != null)  {
        		try {
        			mmOutputStream.write(data);
                    retValue = Constants.VMF_ERROR.VMF_OK;
               } catch (IOException e) {
                   Log.w(TAG, "Send Failed: " + e.getMessage());
               }
           
           // The hex dump is logged even when the write failed.
           final StringBuilder log = new StringBuilder();
           for (byte b: data){
        	   log.append(String.format("%02x ", b&0xFF));
           }
           Log.d(this.getClass().getName(), "<-- " + data.length + " bytes sent");
           Log.d(this.getClass().getName(), log.toString());
           
        	}
        	
        } else {
        	Log.w(TAG, "Send Fail. Bluetooth not connected yet!");
        }

        return retValue;
    }


    /**
     * Disconnects from the device.
     */
    public int disconnect() {
    	// Returns VMF_OK when already disconnected, so repeated calls are harmless.
    	int retValue = Constants.VMF_ERROR.VMF_OK;
    	if(isConnected()) {
            try {
            	// Set before the streams close, so the reader's failing read ends its loop.
            	stopWorker = true;
                mmOutputStream.close();
                mmOutputStream = null;
                mmInputStream.close();
                mmInputStream = null;
                mmSocket.close();
                mmSocket = null;
                
                // Reached only if every close succeeds. If one throws, the fields after it keep
                // their values, isConnected() may stay true, and a later call retries.
                userRequestedToDisconnect = true;
                Log.i(TAG, "Bluetooth connection closed");
    
            } catch (IOException e) {
            	retValue = Constants.VMF_ERROR.VMF_FAIL;
                Log.e(TAG, "Connection not closed: " + e.getMessage());
            }
        }
        return retValue;
    }

	public void setDataReceiverListener(BTDataReceiverListener dataReceiverListener) {
        this.dataReceiverListener = dataReceiverListener;
    }

	public void addConnectionListener(VMF.ConnectionListener connectionListener) {
		// Null listeners are ignored.
		if (connectionListener != null) this.connectionListeners.add(connectionListener);
	}
	
	public void removeConnectionListener(VMF.ConnectionListener connectionListener) {
		this.connectionListeners.remove(connectionListener);
	}
	
	public void removeConnectionListeners() {
		if (this.connectionListeners != null) this.connectionListeners.clear();
	}
}
