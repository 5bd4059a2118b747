// Adds two numbers (indented with tabs)
#include <iostream>

int add(int a, int b) {
	return a + b;
}

int main() {
	int sum = add(2, 3);
	std::cout << "2 + 3 = " << sum << std::endl;
	return 0;
}
