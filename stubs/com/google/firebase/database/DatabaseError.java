// Stand-in for Firebase Realtime Database: a failed read (the in-memory stand-in has none).
package com.google.firebase.database;

/**
 * Empty, unlike Firebase's, which carries a code and message.
 */
public class DatabaseError {
}
