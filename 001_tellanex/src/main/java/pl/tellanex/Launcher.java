/*
 * Entry point that passes command-line arguments unchanged to Main.main.
 */
package pl.tellanex;

public class Launcher {
    public static void main(String[] args) {
        Main.main(args);
    }
}
