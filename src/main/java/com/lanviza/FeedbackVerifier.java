/*
 * Hook that checks a feedback text and e-mail and may reject them with a message.
 */
package com.lanviza;

public interface FeedbackVerifier {
    /** Null to accept the feedback, else the message shown to the user. */
    String verify(String text, String email);
}
