// Stands in for the face-verification SDK's guide screen settings (outside code that no registry serves).
package com.dtf.face.config;

public class GuideConfig {
}
