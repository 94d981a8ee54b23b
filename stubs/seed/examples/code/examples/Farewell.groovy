package examples

class Farewell {
    /**
     * Says goodbye to someone.
     * @param name who leaves
     */
    String goodbye(String name) {
        "Goodbye, ${name}."
    }

    /**
     * Says goodbye to everyone at once.
     * @param names who leave
     */
    String goodbyeAll(List<String> names) {
        names.collect { goodbye(it) }.join(' ')
    }
}
