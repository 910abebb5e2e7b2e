// Stand-in for Firebase Realtime Database: handed to onCancelled when the tree cannot be read.
package com.google.firebase.database;

public class DatabaseError {
}
