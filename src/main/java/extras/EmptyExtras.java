package extras;

/** Extras holding nothing, the start of a DefaultExtras that is filled later. */
public final class EmptyExtras extends ExtrasBase {
    public static final EmptyExtras INSTANCE = new EmptyExtras();

    private EmptyExtras() {
    }
}
