package http

class Get {
    String get(String url) {
        new URL(url).text
    }
}
