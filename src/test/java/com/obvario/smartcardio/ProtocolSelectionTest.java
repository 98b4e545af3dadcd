package com.obvario.smartcardio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolSelectionTest {

	private final CardStateMachine terminal = new CardStateMachine();
	private final ProtocolSelection card = new ProtocolSelection(terminal);

	private void insert(String atr, int terminalProtocols) {
		terminal.setProtocols(terminalProtocols);
		terminal.setState(4);
		byte[] bytes = new byte[atr.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(atr.substring(2 * i, 2 * i + 2), 16);
		card.setAtr(bytes);
		card.parseAtr();
	}

	@Test
	public void negotiableCardWithT0AndT1Parameters() {
		// TA1 96, TC1 02, TD1 C0 (T=0), TC2 14, TD2 71 (T=1), TA3 FE, TB3 45, TC3 01, TCK
		insert("3BD09602C01471FE45015B", 3);
		assertEquals(3, card.getSupportedProtocols());
		assertFalse(card.isInverseConvention());
		assertEquals(2, card.getGuardTime());
		assertEquals(20, card.getT0Parameters().getWaitingInteger());
		assertEquals(254, card.getT1Parameters().getIfsc());
		assertEquals(4, card.getT1Parameters().getBwi());
		assertEquals(5, card.getT1Parameters().getCwi());
		assertEquals(1, card.getT1Parameters().getChecksumType());

		card.getSettings().setMode(1);
		card.update();
		assertEquals(5, terminal.getState());
		assertEquals(3, card.getCardProtocols());
		assertEquals(9, card.getTransmissionParams().getFIndex());
		assertEquals(6, card.getTransmissionParams().getDIndex());

		// Mode 0 (the top bit of the connect mask) keeps the default rate.
		card.getSettings().setMode(0);
		card.update();
		assertEquals(1, card.getTransmissionParams().getFIndex());
		assertEquals(1, card.getTransmissionParams().getDIndex());
	}

	@Test
	public void ta2MakesTheCardSpecific() {
		// Inverse convention, TD1 11 (T=1, TA2 follows), TA2 01 (specific T=1), TCK
		insert("3F80110190", 3);
		assertTrue(card.isInverseConvention());
		assertEquals(2, card.getSupportedProtocols());
		card.update();
		assertEquals(6, terminal.getState());
		assertEquals(2, card.getCardProtocols());

		// A terminal without T=1 shares no protocol with this card.
		insert("3F80110190", 1);
		card.update();
		assertEquals(0, card.getCardProtocols());
	}

	@Test
	public void atrWithoutInterfaceBytesMeansT0WithDefaults() {
		insert("3B00", 3);
		assertEquals(1, card.getSupportedProtocols());
		assertEquals(0, card.getGuardTime());
		assertEquals(10, card.getT0Parameters().getWaitingInteger());
		assertEquals(32, card.getT1Parameters().getIfsc());
		assertEquals(1, card.getTransmissionParams().getFIndex());

		// Without an ATR the card does not leave the present states.
		card.clear();
		terminal.setState(2);
		card.update();
		assertEquals(2, terminal.getState());
	}
}
