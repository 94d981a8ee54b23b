package slack

import http.Get

class PostMessage {
    String post(String channel, String text) {
        "#${channel}: ${text}"
    }
}
