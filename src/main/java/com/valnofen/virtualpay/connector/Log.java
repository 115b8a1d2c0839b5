/*
 * Plain log lines on standard output: info for the program's steps, debug for the APDUs exchanged
 * with the card, their bytes in hex and status words as four hex digits.
 */
package com.valnofen.virtualpay.connector;

public class Log {
	public static void info(String message) {
		System.out.println("INFO  " + message);
	}

	public static void debug(String message) {
		System.out.println("DEBUG " + message);
	}

	public static void debug(String message, byte[] data) {
		debug(message + " " + Util.stringifyHex(data));
	}

	public static void debug(String message, int sw) {
		debug(message + " " + String.format("0x%04x", sw));
	}
}
