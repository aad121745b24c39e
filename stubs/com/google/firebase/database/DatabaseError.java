// Stand-in for firebase-database's DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        // Plain RuntimeException here, not DatabaseException.
        return new RuntimeException(message);
    }
}
