// Stand-in for the MuPDF viewer's FilePicker: only the support interface the PDF viewers hand to MuPDFPageAdapter
// (no file-picking form fields are shown here).
package com.artifex.mupdfdemo;

public abstract class FilePicker {
	public interface FilePickerSupport {
		void performPickFor(FilePicker picker);
	}
}
