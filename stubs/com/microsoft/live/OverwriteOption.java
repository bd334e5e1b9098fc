/*
 * Stand-in for the Microsoft Live SDK's OverwriteOption. The Live SDK is not served by any
 * registry here; the app only uses Rename: when the name is taken, the upload is stored under a
 * new name and the existing file is kept (see LiveConnectClient.upload).
 */
package com.microsoft.live;

public enum OverwriteOption {
    Rename
}
