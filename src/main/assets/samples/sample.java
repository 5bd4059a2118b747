/* Prints the squares of 1 to 5 (indented with tabs) */
public class Sample {

	public static int square(int n) {
		return n * n;
	}

	public static void main(String[] args) {
		for (int i = 1; i <= 5; i++) {
			System.out.println(i + " squared is " + square(i));
		}
	}
}
