package examples

class Greeting {
    String greet(String name) {
        "Hello, ${name}!"
    }
}
