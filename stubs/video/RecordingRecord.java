// Stands in for CameraX (outside code that no registry serves): one recording's record (its output file).
package video;

public final class RecordingRecord {
    public final String outputPath;

    public RecordingRecord(String outputPath) {
        this.outputPath = outputPath;
    }
}
