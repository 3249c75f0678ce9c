/**
 * Prints the result of parsing a date-time-shaped string with Integer.parseInt.
 */
public class Test {

	public static void main(String[] args) {
		System.out.println(Integer.parseInt("0000-00-00 00.00.00"));
	}
}
