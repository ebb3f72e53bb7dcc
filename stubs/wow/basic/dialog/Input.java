// Stand-in for the WOW framework's dialog type Input (the framework can't be had): a type in signatures only.
package wow.basic.dialog;

public class Input {
}
