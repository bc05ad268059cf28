/*
 * Checks the status-code messages: one code fills its placeholder with the feature name, and every
 * code resolves to a non-empty message.
 */
package com.cisco.nesla.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SmartAgentStatusCodeTest {

    @Test
    void parameterizedMessageFillsTheFeatureName() {
        assertEquals("Export controlled feature featureX is not allowed",
                SmartAgentStatusCode.ExportControlNotAllowed.getParameterizedMessage("featureX"));
    }

    @Test
    void everyStatusCodeHasAMessage() {
        // a key missing from the bundle throws MissingResourceException
        for (SmartAgentStatusCode code : SmartAgentStatusCode.values()) {
            // Because the loop runs over values(), any code added later needs a message too.
            assertFalse(code.getMessage().isEmpty(), code.name());
        }
    }
}
