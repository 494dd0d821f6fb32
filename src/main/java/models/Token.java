package models;

public class Token {

    private final String type;
    private final String token;

    public Token(String type, String token) {
        this.type = type;
        this.token = token;
    }

    @Override
    public String toString() {
        return String.format("%s %s", type, token);
    }
}
