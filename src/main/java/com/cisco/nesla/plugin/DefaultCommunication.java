/*
 * Declares an XML root element type that adds nothing to EmbeddedGCHCommunication.
 */
package com.cisco.nesla.plugin;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DefaultCommunication extends EmbeddedGCHCommunication {
}
