/*
 * Stand-in for the Box Android SDK's config class, under the shrunk name the app uses
 * (com.box.androidsdk.content.d = BoxConfig). The Box SDK is not served by any registry here; the
 * app only sets the client id (d) and client secret (e). Sign-in is plain, so they are not checked.
 */
package com.box.androidsdk.content;

public class d {
    public static String d;
    public static String e;

    private d() { }
}
