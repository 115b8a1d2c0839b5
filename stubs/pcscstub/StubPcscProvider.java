/*
 * Stand-in for a PC/SC card reader: a security provider that offers the TerminalFactory type
 * "PC/SC" with one reader holding the one StubTestCard of this JVM. Every TerminalFactory sees the
 * same reader and card. Only the members that the connector calls do work; the rest throw.
 */
package pcscstub;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class StubPcscProvider extends Provider {

	/** The card in the reader; its setPresent stands for the user's hand. */
	public static final StubTestCard CARD = new StubTestCard();

	/** 3B, T0 with 10 historical bytes, TD1 (T=0), TD2 (T=1), "VPAYSTUB01", TCK. */
	private static final byte[] ATR_BYTES = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01,
			0x56, 0x50, 0x41, 0x59, 0x53, 0x54, 0x55, 0x42, 0x30, 0x31, 0x04};

	private static final Reader READER = new Reader();

	public StubPcscProvider() {
		super("StubPCSC", "1.0", "Stand-in PC/SC reader with the Virtual Pay test card");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					return List.of(READER);
				}

				@Override
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	private static class Reader extends CardTerminal {
		@Override
		public String getName() {
			return "Stand-in Reader 0";
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!CARD.isPresent()) {
				throw new CardNotPresentException("No card present");
			}
			return new StubCard();
		}

		@Override
		public boolean isCardPresent() {
			return CARD.isPresent();
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	private static class StubCard extends Card {
		private final CardChannel channel = new CardChannel() {
			@Override
			public Card getCard() {
				return StubCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (!CARD.isPresent()) {
					throw new CardException("Card removed");
				}
				return new ResponseAPDU(CARD.process(command));
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				throw new UnsupportedOperationException();
			}
		};

		@Override
		public ATR getATR() {
			return new ATR(ATR_BYTES);
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void disconnect(boolean reset) {
			// The stand-in holds no reader handle to release.
		}
	}
}
