/*
 * Immutable feedback settings made by its Builder; they hold only a title, which is "Feedback"
 * unless setTitle is called before build.
 */
package com.lanviza;

public class FeedbackOptions {
    final String title;

    FeedbackOptions(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String title = "Feedback";

        public Builder setTitle(String t) {
            title = t;
            return this;
        }

        public FeedbackOptions build() {
            return new FeedbackOptions(title);
        }
    }
}
