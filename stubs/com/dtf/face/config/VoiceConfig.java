// Stands in for the face-verification SDK's voice prompt configuration (outside code that no registry serves).
package com.dtf.face.config;

public class VoiceConfig {
    public boolean enabled;
}
