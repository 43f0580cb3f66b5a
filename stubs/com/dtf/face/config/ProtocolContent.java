// Stands in for the face-verification SDK's protocol content (outside code that no registry serves).
package com.dtf.face.config;

public class ProtocolContent {
    public SolutionConfig solutionConfig;
    public AndroidClientConfig androidClientConfig;
}
