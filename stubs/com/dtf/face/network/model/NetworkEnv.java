// Stands in for the face-verification SDK's cloud address and app credentials (outside code that no
// registry serves). The app holds no credentials.
package com.dtf.face.network.model;

public class NetworkEnv {
    public String safHost = "";
    public String appKey = "";
    public String appSecret = "";
}
