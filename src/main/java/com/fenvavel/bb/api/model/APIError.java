/*
 * Holds an API error as a wrapper around one nested Error, which carries a numeric code and a
 * message; both classes expose public mutable fields.
 */
package com.fenvavel.bb.api.model;

public class APIError {

    public Error error;

    public APIError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "APIError{" +
                ", errors=" + error +
                '}';
    }

    /**
     * Static nested, so an Error can be built without an enclosing APIError instance.
     */
    static public class Error {
        public String message;
        public int code;

        public Error(int code, String message) {
            this.message = message;
            this.code = code;
        }

        @Override
        public String toString() {
            return "Error{" +
                    ", code='" + code + '\'' +
                    "message='" + message + '\'' +
                    '}';
        }
    }
}
