/*
 * Stand-in for the Zendesk SDK's Identity (who the help-centre user is). The Zendesk SDK is not
 * served by any registry here; the app only passes an Identity to ZendeskConfig.setIdentity.
 */
package com.zendesk.sdk.model.access;

public interface Identity {
}
