package com.valnofen.virtualpay.connector;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CardApi {

	public static final byte[] AID = {(byte)0xA0, 0x00, 0x00, 0x00, (byte)0xDE, 0x00, (byte)0xA1};
	public static final byte CLA_ISO7816 = (byte) 0x00;
	public static final byte INS_SELECT = (byte) 0xA4;
	public static final byte CLA_VPAY = (byte) 0xDA;
	public static final byte INS_GET_INFO = (byte) 0x00;
	public static final byte INS_WRITE_CARD_LABEL = (byte)0xC0;
	public static final byte INS_ERASE_CARD_LABEL = (byte)0xC1;
	public static final byte INS_WRITE_HISTORICAL_BYTES = (byte)0xA0;
	public static final byte INS_ERASE_HISTORICAL_BYTES = (byte)0xA1;	
	public static final byte INS_WRITE_SCRIPT = (byte)0xD0;
	public static final byte INS_ERASE_SCRIPT = (byte)0xE0;
	public static final byte INS_READ_LOG = (byte)0xD1;
	public static final byte INS_ERASE_LOG = (byte)0xE1;
	
	public static final int SW_NO_ERROR = 0x9000;
	public static final int SW_BYTES_REMAINING_00 = 0x6100;	
	
	public static final int TAG_PRODUCT_STRING = 0x01;
	public static final int TAG_BUILD_NUMBER = 0x02;
	public static final int TAG_JCSYSTEM_VERSION = 0x03;
	public static final int TAG_MEMORY_AVAILABLE = 0x04;
	public static final int TAG_SCRIPT_SIZE = 0x05;
	public static final int TAG_SCRIPT_LEN = 0x06;
	public static final int TAG_SCRIPT_CRC = 0x07;
	public static final int TAG_LOG_SIZE = 0x08;
	public static final int TAG_LOG_LENGTH = 0x09;	
	public static final int TAG_CARD_LABEL = 0x0A;
	public static final int TAG_SELECT_COUNTER = 0x0B;
	
	public static final int TAG_RECORD_APDU = 0x10;

	public static final int TAG_SELECT = 0x11;
	public static final int TAG_DESELECT = 0x12;
	
	public static final int TAG_REQUEST = 0x13;
	public static final int TAG_MATCH_RECORD = 0x14;
	public static final int TAG_RESPONSE = 0x15;
	public static final int TAG_SW_CODE = 0x1F;

	public static void selectApplet(CardChannel channel, CardState state) throws CardException {
		Log.debug("Api: Select applet");
		CommandAPDU cmd = new CommandAPDU(CLA_ISO7816, INS_SELECT, 0x00, 0x00, AID);

		Log.debug("Request: ", cmd.getBytes());	
		ResponseAPDU rsp = channel.transmit(cmd);		
		Log.debug("Response: ", rsp.getBytes());	
		
		if (rsp.getSW() != SW_NO_ERROR) {
			state.setStatus(CardState.Status.ERROR);	
			Log.debug("Error:", rsp.getSW());
			return;
		}
		
		state.setStatus(CardState.Status.SELECTED);		
	}
	
	public static void getInfo(CardChannel channel, CardState state) throws CardException {
		Log.debug("Api: Get info");
		CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_GET_INFO, 0x00, 0x00);
	
		Log.debug("Request:", cmd.getBytes());		
		
		ResponseAPDU rsp = channel.transmit(cmd);
		
		Log.debug("Response:", rsp.getBytes());	
		
		if (rsp.getSW() != SW_NO_ERROR) {
			state.setStatus(CardState.Status.ERROR);
			Log.debug("Error:", rsp.getSW());
			return;
		}			
		
		List<CardTlv.Tag> tags = CardTlv.parse(rsp.getData());		
		for (CardTlv.Tag tag : tags) {
			if (tag.getId() == TAG_PRODUCT_STRING) {
				state.setProductStr(tag.asElement().getString());
			}
			
			if (tag.getId() == TAG_BUILD_NUMBER) {
				state.setBuildNbr(tag.asElement().getInt());
			}
			
			if (tag.getId() == TAG_MEMORY_AVAILABLE) {
				state.setMemoryAvailable(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_JCSYSTEM_VERSION) {
				state.setJcsystemVersion(tag.asElement().getData());
			}

			if (tag.getId() == TAG_SCRIPT_SIZE) {
				state.setScriptSize(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_SCRIPT_LEN) {
				state.setScriptLen(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_SCRIPT_CRC) {
				state.setScriptChecksum(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_LOG_SIZE) {
				state.setLogSize(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_LOG_LENGTH) {
				state.setLogLen(tag.asElement().getInt());
			}

			if (tag.getId() == TAG_CARD_LABEL) {
				state.setLabel(tag.asElement().getString());
			}
			
			if (tag.getId() == TAG_SELECT_COUNTER) {
				state.setSelectCntr(tag.asElement().getInt());
			}			
		}
	}

	public static void writeLabel(CardChannel channel, CardState state, String label) throws CardException {
		Log.debug("Api: Write label");
		
		byte[] buff = Charset.forName("ascii").encode(label).array();
		
		CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_WRITE_CARD_LABEL, 0x00, 0x00, buff);	
	
		Log.debug("Request:", cmd.getBytes());		
		
		ResponseAPDU rsp = channel.transmit(cmd);
		
		Log.debug("Response:", rsp.getBytes());	
		
		if (rsp.getSW() != SW_NO_ERROR) {
			state.setStatus(CardState.Status.ERROR);
			Log.debug("Error:", rsp.getSW());
			return;
		}				
	}
		
	/**
	 * Sends the script in chunks of at most 250 bytes, with P1/P2 carrying the 16-bit start offset
	 * of each chunk. For example, 600 bytes go out at offsets 0, 250 and 500, and the last chunk
	 * is 100 bytes. Offsets past 0xFFFF wrap in P1/P2.
	 */
	public static void writeScript(CardChannel channel, CardState state, byte[] script, CardProgressListener l) throws CardException {
		Log.debug("Api: Write script");
		
		ByteBuffer buff = ByteBuffer.wrap(script);
		// clear() sets the position to 0 and the limit to the capacity, so the loop walks the
		// whole array.
		buff.clear();
		
		if (l != null) {
			l.update(0, buff.capacity());
		}
		
		while (buff.position() < buff.capacity()) {
			// The remaining byte count is measured against capacity, so an empty script sends no
			// command at all.
			int lc = buff.capacity() - buff.position();
			if (lc > 250) {
				lc = 250;
			}
			
			byte[] data = new byte[lc];
			int offset = buff.position();
			
			buff.get(data);
			
			// The offset has to be captured before get() advances the position; otherwise P1/P2
			// would point past the chunk.
			CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_WRITE_SCRIPT, (offset>>8)&0xFF, offset&0xFF, data);
			Log.debug("Request:", cmd.getBytes());		
			
			ResponseAPDU rsp = channel.transmit(cmd);
			
			Log.debug("Response:", rsp.getBytes());	
			
			// Progress is reported before the status word is checked, so a failing chunk still
			// counts as sent.
			if (l != null) {
				l.update(buff.position(), buff.capacity());
			}
			
			// The first rejected chunk stops the upload; chunks already written stay on the card.
			if (rsp.getSW() != SW_NO_ERROR) {
				state.setStatus(CardState.Status.ERROR);
				Log.debug("Error:", rsp.getSW());
				return;
			}						
		}		
	}

	public static void eraseScript(CardChannel channel, CardState state) throws CardException {
		Log.debug("Api: Erase script");
		
		CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_ERASE_SCRIPT, 0x00, 0x00);	
	
		Log.debug("Request:", cmd.getBytes());		
		
		ResponseAPDU rsp = channel.transmit(cmd);
		
		Log.debug("Response:", rsp.getBytes());	
		
		if (rsp.getSW() != SW_NO_ERROR) {
			state.setStatus(CardState.Status.ERROR);
			Log.debug("Error:", rsp.getSW());
			return;
		}				
	}

	public static void readLog(CardChannel channel, CardState state) throws CardException {
		readLog(channel, state, null);
	}
		
	/**
	 * Expects getInfo to have set logLen first. A null logLen fails on unboxing, and 0 leaves an
	 * empty log.
	 */
	public static void readLog(CardChannel channel, CardState state, CardProgressListener l) throws CardException {
		Log.debug("Api: Read log");
		
		ByteBuffer buff = ByteBuffer.allocate(state.getLogLen());
		
		if (l != null) {
			l.update(0, state.getLogLen());
		}
		
		while (buff.position() < buff.capacity()) {
			int le = buff.capacity() - buff.position();
			// Each read asks for at most 254 bytes, starting at the current buffer position, which
			// is carried in P1/P2.
			if (le > 254) {
				le = 254;
			}
			
			CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_READ_LOG, (buff.position()>>8)&0xFF, buff.position()&0xFF, le);
			Log.debug("Request:", cmd.getBytes());		
			
			ResponseAPDU rsp = channel.transmit(cmd);
			
			Log.debug("Response:", rsp.getBytes());	
			
			// Data is stored before the status word is checked. A response longer than the space
			// left throws BufferOverflowException, and a shorter one only makes the next request
			// start later.
			buff.put(rsp.getData());

			if (l != null) {
				l.update(buff.position(), state.getLogLen());
			}
			
			if (rsp.getSW() != SW_NO_ERROR) {
				state.setStatus(CardState.Status.ERROR);
				Log.debug("Error:", rsp.getSW());
				return;
			}						
		}
		
		// array() returns the whole backing buffer, so the log is always logLen bytes long.
		state.setLog(buff.array());
	}
	
	public static void eraseLog(CardChannel channel, CardState state) throws CardException {
		Log.debug("Api: Erase log");
		
		CommandAPDU cmd = new CommandAPDU(CLA_VPAY, INS_ERASE_LOG, 0x00, 0x00);	
	
		Log.debug("Request:", cmd.getBytes());		
		
		ResponseAPDU rsp = channel.transmit(cmd);
		
		Log.debug("Response:", rsp.getBytes());	
		
		if (rsp.getSW() != SW_NO_ERROR) {
			state.setStatus(CardState.Status.ERROR);
			Log.debug("Error:", rsp.getSW());
			return;
		}				
	}
	
	public interface CardProgressListener {
		void update(int current, int max);
	}
	
	// Bitwise CRC-16 (polynomial 0x1021, initial value 0), result inverted and masked to 16 bits
	public static int crc16(byte[] bytes)
	{
		int crc = 0x0000;
	    int polynomial = 0x1021;		
	    for (byte b : bytes) {
	        for (int i = 0; i < 8; i++) {
	            // Bits are taken most significant first, so each byte is fed in MSB order.
	            boolean bit = ((b   >> (7-i) & 1) == 1);
	            boolean c15 = ((crc >> 15    & 1) == 1);
	            crc <<= 1;
	            if (c15 ^ bit) crc ^= polynomial;
	         }
	    }
	    
        crc ^= 0xFFFF;
        // The shift on the line above can carry bits past bit 15, so the mask brings the result
        // back to 16 bits.
        crc &= 0xFFFF;
	        
	    return crc;
	}
}
