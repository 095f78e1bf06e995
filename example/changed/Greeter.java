/**
 * Changed Greeter, whose greet result shows that the reload took effect.
 */
class Greeter {

    String greet() {
        return "hello, reloaded";
    }
}
