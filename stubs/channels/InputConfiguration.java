// Stands in for the Flutter embedding's text input configuration (outside code that no registry
// serves): its autofill part holds the client's editing state as its third value.
package channels;

import app.controller.MultiController;

public final class InputConfiguration {
    public final MultiController autofill;

    public InputConfiguration(MultiController autofill) {
        this.autofill = autofill;
    }
}
