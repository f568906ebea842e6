package chat.web;

import java.io.IOException;

/**
 * The answer of one request to the chat service: the body it carried, or the failure to get one.
 */
public interface ResponseCallback {
    void handleResponse(String body);

    void handleFailure(IOException e);
}
