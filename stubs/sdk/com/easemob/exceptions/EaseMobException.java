// Stand-in for the Easemob chat SDK's EaseMobException (the SDK is not served): the checked
// exception of the chat calls, e.g. EMMessage.getStringAttribute for a missing attribute.
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
