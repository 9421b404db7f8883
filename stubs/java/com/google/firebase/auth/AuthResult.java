// Stand-in for Firebase Auth's sign-in result (sign-in service can't run here).
package com.google.firebase.auth;

/**
 * Declares no methods, unlike Firebase's, which offers getUser.
 */
public interface AuthResult {
}
