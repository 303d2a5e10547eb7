package dk.jalrolix.dispatch.gui.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;

import org.junit.jupiter.api.Test;

/**
 * The visit frequency input, as ServiceAgreementPanelOrphan loads it twice: first a default, then
 * the agreement's own frequency, which is what the field then gives back.
 */
class AttributeVisitFrequencyTest {

	@Test
	void aSecondFrequencyWithZeroCountReplacesTheFirst() {
		AttributeVisitFrequency field = new AttributeVisitFrequency();
		field.setVisitFrequency(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 2, 3, 0));
		field.setVisitFrequency(new VisitFrequencyImpl(VisitFrequency.Kind.Undefined, 0, 0, 0));
		VisitFrequency f = field.getVisitFrequencyNoValidytyCheck();
		assertEquals(0, f.count());
		assertEquals(0, field.getEvery());
	}
}
