/*
 * Stand-in for the Virtual Pay test card: its label, script area, log area and select counter in
 * memory, answering the applet's commands (CLA 0xDA) and, for any other APDU, what its stored
 * script gives, as a payment terminal would see it. Every APDU from a terminal and every select
 * of the applet is logged as TLV.
 */
package pcscstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

public class StubTestCard {

	private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, (byte) 0xDE, 0x00, (byte) 0xA1};
	private static final int SCRIPT_SIZE = 4096;
	private static final int LOG_SIZE = 4096;
	private static final int BINARY = 0, INTEGER = 1, ASCII = 2, RECORD = 3;

	private boolean present = true;
	private String label = "Test card";
	private final byte[] script = new byte[SCRIPT_SIZE];
	private int scriptLen;
	private final byte[] log = new byte[LOG_SIZE];
	private int logLen;
	private int selectCounter;

	public synchronized boolean isPresent() {
		return present;
	}

	/** Takes the card out of the reader or puts it back. */
	public synchronized void setPresent(boolean present) {
		this.present = present;
	}

	synchronized byte[] process(CommandAPDU cmd) {
		byte[] data = cmd.getData();
		if (cmd.getCLA() == 0x00 && cmd.getINS() == 0xA4 && cmd.getP1() == 0 && cmd.getP2() == 0 && Arrays.equals(data, AID)) {
			selectCounter++;
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			tag(entry, INTEGER, 0x11, u16(selectCounter));
			appendLog(entry.toByteArray());
			return sw(new byte[0], 0x9000);
		}
		if (cmd.getCLA() != 0xDA) {
			return answerTerminal(cmd.getBytes());
		}
		int offset = (cmd.getP1() << 8) | cmd.getP2();
		switch (cmd.getINS()) {
		case 0x00:
			return sw(info(), 0x9000);
		case 0xC0:
			label = new String(data, StandardCharsets.US_ASCII);
			return sw(new byte[0], 0x9000);
		case 0xD0:
			if (offset + data.length > SCRIPT_SIZE) {
				return sw(new byte[0], 0x6A84);
			}
			System.arraycopy(data, 0, script, offset, data.length);
			scriptLen = offset + data.length;
			return sw(new byte[0], 0x9000);
		case 0xE0:
			scriptLen = 0;
			return sw(new byte[0], 0x9000);
		case 0xD1:
			if (offset >= logLen) {
				return sw(new byte[0], 0x6B00);
			}
			return sw(Arrays.copyOfRange(log, offset, Math.min(logLen, offset + cmd.getNe())), 0x9000);
		case 0xE1:
			logLen = 0;
			return sw(new byte[0], 0x9000);
		default:
			return sw(new byte[0], 0x6D00);
		}
	}

	private byte[] info() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tag(out, ASCII, 0x01, "VPAY TEST CARD".getBytes(StandardCharsets.US_ASCII));
		tag(out, INTEGER, 0x02, u16(104));
		tag(out, BINARY, 0x03, new byte[] {0x03, 0x01});
		tag(out, INTEGER, 0x04, u16(SCRIPT_SIZE - scriptLen + LOG_SIZE - logLen));
		tag(out, INTEGER, 0x05, u16(SCRIPT_SIZE));
		tag(out, INTEGER, 0x06, u16(scriptLen));
		tag(out, INTEGER, 0x07, u16(crc16(script, scriptLen)));
		tag(out, INTEGER, 0x08, u16(LOG_SIZE));
		tag(out, INTEGER, 0x09, u16(logLen));
		tag(out, ASCII, 0x0A, label.getBytes(StandardCharsets.US_ASCII));
		tag(out, INTEGER, 0x0B, u16(selectCounter));
		return out.toByteArray();
	}

	/** Looks the APDU up in the script records (0x10 of request 0x13, response 0x15, sw 0x1F). */
	private byte[] answerTerminal(byte[] apdu) {
		byte[] response = null;
		byte[] sw = {0x6D, 0x00};
		int match = -1;
		int index = 0;
		for (int pos = 0; pos < scriptLen && match < 0; pos = next(script, pos), index++) {
			byte[] record = value(script, pos);
			byte[] request = null, entryResponse = null, entrySw = null;
			for (int sub = 0; sub < record.length; sub = next(record, sub)) {
				int id = record[sub] & 0x3F;
				if (id == 0x13) {
					request = value(record, sub);
				} else if (id == 0x15) {
					entryResponse = value(record, sub);
				} else if (id == 0x1F) {
					entrySw = value(record, sub);
				}
			}
			if (Arrays.equals(request, apdu)) {
				match = index;
				response = entryResponse;
				sw = entrySw;
			}
		}
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		tag(entry, BINARY, 0x13, apdu);
		if (response != null) {
			tag(entry, BINARY, 0x15, response);
		}
		tag(entry, BINARY, 0x1F, sw);
		if (match >= 0) {
			tag(entry, INTEGER, 0x14, u16(match));
		}
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		tag(record, RECORD, 0x10, entry.toByteArray());
		appendLog(record.toByteArray());
		return sw(response == null ? new byte[0] : response, ((sw[0] & 0xFF) << 8) | (sw[1] & 0xFF));
	}

	/** An entry that no longer fits in the log area is dropped. */
	private void appendLog(byte[] entry) {
		if (logLen + entry.length <= LOG_SIZE) {
			System.arraycopy(entry, 0, log, logLen, entry.length);
			logLen += entry.length;
		}
	}

	private static void tag(ByteArrayOutputStream out, int type, int id, byte[] value) {
		out.write((type << 6) | id);
		if (value.length > 254) {
			out.write(0xFF);
			out.write(value.length >> 8);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static int headerLen(byte[] buf, int pos) {
		return (buf[pos + 1] & 0xFF) == 0xFF ? 4 : 2;
	}

	private static int valueLen(byte[] buf, int pos) {
		return headerLen(buf, pos) == 4 ? ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF) : buf[pos + 1] & 0xFF;
	}

	private static byte[] value(byte[] buf, int pos) {
		return Arrays.copyOfRange(buf, pos + headerLen(buf, pos), pos + headerLen(buf, pos) + valueLen(buf, pos));
	}

	private static int next(byte[] buf, int pos) {
		return pos + headerLen(buf, pos) + valueLen(buf, pos);
	}

	private static byte[] u16(int value) {
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) (sw >> 8);
		answer[data.length + 1] = (byte) sw;
		return answer;
	}

	/** CRC-16 with polynomial 0x1021 and initial value 0, inverted. */
	private static int crc16(byte[] data, int len) {
		int crc = 0;
		for (int idx = 0; idx < len; idx++) {
			crc ^= (data[idx] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc ^ 0xFFFF;
	}
}
