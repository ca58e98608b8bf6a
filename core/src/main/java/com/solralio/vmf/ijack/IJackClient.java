package com.solralio.vmf.ijack;

import android.content.Context;
import android.media.AudioManager;

import com.solralio.ijack.IJack;
import com.solralio.ijack.IJackLinkConfig;
import com.solralio.ijack.IJackMessageListener;
import com.solralio.vmf.Log;
import com.solralio.vmf.api.VMF;

import java.util.concurrent.Semaphore;

/**
 * Provide access to the audio IJack jack.
 * 
 */
public class IJackClient
{
	private static final String TAG = "IJackClient";
    protected IJack iJack;
	private IJackMessage mReceivedMessage;
	/**
	 * Starts with zero permits. calibrateAudio blocks until onIJackLinkConfigDone releases one,
	 * and that happens on both success and failure.
	 */
	private Semaphore configSemaphore = new Semaphore(0);
	private IJackLinkConfig linkConfig = null;
	private VMF.IJackReceiverListener iJackReceiverListener;
	
	/**
	 * Create an iJack client.
	 */
	public IJackClient(VMF.IJackReceiverListener iJackReceiverListener)
	{
		   this.iJackReceiverListener =  iJackReceiverListener;
		   mReceivedMessage = new IJackMessage();
	}
    
    /**
     * Create and init an IJack object with a IJackListener.
     * 
     * @param applicationContext where IJack is used.
     * @param IJackListener object, which will receive IJack events.
     * @return error code.
     */
    protected int initIJack(Context applicationContext, IJackMessageListener IJackListener)
    {
        AudioManager am = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        iJack = new IJack();
        return iJack.Init(am, IJackListener, null, applicationContext);
    }
    
    /**
	* Searches for an audio link configuration and sets it as the active configuration.
	* 
	* @param           bPermanent specifies if configuration is permanent, or should be applied only for current session.
	* @return         	<br>0 the command executed successfully
    *               	<br>non-0 an error occurred.
	* 
	*          
	* @see #connect
    * 
	*/
    public int calibrateAudio(boolean bPermanent)
    {
        Log.d(TAG, "Starting audio calibration.");
        // The link is stopped for the search and started again below, whatever the outcome.
        iJack.Stop();
      	  int result = iJack.SearchLinkConfig("LinkConfig", "Log");
      	  
       	// Wait until the listener reports the end of the link config search.
       	configSemaphore.acquireUninterruptibly();
       		
       	// The listener sets linkConfig before it releases the permit, so this value comes from
       	// this search. A null value means the search failed.
       	if (result == 0 && linkConfig != null) {
       		Log.d(TAG, "Link config found, setting to active config.");
       		linkConfig.headBuffer = 2000;
       			
       		// result now holds SetLinkConfig's code. A config that was found but could not be
       		// applied is still reported as non-0.
       		result = iJack.SetLinkConfig(linkConfig, bPermanent);
       	} else {
       		Log.d(TAG, "Link config search failed (" + result + ")");
        	}
        	
       iJack.Start();
       return result;
    }
    
    /**
	* Connects to iJack object and sets message listener for the jack.
	* 
	* @param   applicationContext    specifies application context for iJack library to install listener.
	* @return         	<br>0 the command executed successfully
    *               	<br>non-0 an error occurred.
	* 
	*          
	*/
    public int connect(Context applicationContext)
    {
    	int retValue = -1;
    	
    	// Each call releases the previous IJack and builds a fresh one. The value returned is
    	// Start's result.
    	disconnect();
    	initIJack(applicationContext, new IJackListener());
    	retValue = iJack.Start();
    	if(retValue == 0){
    		Log.d(TAG, "Connect to IJack: "+retValue);
    	}else{
    		Log.e(TAG, "Connect to IJack: "+retValue);
    	}
    	
    	return retValue;
    }
    
    /**
	* Disconnects from iJack object and removes message listener for the jack.
	* 
	* @return         	<br>0 the command executed successfully
    *               	<br>non-0 an error occurred.
	* 
	*          
	*/
    public int disconnect()
    {
    	if(iJack != null){
    		iJack.Stop();
    		try {
    			iJack.Deinit();
    		} catch(Exception e) {
    			Log.e(TAG, e.getMessage());
			}	
    		// Once this is cleared, send() returns -11 until connect runs again.
    		iJack = null;
    	}
    	Log.d(TAG, "Disconnected from IJack.");
    	
    	return 0;
    }
    
