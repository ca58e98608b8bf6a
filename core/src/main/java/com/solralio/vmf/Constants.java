package com.solralio.vmf;

/**
 * It is like a conventional header file with public definitions of the VMF key elements. It is like a header file 
 * on C programming language. 
 */
public interface Constants {
	/**
	 * This element defines the error codes used by the VMF API.
	 */
	interface VMF_ERROR {
		/**
		 * 0 means success and all errors are negative. Communication errors use the -100 range,
		 * printing errors the -200 range.
		 */
		static final int VMF_OK 					= 0;
		/**
		 *  Function not supported.
		 */
		static final int VMF_UNSUPPORTED			= -1;
		/**
		 * Function failed
		 */
		static final int VMF_FAIL					= -2;
		/**
		 * A timeout occured
		 */
		static final int VMF_TIMEOUT				= -3;	
		/**
		 * Invalid function parameter
		 */
		static final int VMF_INVALID_PARAM		= -4;
		/**
		 * Invalid function option
		 */
		static final int VMF_INVALID_OPTION 		= -5;
		/**
		 * Memory resource not available
		 */
		static final int VMF_NO_RESOURCE  		= -6;
		static final int VMF_ABORTED				= -7;
		/**
		 * No communication link available (LAN, GPRS,...)
		 */
		static final int VMF_NO_LINK				= -8;
		static final int VMF_UNKNOWN_APP 			= -9;
		
		static final int VMF_WRONG_STATE			= -10;
		
		
		//VMF Communication Error Codes:

		/**
		 * A connection is pending.
		 */
		static final int VMF_COM_CONNECT_PENDING 	= -100;
		/**
		 * The call was interrupted by an other call.
		 */
		static final int VMF_COM_INTERRUPTED     	= -101;
		/**
		 * The DNS query do fail. It could not been determined the ip 
		 * address of the queried hostname and domain name.
		 */
		static final int VMF_COM_DNS_QUERY_FAIL  	= -102;
		static final int VMF_COM_SSL_NO_CERT     	= -103;
		static final int VMF_COM_SSL_NO_PKEY     	= -104;

		
		//VMF Printing Error Codes:

		/**
		 * No compatible printer found.
		 */
		static final int VMF_PRT_NO_PRINTER      	= -200;
		/**
		 * Printer is busy
		 */
		static final int VMF_PRT_BUSY            	= -201;
		/**
		 * The paper supply is out of paper.
		 */
		static final int VMF_PRT_PAPEREND        	= -202;
		/**
		 * The opening hood for papers is opened
		 */
		static final int  VMF_PRT_DOOROPEN       	= -203;
		/**
		 * Corrupt internal firmware
		 */
		static final int  VMF_PRT_FW_CORRUPT     	= -204;
		
	}

	/**
	 * This element defines the specific VMF message class definition. These definitions are part of the 
	 * VMF header fields that are embedded at the beginning of each VMF message. They define the messages class.  
	 */
	interface VMF_MSG_CLASSES {
		/**
		 * Value of the class byte at header offset VMF_HEADER_CLASS. Commands use 0 to 2, requests
		 * start at 0x20.
		 */
		static final int VMF_CLA_CMD_GW					=0;
        static final int VMF_CLA_CMD_APP             	=1;
        static final int VMF_CLA_CMD_BC              	=2;
        static final int VMF_CLA_REQ_COM             	=0x20;
        static final int VMF_CLA_REQ_PRT             	=0x21;
        static final int VMF_CLA_REQ_UI              	=0x22;
	}

	/**
	 * This element defines the header field aliasing (i.e. it defines byte values that correspond to fields in the VMF 
	 * headers that will be embedded to any VMF message that will be send from VMF application framework through 
	 * some of the appointed PWM communication links. The constants that are dignosaded in this file are the byte 
	 * alias i.e. the value that the VMF field does have into the raw data.
	 */
	interface vmFHeader {
		/**
		 * Byte offsets in a VMF header, in the order Message parses them. Offsets 4 to 7 hold a
		 * big-endian data length and data starts at 8. Length bytes 00 00 01 00 mean 256 data
		 * bytes, so 264 bytes in total.
		 */
		static final byte VMF_HEADER_DEST_ID           	=0;
		static final byte VMF_HEADER_SRC_ID            	=1;
		static final byte VMF_HEADER_CLASS             	=2;
		static final byte VMF_HEADER_INSTR             	=3;
		static final byte VMF_HEADER_DATA_LEN          	=4;
		/**
		 * Also the header size, since data follows the header directly.
		 */
		static final byte VMF_HEADER_DATA_START       	=8;
	}

	/**
	 * This element defines the length of the VMF basic header. It must be kept with this value. 
	 */
	static final byte VMF_HEADER_SIZE					=vmFHeader.VMF_HEADER_DATA_START;

	/*  VMF ENTITIES IDs */

	static final short VMF_GATEWAY_ID   =(short)0xff;	//255
	/**
	 * Entity IDs fit in one unsigned byte, matching the one-byte source and destination fields.
	 */
	static final short VMF_BARCODE_ID   =(short)0xfe;	//254
	static final short VMF_UPDATER_ID   =(short)0xfd;	//253

	/*VMF CHANNELS                */
	interface VMF_CHANNELS{
		  static final int MARKER                  =0x3d;
		  static final int CMD_CHANNEL             =0x32;
		  static final int BARREADER_CHANNEL       =0x33;
		  static final int RMT_CHANNEL             =0x34;
		  static final int CTRL_CHANNEL            =0x35;
		  static final int DEBUG_CHANNEL           =0x36;
	}
	
	
	/*
	 *VMF Instruction Mapping 
	 */

