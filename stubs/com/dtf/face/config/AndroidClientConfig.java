// Stands in for the face-verification SDK's client configuration (outside code that no registry serves).
package com.dtf.face.config;

public class AndroidClientConfig {
}
