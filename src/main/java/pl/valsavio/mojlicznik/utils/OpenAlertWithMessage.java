/*
 * Carries a single Message, fixed at construction, to whoever receives this object.
 */
package pl.valsavio.mojlicznik.utils;

import pl.valsavio.mojlicznik.api.model.Message;

public class OpenAlertWithMessage {

    private final Message message;

    public OpenAlertWithMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
