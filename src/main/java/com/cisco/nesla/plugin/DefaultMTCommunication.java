/*
 * Declares an XML root element type that adds nothing to EmbeddedGCHMTCommunication.
 */
package com.cisco.nesla.plugin;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DefaultMTCommunication extends EmbeddedGCHMTCommunication {
}
