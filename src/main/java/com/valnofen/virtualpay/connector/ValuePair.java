/*
 * One row of the card tree: a label and an optional value, read by the tree's columns through
 * getLabel and getValue. Byte values are shown as hex, and a null value stays null.
 */
package com.valnofen.virtualpay.connector;

public class ValuePair {
	private final String label;
	private String value;

	private ValuePair(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public static ValuePair with(String label) {
		return new ValuePair(label, null);
	}

	public static ValuePair with(String label, String value) {
		return new ValuePair(label, value);
	}

	public static ValuePair with(String label, Integer value) {
		return new ValuePair(label, value == null ? null : value.toString());
	}

	public static ValuePair with(String label, byte[] value) {
		return new ValuePair(label, value == null ? null : Util.stringifyHex(value));
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