	interface VMF_GW_INSTRUCTION{
			static final int VMF_GW_GET_VERSION = 1;
			static final int VMF_GW_SUBSCRIBE = 2;
			static final int VMF_GW_UNSUBSCRIBE = 3;
			/**
			 * In each instruction set, 0xFF is the instruction used for responses.
			 */
			static final int VMF_GW_RESP_CODE = 0xFF;
			
			/** Response code to a request */
			static final int VMF_RESP_CODE = 0xFF;
    		
	}

	/**
	 * Combined with a result bit by OR: 0x20 | 0x40 = 0x60 for success, 0x20 | 0x80 = 0xA0 for
	 * error.
	 */
	static final int VMF_GW_MSG_TYPE     	=0x20;

	/** Success result:return VMF_GW_MSG_TYPE | VMF_GW_RESP_SUCC if the request was fulfilled with success */
	static final int VMF_GW_RESP_SUCC    	=0x40; 
	 
	/** Error return VMF_GW_MSG_TYPE | VMF_GW_RESP_ERR if the request cannot be fulfilled */
	static final int VMF_GW_RESP_ERR     	=0x80;

	interface VMF_COM_INSTRUCTION{
		static final int VMF_COM_SOCKET        =0x01;
		static final int VMF_COM_CONNECT       =0x02;
		static final int VMF_COM_CONNECT_SSL   =0x03;
		static final int VMF_COM_TEST          =0x04;
		static final int VMF_COM_SEND          =0x05;
		static final int VMF_COM_RECV          =0x06;
		static final int VMF_COM_RECV_BLOCK    =0x07;
		static final int VMF_COM_STATUS        =0x08;
		static final int VMF_COM_CLOSE         =0x09;
		static final int VMF_COM_SHUTDOWN      =0x0A;
		static final int VMF_COM_SET_SOCKOPT   =0x0B;
		static final int VMF_COM_RESP_CODE   =0xff;
	}
	  
	interface VMF_PRT_INSTRUCTION{
		static final int VMF_PRT_SEND_PRINTER_CMD  =0x01;
		static final int VMF_PRT_SEND_RAW_DATA     =0x02;
		static final int VMF_PRT_PRINT_IMAGE       =0x03;
		static final int VMF_PRT_STORE_IMAGE       =0x04;
		static final int VMF_PRT_SELECT_FONT       =0x05;
		static final int VMF_PRT_GET_STATUS        =0x06;
		static final int VMF_PRT_SET_PROPERTY      =0x07;
		static final int VMF_PRT_GET_PROPERTY      =0x08;
		static final int VMF_PRT_RESET             =0x09;
		static final int VMF_PRT_SELFTEST          =0x0A;
		static final int VMF_PRT_RESP_CODE         =0xFF;
	}
	  
	interface VMF_UI_INSTRUCTION{
		static final int VMF_UI_REQUEST          =0x01;
		static final int VMF_UI_RESP_CODE        =0xFF;
	}

	interface VMF_BAR_TRIGGER_MODE{	
		static final int BCS_BUTTON_EDGE = 0x00;
		static final int BCS_BUTTON_LEVEL =0x01;
		static final int BCS_BUTTON_SOFT  =0x02;
		static final int BCS_BUTTON_PASSIVE = 0x03; 
		static final int BCS_BUTTON_LEVEL_ONCE = 0x04;
	}
	
	interface VMF_BAR_CMD{
		/* Definitions for send/receive message */
		static final int BCS_START_SCAN = 0;
		static final int BCS_ABORT_SCAN = 1;
		static final int BCS_ISCP_PACKET = 2;
		static final int BCS_CONFIGURE_BEEP = 3;
		static final int BCS_SCAN_TIMEOUT = 4;
		static final int BCS_RAW_SCAN_DATA = 5;
		static final int BCS_APPLICATION_VERSION = 6;
		static final int BCS_TRIGGER_MODE = 7;
		static final int BCS_BEEP_IMMEDIATE = 8;
		static final int BCS_GET_BEEP_CONFIG = 9;
		static final int BCS_BUTTON_STATUS = 10;
		static final int BCS_SOFT_TRIGGER = 11;      
		static final int BCS_CONFIGURE_ERR_BEEP = 12;
		static final int BCS_GET_ERR_BEEP_CONFIG = 13;
		static final int BCS_RESET_FACTORY_DEFAULTS = 14;
		static final int BCS_ENABLE_1D2D = 15;
		static final int BCS_SET_MESSAGE_FORMAT = 16;
		/**
		 * Equals the number of commands listed above, 0 through 16.
		 */
		static final int BCS_END_OF_COMMAND_LIST = 17;
			
	}    
	
	/*PWM connection link name*/
	interface VMF_BT_NAMES{	
		/**
		 * BTClient.connect accepts any paired device whose name contains the string it is given,
		 * so a longer device name still matches.
		 */
		static final String VX_SPP = "VFI-PWM-sRDA";   	//Device Name of the PWM device
		static final String VX_IAP = "VFI-PWM-iRDA";  
		static final String PRINTER = "VFI-PWM-iPRN";   //Device Name of the Thermal Printer 
	}	 
	
	/** Channels for the link between PWM-750 and VX-520*/
	interface VMF_PWM_LINK_CHANNELS{
		static final int CMD_CHANNEL        =0;
		static final int RMT_CHANNEL        =1;
	}

  /*Message length*/
  static final int VMF_MAX_BUFFER_SIZE            =6000;
  
  static final String VMF_VERSION  				  ="4.0.2";
	
}
