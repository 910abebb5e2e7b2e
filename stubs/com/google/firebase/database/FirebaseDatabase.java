// Stand-in for Firebase Realtime Database (no registry here serves it): the entry point.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    // the tree is read from the JSON file named by the system property formul.catalog
    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("formul.catalog", "stubs/catalog.json"));
    }
}
