/**
 * Prints the first ten characters of a zeroed timestamp, which is its date part.
 */
public class Test {

    public static void main(String[] args) {
        String a = "0000-00-00 00:00:00";
        System.out.println(a.substring(0, 10));
    }
}
