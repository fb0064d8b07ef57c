// Stand-in for the MuPDF viewer's MuPDFView interface: the one member the PDF viewers call on page views.
package com.artifex.mupdfdemo;

public interface MuPDFView {
	void releaseBitmaps();
}
