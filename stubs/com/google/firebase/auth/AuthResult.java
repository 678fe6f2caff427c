// Stand-in for Firebase Auth: the answer to a successful sign-in.
package com.google.firebase.auth;

/**
 * An empty class here, whereas Firebase's AuthResult is an interface that also gives the signed-in
 * user.
 */
public class AuthResult {
}
