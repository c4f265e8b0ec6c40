// Stand-in for the UMS client library's send-message request.
package com.belrito.android.umslibrary.request;

public class SendMessageRequest {
    private Object message;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