    /**
	* Disconnects from iJack object and deinitializes it.
	* 
	* @return         	<br>0 the command executed successfully
    *               	<br>-2 an error occurred.
	* 
	*          
	*/
    public  int destroy()
    {
    	int retValue = 0;
    	
    	if(iJack != null) {
    		disconnect();
    		try {
    			retValue = iJack.Deinit();
    		} catch(Exception e) {
    			Log.e(TAG, e.getMessage());
			}	
		}
    	
    	// Any non-zero Deinit code is reported as -2.
    	return retValue == 0 ? 0 : -2;
    }
    
    /**
	 * Transmits a data message.
	 * 
	 * @param byteArray buffer where the data should be sent from.
	 * @return <br>0 the command executed successfully
     * <br>non-0 an error occurred.
	 */
	public int send(byte[] byteArray)
	{
		int result = 0;
		
		if(iJack == null) {
			// -11 means there is no IJack instance; connect must run first.
			return -11;
		}
		
		IJackMessage message = new IJackMessage(byteArray);
		// The data goes out as one framed block per 4095 bytes, in order. The first failing block
		// stops the rest and its code is returned. Empty input yields no blocks, so nothing is
		// sent and 0 is returned.
		for (IJackMessageBlock itr : message) {
			byte[] data = itr.getData();
			
			result = sendMessage(data);
			if(result != 0) {
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Transmits a data block.
	 * 
	 * @param data buffer where the data should be sent from.
	 * @return <br>0 the command executed successfully
     * <br>non-0 an error occurred.
	 */
	private int sendMessage(byte[] data)
	{
		Log.d(TAG, "Send Command: "+ Utils.toHex(data));
		return iJack.SendMessage(data);
	}
	 
	private void processEOT()
	{
		// Hand the complete message to the receiver listener on a separate thread.
		Log.d(TAG, "Complete Message Received.");
		if(iJackReceiverListener!=null){
			// This is a fresh array, so clearing mReceivedMessage below does not affect what the
			// listener thread receives.
			byte[] data = mReceivedMessage.getData();
			new Thread(new Runnable() {
				@Override
				public void run() {
					iJackReceiverListener.onReceived(data);
				}
			}).start();
		}
		
		mReceivedMessage.clear();
	}
	
	
	/**
	 * Assembles incoming blocks into mReceivedMessage and passes link-config results back to
	 * calibrateAudio.
	 */
	private class IJackListener implements IJackMessageListener{

		@Override
		public void onIJackMessage(byte[] message) {
			Log.d(TAG, "New received data: "+ Utils.toHex(message));
			processReceivedData(message);
            
            // A message is handed on once the last stored block carries ETX.
            if(mReceivedMessage.isComplete()){
            	processEOT();
            }

		}
		private void processReceivedData(byte[] data){
    		
    		IJackMessageBlock block = new IJackMessageBlock(data);
    		
    		// A block whose size disagrees with its length field, or whose CRC fails, is dropped
    		// without notice.
    		if(block.isComplete() && block.isValid()){
    			mReceivedMessage.addBlock(block);
    			
    			Log.d(TAG, "New block received (" + mReceivedMessage.getNumberOfBlocks() + ").");
    			
    		}
    	}
		@Override
		public void onIJackLinkConfigDone(boolean bSuccess, IJackLinkConfig newLinkConfig) {
			Log.d(TAG, "Link Config: " + (bSuccess?"Succeeded":"Failed"));
    		   
    		   if (bSuccess) {
    			   linkConfig = newLinkConfig;
    		   } else {
    			   linkConfig = null;
    		   }
    		   configSemaphore.release();
		}

		@Override
		public void onIJackLinkConfigMessage(String configMessage) {
			Log.d(TAG, "Link Config: " + configMessage);
		}

		@Override
		public void onIJackLinkConfigStart() {
			Log.d(TAG, "Link Config: Started");
    		
    		// Cleared at the start so calibrateAudio cannot apply a config left over from an
    		// earlier search.
    		linkConfig  = null;
		}

		@Override
		public void onIJackOOBMessage(int type, byte[] data) {
			Log.d(TAG, "onIJackOOBMessage: "+ Utils.toHex(data));
		}

		@Override
		public void onIJackDisconnect() {
			iJackReceiverListener.onIJackDisconnect();
		}

	}
	
	
	
}
