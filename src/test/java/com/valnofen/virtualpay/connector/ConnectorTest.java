package com.valnofen.virtualpay.connector;

import static com.valnofen.virtualpay.connector.ConnectorTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.http.HttpResponse;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start, app status, unlock and stop, in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorTest {

	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		Connector connector = startConnector();
		stage = onFx(() -> {
			Stage window = new Stage();
			connector.start(window);
			return window;
		});
	}

	@Test
	@Order(1)
	void windowOpensLocked() throws Exception {
		assertEquals("Virtual Pay Connector", stage.getTitle());
		assertEquals(1, stage.getIcons().size());
		assertEquals("Build 18,015", ((Label) stage.getScene().lookup("#buildLabel")).getText());
		assertEquals("Please, login to Virtual Test Center.", ((Label) stage.getScene().lookup("#statusLabel")).getText());
		assertTrue(((TabPane) stage.getScene().lookup(".tab-pane")).getTabs().get(0).isDisable());
		assertFalse(stage.getScene().lookup("#terminalCombo").isVisible());
		assertFalse(stage.getScene().lookup("#progressBar").isVisible());
	}

	@Test
	@Order(2)
	void optionsAnswersCorsPreflight() throws Exception {
		HttpResponse<String> response = request("OPTIONS", "/", null);
		assertEquals(200, response.statusCode());
		assertEquals("GET, POST, OPTIONS", response.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
		assertEquals("300", response.headers().firstValue("Access-Control-Max-Age").orElse(null));
	}

	@Test
	@Order(3)
	void lockedUntilTheRightTokenArrives() throws Exception {
		assertEquals("{\"appStatus\":\"LOCKED\"}", request("GET", "/", null).body());

		String wrong = request("POST", "/", "{\"unlockToken\": \"0123\"}").body();
		assertTrue(wrong.startsWith("{\"error\":\"Invalid 'unlockToken'"), wrong);
		assertEquals(Connector.Status.LOCKED, Connector.getStatus().get());

		String unlocked = request("POST", "/", "{\"unlockToken\": \"" + unlockToken() + "\"}").body();
		assertTrue(unlocked.startsWith("{\"appStatus\":\"UNLOCKED\",\"build\":18015,\"computerName\":"), unlocked);
		assertTrue(request("GET", "/", null).body().contains("\"progress\":"));

		waitFor(() -> !((TabPane) stage.getScene().lookup(".tab-pane")).getTabs().get(0).isDisable(), 5);
		assertTrue(stage.getScene().lookup("#terminalCombo").isVisible());
		assertTrue(stage.getScene().lookup("#progressBar").isVisible());
	}

	@Test
	@Order(4)
	void stopClosesTheServer() throws Exception {
		ConnectorTestSupport.connector.stop();
		assertThrows(ConnectException.class, () -> request("GET", "/", null));
	}
}
