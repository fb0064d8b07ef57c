// Stand-in for matheclipse's math.Complex (org.matheclipse.parser.client.math): a result of ComplexEvaluator, real part only as the evaluator computes reals.
package org.matheclipse.parser.client.math;

public class Complex {
	private final double real;

	public Complex(double real) {
		this.real = real;
	}

	public double getReal() {
		return real;
	}
}
