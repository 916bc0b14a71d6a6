/**
 * Any call to equals throws ArithmeticException from the integer division by zero, so the return
 * is never reached.
 */
final class ErrorTrap {
	public final boolean equals(Object obj) { 
		System.out.println(1/0);
		return false;
	}
}
