/*
 * Stand-in for the Zendesk SDK's AnonymousIdentity. The Zendesk SDK is not served by any registry
 * here; the app only calls new AnonymousIdentity.Builder().build().
 */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private AnonymousIdentity() { }

    public static class Builder {
        public Builder() { }

        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
