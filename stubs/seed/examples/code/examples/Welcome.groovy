package examples

import examples.Greeting

class Welcome {
    String welcome(String name) {
        new examples.Greeting().greet(name) + " Welcome aboard."
    }
}
