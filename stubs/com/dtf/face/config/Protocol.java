// Stands in for the face-verification SDK's server protocol (outside code that no registry serves).
package com.dtf.face.config;

public class Protocol {
    public ProtocolContent protocolContent;
}
