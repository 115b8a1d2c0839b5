package com.valnofen.virtualpay.connector;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CardHttpHandler extends ConnectorHttpHandler {
	public CardHttpHandler(JsonFactory factory) {
		super(factory);
	}

	@Override
	public void get(HttpExchange exch) throws IOException {
		exch.sendResponseHeaders(200, 0);
		
		JsonGenerator json = this.getFactory().createGenerator(exch.getResponseBody());
		
		// A null state means no card is present, and the reply then carries only the two status
		// fields.
		CardState state = Connector.getCardState().getValue();
		
		if (state != null) {		
			json.writeStartObject();
			json.writeStringField("appStatus", Connector.getStatus().get().name());
			json.writeStringField("cardStatus", state.getStatus().name());
			json.writeStringField("productStr", state.getProductStr());
			json.writeNumberField("buildNumber", state.getBuildNbr()); 
			json.writeNumberField("memoryAvailable", state.getMemoryAvailable()); 
			// Numeric fields come from nullable Integers, so every one of them must have been set
			// by getInfo before this point.
			json.writeStringField("jcsystemVersion", Util.convertToHexString(state.getJcsystemVersion()));
			json.writeNumberField("scriptSize", state.getScriptSize()); 
			json.writeNumberField("logSize", state.getLogSize()); 
			json.writeStringField("label", state.getLabel());
			json.writeStringField("atr", Util.convertToHexString(state.getAtr())); 
			json.writeStringField("historicalBytes", Util.convertToHexString(state.getHistoricalBytes())); 
			json.writeNumberField("selectCounter", state.getSelectCntr());
			
			json.writeArrayFieldStart("log");
			writeLogToJson(json, state);
			json.writeEndArray();
			
			json.writeEndObject();			
		} else {
			json.writeStartObject();		
			json.writeStringField("appStatus", Connector.getStatus().get().name());
			json.writeStringField("cardStatus", CardState.Status.ABSENT.name());
			json.writeEndObject();
		}
		json.flush();
	}

	@Override
	public void post(HttpExchange exch, InputStream in) throws IOException {
		SyncOperation op = new SyncOperation();
		JsonParser parser = this.getFactory().createParser(in);
		
		// Anything other than a top-level object is rejected before any field is read.
		if (parser.nextToken() == JsonToken.START_OBJECT) {
			// Fields with unknown names are skipped token by token. The loop keeps going until the
			// stream ends, not just until the closing brace.
			while (!parser.isClosed()) {
				JsonToken token = parser.nextToken();
				
				if (token == JsonToken.FIELD_NAME) {
					String name = parser.getCurrentName();
					
					if (name.equals("label")) {
						if (parser.nextToken() == JsonToken.VALUE_STRING) {
							op.setLabel(parser.getText());
						} else {
							throw new JsonParseException(parser, "Field 'label' must be string");
						}
					} else if (name.equals("script")) {
						if (parser.nextToken() == JsonToken.START_ARRAY) {
							while(parser.nextToken() != JsonToken.END_ARRAY) {
								this.parseApduJson(parser, op);
							}
						} else {
							throw new JsonParseException(parser, "Field 'script' must be array");
						}
					} else if (name.equals("erase")) {
						this.parseEraseJson(parser, op);						
					}
				}
			}
		} else {
			throw new JsonParseException(parser, "Expected object");
		}
		
		// The operation is published only after the whole body has parsed; any parse error leaves
		// the previous operation in place.
		Connector.getSyncOperation().set(op);
		
		get(exch);
	}
	
	/**
	 * Expects the parser to be sitting on the START_OBJECT of one script entry. Request and sw are
	 * required, while an empty or blank response is stored as null.
	 */
	public void parseApduJson(JsonParser parser, SyncOperation op) throws IOException {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException(parser, "Expected object");			
		}
		
		String reqJson = null;
		String rspJson = null;
		String swJson = null;
		
		while (!parser.isClosed() && parser.nextToken() != JsonToken.END_OBJECT) {
			if (parser.getCurrentToken() == JsonToken.FIELD_NAME) { 
				String name = parser.getCurrentName();
				
				if (name.equals("request")) {
					if (parser.nextToken() == JsonToken.VALUE_STRING) {
						reqJson = parser.getText();
						
						if (!Util.isValidHexString(reqJson)) {
							throw new RuntimeException("Invalid value for 'request' field");
						}
					} else {
						throw new JsonParseException(parser, "Field 'request' must be string");
					}
				} else if (name.equals("response")) {
					if (parser.nextToken() == JsonToken.VALUE_STRING) {
						rspJson = parser.getText();
						
						if (rspJson.trim().isEmpty()) {
							rspJson = null;
						}
						
						if ((rspJson != null) && !Util.isValidHexString(rspJson)) {
							throw new RuntimeException("Invalid value for 'response' field");
						}
					} else {
						throw new JsonParseException(parser, "Field 'response' must be string");
					}					
				} else if (name.equals("sw")) {
					if (parser.nextToken() == JsonToken.VALUE_STRING) {
						swJson = parser.getText();
						
						// The sw value must be exactly four hex characters, which is two status
						// bytes.
						if (!Util.isValidHexString(swJson) || (swJson.length() != 4)) {
							throw new RuntimeException("Invalid value for 'sw' field");
						}
					} else {
						throw new JsonParseException(parser, "Field 'sw' must be string");
					}					
				}
			}
		}
		
		if (reqJson == null) {
			throw new RuntimeException("Missing 'request' field");
		}
		
		if (swJson == null) {
			throw new RuntimeException("Missing 'sw' field");
		}
		
		op.writeToScript(reqJson, rspJson, swJson);
	}	
	
	public void parseEraseJson(JsonParser parser, SyncOperation op) throws IOException {
		// nextValue moves from the "erase" field name to its value, and that value must be an
		// object.
		if (parser.nextValue() != JsonToken.START_OBJECT) {
			throw new JsonParseException(parser, "Expected object");			
		}		

		while (!parser.isClosed() && parser.nextToken() != JsonToken.END_OBJECT) {
			if (parser.getCurrentToken() == JsonToken.FIELD_NAME) { 
				String name = parser.getCurrentName();
				
				if (name.equals("script")) {
					JsonToken token = parser.nextToken();
					if ((token == JsonToken.VALUE_TRUE) || (token == JsonToken.VALUE_FALSE)) {
						op.setEraseScript(parser.getBooleanValue());
					} else {
						throw new JsonParseException(parser, "Field 'script' must be boolean");
					}
				} else if (name.equals("log")) {
					JsonToken token = parser.nextToken();
					if ((token == JsonToken.VALUE_TRUE) || (token == JsonToken.VALUE_FALSE)) {
						op.setEraseLog(parser.getBooleanValue());
					} else {
						throw new JsonParseException(parser, "Field 'log' must be boolean");
					}
				}
			}
		}
	}
		
	/**
	 * Concatenates the hex of every tag with the given id in order, and returns null when there
	 * are none.
	 */
	private String packBinaryElementByTagId(List<CardTlv.Tag> tags, int tagId) {
		StringBuilder builder = new StringBuilder();
		
		for (CardTlv.Tag tag : tags) {
			if (tag.getId() == tagId) {
				builder.append(Util.convertToHexString(tag.asElement().getData()));
			}
		}
		
		return builder.length() > 0 ? builder.toString() : null; 
	}
	
	/**
	 * When the id repeats, the last matching tag wins.
	 */
	private Integer getNumberElementByTagId(List<CardTlv.Tag> tags, int tagId) {
		Integer result = null;
		
		for (CardTlv.Tag tag : tags) {
			if (tag.getId() == tagId) {
				result = tag.asElement().getInt();
			}
		}
		
		return result; 
	}

	private void writeLogToJson(JsonGenerator json, CardState state) throws IOException {
		// Expects the log to have been read already. Tags other than APDU records and select or
		// deselect entries produce no output.
		List<CardTlv.Tag> tags = CardTlv.parse(state.getLog());
		
		for (CardTlv.Tag tag : tags) {
			switch (tag.getId()) {
				case CardApi.TAG_RECORD_APDU: {
					json.writeStartObject();
					
					// An APDU record holds its own nested TLV list of request, response, sw and
					// match tags.
					List<CardTlv.Tag> subTags = CardTlv.parse(tag.asRecord().getData());
	
					json.writeStringField("type", "APDU");
					json.writeStringField("request", this.packBinaryElementByTagId(subTags, CardApi.TAG_REQUEST));
					
					String response = this.packBinaryElementByTagId(subTags, CardApi.TAG_RESPONSE);
					if (response != null) {
						json.writeStringField("response", response);
					}
					json.writeStringField("sw", this.packBinaryElementByTagId(subTags, CardApi.TAG_SW_CODE));	
					
					Integer match = this.getNumberElementByTagId(subTags, CardApi.TAG_MATCH_RECORD);
					if (match != null) {
						json.writeNumberField("match", match);
					}
					
					json.writeEndObject();
				}
				break;
				
				case CardApi.TAG_SELECT:
				{
					json.writeStartObject();
					
					json.writeStringField("type", "SELECT");
					json.writeNumberField("counter", tag.asElement().getInt());
					
					json.writeEndObject();
				}
				break;
	
				case CardApi.TAG_DESELECT:
				{
					json.writeStartObject();
					
					json.writeStringField("type", "DESELECT");
					json.writeNumberField("counter", tag.asElement().getInt());
					
					json.writeEndObject();
				}
				break;
			}
		}
	}
}
