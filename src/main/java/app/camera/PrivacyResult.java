package app.camera;

/** The outcome of the location SDK's privacy check, from the settings it was given. */
public enum PrivacyResult {
    SHOW_UNKNOWN, NOT_SHOWN, CONTAIN_UNKNOWN, NOT_CONTAINED, AGREE_UNKNOWN, NOT_AGREED, INVALID_USER_KEY, ILLEGAL_ARGUMENT, SUCCESS
}
