package requestbody;

import org.json.JSONException;
import org.json.JSONObject;

/** The body of the one-tap login's notify POST: the request's parameters, the response and the auth type. */
public final class NotifyParams extends QueryParams {
    public final String content;
    public String userCapaid;
    public String authType;

    public NotifyParams(String query, String content) {
        super(query);
        this.content = content;
    }

    @Override
    public String encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("params", query);
            object.put("content", content);
            object.put("userCapaid", userCapaid);
            object.put("authType", authType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
