package examples

class Greeting {
    /**
     * Greets someone by name.
     * @param name who to greet
     */
    String greet(String name) {
        "Hello, ${name}!"
    }
}
