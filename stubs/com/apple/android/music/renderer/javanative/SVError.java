// Stand-in for the native decoder's error type (JNI binding): an error code, the failing
// component's own code and a description. Code 0 means no error.
package com.apple.android.music.renderer.javanative;

public class SVError {
    private final int errorCode;
    private final int componentErrorCode;
    private final String errorDescription;

    public SVError(int errorCode, int componentErrorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.componentErrorCode = componentErrorCode;
        this.errorDescription = errorDescription;
    }

    public int errorCode() {
        return errorCode;
    }

    public int componentErrorCode() {
        return componentErrorCode;
    }

    public String errorDescription() {
        return errorDescription;
    }
}
