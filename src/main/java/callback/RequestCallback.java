package callback;

import androidx.recyclerview.widget.l1_2;

/** Receives a one-tap login HTTP response or its failure. */
public interface RequestCallback {
    void onSuccess(l1_2 response);

    void onError(RequestError error);
}
