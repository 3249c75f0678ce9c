/**
 * Prints the text with every pipe character removed by an escaped regular expression.
 */
public class Test {

	public static void main(String[] args) {

		String text = "|sd";
		System.out.println(text.replaceAll("\\|", ""));
	}

}
