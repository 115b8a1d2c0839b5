package com.valnofen.virtualpay.connector;

import static com.valnofen.virtualpay.connector.ConnectorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;

import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The card tree of the window and its menu. */
class MainControllerTest {

	static TreeTableView<ValuePair> cardTree;

	static ComboBox<CardTerminal> terminalCombo;

	@SuppressWarnings("unchecked")
	@BeforeAll
	static void start() throws Exception {
		startConnector();
		Scene scene = onFx(MainController::getScene);
		cardTree = (TreeTableView<ValuePair>) scene.lookup("#cardTree");
		terminalCombo = (ComboBox<CardTerminal>) scene.lookup("#terminalCombo");
	}

	static CardState syncedState() {
		ByteBuffer apdu = ByteBuffer.allocate(64);
		CardTlv.appendTagBinary(apdu, CardApi.TAG_REQUEST, Util.hexStringToByteArray("00B2010C00"));
		CardTlv.appendTagBinary(apdu, CardApi.TAG_RESPONSE, Util.hexStringToByteArray("7001AA"));
		CardTlv.appendTagBinary(apdu, CardApi.TAG_SW_CODE, Util.hexStringToByteArray("9000"));
		CardTlv.appendTagInteger(apdu, CardApi.TAG_MATCH_RECORD, 1);
		ByteBuffer log = ByteBuffer.allocate(128);
		CardTlv.appendTagInteger(log, CardApi.TAG_SELECT, 7);
		CardTlv.appendRecord(log, CardApi.TAG_RECORD_APDU, Arrays.copyOf(apdu.array(), apdu.position()));
		CardState state = new CardState();
		state.setStatus(CardState.Status.SYNC);
		state.setLabel("Visa test");
		state.setSelectCntr(7);
		state.setLog(Arrays.copyOf(log.array(), log.position()));
		return state;
	}

	static MenuItem menuItem(String text) {
		ContextMenu menu = cardTree.getContextMenu();
		menu.getOnShowing().handle(null);
		return menu.getItems().stream().filter(item -> text.equals(item.getText())).findFirst().orElse(null);
	}

	@Test
	void cardStateBuildsTheTree() throws Exception {
		TreeItem<ValuePair> root = onFx(() -> {
			Connector.getCardState().set(syncedState());
			return cardTree.getRoot();
		});
		assertEquals("Card", root.getValue().getLabel());
		assertEquals("Visa test", root.getValue().getValue());
		TreeItem<ValuePair> info = root.getChildren().get(0);
		assertEquals(11, info.getChildren().size());
		assertEquals("7", info.getChildren().get(10).getValue().getValue());

		TreeItem<ValuePair> log = root.getChildren().get(1);
		assertEquals("Select", log.getChildren().get(0).getValue().getLabel());
		TreeItem<ValuePair> apdu = log.getChildren().get(1);
		assertEquals("Apdu", apdu.getValue().getLabel());
		assertEquals("READ RECORD", apdu.getValue().getValue());
		TreeItem<ValuePair> request = apdu.getChildren().get(0);
		assertEquals("0x00b2010c00", request.getValue().getValue());
		assertEquals("P1", request.getChildren().get(2).getValue().getLabel());
		assertEquals("0x01", request.getChildren().get(2).getValue().getValue());
		assertEquals("0x7001aa", apdu.getChildren().get(1).getValue().getValue());
		TreeItem<ValuePair> status = apdu.getChildren().get(2);
		assertEquals("Success", status.getChildren().get(2).getValue().getValue());
		assertEquals("1", apdu.getChildren().get(3).getValue().getValue());

		onFx(() -> {
			CardState error = new CardState();
			error.setStatus(CardState.Status.ERROR);
			Connector.getCardState().set(error);
			return null;
		});
		assertEquals("Error", cardTree.getRoot().getValue().getLabel());
		assertTrue(cardTree.getRoot().getChildren().isEmpty());
	}

	@Test
	void menuCopiesExpandsAndErases() throws Exception {
		String copied = onFx(() -> {
			Connector.getCardState().set(syncedState());
			TreeItem<ValuePair> apdu = cardTree.getRoot().getChildren().get(1).getChildren().get(1);
			cardTree.getSelectionModel().select(apdu.getChildren().get(2));
			assertNull(menuItem("Erase"));
			menuItem("Copy").fire();
			return Clipboard.getSystemClipboard().getString();
		});
		assertEquals("Status: 0x9000\n\tSW1: 0x90\n\tSW2: 0x00\n\tMeaning: Success\n", copied);

		onFx(() -> {
			TreeItem<ValuePair> root = cardTree.getRoot();
			cardTree.getSelectionModel().select(root);
			menuItem("Expand All").fire();
			assertTrue(root.getChildren().get(1).getChildren().get(1).isExpanded());
			menuItem("Collapse All").fire();
			assertFalse(root.getChildren().get(1).isExpanded());

			cardTree.getSelectionModel().select(root.getChildren().get(1));
			menuItem("Erase").fire();
			return null;
		});
		SyncOperation op = Connector.getSyncOperation().get();
		assertTrue(op.eraseLog());
		assertFalse(op.eraseScript());
		assertNull(op.getLabel());
	}

	@Test
	void readerListReloadsAndHandsTheChoiceOn() throws Exception {
		assertEquals("Stand-in Reader 0", Connector.getTerminal().get().getName());
		CardTerminal chosen = onFx(() -> {
			Connector.getTerminal().set(null);
			terminalCombo.getItems().clear();
			terminalCombo.getOnShowing().handle(null);
			terminalCombo.getSelectionModel().select(0);
			return Connector.getTerminal().get();
		});
		assertEquals(1, terminalCombo.getItems().size());
		assertSame(terminalCombo.getItems().get(0), chosen);
	}
}
