/*
 * Base handler for the local HTTPS API. It adds CORS headers, answers preflight requests, and
 * passes GET and POST to the subclass methods get and post only while the app is unlocked. While
 * locked, GET returns only the app status. A locked POST may carry an unlockToken field; a
 * matching token sets the shared status to UNLOCKED, and the same request body is then replayed to
 * post. An exception raised while handling is reported as a 200 response whose JSON body has an
 * error field.
 */
package com.valnofen.virtualpay.connector;

import com.valnofen.virtualpay.connector.Connector.Status;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

public abstract class ConnectorHttpHandler implements HttpHandler {
	
	private final JsonFactory factory;

	public ConnectorHttpHandler(JsonFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			innerHandle(exchange);
		} catch (Exception e) {
			// Errors still use status 200, with the message in the body. A response length of 0
			// means the body is sent chunked, with any length.
			exchange.sendResponseHeaders(200, 0);
			JsonGenerator response = getFactory().createGenerator(exchange.getResponseBody());
			response.writeStartObject();
			response.writeStringField("error", e.getMessage());
			response.writeEndObject();
			response.flush();
			exchange.close();
		}
	}

	public JsonFactory getFactory() {
		return factory;
	}
	
	private void innerHandle(HttpExchange exchange) throws IOException {
		Log.info("Request " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		// Echoes the request's Origin back, or uses "*" when the request has none.
		String origin = "*";
		List<String> origins = exchange.getRequestHeaders().get("Origin");
		if (origins != null && !origins.isEmpty()) {
			origin = origins.get(0);
		}
		exchange.getResponseHeaders().add("Access-Control-Allow-Origin", origin);
		// CORS preflight: lists the allowed methods and headers, lets the browser cache the answer
		// for 300 seconds, and sends no body.
		if (exchange.getRequestMethod().equals("OPTIONS")) {
			exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Accept, Origin, User-Agent, Content-Type");
			exchange.getResponseHeaders().add("Access-Control-Max-Age", "300");
			exchange.sendResponseHeaders(200, 0);
		} else {
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.getResponseHeaders().add("Connection", "close");
			if (Connector.getStatus().getValue() == Status.LOCKED) {
				if (exchange.getRequestMethod().equals("GET")) {
					lockedGet(exchange);
				} else if (exchange.getRequestMethod().equals("POST")) {
					lockedPost(exchange);
				}
			} else {
				if (exchange.getRequestMethod().equals("GET")) {
					get(exchange);
				} else if (exchange.getRequestMethod().equals("POST")) {
					post(exchange, exchange.getRequestBody());
				}
			}
		}
		// Ends the exchange after the subclass or locked method has written its body.
		exchange.close();
	}
	
	public abstract void get(HttpExchange exchange) throws IOException;
	
	public abstract void post(HttpExchange exchange, InputStream body) throws IOException;
	
	private void lockedGet(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(200, 0);
		JsonGenerator response = getFactory().createGenerator(exchange.getResponseBody());
		response.writeStartObject();
		response.writeStringField("appStatus", Connector.getStatus().get().name());
		response.writeEndObject();
		response.flush();
	}
	
	private void lockedPost(HttpExchange exchange) throws IOException {
		InputStream in = new BufferedInputStream(exchange.getRequestBody()) {

			// Keeps the request stream open when the parser closes it at end of input, so reset
			// and post can still read it.
			@Override
			public void close() throws IOException {
				// Noop
			}
			
		};
		in.mark(Integer.MAX_VALUE); // Allow rereading the whole body after the token check
		JsonParser json = getFactory().createParser(in);
		if (json.nextToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException(json, "Expected object");
		}
		// Scans every token until the end of input and acts only on fields named unlockToken.
		while (!json.isClosed()) {
			if (json.nextToken() == JsonToken.FIELD_NAME) {
				String field = json.getCurrentName();
				if (field.equals("unlockToken")) {
					if (json.nextToken() != JsonToken.VALUE_STRING) {
						throw new JsonParseException(json, "Field 'unlockToken' must be string");
					}
					if (!tryUnlock(json.getText())) {
						throw new JsonParseException(json, "Invalid 'unlockToken'");
					}
					// This status change fires Connector's status listener, which restarts card
					// polling.
					Connector.getStatus().set(Status.UNLOCKED);
				}
			}
		}
		// Rewinds to the start, so post receives the whole body, including the unlockToken field.
		in.reset();
		if (Connector.getStatus().get() == Status.UNLOCKED) {
			post(exchange, in);
		} else {
			// Without a valid token, the reply is the same status object a locked GET returns.
			lockedGet(exchange);
		}
	}
	
	/**
	 * Builds a string from a fixed prefix plus today's year, month and day, with no padding.
	 * Calendar months start at 0, hence the + 1. It then hashes the string with MD5 and requires
	 * the token to equal the hex form exactly, so the accepted token changes each day.
	 */
	private boolean tryUnlock(String token) {
		try {
			Calendar today = Calendar.getInstance();
			String secret = "unlock,";
			secret += today.get(Calendar.YEAR);
			secret += today.get(Calendar.MONTH) + 1;
			secret += today.get(Calendar.DAY_OF_MONTH);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(secret.getBytes("ascii"));
			String check = Util.convertToHexString(digest.digest());
			return check.equals(token);
		} catch (Exception e) {
			throw new RuntimeException("Could not validate token.", e);
		}
	}

}
