package com.firebase.client;

/**
 * Each credential is keyed by both its credential URL and its namespace.
 */
public interface CredentialStore {

  /**
   * Store credential
   */
  public boolean storeCredential(String credentialUrl, String namespace, String authToken);

  /**
   * Load credential by url
   */
  public String loadCredential(String credentialUrl, String namespace);

  /**
   * Clear credential at url
   */
  public boolean clearCredential(String credentialUrl, String namespace);
}
