/*
 * Stand-in for the Box Android SDK's BoxAuthentication. The Box SDK is not served by any registry
 * here; the app only uses its nested types: BoxAuthenticationInfo (passed around, never read) and
 * the listener, under its shrunk name a: a(info) refreshed, b(info) created, a(info, e) failed,
 * b(info, e) logged out.
 */
package com.box.androidsdk.content.auth;

public class BoxAuthentication {

    private BoxAuthentication() { }

    public static class BoxAuthenticationInfo {
        public BoxAuthenticationInfo() { }
    }

    public interface a {
        void a(BoxAuthenticationInfo info);

        void b(BoxAuthenticationInfo info);

        void a(BoxAuthenticationInfo info, Exception e);

        void b(BoxAuthenticationInfo info, Exception e);
    }
}
