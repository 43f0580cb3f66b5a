// Stands in for the face-verification SDK's solution setting (outside code that no registry serves).
package com.dtf.face.config;

public class SolutionConfig {
    public NavigatePage navi;
}
