/*
 * Encodes and decodes a compact tag-length-value format. Each tag byte holds a 2-bit type in its
 * top bits and a 6-bit id in the low bits. The length is either one byte or the marker 0xff
 * followed by a two-byte big-endian length. parse walks a buffer and returns one Tag per entry,
 * and record values are parsed again by the DataRecord constructor, so nesting is decoded all at
 * once. The append methods write the same layout into a ByteBuffer.
 */
package com.valnofen.virtualpay.connector;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CardTlv {
	
	/**
	 * Common view of parsed entries. asElement and asRecord return the concrete kind, or throw
	 * IllegalStateException when the kind is wrong.
	 */
	public interface Tag {
		
		int getId();
		
		int getType();
		
		public DataElement asElement();
		
		public DataRecord asRecord();
	}
	
	public static class DataElement implements Tag {
		
		private final int type;
		
		private final int id;
		
		private final byte[] data;
		
		public DataElement(int type, int id, byte[] data) {
			this.type = type;
			this.id = id;
			this.data = data;
		}

		@Override
		public int getType() {
			return type;
		}
		
		@Override
		public int getId() {
			return id;
		}
		
		public byte[] getData() {
			return data;
		}
		
		/**
		 * Reads data as an unsigned big-endian number: {0x01, 0x2c} gives 0x012c, which is 300.
		 * The data must hold at least one byte.
		 */
		public int getInt() {
			if (type != TAG_TYPE_INTEGER) {
				throw new IllegalStateException("Invalid type.");
			}
			if (data.length > 8) {
				throw new IllegalStateException("Data too big.");
			}
			int value = data[0] & 0xff;
			for (int idx = 1; idx < data.length; idx++) {
				value <<= 8;
				value |= data[idx] & 0xff;
			}
			return value;
		}
		
		public String getString() {
			if (type != TAG_TYPE_ASCII) {
				throw new IllegalStateException("Invalid type.");
			}
			try {
				return new String(data, "ascii");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public DataElement asElement() {
			return this;
		}

		@Override
		public DataRecord asRecord() {
			throw new IllegalStateException("Not a record.");
		}
		
	}
	
	public static class DataRecord implements Tag {
		
		private final int id;
		
		private final byte[] data;
		
		private final List<Tag> elements;
		
		/**
		 * Nested data is parsed eagerly here, so a malformed nested value fails when the record is
		 * built, not when it is read.
		 */
		public DataRecord(int id, byte[] data) {
			this.id = id;
			this.data = data;
			this.elements = parse(data);
		}
		
		@Override
		public int getId() {
			return id;
		}
		
		public byte[] getData() {
			return data;
		}
		
		public List<Tag> getElements() {
			return elements;
		}

		@Override
		public int getType() {
			return TAG_TYPE_RECORD;
		}

		@Override
		public DataElement asElement() {
			throw new IllegalStateException("Not an element.");
		}

		@Override
		public DataRecord asRecord() {
			return this;
		}
		
	}
	
	/**
	 * Masks for the two halves of a tag byte: the top two bits give the type and the low six bits
	 * give the id.
	 */
	public static final int TAG_MASK_TYPE = 0xc0;
	
	public static final int TAG_MASK_ID = 0x3f;
	
	public static final byte TAG_TYPE_BINARY = 0x00;

	public static final byte TAG_TYPE_INTEGER = 0x01;
	
	public static final byte TAG_TYPE_ASCII = 0x02;
	
	public static final byte TAG_TYPE_RECORD = 0x03;
	
	public static List<Tag> parse(byte[] buffer) {
		LinkedList<Tag> list = new LinkedList<>();
		int offset = 0;
		while (offset < buffer.length) {
			byte tag = buffer[offset];
			int len = getTagValueLen(buffer, offset);
			int dataOffset = getTagValueOffset(buffer, offset);
			// Example: tag 0xC5 gives (0xC5 & 0xC0) >> 6 = 3, a record, with id 0xC5 & 0x3F = 5.
			// The mask also clears the sign extension from the byte-to-int promotion.
			int type = (tag & TAG_MASK_TYPE) >> 6;
			int id = tag & TAG_MASK_ID;
			byte[] data = Arrays.copyOfRange(buffer, dataOffset, dataOffset + len);
			if (type == TAG_TYPE_RECORD) {
				list.add(new DataRecord(id, data));
			} else {
				list.add(new DataElement(type, id, data));
			}
			// The next tag starts at the value offset plus the value length.
			offset = getNextTagOffset(buffer, offset);
		}
		return list;
	}
	
	/**
	 * Example: bytes 0x41 0xff 0x01 0x2c have the long-form length 0x012c = 300, so the value
	 * starts at offset + 4 and the next tag starts at offset + 304.
	 */
	private static int getNextTagOffset(byte[] buffer, int offset) {
		offset++;
		int len = 0;
		if ((buffer[offset] & 0xff) == 0xff) {
			offset++;
			len = buffer[offset] & 0xff;
			offset++;
			len <<= 8;
			len |= buffer[offset] & 0xff;
			offset++;
		} else {
			len = buffer[offset] & 0xff;
			offset++;
		}
		offset += len;
		return offset;
	}

	/**
	 * Uses the same length decoding as getNextTagOffset but returns only the length, not the
	 * position after the value.
	 */
	private static int getTagValueLen(byte[] buffer, int offset) {
		int len = 0;
		offset++;
		if ((buffer[offset] & 0xff) == 0xff) {
			offset++;
			len = buffer[offset] & 0xff;
			offset++;
			len <<= 8;
			len |= buffer[offset] & 0xff;
			offset++;
		} else {
			len = buffer[offset] & 0xff;
			offset++;
		}
		return len;
	}
	
	/**
	 * The value follows one tag byte and one length byte, or one tag byte and three length bytes
	 * when the length uses the 0xff long form.
	 */
	private static int getTagValueOffset(byte[] buffer, int offset) {
		if ((buffer[offset + 1] & 0xff) == 0xff) {
			return offset + 4;
		} else {
			return offset + 2;
		}
	}

	public static void appendLength(ByteBuffer buffer, int len) {
		// 255 itself is the long-form marker, so lengths of 255 or more must use the three-byte
		// form. For example, 300 is written as 0xff 0x01 0x2c.
		if (len > 254) {
			buffer.put((byte) 0xff);
			buffer.put((byte) ((len >> 8) & 0xff));
			buffer.put((byte) (len & 0xff));
		} else {
			buffer.put((byte) (len & 0xff));
		}
	}

	public static void appendRecord(ByteBuffer buffer, int id, byte[] data) {
		buffer.put((byte) ((id & TAG_MASK_ID) | (TAG_TYPE_RECORD << 6)));
		appendLength(buffer, data.length); // Length
		buffer.put(data);
	}
	
	public static void appendTagBinary(ByteBuffer buffer, int id, byte[] data) {
		buffer.put((byte) ((id & TAG_MASK_ID) | (TAG_TYPE_BINARY << 6)));
		appendLength(buffer, data.length); // Length
		buffer.put(data);
	}

	public static void appendTagString(ByteBuffer buffer, int id, String data) {
		byte[] ascii = Charset.forName("ascii").encode(data).array();
		buffer.put((byte) ((id & TAG_MASK_ID) | (TAG_TYPE_ASCII << 6)));
		appendLength(buffer, ascii.length); // Length
		buffer.put(ascii);
	}
	
	/**
	 * Integers are always written as exactly two big-endian bytes, keeping only the low 16 bits.
	 * getInt reads them back unsigned, so 300 is written as 0x01 0x2c.
	 */
	public static void appendTagInteger(ByteBuffer buffer, int id, int data) {
		buffer.put((byte) ((id & TAG_MASK_ID) | (TAG_TYPE_INTEGER << 6)));
		appendLength(buffer, 2); // Length (short)
		buffer.put((byte) ((data >> 8) & 0xff));
		buffer.put((byte) (data & 0xff));
	}

}
