package app.tournament.ui;

/**
 * Pattern strings of the image rules ("000 011 010"): the digits, spaces left out, read as one
 * binary number, first digit highest, so "000 011 010" gives 26.
 */
public class BitPattern {

    public static int parse(String pattern) {
        return Integer.parseInt(pattern.replace(" ", ""), 2);
    }
}
