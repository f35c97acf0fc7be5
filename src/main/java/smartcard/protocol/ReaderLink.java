/*
 * Frames commands for a card reader and exchanges them over a CardTransport. buildFrame writes a
 * 10-byte header and payload into buffer, and exchange sends that buffer and reads the reply.
 * checkReader, detectProtocol, receiveData and sendParameters each build one frame type and read
 * status bits from byte 7 of the reply. sendParameters depends on the ATR that parseResponse
 * stored in params, so parsing must come first.
 */
package smartcard.protocol;

import bytes.ByteUtils;

import reader.CardTransport;

/**
 * Link layer to the card reader.
 *
 */
public class ReaderLink {

  	/**
  	 * Static, so every ReaderLink instance writes the same array.
  	 */
  	static byte[] buffer = new byte[4096];
 	CardTransport transport;
 	int sequence=0;
	/**
	 * Number of valid bytes in buffer, as set by the last buildFrame.
	 */
	int bufferLength = 0;
	AtrParams params = new AtrParams();

	/**
	 * Constructor.
	 * @param bridge communication bridge.
	 */
        public ReaderLink(CardTransport bridge) {
            this.transport = bridge;
        }

	/**
	 * Parse card Response.
	 * @param rsp the response - send data by the card.
	 * @param length the message length.
         * @return 0 if OK, -1 if conversion error
	 */
	public int parseResponse(byte[] rsp, int length) {
            return AtrParser.parseAtr(rsp, length, params);
	}

	/**
	 * Only builds a 0x6F frame; send or exchange must follow to transmit it.
	 */
	public void sendCommandFrame(byte[] data, int length, int pakIndex, int pcb){
		buildFrame((byte)0x6F, data, length, pakIndex, pcb);
	}

	public int receive(byte[] data, int[] length) {
		return this.transport.receive(data, length);
	}

	public int send() {
		return this.transport.send(this.buffer, this.bufferLength);
	}

	/**
	 * Sends buffer up to bufferLength without reading requestData, so a frame must be built first.
	 * A receive error is returned, but the reply is logged anyway.
	 */
	public synchronized int exchange(byte[] requestData, int requestLength, byte[] responseData, int[] responseLength)
	{
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		int err = this.transport.send(this.buffer, bufferLength);

		if(err != 0)
		{
			System.out.println("########### send error");
			return err;
		}
		else
		{
			StringBuilder buf = new StringBuilder();
			for(int i = 0; i < bufferLength; i++)
			{
			 String tmp = new String();
			 buf.append(String.format(tmp, this.buffer[i]));
			}
			System.out.println("####### send >>>>: " + buf.toString());
		}

		err = this.transport.receive(responseData, responseLength);
		if(err != 0)
		{
			System.out.println("########### recv error");
		}

		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < responseLength[0]; i++)
		{
		 String tmp = new String();
		 buf.append(String.format(tmp, responseData[i]));
		}
		System.out.println("####### recv <<<<: " + buf.toString());

		return err;
	}

	synchronized public void buildFrame(byte type, byte[] data, int length, int pakIndex, int pcb) {

		// Incremented before use, so the first frame carries 1 and the value after 255 is 0.
		sequence++;
		if(sequence == 256)
		{
			sequence = 0;
		}

	    // Header: byte 0 type, bytes 1 to 4 length, byte 5 zero, byte 6 sequence, byte 7 pcb,
	    // bytes 8 and 9 pakIndex low byte first; pakIndex 0x0102 gives 02 01.
	    buffer[0] = type;
	    ByteUtils.writeLeInt(length, buffer, 1);
	    buffer[5] = (byte) 0x00;

	    buffer[6] = (byte)sequence;

	    buffer[7] = (byte)( pcb & 0xFF);

	    buffer[8] = (byte)( pakIndex & 0xFF);
	    buffer[9] = (byte)((pakIndex >> 8) & 0xFF);

	    // Without data or with length 0, the frame is the 10-byte header alone.
	    if(length != 0 && data != null) {
	    	System.arraycopy(data, 0, this.buffer, 10, length);
	    	bufferLength = length + 10;
	    }
		else {
			bufferLength = 10;
		}
	}

	public void disconnect() {
		transport.close();
	}
	
	public int detectProtocol()
	{
		byte[] responseData = new byte[128];
		int responseLength[] = new int[1];

		buildFrame((byte)0x65, null, 0, 0, 0);

		int err = exchange(buffer, bufferLength, responseData, responseLength);

		// only error 612 aborts the detection
		if(err == 612)
		{
			return err;
		}

		if(responseLength[0] < 8)
		{
			return 65281;
		}

		// Masking leaves only 0 or 2, so bit 0x02 set gives 3 and clear gives 1.
		switch(responseData[7] & 0x02)
		{
			case 0x02: return 3;
			case 0x01: return 1;
			case 0x00: return 1;
		}

		return 2;	
	}

	public int checkReader()
	{
		byte[] responseData = new byte[128];
		int responseLength[] = new int[1];

		buildFrame((byte)0x63, null, 0, 0, 0);

		int err = exchange(buffer, bufferLength, responseData, responseLength);

		// Any exchange error maps to 612; a short reply or bit 0x40 maps to 65281.
		if (err != 0) 
		{
			return 612;
		}
		
		if(responseLength[0] < 8 || (responseData[7] & 0x40) != 0)
                {
			return 65281;
		}

		return 0;
	}

	public int receiveData(byte[] responseData, int[] responseLength)
	{
		byte[] temp = new byte[128];
		buildFrame((byte)0x62, null, 0, 0, 0);

		int err = exchange(buffer, bufferLength, temp, responseLength);
		

		if(err != 0)
		{
			return err;
		}

		// Example: a 14-byte reply passes this check, loses its header and leaves 4 payload bytes,
		// temp[10] to temp[13].
		if(responseLength[0] < 10)
		{
			return 65281;
		}

		if((temp[7] & 0x40) != 0)
		{
			return 65281;
		}

		// skip the 10 byte frame header
		responseLength[0] -= 10;

		if(responseLength[0] > 0)
		{
	    	System.arraycopy(temp, 10, responseData, 0, responseLength[0]);
		}

		return 0;
		
	}

	public int sendParameters()
	{
		byte[] responseData = new byte[128];
		int responseLength[] = new int[1];

		// Built from the parsed ATR; the protocol type also goes out as pcb.
		byte[] parms = AtrParser.buildProtocolParams(params);
		for(int i=0; i< parms.length; i++){
			
            String tmp = new String();
            tmp = String.format(tmp, parms[i]);
            System.out.println("" + tmp);
		}
		
		buildFrame((byte)0x61, parms, parms.length, 0, AtrParser.getProtocolType(params));
		return exchange(buffer, bufferLength, responseData, responseLength);
	}	
}
