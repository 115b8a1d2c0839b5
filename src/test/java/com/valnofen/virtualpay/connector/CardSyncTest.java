package com.valnofen.virtualpay.connector;

import static com.valnofen.virtualpay.connector.ConnectorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pcscstub.StubPcscProvider;

/** The card jobs, with the stand-in reader and card of stubs/ as the PC/SC reader. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardSyncTest {

	static final String SCRIPT = "[{\"request\": \"00A404000E325041592E5359532E444446303100\", \"response\": \"6F0A8408A000000003101001\", \"sw\": \"9000\"},"
			+ " {\"request\": \"00B2010C00\", \"sw\": \"6A83\"}]";

	static Scene scene;

	@BeforeAll
	static void start() throws Exception {
		StubPcscProvider.CARD.setPresent(false);
		startConnector();
		scene = onFx(MainController::getScene);
		request("POST", "/", "{\"unlockToken\": \"" + unlockToken() + "\"}");
	}

	static CardState syncedState() throws Exception {
		waitFor(() -> Connector.getCardState().get() != null && Connector.getCardState().get().getStatus() == CardState.Status.SYNC, 15);
		return Connector.getCardState().get();
	}

	@Test
	@Order(1)
	void insertedCardIsSyncedAndRemoved() throws Exception {
		Thread.sleep(1500);
		assertTrue(request("GET", "/card", null).body().endsWith("\"cardStatus\":\"ABSENT\"}"));

		StubPcscProvider.CARD.setPresent(true);
		CardState state = syncedState();
		assertEquals("Test card", state.getLabel());
		assertEquals(4096, state.getLogSize());
		assertEquals(1, state.getSelectCntr());
		assertEquals(4, state.getLog().length);
		waitFor(() -> "Synchronized!".equals(((Label) scene.lookup("#statusLabel")).getText()), 5);

		@SuppressWarnings("unchecked")
		TreeItem<ValuePair> root = ((TreeTableView<ValuePair>) scene.lookup("#cardTree")).getRoot();
		assertEquals("Test card", root.getValue().getValue());
		assertEquals("VPAY TEST CARD", root.getChildren().get(0).getChildren().get(0).getValue().getValue());
		assertEquals("Select", root.getChildren().get(1).getChildren().get(0).getValue().getLabel());

		StubPcscProvider.CARD.setPresent(false);
		waitFor(() -> state.getStatus() == CardState.Status.REMOVED, 5);
		assertFalse(Connector.getCardPresent().get());
		StubPcscProvider.CARD.setPresent(true);
		assertNotSame(state, syncedState());
	}

	@Test
	@Order(2)
	void getCardAnswersTheCardsFields() throws Exception {
		syncedState();
		String card = request("GET", "/card", null).body();
		assertTrue(card.startsWith("{\"appStatus\":\"UNLOCKED\",\"cardStatus\":\"SYNC\",\"productStr\":\"VPAY TEST CARD\",\"buildNumber\":104,"), card);
		assertTrue(card.contains("\"jcsystemVersion\":\"0301\",\"scriptSize\":4096,\"logSize\":4096,\"label\":\"Test card\",\"atr\":\"3b8a80015650415953545542303104\",\"historicalBytes\":\"56504159535455423031\""), card);
		assertTrue(card.endsWith("\"log\":[{\"type\":\"SELECT\",\"counter\":1},{\"type\":\"SELECT\",\"counter\":2}]}"), card);
	}

	@Test
	@Order(3)
	void postCardWritesLabelScriptAndErasesLog() throws Exception {
		request("POST", "/card", "{\"label\": \"Visa CDET 01\", \"script\": " + SCRIPT + ", \"erase\": {\"script\": true, \"log\": true}}");
		CardState state = syncedState();
		assertTrue(request("GET", "/card", null).body().endsWith("\"label\":\"Visa CDET 01\",\"atr\":\"3b8a80015650415953545542303104\",\"historicalBytes\":\"56504159535455423031\",\"selectCounter\":3,\"log\":[]}"));

		SyncOperation expected = new SyncOperation();
		expected.writeToScript("00A404000E325041592E5359532E444446303100", "6F0A8408A000000003101001", "9000");
		expected.writeToScript("00B2010C00", null, "6A83");
		byte[] script = expected.buildScriptBuffer();
		assertEquals(script.length, state.getScriptLen());
		assertEquals(CardApi.crc16(script), state.getScriptChecksum());

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			request("POST", "/card", "{\"script\": " + SCRIPT + "}");
			assertEquals(script.length, syncedState().getScriptLen());
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("Api: Get info"));
		assertFalse(captured.toString().contains("Api: Write script"));

		request("POST", "/card", "{\"script\": " + SCRIPT + ", \"erase\": {\"script\": true}}");
		assertEquals(CardApi.crc16(script), syncedState().getScriptChecksum());
	}

	@Test
	@Order(4)
	void malformedPostCardChangesNothing() throws Exception {
		String[] bodies = {
				"{\"label\": \"Bad\", \"script\": {}}",
				"{\"label\": \"Bad\", \"script\": [{\"request\": \"00B2010C00\"}]}",
				"{\"label\": \"Bad\", \"script\": [{\"request\": \"00B2010C0\", \"sw\": \"9000\"}]}",
				"[]"};
		for (String body : bodies) {
			String answer = request("POST", "/card", body).body();
			assertTrue(answer.startsWith("{\"error\":"), answer);
		}
		assertNull(Connector.getSyncOperation().get());
		assertEquals(CardState.Status.SYNC, Connector.getCardState().get().getStatus());
		assertEquals("Visa CDET 01", Connector.getCardState().get().getLabel());
	}

	@Test
	@Order(5)
	void terminalApduShowsInTheLog() throws Exception {
		CardChannel channel = Connector.listTerminals().get(0).connect("*").getBasicChannel();
		ResponseAPDU answer = channel.transmit(new CommandAPDU(Util.hexStringToByteArray("00A404000E325041592E5359532E444446303100")));
		assertEquals("6f0a8408a000000003101001", Util.convertToHexString(answer.getData()));
		assertEquals(0x9000, answer.getSW());
		assertEquals(0x6D00, channel.transmit(new CommandAPDU(Util.hexStringToByteArray("80CA9F1700"))).getSW());

		request("POST", "/card", "{}");
		syncedState();
		String card = request("GET", "/card", null).body();
		assertTrue(card.contains("{\"type\":\"APDU\",\"request\":\"00a404000e325041592e5359532e444446303100\",\"response\":\"6f0a8408a000000003101001\",\"sw\":\"9000\",\"match\":0},"
				+ "{\"type\":\"APDU\",\"request\":\"80ca9f1700\",\"sw\":\"6d00\"}"), card);
	}
}
