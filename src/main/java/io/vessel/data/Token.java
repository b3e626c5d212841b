package io.vessel.data;

// the bearer token that the login got from the backend
public class Token {

    private static final Token instance = new Token();

    private String token;

    public static Token getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
