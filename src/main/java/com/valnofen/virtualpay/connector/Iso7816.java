/*
 * Decodes the APDUs of the card log for the tree: the command's name from its INS byte, the header
 * fields of a short command APDU, and the meaning of a status word after ISO 7816-4. A short or
 * empty array gives the fields it holds.
 */
package com.valnofen.virtualpay.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Iso7816 {

	private static final Map<Integer, String> COMMANDS = Map.ofEntries(
			Map.entry(0xA4, "SELECT"),
			Map.entry(0xB2, "READ RECORD"),
			Map.entry(0xA8, "GET PROCESSING OPTIONS"),
			Map.entry(0xAE, "GENERATE AC"),
			Map.entry(0xCA, "GET DATA"),
			Map.entry(0x20, "VERIFY"),
			Map.entry(0x88, "INTERNAL AUTHENTICATE"),
			Map.entry(0x84, "GET CHALLENGE"),
			Map.entry(0x82, "EXTERNAL AUTHENTICATE"),
			Map.entry(0xB0, "READ BINARY"),
			Map.entry(0xC0, "GET RESPONSE"));

	private static final Map<Integer, String> STATUS_WORDS = Map.ofEntries(
			Map.entry(0x9000, "Success"),
			Map.entry(0x6281, "Part of returned data may be corrupted"),
			Map.entry(0x6283, "Selected file invalidated"),
			Map.entry(0x6700, "Wrong length"),
			Map.entry(0x6982, "Security status not satisfied"),
			Map.entry(0x6983, "Authentication method blocked"),
			Map.entry(0x6984, "Referenced data invalidated"),
			Map.entry(0x6985, "Conditions of use not satisfied"),
			Map.entry(0x6A80, "Incorrect parameters in the data field"),
			Map.entry(0x6A81, "Function not supported"),
			Map.entry(0x6A82, "File or application not found"),
			Map.entry(0x6A83, "Record not found"),
			Map.entry(0x6A84, "Not enough memory space in the file"),
			Map.entry(0x6A86, "Incorrect parameters P1-P2"),
			Map.entry(0x6A88, "Referenced data not found"),
			Map.entry(0x6B00, "Wrong parameters P1-P2"),
			Map.entry(0x6D00, "Instruction code not supported or invalid"),
			Map.entry(0x6E00, "Class not supported"),
			Map.entry(0x6F00, "No precise diagnosis"));

	public static String interpretCommand(byte[] apdu) {
		if (apdu.length < 2) {
			return "Unknown";
		}
		String name = COMMANDS.get(apdu[1] & 0xff);
		return name != null ? name : "INS " + Util.stringifyHex(apdu[1]);
	}

	/**
	 * Case 1 is the header alone, case 2 adds Le, case 3 adds Lc and data, case 4 adds Le after the
	 * data.
	 */
	public static List<ValuePair> interpretApdu(byte[] apdu) {
		List<ValuePair> fields = new ArrayList<>();
		String[] names = {"CLA", "INS", "P1", "P2"};
		for (int idx = 0; idx < names.length && idx < apdu.length; idx++) {
			fields.add(ValuePair.with(names[idx], Util.stringifyHex(apdu[idx])));
		}
		if (apdu.length == 5) {
			fields.add(ValuePair.with("Le", Util.stringifyHex(apdu[4])));
		} else if (apdu.length > 5) {
			int lc = apdu[4] & 0xff;
			fields.add(ValuePair.with("Lc", Util.stringifyHex(apdu[4])));
			fields.add(ValuePair.with("Data", Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc))));
			if (apdu.length > 5 + lc) {
				fields.add(ValuePair.with("Le", Util.stringifyHex(apdu[5 + lc])));
			}
		}
		return fields;
	}

	public static List<ValuePair> interpretSw(byte[] sw) {
		List<ValuePair> fields = new ArrayList<>();
		if (sw.length > 0) {
			fields.add(ValuePair.with("SW1", Util.stringifyHex(sw[0])));
		}
		if (sw.length > 1) {
			fields.add(ValuePair.with("SW2", Util.stringifyHex(sw[1])));
			fields.add(ValuePair.with("Meaning", meaning(sw[0] & 0xff, sw[1] & 0xff)));
		}
		return fields;
	}

	private static String meaning(int sw1, int sw2) {
		if (sw1 == 0x61) {
			return sw2 + " bytes remaining";
		}
		if (sw1 == 0x6C) {
			return "Wrong Le, exact length is " + sw2;
		}
		if (sw1 == 0x63 && (sw2 & 0xF0) == 0xC0) {
			return "Verification failed, " + (sw2 & 0x0F) + " tries left";
		}
		return STATUS_WORDS.getOrDefault((sw1 << 8) | sw2, "Unknown");
	}
}
