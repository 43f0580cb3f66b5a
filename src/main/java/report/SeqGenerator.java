package report;

import java.util.UUID;

/** A new sequence id for an answer that came without one. */
public final class SeqGenerator {
    private SeqGenerator() {
    }

    public static String next() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
