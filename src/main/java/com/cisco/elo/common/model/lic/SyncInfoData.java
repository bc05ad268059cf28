/*
 * Empty JSON type: any object read into it parses, keeping nothing.
 */
package com.cisco.elo.common.model.lic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncInfoData {
}
