/*
 * Stand-in for the Box Android SDK's config class (com.box.androidsdk.content.BoxConfig). The Box
 * SDK is not served by any registry here; the app only sets the client id and client secret.
 * Sign-in is plain, so they are not checked.
 */
package com.box.androidsdk.content;

public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;

    private BoxConfig() { }
}
