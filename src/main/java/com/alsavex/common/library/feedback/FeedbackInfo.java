/*
 * Holds one feedback entry and renders it as a single string; toString is the only reader of its
 * fields here.
 */
package com.alsavex.common.library.feedback;

/**
 * One piece of feedback as it is stored: the optional email, the stars given and the comment.
 */
class FeedbackInfo {
    private String email;
    private int numStars;
    private String comment;

    FeedbackInfo(String email, int numStars, String comment) {
        this.email = email;
        this.numStars = numStars;
        this.comment = comment;
    }

    @Override
    public String toString() {
        // A null email or comment shows as the word null.
        return "FeedbackInfo{email=" + email + ", numStars=" + numStars + ", comment=" + comment + "}";
    }
}
