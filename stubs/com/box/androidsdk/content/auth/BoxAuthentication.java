/*
 * Stand-in for the Box Android SDK's BoxAuthentication. The Box SDK is not served by any registry
 * here; the app only uses its nested types: BoxAuthenticationInfo (passed around, never read) and
 * AuthListener.
 */
package com.box.androidsdk.content.auth;

public class BoxAuthentication {

    private BoxAuthentication() { }

    public static class BoxAuthenticationInfo {
        public BoxAuthenticationInfo() { }
    }

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception e);

        void onLoggedOut(BoxAuthenticationInfo info, Exception e);
    }
}
