/*
 * Runs one poll of a smart-card reader on a background thread and returns the card state for the
 * caller. It first compares the reader's current presence with the presence implied by the
 * previous state, to detect an insertion or a removal. When the state's status is INSERTED, it
 * connects and moves the status through ACTIVE, applet selection, optional label, script and log
 * writes from the pending operation, a log read, and finally SYNC. Each card step after selection
 * runs only while the status is SELECTED, so a step that sets ERROR skips the rest. The card is
 * disconnected in a finally block, and progress is reported through the Task message and progress
 * properties.
 */
package com.valnofen.virtualpay.connector;

import com.valnofen.virtualpay.connector.CardState.Status;

import javafx.concurrent.Task;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;

public class CardSyncTask extends Task<CardState> {
	
	private final CardTerminal terminal;
	
	/**
	 * Presence as last known from the previous state. It is false when there is no previous state,
	 * so a card already in the reader counts as newly inserted on the first call.
	 */
	private boolean cardPresent;
	
	/**
	 * Stays null until a card has been seen, and is then returned as it is.
	 */
	private CardState state;
	
	private SyncOperation op;
	
	public CardSyncTask(CardTerminal terminal, CardState prevState, SyncOperation op) {
		this.terminal = terminal;
		if (prevState != null) {
			// Any status other than REMOVED means the card was in the reader at the previous poll.
			this.cardPresent = prevState.getStatus() != Status.REMOVED;
			this.state = prevState;
		}
		this.op = op;
	}

	@Override
	protected CardState call() throws Exception {
		boolean presenceCheck = terminal.isCardPresent();
		// XOR is true only when presence differs from the last known value: false ^ true is an
		// insertion and true ^ false is a removal.
		boolean cardChanged = cardPresent ^ presenceCheck;
		cardPresent = presenceCheck;
		if (cardChanged) {
			if (cardPresent) {
				state = new CardState();
				Thread.sleep(1500);
			} else if (state != null) {
				// A removal with no earlier state leaves state null, and null is what gets
				// returned.
				state.setStatus(Status.REMOVED);
			}
		}
		// Only INSERTED states are talked to. States that are SYNC, ERROR or REMOVED come back
		// unchanged, so the one-second poll does not re-read a card that is already synced.
		if (state != null && state.getStatus() == Status.INSERTED) {
			// With the "*" protocol, smartcardio connects using whichever protocol the card and
			// reader agree on.
			Card card = terminal.connect("*");
			try {
				ATR atr = card.getATR();
				state.setAtr(atr.getBytes());
				state.setHistoricalBytes(atr.getHistoricalBytes());
				CardChannel channel = card.getBasicChannel();
				state.setStatus(Status.ACTIVE);
				if (state.getStatus() == Status.ACTIVE) {
					updateMessage("Wait..");
					// Every later step tests for SELECTED, so nothing else runs unless selection
					// moves the status there.
					CardApi.selectApplet(channel, state);
					if (state.getStatus() == Status.ERROR) {
						updateMessage("Error identifying card!");
					}
				}
				if (state.getStatus() == Status.SELECTED) {
					updateMessage("Retrieving info..");
					CardApi.getInfo(channel, state);
					if (state.getStatus() == Status.ERROR) {
						updateMessage("Error retrieving card info!");
					}
				}
				if (op != null) {
					// Records whether anything was written to the card, so the card info is
					// re-read once after all writes.
					boolean update = false;
					if (state.getStatus() == Status.SELECTED && op.getLabel() != null && !op.getLabel().equals(state.getLabel())) {
						updateMessage("Writing label..");
						CardApi.writeLabel(channel, state, op.getLabel());
						if (state.getStatus() == Status.ERROR) {
							updateMessage("Error writing card label!");
						}
						update = true;
					}
					if (state.getStatus() == Status.SELECTED && op.eraseScript()) {
						updateMessage("Erase script..");
						CardApi.eraseScript(channel, state);
						if (state.getStatus() == Status.ERROR) {
							updateMessage("Error erasing script!");
						}
						update = true;
					}
					if (state.getStatus() == Status.SELECTED && !op.isScriptEmpty()) {
						byte[] script = op.buildScriptBuffer();
						int crc = CardApi.crc16(script);
						// An unchanged script, whose CRC-16 matches the checksum the card
						// reported, is not rewritten unless an erase was also requested.
						if (crc != state.getScriptChecksum() || op.eraseScript()) {
							updateMessage("Writing script..");
							CardApi.writeScript(channel, state, script, (value, max) -> {
								updateProgress(value, max);
							});
							if (state.getStatus() == Status.ERROR) {
								updateMessage("Error retrieving writing script!");
							}
							update = true;
						}
					}
					if (state.getStatus() == Status.SELECTED && op.eraseLog()) {
						updateMessage("Erase log..");
						CardApi.eraseLog(channel, state);
						if (state.getStatus() == Status.ERROR) {
							updateMessage("Error erasing log!");
						}
						update = true;
					}
					// Refreshes the label, checksum and other info so the returned state matches
					// what was just written.
					if (state.getStatus() == Status.SELECTED && update) {
						updateMessage("Updating info..");
						CardApi.getInfo(channel, state);
						if (state.getStatus() == Status.ERROR) {
							updateMessage("Error updating card info!");
						}
					}
				}
				if (state.getStatus() == Status.SELECTED) {
					updateMessage("Reading log..");
					CardApi.readLog(channel, state, (value, max) -> {
						updateProgress(value, max);
					});
					if (state.getStatus() == Status.ERROR) {
						updateMessage("Error retrieving card log!");
					}
				}
				// A SYNC state fails the INSERTED check on later polls, so the card is left alone
				// until a new state is passed in.
				if (state.getStatus() == Status.SELECTED) {
					state.setStatus(Status.SYNC);
					updateMessage("Synchronized!");
				}
			} finally {
				// Passing false disconnects without resetting the card.
				card.disconnect(false);
			}
		}
		return state;
	}

}
