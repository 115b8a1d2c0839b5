package com.valnofen.virtualpay.connector;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.smartcardio.CardTerminal;

public class AppHttpHandler extends ConnectorHttpHandler {
	public AppHttpHandler(JsonFactory factory) {
		super(factory);
	}

	@Override
	public void get(HttpExchange exch) throws IOException {
		// Length 0 selects chunked transfer, so the body can be streamed without knowing its size
		// first.
		exch.sendResponseHeaders(200, 0);
		
		JsonGenerator json = this.getFactory().createGenerator(exch.getResponseBody());
		
		json.writeStartObject();
		json.writeStringField("appStatus", Connector.getStatus().get().name());
		json.writeNumberField("build", Connector.BUILD_NUMBER);
		json.writeStringField("computerName", getComputerName());
		// The terminal field is left out entirely when no reader is attached.
		if (Connector.getTerminal().get() != null) {
			json.writeStringField("terminal", Connector.getTerminal().get().getName());
		}
		json.writeStringField("info", Connector.getSyncStatus().get());
		json.writeNumberField("progress", Connector.getSyncProgress().get());
		json.writeEndObject();
		
		json.flush();
	}
	
	/**
	 * Windows sets COMPUTERNAME and many Unix shells set HOSTNAME; when neither is present, the
	 * fixed fallback string is returned.
	 */
	private String getComputerName() {
		Map<String, String> env = System.getenv();
		if (env.containsKey("COMPUTERNAME")) {
			return env.get("COMPUTERNAME");
		} else if (env.containsKey("HOSTNAME")) {
			return env.get("HOSTNAME");
		} else {
			return "UNKOWN";
		}
	}
	
	@Override
	public void post(HttpExchange exch, InputStream in) throws IOException {
		//Nothing to do here
		get(exch);
	}

}
