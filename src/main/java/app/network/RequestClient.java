package app.network;

import com.cmic.gen.sdk.gateway.LoginGateway;

import executor.ByteDecoder;

import app.params.LoginParams;
import app.tasks.ResultHandler;

/** Sends login gateway requests off the caller's thread; the answer goes to the request's handler. */
public final class RequestClient {
    private static final RequestClient INSTANCE = new RequestClient();

    public static RequestClient getInstance() {
        return INSTANCE;
    }

    public void sendRequest(RequestBase request, ResultHandler handler, LoginParams params) {
        params.putString("requestUrl", request.url);
        ByteDecoder.execute(() -> handler.onResponse(LoginGateway.answer(request.url, request.headers, request.body())));
    }
}
