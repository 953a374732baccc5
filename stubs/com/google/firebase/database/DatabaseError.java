/*
 * Stand-in for the Firebase Realtime Database client: the in-memory database never refuses a
 * read, so no error is ever made.
 */
package com.google.firebase.database;

/**
 * Empty, unlike Firebase's DatabaseError, which carries a code and a message.
 */
public class DatabaseError {
}
