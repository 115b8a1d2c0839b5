package com.valnofen.virtualpay.connector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the toolkit and one Connector per test JVM, runs code on the FX thread and talks HTTPS to
 * the connector, trusting its own certificate.
 */
class ConnectorTestSupport {

	static Connector connector;

	static synchronized Connector startConnector() throws Exception {
		if (connector == null) {
			Platform.startup(() -> {});
			connector = onFx(Connector::new);
		}
		return connector;
	}

	static <T> T onFx(Callable<T> callable) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}

	/** The token that the Virtual Test Center sends: MD5 hex of "unlock," and today's date. */
	static String unlockToken() throws Exception {
		LocalDate today = LocalDate.now();
		String secret = "unlock," + today.getYear() + today.getMonthValue() + today.getDayOfMonth();
		byte[] digest = MessageDigest.getInstance("MD5").digest(secret.getBytes("ascii"));
		return Util.convertToHexString(digest);
	}

	static HttpClient client;

	static HttpResponse<String> request(String method, String path, String body) throws Exception {
		if (client == null) {
			client = httpsClient();
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:25700" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static HttpClient httpsClient() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(ConnectorTestSupport.class.getClassLoader().getResourceAsStream("connector.jks"), "connector".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
	}
}
