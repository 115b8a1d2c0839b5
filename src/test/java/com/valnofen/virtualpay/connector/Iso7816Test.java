package com.valnofen.virtualpay.connector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class Iso7816Test {

	static String text(List<ValuePair> fields) {
		return fields.stream().map(field -> field.getLabel() + "=" + field.getValue()).collect(Collectors.joining(" "));
	}

	@Test
	void case4ApduGivesHeaderDataAndLe() {
		byte[] apdu = Util.hexStringToByteArray("80A8000002830000");
		assertEquals("GET PROCESSING OPTIONS", Iso7816.interpretCommand(apdu));
		assertEquals("CLA=0x80 INS=0xa8 P1=0x00 P2=0x00 Lc=0x02 Data=0x8300 Le=0x00", text(Iso7816.interpretApdu(apdu)));
		assertEquals("INS 0x12", Iso7816.interpretCommand(Util.hexStringToByteArray("0012")));
		assertEquals("CLA=0x00 INS=0xb2", text(Iso7816.interpretApdu(Util.hexStringToByteArray("00B2"))));
	}

	@Test
	void statusWordsAreExplained() {
		assertEquals("SW1=0x61 SW2=0x1a Meaning=26 bytes remaining", text(Iso7816.interpretSw(Util.hexStringToByteArray("611A"))));
		assertEquals("Verification failed, 2 tries left", Iso7816.interpretSw(Util.hexStringToByteArray("63C2")).get(2).getValue());
		assertEquals("Unknown", Iso7816.interpretSw(Util.hexStringToByteArray("1234")).get(2).getValue());
		assertTrue(Iso7816.interpretSw(new byte[0]).isEmpty());
	}
}
