// Stand-in for matheclipse's eval.ComplexEvaluator (org.matheclipse.parser.client.eval): evaluates through the served DoubleEvaluator.
package org.matheclipse.parser.client.eval;

import org.matheclipse.parser.client.math.Complex;

public class ComplexEvaluator {
	private final DoubleEvaluator evaluator = new DoubleEvaluator();

	/** Throws the parser's unchecked exception on a syntax error. */
	public Complex evaluate(String expression) {
		// Only a real value here, unlike matheclipse's evaluator, which also keeps imaginary
		// parts.
		return new Complex(evaluator.evaluate(expression));
	}

	/** Double.toString of the value: "Infinity" for x/0, "NaN" for 0/0. */
	public static String toString(Complex c) {
		return Double.toString(c.getReal());
	}
}
