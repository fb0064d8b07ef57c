/*
 * Binds the native tsgenImage call to the tsimage library, loaded at class initialization.
 */
package kr.co.gartero.tsimage;

public class TSImageJni {
	public static native int tsgenImage(String certpath, String passwd, String inpath, String outpath, int timess,
		String msg, String logourl , int level);
	static {
        System.loadLibrary("tsimage");
    }	
}
