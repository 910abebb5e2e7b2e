// Stand-in for Firebase Realtime Database: reads the whole tree from a local JSON file.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String file;

    DatabaseReference(String file) {
        this.file = file;
    }

    public void keepSynced(boolean keepSynced) {
    }

    // delivers the tree later on the main looper, as the real database does
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject tree;
                try {
                    tree = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    listener.onCancelled(new DatabaseError());
                    return;
                }
                listener.onDataChange(new DataSnapshot(null, tree));
            }
        });
        return listener;
    }
}
