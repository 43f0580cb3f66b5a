package requestbody;

/** The body of a one-tap login GET: its query string. */
public class QueryParams {
    public final String query;

    public QueryParams(String query) {
        this.query = query;
    }

    public String encode() {
        return query;
    }
}
