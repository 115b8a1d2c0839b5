/*
 * JavaFX application that ties smart-card polling to the desktop window and to a local HTTPS API.
 * Shared state lives in static JavaFX properties: the lock status, the chosen terminal, card
 * presence and state, the pending sync operation, and the sync message and progress. Other classes
 * reach these through static getters. A ScheduledService creates a CardSyncTask for each poll
 * while the app is unlocked and a terminal is set, and each result is fed back into the card-state
 * property. Listeners on these properties restart or cancel the service and mark a synced card for
 * resync when a new operation arrives. The constructor also builds a TLS context from a classpath
 * keystore and starts the HTTPS server on port 25700.
 */
package com.valnofen.virtualpay.connector;

import com.fasterxml.jackson.core.JsonFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class Connector extends Application {
	
	public static final int BUILD_NUMBER = 18015;

	public enum Status {
		LOCKED,
		UNLOCKED
	}
	
	/**
	 * The static properties are assigned in the constructor, so the getters return null until the
	 * Application instance has been constructed.
	 */
	private static ObjectProperty<Status> status;
	
	private static ObjectProperty<CardTerminal> terminal;
	
	private static BooleanProperty cardPresent;
	
	private static ObjectProperty<CardState> cardState;
	
	private static ObjectProperty<SyncOperation> syncOperation;
	
	private static StringProperty syncStatus;
	
	private static DoubleProperty syncProgress;
	
	private ScheduledService<CardState> syncService;
	
	/**
	 * The operation handed to the most recently created task. It is compared against syncOperation
	 * when a result arrives, to tell whether the pending operation has been applied.
	 */
	private SyncOperation taskOperation;
	
	private ExecutorService executor;
	
	private HttpsServer httpServer;
	
	public Connector() {
		status = new SimpleObjectProperty<>(Status.LOCKED);
		terminal = new SimpleObjectProperty<>();
		cardPresent = new SimpleBooleanProperty();
		cardState = new SimpleObjectProperty<>();
		syncOperation = new SimpleObjectProperty<>();
		syncStatus = new SimpleStringProperty();
		syncProgress = new SimpleDoubleProperty();
		status.addListener((observable, oldValue, newValue) -> {
			updateService();
		});
		terminal.addListener((observable, oldValue, newValue) -> {
			// Clears presence so the UI does not keep showing a card from the previously chosen
			// reader.
			cardPresent.set(false);
			updateService();
		});
		// A new operation for a card that is already synced marks the card RESYNC, so the next
		// task starts over and applies the operation.
		syncOperation.addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				CardState state = cardState.get();
				if (state != null && state.getStatus() == CardState.Status.SYNC) {
					Log.info("Set Resync");
					state.setStatus(CardState.Status.RESYNC);
				}
			}
		});
		cardState.addListener((observable, oldValue, newValue) -> {
			Log.info("New card state");
			// If the pending operation is the one the finished task carried, it is done and gets
			// cleared. Otherwise a newer operation arrived while the task ran, so a synced result
			// is marked RESYNC and the newer operation is applied on the next poll.
			if (syncOperation.get() == taskOperation) {
				syncOperation.set(null);
			} else if (newValue.getStatus() == CardState.Status.SYNC) {
				Log.info("Set Resync");
				newValue.setStatus(CardState.Status.RESYNC);
			}
		});
		syncService = new ScheduledService<CardState>() {

			@Override
			protected Task<CardState> createTask() {
				CardState state = cardState.get();
				// Passing a null previous state makes the task treat a card in the reader as newly
				// inserted, so it is read again with the current operation.
				if (state != null && state.getStatus() == CardState.Status.RESYNC) {
					state = null;
				}
				taskOperation = syncOperation.get();
				return new CardSyncTask(terminal.get(), state, taskOperation);
			}
			
		};
		// A null result means no card has been seen yet, so presence is cleared and the card state
		// is left as it is.
		syncService.setOnSucceeded(event -> {
			CardState newState = syncService.getValue();
			if (newState != null) {
				cardPresent.set(newState.getStatus() != CardState.Status.REMOVED);
				cardState.set(newState);
			} else {
				cardPresent.set(false);
			}
		});
		syncService.setOnFailed(event -> {
			syncService.getException().printStackTrace();
		});
		// The period is the minimum time between the start of one task and the start of the next.
		syncService.setPeriod(Duration.seconds(1));
		// The bindings expose the current task's message and progress to the UI, and they follow
		// each new task the service creates.
		syncStatus.bind(syncService.messageProperty());
		syncProgress.bind(syncService.progressProperty());
		
		char[] password = "connector".toCharArray();
		// One keystore supplies both the server's own key and the certificates it trusts.
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("JKS");
			try (InputStream ksin = getClass().getClassLoader().getResourceAsStream("connector.jks")) {
				ks.load(ksin, password);
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not load keystore.", e);
		}
		KeyManagerFactory kmf;
		try {
			kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);
		} catch (Exception e) {
			throw new RuntimeException("Could not init key manager.", e);
		}
		TrustManagerFactory tmf;
		try {
			tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(ks);
		} catch (Exception e) {
			throw new RuntimeException("Could not init trust manager.", e);
		}
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			throw new RuntimeException("Could not init SSL context.", e);
		}
		try {
			// Listens on all interfaces, with a backlog of 10 pending connections.
			httpServer = HttpsServer.create(new InetSocketAddress(25700), 10);
		} catch (IOException e) {
			throw new RuntimeException("Could not create http server.", e);
		}
		httpServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		JsonFactory factory = new JsonFactory();
		httpServer.createContext("/", new AppHttpHandler(factory));
		// HttpServer matches the longest context path, so requests under /card go to the card
		// handler and everything else goes to the app handler.
		httpServer.createContext("/card", new CardHttpHandler(factory));
		// Request threads come from this pool, which stop() shuts down.
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.start();
	}
	
	@Override
	public void start(Stage primaryStage) {
		primaryStage.getIcons().add(new Image(Connector.class.getClassLoader().getResourceAsStream("icon.png")));
		primaryStage.setTitle("Virtual Pay Connector");
		primaryStage.setScene(MainController.getScene());
		primaryStage.show();
	}
	
	@Override
	public void stop() throws Exception {
		Log.info("Bye bye.");
		httpServer.stop(0);
		executor.shutdownNow();
	}
	
	/**
	 * Runs on the FX thread because status changes can come from HTTP handler threads. restart
	 * cancels any running task and starts a fresh one. When the app is unlocked but no terminal is
	 * set, nothing happens.
	 */
	private void updateService() {
		Platform.runLater(() -> {
			if (status.get() == Status.LOCKED) {
				syncService.cancel();
			} else if (status.get() == Status.UNLOCKED && terminal.get() != null) {
				syncService.restart();
			}
		});
	}

	public static void main(String[] args) {
		launch(args);
	}

	public static ObjectProperty<Status> getStatus() {
		return status;
	}

	public static ObjectProperty<CardTerminal> getTerminal() {
		return terminal;
	}

	/**
	 * Returns an empty list, after printing the stack trace, when PC/SC is unavailable or listing
	 * the readers fails.
	 */
	public static List<CardTerminal> listTerminals() {
		List<CardTerminal> list = Collections.emptyList();
		try {
			TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null);
			CardTerminals terminals = factory.terminals();
			list = terminals.list();
		} catch (NoSuchAlgorithmException | CardException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static BooleanProperty getCardPresent() {
		return cardPresent;
	}

	public static ObjectProperty<CardState> getCardState() {
		return cardState;
	}

	public static ObjectProperty<SyncOperation> getSyncOperation() {
		return syncOperation;
	}
	
	public static StringProperty getSyncStatus() {
		return syncStatus;
	}

	public static DoubleProperty getSyncProgress() {
		return syncProgress;
	}

}
