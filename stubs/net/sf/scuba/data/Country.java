// Stands in for the passport-reading library's country class (outside code the registry here does
// not serve for Android): the face flow only probes that it is present through its logger.
package net.sf.scuba.data;

import java.util.logging.Logger;

public class Country {
    public static final Logger LOGGER = Logger.getLogger("net.sf.scuba");
}
