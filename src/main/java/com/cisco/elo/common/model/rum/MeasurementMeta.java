/*
 * Empty Jackson binding: every key in its JSON object is ignored on read.
 */
package com.cisco.elo.common.model.rum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeasurementMeta {
}
